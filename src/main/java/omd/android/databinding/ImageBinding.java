/*
 * Binds the image layout, a LinearLayout root with an add button, an image preview and a remove
 * button. inflate inflates without attaching, optionally adds the result to the parent and calls
 * bind. bind checks the add button, reuses the root as imageLinearLayout, then checks the preview
 * and the remove button, throwing a NullPointerException naming the first id not found.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class ImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addImageButton;

  /**
   * Same object as rootView, so listener or visibility changes made through either affect the same
   * view.
   */
  @NonNull
  public final LinearLayout imageLinearLayout;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final Button removeImageButton;

  private ImageBinding(@NonNull LinearLayout rootView, @NonNull Button addImageButton,
      @NonNull LinearLayout imageLinearLayout, @NonNull ImageView imagePreview,
      @NonNull Button removeImageButton) {
    this.rootView = rootView;
    this.addImageButton = addImageButton;
    this.imageLinearLayout = imageLinearLayout;
    this.imagePreview = imagePreview;
    this.removeImageButton = removeImageButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root; passing true would return parent
    // instead and bind would search the wrong view.
    View root = inflater.inflate(R.layout.image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.addImageButton;
      Button addImageButton = ViewBindings.findChildViewById(rootView, id);
      if (addImageButton == null) {
        break missingId;
      }

      // Cast before the preview lookup; a non-LinearLayout root throws ClassCastException even if
      // all three children exist.
      LinearLayout imageLinearLayout = (LinearLayout) rootView;

      id = R.id.imagePreview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.removeImageButton;
      Button removeImageButton = ViewBindings.findChildViewById(rootView, id);
      if (removeImageButton == null) {
        break missingId;
      }

      return new ImageBinding((LinearLayout) rootView, addImageButton, imageLinearLayout,
          imagePreview, removeImageButton);
    }
    // For example, with addImageButton and imagePreview found but no removeImageButton, id holds
    // R.id.removeImageButton and the message gives its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
