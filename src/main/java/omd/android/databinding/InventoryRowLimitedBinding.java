/*
 * Holds the root TableLayout of inventory_row_limited together with its material id and quantity
 * TextViews, a two-field counterpart of the full inventory row binding. Callers inflate through
 * either overload or call bind on an existing view. bind checks both children and throws if either
 * is absent.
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

public final class InventoryRowLimitedBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TextView inventoryMaterialId;

  @NonNull
  public final TextView inventoryQuantity;

  private InventoryRowLimitedBinding(@NonNull TableLayout rootView,
      @NonNull TextView inventoryMaterialId, @NonNull TextView inventoryQuantity) {
    this.rootView = rootView;
    this.inventoryMaterialId = inventoryMaterialId;
    this.inventoryQuantity = inventoryQuantity;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InventoryRowLimitedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InventoryRowLimitedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root while attachToRoot stays
    // false, so the returned view is the row itself.
    View root = inflater.inflate(R.layout.inventory_row_limited, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InventoryRowLimitedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in field order and stop at the first null, and id then names that view for the
      // exception message below.
      id = R.id.inventoryMaterialId;
      TextView inventoryMaterialId = ViewBindings.findChildViewById(rootView, id);
      if (inventoryMaterialId == null) {
        break missingId;
      }

      id = R.id.inventoryQuantity;
      TextView inventoryQuantity = ViewBindings.findChildViewById(rootView, id);
      if (inventoryQuantity == null) {
        break missingId;
      }

      return new InventoryRowLimitedBinding((TableLayout) rootView, inventoryMaterialId,
          inventoryQuantity);
    }
    // getResourceName turns the numeric id into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
