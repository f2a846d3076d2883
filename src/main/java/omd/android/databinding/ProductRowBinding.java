/*
 * Binds the product_row layout: a TableLayout root, also exposed as rowLayout, with a LinearLayout
 * and four TextViews found beneath it by id. inflate creates the tree and optionally attaches it,
 * then bind runs the five lookups in order and breaks out to a shared error path at the first
 * null. The root is cast and the binding built only when all five lookups succeed, so its fields
 * are never null.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class ProductRowBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  /**
   * The one container among the looked-up views; inStockAvailableTextMaterial is a separate field
   * found by its own id, not through this layout.
   */
  @NonNull
  public final LinearLayout inStockAvailableMaterial;

  @NonNull
  public final TextView inStockAvailableTextMaterial;

  @NonNull
  public final TextView productDescription;

  @NonNull
  public final TextView productPrice;

  @NonNull
  public final TextView productScanCode;

  /**
   * Same instance as rootView, provided under a second name.
   */
  @NonNull
  public final TableLayout rowLayout;

  private ProductRowBinding(@NonNull TableLayout rootView,
      @NonNull LinearLayout inStockAvailableMaterial,
      @NonNull TextView inStockAvailableTextMaterial, @NonNull TextView productDescription,
      @NonNull TextView productPrice, @NonNull TextView productScanCode,
      @NonNull TableLayout rowLayout) {
    this.rootView = rootView;
    this.inStockAvailableMaterial = inStockAvailableMaterial;
    this.inStockAvailableTextMaterial = inStockAvailableTextMaterial;
    this.productDescription = productDescription;
    this.productPrice = productPrice;
    this.productScanCode = productScanCode;
    this.rowLayout = rowLayout;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProductRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProductRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot true, inflate would return the parent, and bind would then search and cast
    // the wrong view; false keeps the row itself as the result.
    View root = inflater.inflate(R.layout.product_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProductRowBinding bind(@NonNull View rootView) {
    // Left holding the last id tried, which after a break is the missing one.
    int id;
    missingId: {
      id = R.id.inStockAvailableMaterial;
      LinearLayout inStockAvailableMaterial = ViewBindings.findChildViewById(rootView, id);
      if (inStockAvailableMaterial == null) {
        break missingId;
      }

      id = R.id.inStockAvailableTextMaterial;
      TextView inStockAvailableTextMaterial = ViewBindings.findChildViewById(rootView, id);
      if (inStockAvailableTextMaterial == null) {
        break missingId;
      }

      id = R.id.productDescription;
      TextView productDescription = ViewBindings.findChildViewById(rootView, id);
      if (productDescription == null) {
        break missingId;
      }

      id = R.id.productPrice;
      TextView productPrice = ViewBindings.findChildViewById(rootView, id);
      if (productPrice == null) {
        break missingId;
      }

      id = R.id.productScanCode;
      TextView productScanCode = ViewBindings.findChildViewById(rootView, id);
      if (productScanCode == null) {
        break missingId;
      }

      // The root needs no lookup because it is the view passed in, so this step cannot trigger the
      // missing-id error.
      TableLayout rowLayout = (TableLayout) rootView;

      return new ProductRowBinding((TableLayout) rootView, inStockAvailableMaterial,
          inStockAvailableTextMaterial, productDescription, productPrice, productScanCode,
          rowLayout);
    }
    // For example, if productPrice is absent, the earlier lookups succeed, the price lookup
    // breaks, productScanCode is never searched, and the message names productPrice.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
