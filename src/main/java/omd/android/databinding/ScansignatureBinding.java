/*
 * Binds the scansignature layout, a LinearLayout containing an inner layout, a scan-code layout,
 * two TextViews, an EditText and a Button, to typed fields. The inflate overloads create the tree
 * and pass it to bind. bind resolves six children by id one after another and breaks to the error
 * path at the first absent one; otherwise it hands them all to the private constructor. Holders of
 * the binding read the fields directly, and nothing is looked up again after bind.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class ScansignatureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final LinearLayout obtainScanCodeLayout;

  @NonNull
  public final TextView obtainedScanCode;

  @NonNull
  public final TextView scanCodeReference;

  @NonNull
  public final EditText scanLocation;

  @NonNull
  public final Button signatureScanButton;

  private ScansignatureBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout linearLayout1, @NonNull LinearLayout obtainScanCodeLayout,
      @NonNull TextView obtainedScanCode, @NonNull TextView scanCodeReference,
      @NonNull EditText scanLocation, @NonNull Button signatureScanButton) {
    this.rootView = rootView;
    this.linearLayout1 = linearLayout1;
    this.obtainScanCodeLayout = obtainScanCodeLayout;
    this.obtainedScanCode = obtainedScanCode;
    this.scanCodeReference = scanCodeReference;
    this.scanLocation = scanLocation;
    this.signatureScanButton = signatureScanButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScansignatureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScansignatureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout's own root rather than the parent,
    // so the binding's root stays the inflated layout even when attached; attachToParent true with
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.scansignature, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScansignatureBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be named in the error.
    int id;
    // To add a view check, assign id before its lookup, because every break must leave id set for
    // the message below.
    missingId: {
      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = R.id.obtainScanCodeLayout;
      LinearLayout obtainScanCodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (obtainScanCodeLayout == null) {
        break missingId;
      }

      id = R.id.obtainedScanCode;
      TextView obtainedScanCode = ViewBindings.findChildViewById(rootView, id);
      if (obtainedScanCode == null) {
        break missingId;
      }

      id = R.id.scanCodeReference;
      TextView scanCodeReference = ViewBindings.findChildViewById(rootView, id);
      if (scanCodeReference == null) {
        break missingId;
      }

      id = R.id.scanLocation;
      EditText scanLocation = ViewBindings.findChildViewById(rootView, id);
      if (scanLocation == null) {
        break missingId;
      }

      id = R.id.signatureScanButton;
      Button signatureScanButton = ViewBindings.findChildViewById(rootView, id);
      if (signatureScanButton == null) {
        break missingId;
      }

      // Reached only after all six lookups succeeded, so no field of the binding is null.
      return new ScansignatureBinding((LinearLayout) rootView, linearLayout1, obtainScanCodeLayout,
          obtainedScanCode, scanCodeReference, scanLocation, signatureScanButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
