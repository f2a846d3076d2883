/*
 * Binds the dialog_ask_item_number layout to typed fields. inflate creates the tree; bind then
 * looks up the container, the number field and the select button under the root and passes them,
 * with the root, to the private constructor. Every lookup is required, and the first one that is
 * missing stops binding with an exception naming its resource.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class DialogAskItemNumberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layout_2;

  @NonNull
  public final EditText numberOfItems;

  @NonNull
  public final Button selectButton;

  private DialogAskItemNumberBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layout_2, @NonNull EditText numberOfItems,
      @NonNull Button selectButton) {
    this.rootView = rootView;
    this.layout_2 = layout_2;
    this.numberOfItems = numberOfItems;
    this.selectButton = selectButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAskItemNumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAskItemNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind sees the root alone; addView follows only when requested,
    // so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_ask_item_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAskItemNumberBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to the view that was missing,
    // so the message below names the first absent one. For example, if the container exists but
    // the field does not, the message names number_of_items.
    missingId: {
      id = R.id.layout;
      LinearLayout layout2 = ViewBindings.findChildViewById(rootView, id);
      if (layout2 == null) {
        break missingId;
      }

      id = R.id.number_of_items;
      EditText numberOfItems = ViewBindings.findChildViewById(rootView, id);
      if (numberOfItems == null) {
        break missingId;
      }

      id = R.id.select_button;
      Button selectButton = ViewBindings.findChildViewById(rootView, id);
      if (selectButton == null) {
        break missingId;
      }

      return new DialogAskItemNumberBinding((LinearLayout) rootView, layout2, numberOfItems,
          selectButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
