/*
 * Binds the scan_item layout, a LinearLayout row with an ImageView and a TextView, to two typed
 * fields. Either inflate overload passes the new tree to bind, which requires both children by id
 * before constructing the binding.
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

public final class ScanItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView scanChecked;

  @NonNull
  public final TextView scanItem;

  private ScanItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView scanChecked,
      @NonNull TextView scanItem) {
    this.rootView = rootView;
    this.scanChecked = scanChecked;
    this.scanItem = scanItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, parent is still used to compute layout parameters for the root;
    // attaching happens only through the explicit addView.
    View root = inflater.inflate(R.layout.scan_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanItemBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be named in the error.
    int id;
    missingId: {
      // The layout ids scan_checked and scan_item map to the fields scanChecked and scanItem; the
      // lookup uses the layout form.
      id = R.id.scan_checked;
      ImageView scanChecked = ViewBindings.findChildViewById(rootView, id);
      if (scanChecked == null) {
        break missingId;
      }

      id = R.id.scan_item;
      TextView scanItem = ViewBindings.findChildViewById(rootView, id);
      if (scanItem == null) {
        break missingId;
      }

      // Returned only when both views were found; any null jumps past this to the exception.
      return new ScanItemBinding((LinearLayout) rootView, scanChecked, scanItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
