/*
 * Binds the wait layout, a LinearLayout root with a progress bar and a text view, to typed fields.
 * inflate builds the view and hands it to bind. bind finds both children by id, the progress bar
 * first, and throws naming the first one not found.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class WaitBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar waitProgressBar;

  @NonNull
  public final TextView waitText;

  private WaitBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar waitProgressBar,
      @NonNull TextView waitText) {
    this.rootView = rootView;
    this.waitProgressBar = waitProgressBar;
    this.waitText = waitText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WaitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WaitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated detached so that only layout parameters come from parent. With attachToParent true
    // and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.wait, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WaitBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.waitProgressBar;
      ProgressBar waitProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (waitProgressBar == null) {
        break missingId;
      }

      // Reached only when waitProgressBar was found. If it was missing, the message names it even
      // when waitText is missing too.
      id = R.id.waitText;
      TextView waitText = ViewBindings.findChildViewById(rootView, id);
      if (waitText == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root. Otherwise ClassCastException is thrown after both
      // lookups have succeeded.
      return new WaitBinding((LinearLayout) rootView, waitProgressBar, waitText);
    }
    // id holds whichever of the two ids failed, and it is turned into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
