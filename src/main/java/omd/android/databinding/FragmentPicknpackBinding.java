/*
 * Binds the fragment_picknpack layout, which exposes no child views, only its LinearLayout root
 * through getRoot. inflate inflates it and optionally adds it to a parent. bind only null-checks
 * and casts, so it never throws the missing-view error that the other bind methods can throw.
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

public final class FragmentPicknpackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private FragmentPicknpackBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPicknpackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPicknpackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_picknpack, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPicknpackBinding bind(@NonNull View rootView) {
    // The guard gives a NullPointerException naming the argument; the cast alone would accept
    // null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FragmentPicknpackBinding((LinearLayout) rootView);
  }
}
