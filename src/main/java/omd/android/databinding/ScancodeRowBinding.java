/*
 * Binds the scancode_row layout, a LinearLayout row with a separator view, an inner LinearLayout,
 * a confirmation ImageView and two TextViews, to typed fields. Both inflate overloads delegate to
 * bind, which resolves the five children by id in field order. It builds the binding only after
 * all five are present, and otherwise throws with the resource name of the first absent id.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class ScancodeRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as plain View, so any view class under this id satisfies the lookup.
   */
  @NonNull
  public final View deliveryFormatBottomSeparator;

  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final ImageView scanCodeConfirmedIcon;

  @NonNull
  public final TextView scanCodeContent;

  @NonNull
  public final TextView scanCodeReference;

  private ScancodeRowBinding(@NonNull LinearLayout rootView,
      @NonNull View deliveryFormatBottomSeparator, @NonNull LinearLayout linearLayout1,
      @NonNull ImageView scanCodeConfirmedIcon, @NonNull TextView scanCodeContent,
      @NonNull TextView scanCodeReference) {
    this.rootView = rootView;
    this.deliveryFormatBottomSeparator = deliveryFormatBottomSeparator;
    this.linearLayout1 = linearLayout1;
    this.scanCodeConfirmedIcon = scanCodeConfirmedIcon;
    this.scanCodeContent = scanCodeContent;
    this.scanCodeReference = scanCodeReference;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScancodeRowBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row is not attached and gets no layout parameters from a list or
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScancodeRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.scancode_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScancodeRowBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be named in the error.
    int id;
    missingId: {
      // Lookups run in the same order as the constructor parameters; reordering them only changes
      // which id the error names when several are missing.
      id = R.id.deliveryFormatBottomSeparator;
      View deliveryFormatBottomSeparator = ViewBindings.findChildViewById(rootView, id);
      if (deliveryFormatBottomSeparator == null) {
        break missingId;
      }

      // This linearLayout1 is a child found by id, separate from rootView.
      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = R.id.scanCodeConfirmedIcon;
      ImageView scanCodeConfirmedIcon = ViewBindings.findChildViewById(rootView, id);
      if (scanCodeConfirmedIcon == null) {
        break missingId;
      }

      id = R.id.scanCodeContent;
      TextView scanCodeContent = ViewBindings.findChildViewById(rootView, id);
      if (scanCodeContent == null) {
        break missingId;
      }

      id = R.id.scanCodeReference;
      TextView scanCodeReference = ViewBindings.findChildViewById(rootView, id);
      if (scanCodeReference == null) {
        break missingId;
      }

      return new ScancodeRowBinding((LinearLayout) rootView, deliveryFormatBottomSeparator,
          linearLayout1, scanCodeConfirmedIcon, scanCodeContent, scanCodeReference);
    }
    // Example: a row missing only scanCodeReference passes four lookups, leaves id at
    // R.id.scanCodeReference, and throws a NullPointerException whose message ends with that id's
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
