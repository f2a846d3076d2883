/*
 * Binds the end_of_the_day layout, whose root may be any View type, to 24 typed fields. inflate
 * builds the tree and optionally attaches it; bind runs the lookups in the order the fields are
 * declared, treating some views as required and others as optional. A missing required view ends
 * binding with a NullPointerException naming it, while optional views are stored as whatever the
 * lookup returns. The root is passed twice, as the root and as endOfDay.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class EndOfTheDayBinding implements ViewBinding {
  /**
   * Declared as plain View, so the layout's root is never cast and may be of any type.
   */
  @NonNull
  private final View rootView;

  /**
   * TextView02, eodMobileUILinearLayout, eodTextView01, linearLayout0, linearLayout2,
   * linearLayout3, sodAgree and textView2 to textView4 are filled without a null check, so each
   * may hold null when the inflated layout lacks that view; check before use.
   */
  @NonNull
  public final TextView TextView02;

  @NonNull
  public final TextView c;

  /**
   * Set by bind to the root view itself, so it is the same object getRoot returns.
   */
  @NonNull
  public final View endOfDay;

  @NonNull
  public final LinearLayout eodMobileUILinearLayout;

  @NonNull
  public final TextView eodTextView01;

  @NonNull
  public final LinearLayout linearLayout0;

  @NonNull
  public final LinearLayout linearLayout1;

  /**
   * Typed as plain View, so any view type under R.id.linearLayout2 is accepted.
   */
  @NonNull
  public final View linearLayout2;

  @NonNull
  public final LinearLayout linearLayout3;

  @NonNull
  public final TextView resourceId;

  @NonNull
  public final TextView sodAgree;

  @NonNull
  public final ImageView sodAgreeButton;

  /**
   * The six sodMileage fields are all required. bind checks them in ascending order, so if both
   * sodMileage10 and sodMileage1000 are missing, the message names sodMileage10.
   */
  @NonNull
  public final TextView sodMileage1;

  @NonNull
  public final TextView sodMileage10;

  @NonNull
  public final TextView sodMileage100;

  @NonNull
  public final TextView sodMileage1000;

  @NonNull
  public final TextView sodMileage10000;

  @NonNull
  public final TextView sodMileage100000;

  @NonNull
  public final TextView sodPersonalName;

  /**
   * Both WebViews, sodText1 and sodText2, are required; a layout without either fails to bind.
   */
  @NonNull
  public final WebView sodText1;

  @NonNull
  public final WebView sodText2;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  private EndOfTheDayBinding(@NonNull View rootView, @NonNull TextView TextView02,
      @NonNull TextView c, @NonNull View endOfDay, @NonNull LinearLayout eodMobileUILinearLayout,
      @NonNull TextView eodTextView01, @NonNull LinearLayout linearLayout0,
      @NonNull LinearLayout linearLayout1, @NonNull View linearLayout2,
      @NonNull LinearLayout linearLayout3, @NonNull TextView resourceId, @NonNull TextView sodAgree,
      @NonNull ImageView sodAgreeButton, @NonNull TextView sodMileage1,
      @NonNull TextView sodMileage10, @NonNull TextView sodMileage100,
      @NonNull TextView sodMileage1000, @NonNull TextView sodMileage10000,
      @NonNull TextView sodMileage100000, @NonNull TextView sodPersonalName,
      @NonNull WebView sodText1, @NonNull WebView sodText2, @NonNull TextView textView2,
      @NonNull TextView textView3, @NonNull TextView textView4) {
    this.rootView = rootView;
    this.TextView02 = TextView02;
    this.c = c;
    this.endOfDay = endOfDay;
    this.eodMobileUILinearLayout = eodMobileUILinearLayout;
    this.eodTextView01 = eodTextView01;
    this.linearLayout0 = linearLayout0;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.linearLayout3 = linearLayout3;
    this.resourceId = resourceId;
    this.sodAgree = sodAgree;
    this.sodAgreeButton = sodAgreeButton;
    this.sodMileage1 = sodMileage1;
    this.sodMileage10 = sodMileage10;
    this.sodMileage100 = sodMileage100;
    this.sodMileage1000 = sodMileage1000;
    this.sodMileage10000 = sodMileage10000;
    this.sodMileage100000 = sodMileage100000;
    this.sodPersonalName = sodPersonalName;
    this.sodText1 = sodText1;
    this.sodText2 = sodText2;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.textView4 = textView4;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static EndOfTheDayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EndOfTheDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that layout params come from parent; addView below runs only on
    // request and needs a non-null parent.
    View root = inflater.inflate(R.layout.end_of_the_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EndOfTheDayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Optional lookups never assign id, so id keeps the last required id; an optional miss never
      // reaches the throw, only a null stored in the field.
      TextView TextView02 = ViewBindings.findChildViewById(rootView, R.id.TextView02);
      id = R.id.c;
      TextView c = ViewBindings.findChildViewById(rootView, id);
      if (c == null) {
        break missingId;
      }

      LinearLayout eodMobileUILinearLayout = ViewBindings.findChildViewById(rootView, R.id.eodMobileUILinearLayout);
      TextView eodTextView01 = ViewBindings.findChildViewById(rootView, R.id.eod_TextView01);
      LinearLayout linearLayout0 = ViewBindings.findChildViewById(rootView, R.id.linearLayout0);
      // linearLayout1 is the only required layout container; linearLayout0, linearLayout2 and
      // linearLayout3 around it are optional.
      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      View linearLayout2 = ViewBindings.findChildViewById(rootView, R.id.linearLayout2);
      LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, R.id.linearLayout3);
      id = R.id.resourceId;
      TextView resourceId = ViewBindings.findChildViewById(rootView, id);
      if (resourceId == null) {
        break missingId;
      }

      TextView sodAgree = ViewBindings.findChildViewById(rootView, R.id.sodAgree);
      id = R.id.sodAgreeButton;
      ImageView sodAgreeButton = ViewBindings.findChildViewById(rootView, id);
      if (sodAgreeButton == null) {
        break missingId;
      }

      id = R.id.sodMileage1;
      TextView sodMileage1 = ViewBindings.findChildViewById(rootView, id);
      if (sodMileage1 == null) {
        break missingId;
      }

      id = R.id.sodMileage10;
      TextView sodMileage10 = ViewBindings.findChildViewById(rootView, id);
      if (sodMileage10 == null) {
        break missingId;
      }

      id = R.id.sodMileage100;
      TextView sodMileage100 = ViewBindings.findChildViewById(rootView, id);
      if (sodMileage100 == null) {
        break missingId;
      }

      id = R.id.sodMileage1000;
      TextView sodMileage1000 = ViewBindings.findChildViewById(rootView, id);
      if (sodMileage1000 == null) {
        break missingId;
      }

      id = R.id.sodMileage10000;
      TextView sodMileage10000 = ViewBindings.findChildViewById(rootView, id);
      if (sodMileage10000 == null) {
        break missingId;
      }

      id = R.id.sodMileage100000;
      TextView sodMileage100000 = ViewBindings.findChildViewById(rootView, id);
      if (sodMileage100000 == null) {
        break missingId;
      }

      id = R.id.sodPersonalName;
      TextView sodPersonalName = ViewBindings.findChildViewById(rootView, id);
      if (sodPersonalName == null) {
        break missingId;
      }

      id = R.id.sodText1;
      WebView sodText1 = ViewBindings.findChildViewById(rootView, id);
      if (sodText1 == null) {
        break missingId;
      }

      id = R.id.sodText2;
      WebView sodText2 = ViewBindings.findChildViewById(rootView, id);
      if (sodText2 == null) {
        break missingId;
      }

      TextView textView2 = ViewBindings.findChildViewById(rootView, R.id.textView2);
      TextView textView3 = ViewBindings.findChildViewById(rootView, R.id.textView3);
      TextView textView4 = ViewBindings.findChildViewById(rootView, R.id.textView4);
      // rootView is passed for both the root and endOfDay, and every optional result goes in
      // unchecked.
      return new EndOfTheDayBinding(rootView, TextView02, c, rootView, eodMobileUILinearLayout,
          eodTextView01, linearLayout0, linearLayout1, linearLayout2, linearLayout3, resourceId,
          sodAgree, sodAgreeButton, sodMileage1, sodMileage10, sodMileage100, sodMileage1000,
          sodMileage10000, sodMileage100000, sodPersonalName, sodText1, sodText2, textView2,
          textView3, textView4);
    }
    // Reached only through a break, with id holding the first required view found missing. For
    // example, it holds R.id.sodText1 when every earlier required view was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
