/*
 * Inflates the signature_pad layout and holds typed references to thirteen of its descendant views
 * plus its LinearLayout root, so callers reach them as fields instead of repeated id lookups. Both
 * inflate overloads end in bind, which resolves every child by id, stops at the first one that is
 * absent, and only then calls the private constructor. A returned instance therefore never holds a
 * null field. All fields are final and no other state is kept, so the references stay fixed for
 * the binding's lifetime.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;
import omd.android.ui.SignaturePad;

public final class SignaturePadBinding implements ViewBinding {
  /**
   * Root of the inflated tree and the same object passed to bind; it is reachable only through
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkBoxSignature;

  @NonNull
  public final RelativeLayout confirmTechnicianPresence;

  @NonNull
  public final TextView eodTextView01;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final LinearLayout linearLayout6;

  @NonNull
  public final RelativeLayout relativeLayout01;

  @NonNull
  public final RelativeLayout relativeLayout3;

  @NonNull
  public final RelativeLayout relativeLayout4;

  @NonNull
  public final Button signatureContinueButton;

  @NonNull
  public final TextView signatureCustomerName;

  @NonNull
  public final EditText signatureName;

  @NonNull
  public final SignaturePad signaturePad;

  @NonNull
  public final Button signatureRedo;

  /**
   * Private, so bind is the only way to build an instance; it stores the references as given with
   * no checks of its own, relying on bind to have rejected nulls.
   */
  private SignaturePadBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkBoxSignature,
      @NonNull RelativeLayout confirmTechnicianPresence, @NonNull TextView eodTextView01,
      @NonNull ImageView imageView1, @NonNull LinearLayout linearLayout6,
      @NonNull RelativeLayout relativeLayout01, @NonNull RelativeLayout relativeLayout3,
      @NonNull RelativeLayout relativeLayout4, @NonNull Button signatureContinueButton,
      @NonNull TextView signatureCustomerName, @NonNull EditText signatureName,
      @NonNull SignaturePad signaturePad, @NonNull Button signatureRedo) {
    this.rootView = rootView;
    this.checkBoxSignature = checkBoxSignature;
    this.confirmTechnicianPresence = confirmTechnicianPresence;
    this.eodTextView01 = eodTextView01;
    this.imageView1 = imageView1;
    this.linearLayout6 = linearLayout6;
    this.relativeLayout01 = relativeLayout01;
    this.relativeLayout3 = relativeLayout3;
    this.relativeLayout4 = relativeLayout4;
    this.signatureContinueButton = signatureContinueButton;
    this.signatureCustomerName = signatureCustomerName;
    this.signatureName = signatureName;
    this.signaturePad = signaturePad;
    this.signatureRedo = signatureRedo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SignaturePadBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is not attached
    // anywhere; the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SignaturePadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here, so the inflater uses parent only to build layout params for
    // the root, and attachment happens in the next step. With attachToParent true, parent must be
    // non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.signature_pad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so when a view is missing the exception comes after the root
    // has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static SignaturePadBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.checkBoxSignature;
      // findChildViewById searches the root's descendants and returns null when the id is absent.
      // Its generic result is cast to CheckBox at this assignment, so a view of another class
      // under this id throws ClassCastException instead of breaking out.
      CheckBox checkBoxSignature = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxSignature == null) {
        break missingId;
      }

      id = R.id.confirmTechnicianPresence;
      RelativeLayout confirmTechnicianPresence = ViewBindings.findChildViewById(rootView, id);
      if (confirmTechnicianPresence == null) {
        break missingId;
      }

      id = R.id.eod_TextView01;
      TextView eodTextView01 = ViewBindings.findChildViewById(rootView, id);
      if (eodTextView01 == null) {
        break missingId;
      }

      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.linearLayout6;
      LinearLayout linearLayout6 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout6 == null) {
        break missingId;
      }

      id = R.id.relativeLayout01;
      RelativeLayout relativeLayout01 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout01 == null) {
        break missingId;
      }

      id = R.id.relativeLayout3;
      RelativeLayout relativeLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout3 == null) {
        break missingId;
      }

      id = R.id.relativeLayout4;
      RelativeLayout relativeLayout4 = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout4 == null) {
        break missingId;
      }

      id = R.id.signatureContinueButton;
      Button signatureContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (signatureContinueButton == null) {
        break missingId;
      }

      id = R.id.signatureCustomerName;
      TextView signatureCustomerName = ViewBindings.findChildViewById(rootView, id);
      if (signatureCustomerName == null) {
        break missingId;
      }

      id = R.id.signatureName;
      EditText signatureName = ViewBindings.findChildViewById(rootView, id);
      if (signatureName == null) {
        break missingId;
      }

      id = R.id.signaturePad;
      SignaturePad signaturePad = ViewBindings.findChildViewById(rootView, id);
      if (signaturePad == null) {
        break missingId;
      }

      id = R.id.signatureRedo;
      Button signatureRedo = ViewBindings.findChildViewById(rootView, id);
      if (signatureRedo == null) {
        break missingId;
      }

      // Casting the root to LinearLayout means a root of any other type is rejected with
      // ClassCastException, even when all thirteen children were found.
      return new SignaturePadBinding((LinearLayout) rootView, checkBoxSignature,
          confirmTechnicianPresence, eodTextView01, imageView1, linearLayout6, relativeLayout01,
          relativeLayout3, relativeLayout4, signatureContinueButton, signatureCustomerName,
          signatureName, signaturePad, signatureRedo);
    }
    // Reached only through a break, so id holds the first missing view in field order. For
    // example, if signatureName and signaturePad are both absent, id is R.id.signatureName and the
    // message names only that one, as a package:type/entry string from getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
