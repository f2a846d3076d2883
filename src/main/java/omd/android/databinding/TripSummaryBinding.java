/*
 * Binds the trip_summary layout, rooted in a RelativeLayout, to typed fields for a web view, a
 * list and the root itself. inflate creates the view and delegates to bind, which finds two
 * children by id and throws on the first one missing.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class TripSummaryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final WebView picknpackWebView;

  @NonNull
  public final ListView tripSummaryList;

  /**
   * Refers to the root view, not to a separate child.
   */
  @NonNull
  public final RelativeLayout tripSummaryScrollView;

  private TripSummaryBinding(@NonNull RelativeLayout rootView, @NonNull WebView picknpackWebView,
      @NonNull ListView tripSummaryList, @NonNull RelativeLayout tripSummaryScrollView) {
    this.rootView = rootView;
    this.picknpackWebView = picknpackWebView;
    this.tripSummaryList = tripSummaryList;
    this.tripSummaryScrollView = tripSummaryScrollView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TripSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TripSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.trip_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TripSummaryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The web view is checked before the list, so if both are missing the message names the web
      // view's id.
      id = R.id.picknpackWebView;
      WebView picknpackWebView = ViewBindings.findChildViewById(rootView, id);
      if (picknpackWebView == null) {
        break missingId;
      }

      id = R.id.tripSummaryList;
      ListView tripSummaryList = ViewBindings.findChildViewById(rootView, id);
      if (tripSummaryList == null) {
        break missingId;
      }

      // Taken from rootView by a cast instead of a lookup, so this field and getRoot return the
      // same object. A root that is not a RelativeLayout throws ClassCastException here.
      RelativeLayout tripSummaryScrollView = (RelativeLayout) rootView;

      return new TripSummaryBinding((RelativeLayout) rootView, picknpackWebView, tripSummaryList,
          tripSummaryScrollView);
    }
    // Only the two lookups can reach this point, and id names whichever one returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
