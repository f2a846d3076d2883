/*
 * Binds the activity_counter_scan layout, a LinearLayout root with a WebView and two TextViews, to
 * typed final fields. Callers inflate the layout, optionally attaching it to a parent, or pass an
 * already inflated root to bind; every route ends in bind, which either returns a complete
 * instance or throws.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class ActivityCounterScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView counterScanWebView;

  @NonNull
  public final TextView csProductDescription;

  @NonNull
  public final TextView csReference;

  private ActivityCounterScanBinding(@NonNull LinearLayout rootView,
      @NonNull WebView counterScanWebView, @NonNull TextView csProductDescription,
      @NonNull TextView csReference) {
    this.rootView = rootView;
    this.counterScanWebView = counterScanWebView;
    this.csProductDescription = csProductDescription;
    this.csReference = csReference;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCounterScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCounterScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent for layout parameters but never attaches; a true attachToParent
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_counter_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCounterScanBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Children are checked in the fixed order web view, description, reference, and the first null
    // stops the search. If both TextViews are absent, id still equals R.id.csProductDescription,
    // so that is the view reported.
    missingId: {
      id = R.id.counterScanWebView;
      WebView counterScanWebView = ViewBindings.findChildViewById(rootView, id);
      if (counterScanWebView == null) {
        break missingId;
      }

      id = R.id.csProductDescription;
      TextView csProductDescription = ViewBindings.findChildViewById(rootView, id);
      if (csProductDescription == null) {
        break missingId;
      }

      id = R.id.csReference;
      TextView csReference = ViewBindings.findChildViewById(rootView, id);
      if (csReference == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout; any other root type throws
      // ClassCastException here, after all three children were found.
      return new ActivityCounterScanBinding((LinearLayout) rootView, counterScanWebView,
          csProductDescription, csReference);
    }
    // getResourceName turns the numeric id of the first missing view into its resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
