/*
 * Binds the time_sheet layout, rooted in a FrameLayout, to typed fields for its navigation images,
 * date indicator, no-data message and web view. The one-argument inflate forwards to the
 * three-argument form with no parent, which inflates and then calls bind. bind can also be used on
 * its own for a view inflated elsewhere. bind checks seven ids in a fixed order and stops at the
 * first missing one, so the error names only that view even when several are absent.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class TimeSheetBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView back;

  @NonNull
  public final LinearLayout dateIndication1;

  @NonNull
  public final TextView dateIndicator;

  @NonNull
  public final ImageView down;

  @NonNull
  public final ImageView forth;

  @NonNull
  public final TextView noDataMessage;

  @NonNull
  public final WebView webView;

  private TimeSheetBinding(@NonNull FrameLayout rootView, @NonNull ImageView back,
      @NonNull LinearLayout dateIndication1, @NonNull TextView dateIndicator,
      @NonNull ImageView down, @NonNull ImageView forth, @NonNull TextView noDataMessage,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.back = back;
    this.dateIndication1 = dateIndication1;
    this.dateIndicator = dateIndicator;
    this.down = down;
    this.forth = forth;
    this.noDataMessage = noDataMessage;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimeSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimeSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created detached so that its layout parameters come from parent, and it is added
    // only when attachToParent is true. A true value with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.time_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimeSheetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookup order decides which id is reported. If both back and webView are missing, the
      // message names back.
      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.dateIndication1;
      LinearLayout dateIndication1 = ViewBindings.findChildViewById(rootView, id);
      if (dateIndication1 == null) {
        break missingId;
      }

      id = R.id.dateIndicator;
      TextView dateIndicator = ViewBindings.findChildViewById(rootView, id);
      if (dateIndicator == null) {
        break missingId;
      }

      id = R.id.down;
      ImageView down = ViewBindings.findChildViewById(rootView, id);
      if (down == null) {
        break missingId;
      }

      id = R.id.forth;
      ImageView forth = ViewBindings.findChildViewById(rootView, id);
      if (forth == null) {
        break missingId;
      }

      id = R.id.noDataMessage;
      TextView noDataMessage = ViewBindings.findChildViewById(rootView, id);
      if (noDataMessage == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // Only reached when all seven lookups succeeded. The cast requires the root to be a
      // FrameLayout.
      return new TimeSheetBinding((FrameLayout) rootView, back, dateIndication1, dateIndicator,
          down, forth, noDataMessage, webView);
    }
    // getResourceName turns the integer left in id into its package-qualified resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
