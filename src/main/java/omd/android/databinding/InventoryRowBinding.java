/*
 * Wraps the inventory_row layout, whose root is a TableLayout, and keeps direct references to its
 * four TextViews so callers need not search for them again. Both inflate overloads lead into bind.
 * bind looks up each required child and either builds an instance or throws an exception that
 * names the first absent id. The private constructor sets every field once, so an instance always
 * reflects one inflated view tree.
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

public final class InventoryRowBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TextView inventoryMaterialId;

  @NonNull
  public final TextView inventoryQuantity;

  @NonNull
  public final TextView inventoryReorderLevel;

  @NonNull
  public final TextView inventoryReorderQuantity;

  private InventoryRowBinding(@NonNull TableLayout rootView,
      @NonNull TextView inventoryMaterialId, @NonNull TextView inventoryQuantity,
      @NonNull TextView inventoryReorderLevel, @NonNull TextView inventoryReorderQuantity) {
    this.rootView = rootView;
    this.inventoryMaterialId = inventoryMaterialId;
    this.inventoryQuantity = inventoryQuantity;
    this.inventoryReorderLevel = inventoryReorderLevel;
    this.inventoryReorderQuantity = inventoryReorderQuantity;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InventoryRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InventoryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the row itself for bind rather than the
    // parent. Attaching is done by hand below, which needs a non-null parent when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.inventory_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InventoryRowBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each id is stored before its lookup so the code after the block knows which view was
      // missing. If inventoryQuantity and inventoryReorderLevel are both absent, only
      // inventoryQuantity is reported.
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

      id = R.id.inventoryReorderLevel;
      TextView inventoryReorderLevel = ViewBindings.findChildViewById(rootView, id);
      if (inventoryReorderLevel == null) {
        break missingId;
      }

      id = R.id.inventoryReorderQuantity;
      TextView inventoryReorderQuantity = ViewBindings.findChildViewById(rootView, id);
      if (inventoryReorderQuantity == null) {
        break missingId;
      }

      // This cast throws ClassCastException if rootView is not a TableLayout, even when all four
      // children were found.
      return new InventoryRowBinding((TableLayout) rootView, inventoryMaterialId,
          inventoryQuantity, inventoryReorderLevel, inventoryReorderQuantity);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
