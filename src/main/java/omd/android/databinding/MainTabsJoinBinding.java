/*
 * Binds main_tabs_join, a LinearLayout holding three TextViews for the backlog, closed and current
 * tabs. bind finds each one by id in that order and throws a NullPointerException naming the first
 * one missing. Otherwise every field is non-null for the life of the binding.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class MainTabsJoinBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backlogTab;

  @NonNull
  public final TextView closedTab;

  @NonNull
  public final TextView currentTab;

  private MainTabsJoinBinding(@NonNull LinearLayout rootView, @NonNull TextView backlogTab,
      @NonNull TextView closedTab, @NonNull TextView currentTab) {
    this.rootView = rootView;
    this.backlogTab = backlogTab;
    this.closedTab = closedTab;
    this.currentTab = currentTab;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainTabsJoinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainTabsJoinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the new root, while passing parent still lets the
    // inflater give it layout params that match that container.
    View root = inflater.inflate(R.layout.main_tabs_join, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainTabsJoinBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Order matters only for error reporting: if closedTab and currentTab are both absent,
      // closedTab is the id named.
      id = R.id.backlogTab;
      TextView backlogTab = ViewBindings.findChildViewById(rootView, id);
      if (backlogTab == null) {
        break missingId;
      }

      id = R.id.closedTab;
      TextView closedTab = ViewBindings.findChildViewById(rootView, id);
      if (closedTab == null) {
        break missingId;
      }

      id = R.id.currentTab;
      TextView currentTab = ViewBindings.findChildViewById(rootView, id);
      if (currentTab == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException even after all
      // three tabs were found.
      return new MainTabsJoinBinding((LinearLayout) rootView, backlogTab, closedTab, currentTab);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is thrown as an unchecked NullPointerException, so callers are not forced to
    // handle it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
