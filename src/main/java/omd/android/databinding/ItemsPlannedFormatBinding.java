/*
 * Binds the items_planned_format layout, a LinearLayout root holding a deliveryFormat TextView and
 * an ImageView, and exposes both as final fields. inflate creates the tree and hands it to bind.
 * bind may also be called on a view inflated elsewhere, as long as the view is a LinearLayout with
 * both ids below it.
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

public final class ItemsPlannedFormatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deliveryFormat;

  @NonNull
  public final ImageView imageView1;

  private ItemsPlannedFormatBinding(@NonNull LinearLayout rootView,
      @NonNull TextView deliveryFormat, @NonNull ImageView imageView1) {
    this.rootView = rootView;
    this.deliveryFormat = deliveryFormat;
    this.imageView1 = imageView1;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemsPlannedFormatBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to the three-argument form with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemsPlannedFormatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.items_planned_format, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemsPlannedFormatBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.deliveryFormat;
      TextView deliveryFormat = ViewBindings.findChildViewById(rootView, id);
      if (deliveryFormat == null) {
        break missingId;
      }

      // Reached only when deliveryFormat was found. If imageView1 is missing, id already holds
      // R.id.imageView1 when the block is left.
      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      return new ItemsPlannedFormatBinding((LinearLayout) rootView, deliveryFormat, imageView1);
    }
    // Runs only after a break, because a normal pass returns from inside the labelled block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
