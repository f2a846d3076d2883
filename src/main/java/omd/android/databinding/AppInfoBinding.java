/*
 * Binds the app_info layout, a LinearLayout root holding text fields, an image, a nested
 * LinearLayout and a button, to one final field each. The inflate overloads only inflate and
 * optionally attach before delegating to bind, so bind is the single place where the twelve
 * children are resolved. Construction happens only after every child is found, so no field of a
 * returned instance is ever null.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class AppInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView appInfoInstallationDate;

  @NonNull
  public final TextView appInfoUpdateDate;

  @NonNull
  public final TextView appInfoVersion;

  @NonNull
  public final TextView appNameTextView;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final TextView lastSynchronization;

  @NonNull
  public final TextView lastSynchronizationTimeDate;

  /**
   * Looked up by id among the root's descendants, so this is a nested layout, separate from the
   * root that getRoot returns.
   */
  @NonNull
  public final LinearLayout linearLayout1;

  /**
   * Exposed so the owning screen can attach its own click handling; this binding sets no
   * listeners.
   */
  @NonNull
  public final Button sendSupportInfo;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textViewPrivacyText;

  /**
   * Private: instances come only from bind, which guarantees every argument is non-null and the
   * root is a LinearLayout.
   */
  private AppInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView appInfoInstallationDate,
      @NonNull TextView appInfoUpdateDate, @NonNull TextView appInfoVersion,
      @NonNull TextView appNameTextView, @NonNull ImageView imageView1,
      @NonNull TextView lastSynchronization, @NonNull TextView lastSynchronizationTimeDate,
      @NonNull LinearLayout linearLayout1, @NonNull Button sendSupportInfo,
      @NonNull TextView textView2, @NonNull TextView textView3,
      @NonNull TextView textViewPrivacyText) {
    this.rootView = rootView;
    this.appInfoInstallationDate = appInfoInstallationDate;
    this.appInfoUpdateDate = appInfoUpdateDate;
    this.appInfoVersion = appInfoVersion;
    this.appNameTextView = appNameTextView;
    this.imageView1 = imageView1;
    this.lastSynchronization = lastSynchronization;
    this.lastSynchronizationTimeDate = lastSynchronizationTimeDate;
    this.linearLayout1 = linearLayout1;
    this.sendSupportInfo = sendSupportInfo;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.textViewPrivacyText = textViewPrivacyText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root: no parent means the inflater gets no layout parameters from a
    // container, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is kept false here so that adding the view stays under this method's control; parent
    // must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.app_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppInfoBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The twelve lookups run in field order and stop at the first null. For example, if both
    // appInfoVersion and textView3 are absent, the search stops at the third lookup with id set to
    // R.id.appInfoVersion, and the exception names only that view.
    missingId: {
      id = R.id.appInfoInstallationDate;
      TextView appInfoInstallationDate = ViewBindings.findChildViewById(rootView, id);
      if (appInfoInstallationDate == null) {
        break missingId;
      }

      id = R.id.appInfoUpdateDate;
      TextView appInfoUpdateDate = ViewBindings.findChildViewById(rootView, id);
      if (appInfoUpdateDate == null) {
        break missingId;
      }

      id = R.id.appInfoVersion;
      TextView appInfoVersion = ViewBindings.findChildViewById(rootView, id);
      if (appInfoVersion == null) {
        break missingId;
      }

      id = R.id.appNameTextView;
      TextView appNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (appNameTextView == null) {
        break missingId;
      }

      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.lastSynchronization;
      TextView lastSynchronization = ViewBindings.findChildViewById(rootView, id);
      if (lastSynchronization == null) {
        break missingId;
      }

      id = R.id.lastSynchronizationTimeDate;
      TextView lastSynchronizationTimeDate = ViewBindings.findChildViewById(rootView, id);
      if (lastSynchronizationTimeDate == null) {
        break missingId;
      }

      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = R.id.sendSupportInfo;
      Button sendSupportInfo = ViewBindings.findChildViewById(rootView, id);
      if (sendSupportInfo == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textViewPrivacyText;
      TextView textViewPrivacyText = ViewBindings.findChildViewById(rootView, id);
      if (textViewPrivacyText == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the cast then fails with
      // ClassCastException if the layout's root is not a LinearLayout.
      return new AppInfoBinding((LinearLayout) rootView, appInfoInstallationDate, appInfoUpdateDate,
          appInfoVersion, appNameTextView, imageView1, lastSynchronization,
          lastSynchronizationTimeDate, linearLayout1, sendSupportInfo, textView2, textView3,
          textViewPrivacyText);
    }
    // Runs only after a break, when id is the first missing view; the name comes from the root's
    // resources, so the root must have been inflated from this app's layouts.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
