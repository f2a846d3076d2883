/*
 * Binds the attachment_totals layout, a FrameLayout root with a LinearLayout, a message TextView
 * and a WebView, to typed final fields. Inflating or binding an existing root both pass through
 * bind, which checks the three children and the root type before building the instance.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class AttachmentTotalsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout dateIndication1;

  @NonNull
  public final TextView noDataMessage;

  /**
   * Found among the root's children like the other two fields; bind rejects a layout without it
   * before construction.
   */
  @NonNull
  public final WebView webView;

  /**
   * Private, so every instance is built by bind with all three children already known to be
   * non-null.
   */
  private AttachmentTotalsBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout dateIndication1, @NonNull TextView noDataMessage,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.dateIndication1 = dateIndication1;
    this.noDataMessage = noDataMessage;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttachmentTotalsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachmentTotalsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is decided here rather than by the inflater; a true attachToParent needs a
    // non-null parent for addView.
    View root = inflater.inflate(R.layout.attachment_totals, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachmentTotalsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups go in the order dateIndication1, noDataMessage, webView; if the last two are both
    // absent, id stops at R.id.noDataMessage and only that view is named.
    missingId: {
      id = R.id.dateIndication1;
      LinearLayout dateIndication1 = ViewBindings.findChildViewById(rootView, id);
      if (dateIndication1 == null) {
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

      // The cast comes after the lookups, so a root that is not a FrameLayout throws
      // ClassCastException even when all children exist.
      return new AttachmentTotalsBinding((FrameLayout) rootView, dateIndication1, noDataMessage,
          webView);
    }
    // Formats the first missing id back into a resource name before throwing, so the exception
    // names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
