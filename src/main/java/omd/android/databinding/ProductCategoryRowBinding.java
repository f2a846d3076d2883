/*
 * Binds the product_category_row layout, whose TableLayout root is exposed twice, as getRoot and
 * as rowLayout, alongside one TextView found by id. With a single child to look up, bind checks it
 * directly without a labeled block and throws naming the id if it is absent.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class ProductCategoryRowBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TextView productCategoryDescription;

  /**
   * Refers to the same object as rootView; bind takes it from the root itself rather than
   * searching for it.
   */
  @NonNull
  public final TableLayout rowLayout;

  private ProductCategoryRowBinding(@NonNull TableLayout rootView,
      @NonNull TextView productCategoryDescription, @NonNull TableLayout rowLayout) {
    this.rootView = rootView;
    this.productCategoryDescription = productCategoryDescription;
    this.rowLayout = rowLayout;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProductCategoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProductCategoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.product_category_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProductCategoryRowBinding bind(@NonNull View rootView) {
    int id = R.id.productCategoryDescription;
    // findChildViewById searches only beneath the root, which is why rowLayout cannot be obtained
    // this way and is cast instead.
    TextView productCategoryDescription = ViewBindings.findChildViewById(rootView, id);
    if (productCategoryDescription == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A cast, not a lookup, so it can never be reported missing; a root that is not a TableLayout
    // throws ClassCastException.
    TableLayout rowLayout = (TableLayout) rootView;

    return new ProductCategoryRowBinding((TableLayout) rootView, productCategoryDescription, rowLayout);
  }
}
