/*
 * Binds the activity_rfid_scan layout, a LinearLayout root whose only required child is a WebView.
 * Inflation goes through bind, which checks that child before building the instance.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class ActivityRfidScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView rfidScanWebView;

  private ActivityRfidScanBinding(@NonNull LinearLayout rootView,
      @NonNull WebView rfidScanWebView) {
    this.rootView = rootView;
    this.rfidScanWebView = rfidScanWebView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRfidScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRfidScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is never delegated to the inflater; the root is added to parent by hand only when
    // asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_rfid_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRfidScanBinding bind(@NonNull View rootView) {
    // With a single required child, a plain null check replaces the labelled break used in the
    // bindings with several children.
    int id = R.id.rfidScanWebView;
    WebView rfidScanWebView = ViewBindings.findChildViewById(rootView, id);
    if (rfidScanWebView == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    // A root that is not a LinearLayout throws ClassCastException, even when the WebView was
    // found.
    return new ActivityRfidScanBinding((LinearLayout) rootView, rfidScanWebView);
  }
}
