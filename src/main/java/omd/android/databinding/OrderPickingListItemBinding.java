/*
 * Binds order_picking_list_item: a LinearLayout root with two inner LinearLayouts, three TextViews
 * and an ImageView, all of them required. bind looks them up in a fixed order and returns the
 * holder, or throws NullPointerException naming the first missing ID. Each inflate overload ends
 * in bind, so every call creates and searches a new view tree.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class OrderPickingListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up by ID below the root, so it is not the root view itself, even though both are
   * LinearLayouts.
   */
  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final LinearLayout linearLayout2;

  /**
   * The resource IDs for the three text fields contain underscores, as in orderItem_distance,
   * while the field names drop them.
   */
  @NonNull
  public final TextView orderItemDistance;

  @NonNull
  public final TextView orderItemId;

  @NonNull
  public final TextView orderItemName;

  @NonNull
  public final ImageView roundIcon;

  private OrderPickingListItemBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout linearLayout1, @NonNull LinearLayout linearLayout2,
      @NonNull TextView orderItemDistance, @NonNull TextView orderItemId,
      @NonNull TextView orderItemName, @NonNull ImageView roundIcon) {
    this.rootView = rootView;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.orderItemDistance = orderItemDistance;
    this.orderItemId = orderItemId;
    this.orderItemName = orderItemName;
    this.roundIcon = roundIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderPickingListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attaching, the returned root is detached, and its layout parameters
    // are not built for any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderPickingListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.order_picking_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderPickingListItemBinding bind(@NonNull View rootView) {
    int id;
    // Example: if roundIcon is the only missing view, five lookups pass, id ends as
    // R.id.roundIcon, and that ID's resource name goes into the exception message.
    missingId: {
      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.orderItem_distance;
      TextView orderItemDistance = ViewBindings.findChildViewById(rootView, id);
      if (orderItemDistance == null) {
        break missingId;
      }

      id = R.id.orderItem_id;
      TextView orderItemId = ViewBindings.findChildViewById(rootView, id);
      if (orderItemId == null) {
        break missingId;
      }

      id = R.id.orderItem_name;
      TextView orderItemName = ViewBindings.findChildViewById(rootView, id);
      if (orderItemName == null) {
        break missingId;
      }

      id = R.id.roundIcon;
      ImageView roundIcon = ViewBindings.findChildViewById(rootView, id);
      if (roundIcon == null) {
        break missingId;
      }

      return new OrderPickingListItemBinding((LinearLayout) rootView, linearLayout1, linearLayout2,
          orderItemDistance, orderItemId, orderItemName, roundIcon);
    }
    // Resolved through the root's Resources, so the message shows the ID's full resource name
    // rather than its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
