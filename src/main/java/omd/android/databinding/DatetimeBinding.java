/*
 * Wraps the root of the datetime layout in a typed handle. inflate builds the view tree and passes
 * it to bind, which only casts the root to LinearLayout, because this layout exposes no child
 * views.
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

public final class DatetimeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private DatetimeBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DatetimeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DatetimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated against parent but not attached, so the root gets layout params for
    // that parent. It is added below only on request, so attachToParent true needs a non-null
    // parent or addView throws.
    View root = inflater.inflate(R.layout.datetime, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DatetimeBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new DatetimeBinding((LinearLayout) rootView);
  }
}
