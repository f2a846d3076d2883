/*
 * Binds the resource_material_list layout, a RelativeLayout holding an empty-state text, a
 * ListView and a ProgressBar, to typed fields. The inflate overloads create the tree and delegate
 * to bind, which resolves the three children by id before the private constructor stores them. A
 * missing child aborts with an exception instead of leaving a null field.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class ResourceMaterialListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView listEmpty;

  @NonNull
  public final ListView materialResourceList;

  @NonNull
  public final ProgressBar materialResourceListProgress;

  private ResourceMaterialListBinding(@NonNull RelativeLayout rootView, @NonNull TextView listEmpty,
      @NonNull ListView materialResourceList,
      @NonNull ProgressBar materialResourceListProgress) {
    this.rootView = rootView;
    this.listEmpty = listEmpty;
    this.materialResourceList = materialResourceList;
    this.materialResourceListProgress = materialResourceListProgress;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResourceMaterialListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResourceMaterialListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView afterwards means a given parent always supplies
    // layout parameters while attachment stays optional; attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.resource_material_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResourceMaterialListBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be named in the error.
    int id;
    missingId: {
      // The layout id list_empty differs from the field name listEmpty, and the lookup uses the
      // layout form.
      id = R.id.list_empty;
      TextView listEmpty = ViewBindings.findChildViewById(rootView, id);
      if (listEmpty == null) {
        break missingId;
      }

      id = R.id.materialResourceList;
      ListView materialResourceList = ViewBindings.findChildViewById(rootView, id);
      if (materialResourceList == null) {
        break missingId;
      }

      id = R.id.materialResourceListProgress;
      ProgressBar materialResourceListProgress = ViewBindings.findChildViewById(rootView, id);
      if (materialResourceListProgress == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded; the root must actually be a RelativeLayout
      // or the cast throws ClassCastException.
      return new ResourceMaterialListBinding((RelativeLayout) rootView, listEmpty,
          materialResourceList, materialResourceListProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
