/*
 * Binds the task_tabs layout, whose root is a TabHost, to typed fields for its linear layout, tab
 * content frame and tab strip. Both inflate overloads end in bind. bind looks each child up by id
 * and throws on the first one that is absent, so any constructed binding holds every view.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class TaskTabsBinding implements ViewBinding {
  @NonNull
  private final TabHost rootView;

  @NonNull
  public final LinearLayout LinearLayout01;

  @NonNull
  public final FrameLayout tabcontent;

  /**
   * Same object as the root: bind fills it by casting rootView rather than by an id lookup.
   */
  @NonNull
  public final TabHost tabhost;

  @NonNull
  public final TabWidget tabs;

  private TaskTabsBinding(@NonNull TabHost rootView, @NonNull LinearLayout LinearLayout01,
      @NonNull FrameLayout tabcontent, @NonNull TabHost tabhost, @NonNull TabWidget tabs) {
    this.rootView = rootView;
    this.LinearLayout01 = LinearLayout01;
    this.tabcontent = tabcontent;
    this.tabhost = tabhost;
    this.tabs = tabs;
  }

  @Override
  @NonNull
  public TabHost getRoot() {
    return rootView;
  }

  @NonNull
  public static TaskTabsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent here only shapes the root's layout parameters, and the root is attached below, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.task_tabs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskTabsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.LinearLayout01;
      LinearLayout LinearLayout01 = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout01 == null) {
        break missingId;
      }

      id = android.R.id.tabcontent;
      FrameLayout tabcontent = ViewBindings.findChildViewById(rootView, id);
      if (tabcontent == null) {
        break missingId;
      }

      // A root that is not a TabHost fails here with ClassCastException, not with the missing-view
      // error.
      TabHost tabhost = (TabHost) rootView;

      id = android.R.id.tabs;
      TabWidget tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      return new TaskTabsBinding((TabHost) rootView, LinearLayout01, tabcontent, tabhost, tabs);
    }
    // Reached only through a break, when id holds the first id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
