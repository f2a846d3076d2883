/*
 * Binds the barcode_text layout: an EditText for a typed barcode, a select-product button and an
 * inner LinearLayout, all found under a LinearLayout root. The inflate overloads create the tree
 * and pass its root to bind, which fails on the first of the three views it cannot find.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class BarcodeTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText barcodeText;

  /**
   * Unlike LinearLayout1 in BarcodeBinding, this is a descendant found by ID, not the root itself.
   */
  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final Button selectProduct;

  private BarcodeTextBinding(@NonNull LinearLayout rootView, @NonNull EditText barcodeText,
      @NonNull LinearLayout linearLayout1, @NonNull Button selectProduct) {
    this.rootView = rootView;
    this.barcodeText = barcodeText;
    this.linearLayout1 = linearLayout1;
    this.selectProduct = selectProduct;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BarcodeTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BarcodeTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and then added by hand, so bind always receives the layout root. parent
    // only supplies layout params unless attachToParent is true, in which case parent must be
    // non-null.
    View root = inflater.inflate(R.layout.barcode_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BarcodeTextBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order barcodeText, linearLayout1, selectProduct. On the first null the
    // block is left with id set to that view's ID, which feeds the error message below.
    missingId: {
      id = R.id.barcodeText;
      EditText barcodeText = ViewBindings.findChildViewById(rootView, id);
      if (barcodeText == null) {
        break missingId;
      }

      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = R.id.selectProduct;
      Button selectProduct = ViewBindings.findChildViewById(rootView, id);
      if (selectProduct == null) {
        break missingId;
      }

      // The root cast assumes the layout's top element is a LinearLayout; any other type throws
      // ClassCastException here.
      return new BarcodeTextBinding((LinearLayout) rootView, barcodeText, linearLayout1,
          selectProduct);
    }
    // Resource name of whichever ID was last assigned, so the message names the view that was
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
