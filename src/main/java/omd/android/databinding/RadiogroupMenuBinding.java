/*
 * Binds the radiogroup_menu layout into fields for four ImageButtons, three ToggleButtons and a
 * RadioGroup under a LinearLayout root. Callers reach it through inflate, which builds and
 * optionally attaches the tree, or through bind on an existing root. Either way, bind performs
 * eight lookups in declaration order and builds the binding only when all of them succeed. The
 * first missing id stops the search and is reported by its resource name.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class RadiogroupMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton cancelButton;

  @NonNull
  public final ImageButton editButton;

  @NonNull
  public final ImageButton filterButton;

  @NonNull
  public final ImageButton itemsPlannedScan;

  /**
   * radio1 to radio3 are each looked up on their own by id, independently of toggleGroup.
   */
  @NonNull
  public final ToggleButton radio1;

  @NonNull
  public final ToggleButton radio2;

  @NonNull
  public final ToggleButton radio3;

  @NonNull
  public final RadioGroup toggleGroup;

  /**
   * Private, so only bind, after all eight checks, can create an instance.
   */
  private RadiogroupMenuBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton cancelButton, @NonNull ImageButton editButton,
      @NonNull ImageButton filterButton, @NonNull ImageButton itemsPlannedScan,
      @NonNull ToggleButton radio1, @NonNull ToggleButton radio2, @NonNull ToggleButton radio3,
      @NonNull RadioGroup toggleGroup) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.editButton = editButton;
    this.filterButton = filterButton;
    this.itemsPlannedScan = itemsPlannedScan;
    this.radio1 = radio1;
    this.radio2 = radio2;
    this.radio3 = radio3;
    this.toggleGroup = toggleGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RadiogroupMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Standalone inflation: no parent supplies layout parameters and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RadiogroupMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.radiogroup_menu, parent, false);
    // A null parent with attachToParent true throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RadiogroupMenuBinding bind(@NonNull View rootView) {
    int id;
    // Every step inside either breaks on a null view or, at the end, returns, so the lines after
    // the block run only when a view is missing.
    missingId: {
      id = R.id.cancel_button;
      ImageButton cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.edit_button;
      ImageButton editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.filter_button;
      ImageButton filterButton = ViewBindings.findChildViewById(rootView, id);
      if (filterButton == null) {
        break missingId;
      }

      id = R.id.itemsPlannedScan;
      ImageButton itemsPlannedScan = ViewBindings.findChildViewById(rootView, id);
      if (itemsPlannedScan == null) {
        break missingId;
      }

      id = R.id.radio1;
      // ToggleButton is the expected type; a different widget under radio1 throws
      // ClassCastException at this assignment.
      ToggleButton radio1 = ViewBindings.findChildViewById(rootView, id);
      if (radio1 == null) {
        break missingId;
      }

      id = R.id.radio2;
      ToggleButton radio2 = ViewBindings.findChildViewById(rootView, id);
      if (radio2 == null) {
        break missingId;
      }

      id = R.id.radio3;
      ToggleButton radio3 = ViewBindings.findChildViewById(rootView, id);
      if (radio3 == null) {
        break missingId;
      }

      id = R.id.toggleGroup;
      RadioGroup toggleGroup = ViewBindings.findChildViewById(rootView, id);
      if (toggleGroup == null) {
        break missingId;
      }

      return new RadiogroupMenuBinding((LinearLayout) rootView, cancelButton, editButton,
          filterButton, itemsPlannedScan, radio1, radio2, radio3, toggleGroup);
    }
    // If radio2 and toggleGroup are both absent, id is radio2 at the break, so that name appears
    // in the message and toggleGroup is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
