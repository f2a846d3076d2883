/*
 * Binds the pad layout, a LinearLayout root holding a SignaturePad and a Button, through bind.
 * bind either returns a binding with both views non-null or throws naming the first id it could
 * not find. Both inflate overloads end in bind, attaching to the parent only on request.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;
import omd.android.ui.SignaturePad;

public final class PadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SignaturePad pad;

  @NonNull
  public final Button padRedo;

  private PadBinding(@NonNull LinearLayout rootView, @NonNull SignaturePad pad,
      @NonNull Button padRedo) {
    this.rootView = rootView;
    this.pad = pad;
    this.padRedo = padRedo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater is told not to attach so that it returns the layout's own root, not the parent,
    // and bind searches and casts the right view.
    View root = inflater.inflate(R.layout.pad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PadBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.pad;
      // Matched by id as SignaturePad; a view of another class under that id fails with
      // ClassCastException here.
      SignaturePad pad = ViewBindings.findChildViewById(rootView, id);
      if (pad == null) {
        break missingId;
      }

      id = R.id.padRedo;
      Button padRedo = ViewBindings.findChildViewById(rootView, id);
      if (padRedo == null) {
        break missingId;
      }

      return new PadBinding((LinearLayout) rootView, pad, padRedo);
    }
    // Reached only after a break; id still holds the id that failed, for example padRedo when the
    // pad was found but the button was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
