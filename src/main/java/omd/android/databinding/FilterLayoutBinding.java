/*
 * Binds the filter_layout layout, whose only bound view is its LinearLayout root, so filterView
 * and getRoot return the same object. bind does no id lookups: it checks for null and casts.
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

public final class FilterLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout filterView;

  private FilterLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout filterView) {
    this.rootView = rootView;
    this.filterView = filterView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FilterLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilterLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.filter_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilterLayoutBinding bind(@NonNull View rootView) {
    // Explicit guard, so a null root fails at once with a message naming the argument; without it
    // the cast would let null pass through into the binding.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    LinearLayout filterView = (LinearLayout) rootView;

    return new FilterLayoutBinding((LinearLayout) rootView, filterView);
  }
}
