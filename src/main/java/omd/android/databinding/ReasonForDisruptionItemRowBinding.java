/*
 * Binds the reason_for_disruption_item_row layout: a LinearLayout root with two nested
 * LinearLayouts and three TextViews, each found by id. inflate produces the root, attaches it to a
 * parent only on request, and passes it to bind. bind resolves the five ids in order and calls the
 * private constructor only once every view is found. Otherwise it throws, naming the first missing
 * id.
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

public final class ReasonForDisruptionItemRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested layout found by id under the root; it is a different view from rootView even though
   * both are LinearLayouts.
   */
  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final TextView reasonForDisruptionDescription;

  @NonNull
  public final TextView reasonForDisruptionName;

  @NonNull
  public final TextView reasonForDisruptionValue;

  /**
   * Private; every field it sets has already passed the null check in bind.
   */
  private ReasonForDisruptionItemRowBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout linearLayout1, @NonNull LinearLayout linearLayout2,
      @NonNull TextView reasonForDisruptionDescription, @NonNull TextView reasonForDisruptionName,
      @NonNull TextView reasonForDisruptionValue) {
    this.rootView = rootView;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.reasonForDisruptionDescription = reasonForDisruptionDescription;
    this.reasonForDisruptionName = reasonForDisruptionName;
    this.reasonForDisruptionValue = reasonForDisruptionValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ReasonForDisruptionItemRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ReasonForDisruptionItemRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is this row's root, which bind then expects to be
    // a LinearLayout.
    View root = inflater.inflate(R.layout.reason_for_disruption_item_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ReasonForDisruptionItemRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.linearLayout1;
      // Searches beneath rootView; a null result sends control straight to the error path after
      // the block.
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.reasonForDisruptionDescription;
      TextView reasonForDisruptionDescription = ViewBindings.findChildViewById(rootView, id);
      if (reasonForDisruptionDescription == null) {
        break missingId;
      }

      id = R.id.reasonForDisruptionName;
      TextView reasonForDisruptionName = ViewBindings.findChildViewById(rootView, id);
      if (reasonForDisruptionName == null) {
        break missingId;
      }

      id = R.id.reasonForDisruptionValue;
      TextView reasonForDisruptionValue = ViewBindings.findChildViewById(rootView, id);
      if (reasonForDisruptionValue == null) {
        break missingId;
      }

      // Reached only when all five lookups returned views; the cast to LinearLayout throws
      // ClassCastException for a root of another type.
      return new ReasonForDisruptionItemRowBinding((LinearLayout) rootView, linearLayout1,
          linearLayout2, reasonForDisruptionDescription, reasonForDisruptionName,
          reasonForDisruptionValue);
    }
    // Runs after the first break; for example, a missing reasonForDisruptionName leaves id set to
    // it, and the value lookup is skipped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
