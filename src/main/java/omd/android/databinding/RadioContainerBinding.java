/*
 * Binds the radio_container layout, a LinearLayout root with one RadioGroup found by id, into a
 * typed holder. inflate optionally attaches the new root to a parent and then calls bind, which
 * throws naming radio_list if the group is not there.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class RadioContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioGroup radioList;

  private RadioContainerBinding(@NonNull LinearLayout rootView, @NonNull RadioGroup radioList) {
    this.rootView = rootView;
    this.radioList = radioList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RadioContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RadioContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value as the inflated root rather than the parent; the explicit
    // addView below does the attaching.
    View root = inflater.inflate(R.layout.radio_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RadioContainerBinding bind(@NonNull View rootView) {
    int id = R.id.radio_list;
    // The only lookup, so no labeled block is needed; a view under that id that is not a
    // RadioGroup fails with ClassCastException.
    RadioGroup radioList = ViewBindings.findChildViewById(rootView, id);
    if (radioList == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Narrowing to LinearLayout throws ClassCastException for a root of another type.
    return new RadioContainerBinding((LinearLayout) rootView, radioList);
  }
}
