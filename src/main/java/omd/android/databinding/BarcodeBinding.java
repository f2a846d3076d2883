/*
 * Holds typed references to the views of the barcode layout, so callers can reach its scan
 * buttons, category label and ID list without repeated lookups. Either inflate overload builds the
 * view tree and hands its root to bind. bind looks up each required child by ID and then calls the
 * private constructor. bind can also be called directly on a tree inflated elsewhere. Instances
 * cannot change once built, and the root LinearLayout also serves as the LinearLayout1 field.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class BarcodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView: the layout's outer LinearLayout carries this ID, so bind takes it by
   * casting the root rather than by a child lookup.
   */
  @NonNull
  public final LinearLayout LinearLayout1;

  @NonNull
  public final Button barCodeManualScan;

  @NonNull
  public final Button barCodeScan;

  @NonNull
  public final Button barCodeScanAgain;

  @NonNull
  public final TextView barCodeScanCategory;

  @NonNull
  public final ListView barCodeScanIdListView;

  private BarcodeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout LinearLayout1,
      @NonNull Button barCodeManualScan, @NonNull Button barCodeScan,
      @NonNull Button barCodeScanAgain, @NonNull TextView barCodeScanCategory,
      @NonNull ListView barCodeScanIdListView) {
    this.rootView = rootView;
    this.LinearLayout1 = LinearLayout1;
    this.barCodeManualScan = barCodeManualScan;
    this.barCodeScan = barCodeScan;
    this.barCodeScanAgain = barCodeScanAgain;
    this.barCodeScanCategory = barCodeScanCategory;
    this.barCodeScanIdListView = barCodeScanIdListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the returned root gets no layout params from a container and
   * stays detached.
   */
  @NonNull
  public static BarcodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BarcodeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from parent while returning
    // the layout's own root, not parent. The addView below attaches it only when asked, so
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.barcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BarcodeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before searching, so a break leaves id naming the first
    // missing view. For example, if barCodeScan is absent, id holds R.id.barCodeScan and the three
    // later lookups never run.
    missingId: {
      // Throws ClassCastException if the layout root is not a LinearLayout, before any child is
      // looked up.
      LinearLayout LinearLayout1 = (LinearLayout) rootView;

      id = R.id.barCodeManualScan;
      Button barCodeManualScan = ViewBindings.findChildViewById(rootView, id);
      if (barCodeManualScan == null) {
        break missingId;
      }

      id = R.id.barCodeScan;
      Button barCodeScan = ViewBindings.findChildViewById(rootView, id);
      if (barCodeScan == null) {
        break missingId;
      }

      id = R.id.barCodeScanAgain;
      Button barCodeScanAgain = ViewBindings.findChildViewById(rootView, id);
      if (barCodeScanAgain == null) {
        break missingId;
      }

      id = R.id.barCodeScanCategory;
      TextView barCodeScanCategory = ViewBindings.findChildViewById(rootView, id);
      if (barCodeScanCategory == null) {
        break missingId;
      }

      id = R.id.barCodeScanIdListView;
      ListView barCodeScanIdListView = ViewBindings.findChildViewById(rootView, id);
      if (barCodeScanIdListView == null) {
        break missingId;
      }

      return new BarcodeBinding((LinearLayout) rootView, LinearLayout1, barCodeManualScan,
          barCodeScan, barCodeScanAgain, barCodeScanCategory, barCodeScanIdListView);
    }
    // Turns the numeric ID into its resource name, so the exception message shows a readable name
    // instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
