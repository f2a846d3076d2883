/*
 * Binds the scancategory layout, a LinearLayout with a TextView and a ListOfValues widget from
 * this app, to typed fields. The inflate overloads build the tree and call bind. bind resolves
 * both children by id in order and throws, naming the first one absent.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;
import omd.android.ui.widgets.ListOfValues;

public final class ScancategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView scanCategory;

  /**
   * If the layout declares a different view class under this id, bind throws ClassCastException at
   * the lookup rather than reporting the view as missing.
   */
  @NonNull
  public final ListOfValues scanCategoryLOV;

  private ScancategoryBinding(@NonNull LinearLayout rootView, @NonNull TextView scanCategory,
      @NonNull ListOfValues scanCategoryLOV) {
    this.rootView = rootView;
    this.scanCategory = scanCategory;
    this.scanCategoryLOV = scanCategoryLOV;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScancategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScancategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.scancategory, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent fails at addView, so callers passing true must
      // supply a container.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScancategoryBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be named in the error.
    int id;
    missingId: {
      id = R.id.scanCategory;
      TextView scanCategory = ViewBindings.findChildViewById(rootView, id);
      if (scanCategory == null) {
        break missingId;
      }

      id = R.id.scanCategoryLOV;
      ListOfValues scanCategoryLOV = ViewBindings.findChildViewById(rootView, id);
      if (scanCategoryLOV == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a different root type throws here after both lookups
      // have passed.
      return new ScancategoryBinding((LinearLayout) rootView, scanCategory, scanCategoryLOV);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
