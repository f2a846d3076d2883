/*
 * Binds the material layout, a LinearLayout with a materialCodeText TextView and a
 * materialWidgetButton ImageButton. The root doubles as materialLinearLayout, so getRoot and that
 * field are one object. bind requires both children and throws an exception naming the first
 * missing one. inflate builds the tree and passes it to bind.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class MaterialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView materialCodeText;

  /**
   * Not looked up, because it is the root itself, cast from rootView in bind.
   */
  @NonNull
  public final LinearLayout materialLinearLayout;

  @NonNull
  public final ImageButton materialWidgetButton;

  private MaterialBinding(@NonNull LinearLayout rootView, @NonNull TextView materialCodeText,
      @NonNull LinearLayout materialLinearLayout, @NonNull ImageButton materialWidgetButton) {
    this.rootView = rootView;
    this.materialCodeText = materialCodeText;
    this.materialLinearLayout = materialLinearLayout;
    this.materialWidgetButton = materialWidgetButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MaterialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MaterialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and attached afterward only when asked, so bind always gets
    // the material root. parent must be non-null in that case.
    View root = inflater.inflate(R.layout.material, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MaterialBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.materialCodeText;
      TextView materialCodeText = ViewBindings.findChildViewById(rootView, id);
      if (materialCodeText == null) {
        break missingId;
      }

      // This cast sits between the two lookups, so a root that is not a LinearLayout throws
      // ClassCastException before materialWidgetButton is checked.
      LinearLayout materialLinearLayout = (LinearLayout) rootView;

      id = R.id.materialWidgetButton;
      ImageButton materialWidgetButton = ViewBindings.findChildViewById(rootView, id);
      if (materialWidgetButton == null) {
        break missingId;
      }

      return new MaterialBinding((LinearLayout) rootView, materialCodeText, materialLinearLayout,
          materialWidgetButton);
    }
    // id holds R.id.materialCodeText or R.id.materialWidgetButton, whichever lookup broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
