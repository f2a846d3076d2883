/*
 * Inflates the start_of_the_day layout and binds nineteen descendants of its LinearLayout root,
 * six of them optional: eodTextView01, linearLayout2, linearLayout3, sodAgree, textView2 and
 * textView3. The optional fields are @Nullable and stay null when their view is absent from the
 * inflated tree. bind checks the thirteen required views in field order and throws on the first
 * missing one. Callers must null-check the optional fields, while the required ones are non-null
 * on any returned instance.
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

public final class StartOfTheDayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView c;

  /**
   * Null whenever the inflated tree has no view with this id, because bind stores the lookup
   * result without checking it.
   */
  @Nullable
  public final TextView eodTextView01;

  @NonNull
  public final LinearLayout linearLayout1;

  @Nullable
  public final LinearLayout linearLayout2;

  @Nullable
  public final LinearLayout linearLayout3;

  @Nullable
  public final TextView sodAgree;

  @NonNull
  public final ImageView sodAgreeButton;

  /**
   * This and the five following sodMileage fields are separate TextViews, each required; bind
   * fails if any one of the six is absent.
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
   * Looked up as WebViews, so a view of another class under these ids makes bind throw
   * ClassCastException.
   */
  @NonNull
  public final WebView sodText1;

  @NonNull
  public final WebView sodText2;

  @Nullable
  public final TextView textView2;

  @Nullable
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  /**
   * Private and fed only by bind; the nullable parameters arrive unchanged from lookups that may
   * have returned null.
   */
  private StartOfTheDayBinding(@NonNull LinearLayout rootView, @NonNull TextView c,
      @Nullable TextView eodTextView01, @NonNull LinearLayout linearLayout1,
      @Nullable LinearLayout linearLayout2, @Nullable LinearLayout linearLayout3,
      @Nullable TextView sodAgree, @NonNull ImageView sodAgreeButton, @NonNull TextView sodMileage1,
      @NonNull TextView sodMileage10, @NonNull TextView sodMileage100,
      @NonNull TextView sodMileage1000, @NonNull TextView sodMileage10000,
      @NonNull TextView sodMileage100000, @NonNull TextView sodPersonalName,
      @NonNull WebView sodText1, @NonNull WebView sodText2, @Nullable TextView textView2,
      @Nullable TextView textView3, @NonNull TextView textView4) {
    this.rootView = rootView;
    this.c = c;
    this.eodTextView01 = eodTextView01;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.linearLayout3 = linearLayout3;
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
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StartOfTheDayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StartOfTheDayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only, and attachment is off here. attachToParent true with
    // a null parent makes the addView below throw NullPointerException.
    View root = inflater.inflate(R.layout.start_of_the_day, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StartOfTheDayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing;
    // views not checked for null are optional in this layout.
    int id;
    missingId: {
      id = R.id.c;
      TextView c = ViewBindings.findChildViewById(rootView, id);
      if (c == null) {
        break missingId;
      }

      id = R.id.eod_TextView01;
      // No null check here, so a missing view leaves this null and bind carries on. id is
      // overwritten anyway, but the next required lookup reassigns it before any break can happen.
      // As a result, the error message only ever names a required view.
      TextView eodTextView01 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.linearLayout3;
      LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.sodAgree;
      TextView sodAgree = ViewBindings.findChildViewById(rootView, id);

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

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.textView4;
      // Last required lookup; the optional textView2 and textView3 before it cannot cause a break.
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; the optional references are passed through even
      // when null.
      return new StartOfTheDayBinding((LinearLayout) rootView, c, eodTextView01, linearLayout1,
          linearLayout2, linearLayout3, sodAgree, sodAgreeButton, sodMileage1, sodMileage10,
          sodMileage100, sodMileage1000, sodMileage10000, sodMileage100000, sodPersonalName,
          sodText1, sodText2, textView2, textView3, textView4);
    }
    // For example, if sodAgree and sodMileage100 are both absent, sodAgree is skipped as optional
    // and the break comes at sodMileage100, so the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
