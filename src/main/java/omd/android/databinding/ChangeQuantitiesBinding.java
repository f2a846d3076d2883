/*
 * Holds typed references to the change_quantities layout under a ScrollView root: a confirm
 * button, a WebView, text views for product description, reference and size, a LinearLayout
 * holding widgets, and two optional LinearLayouts. The inflate overloads create the tree and call
 * bind. bind demands the six required children in a fixed order, accepts the absence of the two
 * optional ones, and then calls the constructor. Only linearLayout8 and linearLayout9 may be null,
 * so callers must check them before use.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class ChangeQuantitiesBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button attachmentConfirmButton;

  @NonNull
  public final WebView cqExtra;

  @NonNull
  public final TextView cqProductDescription;

  @NonNull
  public final TextView cqReference;

  @NonNull
  public final TextView cqSize;

  @NonNull
  public final LinearLayout cqWidgetList;

  /**
   * Null when the inflated layout lacks this view; bind does not fail for it, and the same holds
   * for linearLayout9.
   */
  @Nullable
  public final LinearLayout linearLayout8;

  @Nullable
  public final LinearLayout linearLayout9;

  /**
   * Same object as rootView, because the root ScrollView carries this ID.
   */
  @NonNull
  public final ScrollView scrollView;

  private ChangeQuantitiesBinding(@NonNull ScrollView rootView,
      @NonNull Button attachmentConfirmButton, @NonNull WebView cqExtra,
      @NonNull TextView cqProductDescription, @NonNull TextView cqReference,
      @NonNull TextView cqSize, @NonNull LinearLayout cqWidgetList,
      @Nullable LinearLayout linearLayout8, @Nullable LinearLayout linearLayout9,
      @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.attachmentConfirmButton = attachmentConfirmButton;
    this.cqExtra = cqExtra;
    this.cqProductDescription = cqProductDescription;
    this.cqReference = cqReference;
    this.cqSize = cqSize;
    this.cqWidgetList = cqWidgetList;
    this.linearLayout8 = linearLayout8;
    this.linearLayout9 = linearLayout9;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChangeQuantitiesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChangeQuantitiesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the layout root, not parent; attachToParent true requires a non-null
    // parent for the addView call.
    View root = inflater.inflate(R.layout.change_quantities, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChangeQuantitiesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Required views are checked in field order. Whichever lookup returns null first ends the
    // block with id naming it, and the remaining lookups never run.
    missingId: {
      id = R.id.attachmentConfirmButton;
      Button attachmentConfirmButton = ViewBindings.findChildViewById(rootView, id);
      if (attachmentConfirmButton == null) {
        break missingId;
      }

      id = R.id.cqExtra;
      WebView cqExtra = ViewBindings.findChildViewById(rootView, id);
      if (cqExtra == null) {
        break missingId;
      }

      id = R.id.cqProductDescription;
      TextView cqProductDescription = ViewBindings.findChildViewById(rootView, id);
      if (cqProductDescription == null) {
        break missingId;
      }

      id = R.id.cqReference;
      TextView cqReference = ViewBindings.findChildViewById(rootView, id);
      if (cqReference == null) {
        break missingId;
      }

      id = R.id.cqSize;
      TextView cqSize = ViewBindings.findChildViewById(rootView, id);
      if (cqSize == null) {
        break missingId;
      }

      id = R.id.cqWidgetList;
      LinearLayout cqWidgetList = ViewBindings.findChildViewById(rootView, id);
      if (cqWidgetList == null) {
        break missingId;
      }

      // Optional views: not present in every layout variant
      LinearLayout linearLayout8 = ViewBindings.findChildViewById(rootView, R.id.linearLayout8);

      // Neither optional lookup assigns id, so a missing optional view can never become the
      // reported missing ID.
      LinearLayout linearLayout9 = ViewBindings.findChildViewById(rootView, R.id.linearLayout9);

      // Cast of the root, done after all lookups; a non-ScrollView root throws ClassCastException
      // here.
      ScrollView scrollView = (ScrollView) rootView;

      return new ChangeQuantitiesBinding((ScrollView) rootView, attachmentConfirmButton, cqExtra,
          cqProductDescription, cqReference, cqSize, cqWidgetList, linearLayout8, linearLayout9,
          scrollView);
    }
    // Builds the message from the ID of the first required view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
