/*
 * Binds the order_picking_list layout, whose root is a RelativeLayout holding a RecyclerView, a
 * TextView, a ProgressBar and a search EditText. bind requires all four views. If any is missing,
 * it throws an exception naming the first absent ID. Both inflate overloads go through bind, so
 * each call inflates and searches a new tree.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class OrderPickingListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView orderPickingList;

  /**
   * Bound from the resource ID orderPickingList_empty. The field name drops the underscore, so
   * searching the layout for the field name will not find this view.
   */
  @NonNull
  public final TextView orderPickingListEmpty;

  @NonNull
  public final ProgressBar orderPickingListProgress;

  @NonNull
  public final EditText searchEditText;

  private OrderPickingListBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView orderPickingList, @NonNull TextView orderPickingListEmpty,
      @NonNull ProgressBar orderPickingListProgress, @NonNull EditText searchEditText) {
    this.rootView = rootView;
    this.orderPickingList = orderPickingList;
    this.orderPickingListEmpty = orderPickingListEmpty;
    this.orderPickingListProgress = orderPickingListProgress;
    this.searchEditText = searchEditText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderPickingListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderPickingListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters for the RelativeLayout root, and attaching is left to
    // the check below. If attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.order_picking_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderPickingListBinding bind(@NonNull View rootView) {
    int id;
    // Each break lands after this block with id set to the lookup that failed. For example, id is
    // R.id.orderPickingListProgress when the ProgressBar is missing but the RecyclerView and
    // TextView exist.
    missingId: {
      id = R.id.orderPickingList;
      RecyclerView orderPickingList = ViewBindings.findChildViewById(rootView, id);
      if (orderPickingList == null) {
        break missingId;
      }

      id = R.id.orderPickingList_empty;
      TextView orderPickingListEmpty = ViewBindings.findChildViewById(rootView, id);
      if (orderPickingListEmpty == null) {
        break missingId;
      }

      id = R.id.orderPickingListProgress;
      ProgressBar orderPickingListProgress = ViewBindings.findChildViewById(rootView, id);
      if (orderPickingListProgress == null) {
        break missingId;
      }

      id = R.id.searchEditText;
      EditText searchEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout, even when all four child
      // views were found.
      return new OrderPickingListBinding((RelativeLayout) rootView, orderPickingList,
          orderPickingListEmpty, orderPickingListProgress, searchEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
