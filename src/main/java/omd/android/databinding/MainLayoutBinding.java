/*
 * Binds main_layout, a LinearLayout root that may contain agenda and details FrameLayouts. Unlike
 * the other bindings here, bind never throws for a missing child. Absent panes leave their fields
 * null, so callers must null-check agenda and details before using them.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class MainLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @Nullable
  public final FrameLayout agenda;

  @Nullable
  public final FrameLayout details;

  /**
   * Refers to the root view itself, the same object getRoot returns.
   */
  @NonNull
  public final LinearLayout linear1;

  private MainLayoutBinding(@NonNull LinearLayout rootView, @Nullable FrameLayout agenda,
      @Nullable FrameLayout details, @NonNull LinearLayout linear1) {
    this.rootView = rootView;
    this.agenda = agenda;
    this.details = details;
    this.linear1 = linear1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated root, not parent, reaches bind. parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.main_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainLayoutBinding bind(@NonNull View rootView) {
    // The agenda and details panes are optional and may be absent.
    FrameLayout agenda = ViewBindings.findChildViewById(rootView, R.id.agenda);
    FrameLayout details = ViewBindings.findChildViewById(rootView, R.id.details);
    // This is the only failure path in bind: a root that is not a LinearLayout throws
    // ClassCastException.
    LinearLayout linear1 = (LinearLayout) rootView;

    return new MainLayoutBinding((LinearLayout) rootView, agenda, details, linear1);
  }
}
