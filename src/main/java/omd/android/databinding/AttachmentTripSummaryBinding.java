/*
 * Binds the attachment_trip_summary layout, a TableLayout root with a title TextView and a
 * WebView, to typed final fields. Both inflate overloads end in bind, which takes the root itself
 * as rowLayout, checks the two children in order and only then constructs the instance.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class AttachmentTripSummaryBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  /**
   * Set from the root view in bind, not from a child lookup, so it is the same object as getRoot.
   */
  @NonNull
  public final TableLayout rowLayout;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final WebView tripSummaryView;

  private AttachmentTripSummaryBinding(@NonNull TableLayout rootView,
      @NonNull TableLayout rowLayout, @NonNull TextView titleView,
      @NonNull WebView tripSummaryView) {
    this.rootView = rootView;
    this.rowLayout = rowLayout;
    this.titleView = titleView;
    this.tripSummaryView = tripSummaryView;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttachmentTripSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachmentTripSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed over for layout parameters only, and the row is added by hand when
    // requested; attaching with a null parent fails at addView.
    View root = inflater.inflate(R.layout.attachment_trip_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachmentTripSummaryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The root cast runs before any lookup, so a root that is not a TableLayout throws
      // ClassCastException before any child is checked, and id is not yet assigned.
      TableLayout rowLayout = (TableLayout) rootView;

      // From here id is set before each check, so any break carries a defined value; with both
      // children absent the title view is the one reported.
      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.tripSummaryView;
      WebView tripSummaryView = ViewBindings.findChildViewById(rootView, id);
      if (tripSummaryView == null) {
        break missingId;
      }

      return new AttachmentTripSummaryBinding((TableLayout) rootView, rowLayout, titleView,
          tripSummaryView);
    }
    // Names the first missing child in the exception; a missing root type never reaches here
    // because the earlier cast throws first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
