/*
 * Binds the eod_mobileui layout, a ScrollView root holding a LinearLayout, to typed fields.
 * inflate inflates the layout without letting the inflater attach it and optionally adds it to the
 * parent. It then calls bind, which finds the LinearLayout by id or throws a NullPointerException
 * naming it.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class EodMobileuiBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout eodMobileUILinearLayout;

  /**
   * Same object as rootView: bind fills this field by casting the root instead of searching its
   * children.
   */
  @NonNull
  public final ScrollView scrollView1;

  private EodMobileuiBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout eodMobileUILinearLayout, @NonNull ScrollView scrollView1) {
    this.rootView = rootView;
    this.eodMobileUILinearLayout = eodMobileUILinearLayout;
    this.scrollView1 = scrollView1;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static EodMobileuiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EodMobileuiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.eod_mobileui, parent, false);
    // A non-null parent is required when attachToParent is true; the one-argument overload passes
    // null together with false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EodMobileuiBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.eodMobileUILinearLayout;
      LinearLayout eodMobileUILinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (eodMobileUILinearLayout == null) {
        break missingId;
      }

      // Cast throws ClassCastException if the root is not a ScrollView, for example when bind is
      // handed a view from another layout.
      ScrollView scrollView1 = (ScrollView) rootView;

      return new EodMobileuiBinding((ScrollView) rootView, eodMobileUILinearLayout, scrollView1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
