/*
 * Binds the form_row layout, a TableLayout root with a LinearLayout first line, text views for
 * name, ids, customer and address, and a state image. bind checks the seven children in a fixed
 * order, each step recording its id before the lookup, so the error names the first absent view.
 * The root is reused as rowLayout1. The fields reference the views of the inflated hierarchy, so
 * setting text through them changes the row itself.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class FormRowBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TextView formViewCustomer;

  @NonNull
  public final TextView formViewCustomerAddress;

  @NonNull
  public final LinearLayout formViewFirstLine;

  @NonNull
  public final TextView formViewId;

  @NonNull
  public final TextView formViewInternalId;

  @NonNull
  public final TextView formViewName;

  @NonNull
  public final ImageView formViewState;

  /**
   * Holds the same view as rootView; code may use either.
   */
  @NonNull
  public final TableLayout rowLayout1;

  private FormRowBinding(@NonNull TableLayout rootView, @NonNull TextView formViewCustomer,
      @NonNull TextView formViewCustomerAddress, @NonNull LinearLayout formViewFirstLine,
      @NonNull TextView formViewId, @NonNull TextView formViewInternalId,
      @NonNull TextView formViewName, @NonNull ImageView formViewState,
      @NonNull TableLayout rowLayout1) {
    this.rootView = rootView;
    this.formViewCustomer = formViewCustomer;
    this.formViewCustomerAddress = formViewCustomerAddress;
    this.formViewFirstLine = formViewFirstLine;
    this.formViewId = formViewId;
    this.formViewInternalId = formViewInternalId;
    this.formViewName = formViewName;
    this.formViewState = formViewState;
    this.rowLayout1 = rowLayout1;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the returned view is the row's own TableLayout, which
    // bind needs to search under, not the parent.
    View root = inflater.inflate(R.layout.form_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormRowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Order only matters for the error: if both formViewId and formViewName are absent, id still
    // equals R.id.formViewId when the break happens, so only that one is reported.
    missingId: {
      id = R.id.formViewCustomer;
      TextView formViewCustomer = ViewBindings.findChildViewById(rootView, id);
      if (formViewCustomer == null) {
        break missingId;
      }

      id = R.id.formViewCustomerAddress;
      TextView formViewCustomerAddress = ViewBindings.findChildViewById(rootView, id);
      if (formViewCustomerAddress == null) {
        break missingId;
      }

      id = R.id.formViewFirstLine;
      LinearLayout formViewFirstLine = ViewBindings.findChildViewById(rootView, id);
      if (formViewFirstLine == null) {
        break missingId;
      }

      id = R.id.formViewId;
      TextView formViewId = ViewBindings.findChildViewById(rootView, id);
      if (formViewId == null) {
        break missingId;
      }

      id = R.id.formViewInternalId;
      TextView formViewInternalId = ViewBindings.findChildViewById(rootView, id);
      if (formViewInternalId == null) {
        break missingId;
      }

      id = R.id.formViewName;
      TextView formViewName = ViewBindings.findChildViewById(rootView, id);
      if (formViewName == null) {
        break missingId;
      }

      id = R.id.formViewState;
      ImageView formViewState = ViewBindings.findChildViewById(rootView, id);
      if (formViewState == null) {
        break missingId;
      }

      // Cast after all lookups succeed; if the root is not a TableLayout this throws
      // ClassCastException instead of the missing-view error.
      TableLayout rowLayout1 = (TableLayout) rootView;

      return new FormRowBinding((TableLayout) rootView, formViewCustomer, formViewCustomerAddress,
          formViewFirstLine, formViewId, formViewInternalId, formViewName, formViewState,
          rowLayout1);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
