/*
 * Binds the inventory layout, a LinearLayout root with a check box, a search field and a list.
 * bind looks up inventory_check, casts the root to serve as inventoryLayout, then looks up
 * inventory_list and inventory_search in that order. The first lookup returning null ends the
 * block, and its id becomes the message of the thrown NullPointerException.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class InventoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox inventoryCheck;

  /**
   * Same object as rootView, obtained by casting rather than by lookup.
   */
  @NonNull
  public final LinearLayout inventoryLayout;

  @NonNull
  public final ListView inventoryList;

  @NonNull
  public final EditText inventorySearch;

  private InventoryBinding(@NonNull LinearLayout rootView, @NonNull CheckBox inventoryCheck,
      @NonNull LinearLayout inventoryLayout, @NonNull ListView inventoryList,
      @NonNull EditText inventorySearch) {
    this.rootView = rootView;
    this.inventoryCheck = inventoryCheck;
    this.inventoryLayout = inventoryLayout;
    this.inventoryList = inventoryList;
    this.inventorySearch = inventorySearch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InventoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InventoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflation returns the inventory root itself; with attachToParent true a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.inventory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InventoryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each step stores its id before the lookup, so the break leaves the failing id behind; with
    // inventory_list missing, inventory_search is never searched and the message names
    // inventory_list.
    missingId: {
      id = R.id.inventory_check;
      CheckBox inventoryCheck = ViewBindings.findChildViewById(rootView, id);
      if (inventoryCheck == null) {
        break missingId;
      }

      LinearLayout inventoryLayout = (LinearLayout) rootView;

      id = R.id.inventory_list;
      ListView inventoryList = ViewBindings.findChildViewById(rootView, id);
      if (inventoryList == null) {
        break missingId;
      }

      id = R.id.inventory_search;
      EditText inventorySearch = ViewBindings.findChildViewById(rootView, id);
      if (inventorySearch == null) {
        break missingId;
      }

      return new InventoryBinding((LinearLayout) rootView, inventoryCheck, inventoryLayout,
          inventoryList, inventorySearch);
    }
    // getResourceName converts the int id to its full resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
