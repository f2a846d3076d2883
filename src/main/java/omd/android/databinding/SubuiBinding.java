/*
 * Inflates the subui layout and wraps only its LinearLayout root, with no child views bound. bind
 * checks just that the root is non-null and of that type.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import omd.android.R;

public final class SubuiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private SubuiBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubuiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SubuiBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent supplies layout params only; a true attachToParent then needs a non-null parent
    // for addView.
    View root = inflater.inflate(R.layout.subui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SubuiBinding bind(@NonNull View rootView) {
    // Casting null would succeed, so this check is what stops a null root from producing a binding
    // whose getRoot returns null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SubuiBinding((LinearLayout) rootView);
  }
}
