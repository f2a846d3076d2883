/*
 * Binds the go_popup layout, a LinearLayout root with a message text, a mileage field, a navigate
 * image, nested linear layouts and a second text. bind runs the required lookups in order and
 * throws naming the first absent id. linearLayout2 and linearLayout4 are looked up without a check
 * and may stay null. The root itself is reused as linearLayout3, and callers must null-check the
 * two optional fields before use.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class GoPopupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView goMessage;

  @NonNull
  public final EditText goMilage;

  @NonNull
  public final ImageView goNavigateButton;

  @NonNull
  public final LinearLayout linearLayout1;

  /**
   * Null when the inflated layout lacks this view; the constructor stores whatever bind found.
   */
  @Nullable
  public final LinearLayout linearLayout2;

  /**
   * Same object as rootView, taken by cast.
   */
  @NonNull
  public final LinearLayout linearLayout3;

  /**
   * Same rule as linearLayout2: may be null, so check before use.
   */
  @Nullable
  public final LinearLayout linearLayout4;

  @NonNull
  public final TextView textView2;

  private GoPopupBinding(@NonNull LinearLayout rootView, @NonNull TextView goMessage,
      @NonNull EditText goMilage, @NonNull ImageView goNavigateButton,
      @NonNull LinearLayout linearLayout1, @Nullable LinearLayout linearLayout2,
      @NonNull LinearLayout linearLayout3, @Nullable LinearLayout linearLayout4,
      @NonNull TextView textView2) {
    this.rootView = rootView;
    this.goMessage = goMessage;
    this.goMilage = goMilage;
    this.goNavigateButton = goNavigateButton;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.linearLayout3 = linearLayout3;
    this.linearLayout4 = linearLayout4;
    this.textView2 = textView2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GoPopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GoPopupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so the popup's own root comes back for bind to search; attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.go_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoPopupBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.goMessage;
      TextView goMessage = ViewBindings.findChildViewById(rootView, id);
      if (goMessage == null) {
        break missingId;
      }

      id = R.id.goMilage;
      EditText goMilage = ViewBindings.findChildViewById(rootView, id);
      if (goMilage == null) {
        break missingId;
      }

      id = R.id.goNavigateButton;
      ImageView goNavigateButton = ViewBindings.findChildViewById(rootView, id);
      if (goNavigateButton == null) {
        break missingId;
      }

      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      // Optional: may be absent in some layout variants.
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, R.id.linearLayout2);

      // The root cast sits between the optional lookups; those never assign id, so id still holds
      // linearLayout1 at this point.
      LinearLayout linearLayout3 = (LinearLayout) rootView;

      // Optional: may be absent in some layout variants.
      LinearLayout linearLayout4 = ViewBindings.findChildViewById(rootView, R.id.linearLayout4);

      // Because the optional lookups skip the id variable, a missing textView2 is reported under
      // its own name: with goMessage through linearLayout1 present and textView2 absent, the
      // message names textView2 whether or not linearLayout2 or linearLayout4 exist.
      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      return new GoPopupBinding((LinearLayout) rootView, goMessage, goMilage, goNavigateButton,
          linearLayout1, linearLayout2, linearLayout3, linearLayout4, textView2);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
