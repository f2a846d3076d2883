/*
 * Inflates the slider layout and exposes eleven of its descendants as final fields beside the
 * private LinearLayout root: three LinearLayout bars, three Buttons, two TextViews and three
 * ImageViews. Both inflate overloads funnel into bind, which looks up each view by id in field
 * order. It builds the binding only when every lookup succeeds, and otherwise throws before any
 * instance exists. Instances carry no state beyond these references.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class SliderBinding implements ViewBinding {
  /**
   * Root of the inflated tree and the same object bind received; callers reach it through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout sliderBottomBar;

  @NonNull
  public final LinearLayout sliderButtonBar;

  @NonNull
  public final ImageView sliderNavigateClose;

  @NonNull
  public final ImageView sliderNavigateOpen;

  @NonNull
  public final Button sliderPlus1;

  @NonNull
  public final Button sliderPlus10;

  @NonNull
  public final Button sliderPlus100;

  @NonNull
  public final TextView sliderPrompt;

  @NonNull
  public final TextView sliderQuantity;

  @NonNull
  public final ImageView sliderScanCode;

  @NonNull
  public final LinearLayout sliderTopBar;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private SliderBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout sliderBottomBar,
      @NonNull LinearLayout sliderButtonBar, @NonNull ImageView sliderNavigateClose,
      @NonNull ImageView sliderNavigateOpen, @NonNull Button sliderPlus1,
      @NonNull Button sliderPlus10, @NonNull Button sliderPlus100, @NonNull TextView sliderPrompt,
      @NonNull TextView sliderQuantity, @NonNull ImageView sliderScanCode,
      @NonNull LinearLayout sliderTopBar) {
    this.rootView = rootView;
    this.sliderBottomBar = sliderBottomBar;
    this.sliderButtonBar = sliderButtonBar;
    this.sliderNavigateClose = sliderNavigateClose;
    this.sliderNavigateOpen = sliderNavigateOpen;
    this.sliderPlus1 = sliderPlus1;
    this.sliderPlus10 = sliderPlus10;
    this.sliderPlus100 = sliderPlus100;
    this.sliderPrompt = sliderPrompt;
    this.sliderQuantity = sliderQuantity;
    this.sliderScanCode = sliderScanCode;
    this.sliderTopBar = sliderTopBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SliderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params are derived for the root and nothing is attached; the
    // caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SliderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only for layout params, with attachment forced off; the optional
    // addView below does the attaching. That step needs a non-null parent whenever attachToParent
    // is true, or it throws NullPointerException.
    View root = inflater.inflate(R.layout.slider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SliderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.sliderBottomBar;
      // findChildViewById returns null when no descendant has this id. The result is cast to the
      // field's type on assignment, so a view of the wrong class under a valid id throws
      // ClassCastException rather than being reported as missing.
      LinearLayout sliderBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (sliderBottomBar == null) {
        break missingId;
      }

      id = R.id.sliderButtonBar;
      LinearLayout sliderButtonBar = ViewBindings.findChildViewById(rootView, id);
      if (sliderButtonBar == null) {
        break missingId;
      }

      id = R.id.sliderNavigateClose;
      ImageView sliderNavigateClose = ViewBindings.findChildViewById(rootView, id);
      if (sliderNavigateClose == null) {
        break missingId;
      }

      id = R.id.sliderNavigateOpen;
      ImageView sliderNavigateOpen = ViewBindings.findChildViewById(rootView, id);
      if (sliderNavigateOpen == null) {
        break missingId;
      }

      id = R.id.sliderPlus1;
      Button sliderPlus1 = ViewBindings.findChildViewById(rootView, id);
      if (sliderPlus1 == null) {
        break missingId;
      }

      id = R.id.sliderPlus10;
      Button sliderPlus10 = ViewBindings.findChildViewById(rootView, id);
      if (sliderPlus10 == null) {
        break missingId;
      }

      id = R.id.sliderPlus100;
      Button sliderPlus100 = ViewBindings.findChildViewById(rootView, id);
      if (sliderPlus100 == null) {
        break missingId;
      }

      id = R.id.sliderPrompt;
      TextView sliderPrompt = ViewBindings.findChildViewById(rootView, id);
      if (sliderPrompt == null) {
        break missingId;
      }

      id = R.id.sliderQuantity;
      TextView sliderQuantity = ViewBindings.findChildViewById(rootView, id);
      if (sliderQuantity == null) {
        break missingId;
      }

      id = R.id.sliderScanCode;
      ImageView sliderScanCode = ViewBindings.findChildViewById(rootView, id);
      if (sliderScanCode == null) {
        break missingId;
      }

      id = R.id.sliderTopBar;
      LinearLayout sliderTopBar = ViewBindings.findChildViewById(rootView, id);
      if (sliderTopBar == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the cast also requires the root to be a
      // LinearLayout.
      return new SliderBinding((LinearLayout) rootView, sliderBottomBar, sliderButtonBar,
          sliderNavigateClose, sliderNavigateOpen, sliderPlus1, sliderPlus10, sliderPlus100,
          sliderPrompt, sliderQuantity, sliderScanCode, sliderTopBar);
    }
    // id holds the view whose lookup failed first. For example, if sliderPlus10 and sliderQuantity
    // are both absent, the break happens at sliderPlus10, and only that resource name appears in
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
