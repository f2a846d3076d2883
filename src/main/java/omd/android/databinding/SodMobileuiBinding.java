/*
 * Inflates the sod_mobileui layout, whose root is a ScrollView, and binds it together with one
 * LinearLayout descendant. The root is stored twice, as the private root and as the public
 * scrollView1 field.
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

public final class SodMobileuiBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ScrollView scrollView1;

  @NonNull
  public final LinearLayout sodMobileUILinearLayout;

  private SodMobileuiBinding(@NonNull ScrollView rootView, @NonNull ScrollView scrollView1,
      @NonNull LinearLayout sodMobileUILinearLayout) {
    this.rootView = rootView;
    this.scrollView1 = scrollView1;
    this.sodMobileUILinearLayout = sodMobileUILinearLayout;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SodMobileuiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SodMobileuiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sod_mobileui, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SodMobileuiBinding bind(@NonNull View rootView) {
    // scrollView1 is the root itself, so it is taken by cast rather than by id search. A root that
    // is not a ScrollView throws ClassCastException here, before the child lookup runs.
    ScrollView scrollView1 = (ScrollView) rootView;

    int id;
    missingId: {
      id = R.id.sodMobileUILinearLayout;
      LinearLayout sodMobileUILinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (sodMobileUILinearLayout == null) {
        break missingId;
      }

      return new SodMobileuiBinding((ScrollView) rootView, scrollView1, sodMobileUILinearLayout);
    }
    // Only one lookup can fail, so the message always names sodMobileUILinearLayout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
