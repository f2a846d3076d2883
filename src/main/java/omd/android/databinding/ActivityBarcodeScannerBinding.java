/*
 * Binds the activity_barcode_scanner layout, a FrameLayout root holding a DecoratedBarcodeView, to
 * typed final fields. Both inflate overloads inflate the layout and hand the root to bind, which
 * checks the one required child and only then builds the instance through the private constructor.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import omd.android.R;

public final class ActivityBarcodeScannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final DecoratedBarcodeView barcodeScannerView;

  @NonNull
  public final FrameLayout topLayout;

  private ActivityBarcodeScannerBinding(@NonNull FrameLayout rootView,
      @NonNull DecoratedBarcodeView barcodeScannerView, @NonNull FrameLayout topLayout) {
    this.rootView = rootView;
    this.barcodeScannerView = barcodeScannerView;
    this.topLayout = topLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBarcodeScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBarcodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only so the inflater can give the root layout parameters, with attach
    // forced to false; attaching is done below, so parent must be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_barcode_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBarcodeScannerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Leaving this block early skips the return and reaches the throw with id holding the view
    // that was not found.
    missingId: {
      id = R.id.barcodeScannerView;
      DecoratedBarcodeView barcodeScannerView = ViewBindings.findChildViewById(rootView, id);
      if (barcodeScannerView == null) {
        break missingId;
      }

      // topLayout is the root itself cast to FrameLayout, not a looked-up child, so it is the same
      // object getRoot returns; a root of any other type throws ClassCastException.
      FrameLayout topLayout = (FrameLayout) rootView;

      return new ActivityBarcodeScannerBinding((FrameLayout) rootView, barcodeScannerView,
          topLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
