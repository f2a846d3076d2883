/*
 * Binds the filter_row layout, a LinearLayout root holding a CheckBox and a Spinner. inflate
 * delegates to bind. bind looks up the check box, reuses the root as filterRow, then looks up the
 * spinner, throwing a NullPointerException that names the first id it could not find.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class FilterRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox filterCheck;

  /**
   * Same object as rootView, taken by cast rather than searched for among the children.
   */
  @NonNull
  public final LinearLayout filterRow;

  @NonNull
  public final Spinner filterSpinner;

  private FilterRowBinding(@NonNull LinearLayout rootView, @NonNull CheckBox filterCheck,
      @NonNull LinearLayout filterRow, @NonNull Spinner filterSpinner) {
    this.rootView = rootView;
    this.filterCheck = filterCheck;
    this.filterRow = filterRow;
    this.filterSpinner = filterSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FilterRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilterRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.filter_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilterRowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.filter_check;
      CheckBox filterCheck = ViewBindings.findChildViewById(rootView, id);
      if (filterCheck == null) {
        break missingId;
      }

      // The root is cast between the two lookups; a non-LinearLayout root gives a
      // ClassCastException here, not the missing-view error.
      LinearLayout filterRow = (LinearLayout) rootView;

      id = R.id.filter_spinner;
      Spinner filterSpinner = ViewBindings.findChildViewById(rootView, id);
      if (filterSpinner == null) {
        break missingId;
      }

      return new FilterRowBinding((LinearLayout) rootView, filterCheck, filterRow, filterSpinner);
    }
    // Reached only through a break, so id names the lookup that failed: with the check box present
    // and no filter_spinner child, the message ends in the resource name of filter_spinner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
