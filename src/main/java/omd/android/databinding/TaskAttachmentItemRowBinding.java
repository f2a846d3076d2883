/*
 * Binds one row of the task_attachment_item_row layout, a LinearLayout holding a selectable
 * CheckBox with its container, two images, five text views, a separator and an inner layout, to
 * typed fields. A row is built by an inflate method or by passing an existing root to bind, and
 * bind looks up each required id in a fixed order before constructing the object. If any lookup
 * fails, bind throws instead of returning, so the fields of a returned binding always refer to
 * real views.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class TaskAttachmentItemRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout checkboxLayout;

  @NonNull
  public final View deliveryFormatBottomSeparator;

  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final CheckBox selected;

  @NonNull
  public final ImageView taskAttachmentConfirmedIcon;

  @NonNull
  public final TextView taskAttachmentContent;

  @NonNull
  public final TextView taskAttachmentLocalExta;

  @NonNull
  public final TextView taskAttachmentProcessFlow;

  @NonNull
  public final TextView taskAttachmentQuantity;

  @NonNull
  public final TextView taskAttachmentReference;

  @NonNull
  public final ImageView taskAttachmentType;

  /**
   * Private so the only way to get an instance is through bind after all lookups succeed; it
   * stores references without touching the views.
   */
  private TaskAttachmentItemRowBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout checkboxLayout, @NonNull View deliveryFormatBottomSeparator,
      @NonNull LinearLayout linearLayout1, @NonNull CheckBox selected,
      @NonNull ImageView taskAttachmentConfirmedIcon, @NonNull TextView taskAttachmentContent,
      @NonNull TextView taskAttachmentLocalExta, @NonNull TextView taskAttachmentProcessFlow,
      @NonNull TextView taskAttachmentQuantity, @NonNull TextView taskAttachmentReference,
      @NonNull ImageView taskAttachmentType) {
    this.rootView = rootView;
    this.checkboxLayout = checkboxLayout;
    this.deliveryFormatBottomSeparator = deliveryFormatBottomSeparator;
    this.linearLayout1 = linearLayout1;
    this.selected = selected;
    this.taskAttachmentConfirmedIcon = taskAttachmentConfirmedIcon;
    this.taskAttachmentContent = taskAttachmentContent;
    this.taskAttachmentLocalExta = taskAttachmentLocalExta;
    this.taskAttachmentProcessFlow = taskAttachmentProcessFlow;
    this.taskAttachmentQuantity = taskAttachmentQuantity;
    this.taskAttachmentReference = taskAttachmentReference;
    this.taskAttachmentType = taskAttachmentType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The row comes back detached, without layout params from a container, and the caller attaches
   * getRoot itself.
   */
  @NonNull
  public static TaskAttachmentItemRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskAttachmentItemRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here so the returned root is the row itself; parent only supplies the
    // type of layout params, and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.task_attachment_item_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up ids one by one below rootView and stops at the first miss; ids present in the layout
   * but not tried here are ignored.
   */
  @NonNull
  public static TaskAttachmentItemRowBinding bind(@NonNull View rootView) {
    // Holds the id currently being tried, so the code after the block can name the view that was
    // missing.
    int id;
    missingId: {
      // The resource id uses an underscore while the field is checkboxLayout; a rename of either
      // one has to keep this lookup pointing at the same view.
      id = R.id.checkbox_layout;
      LinearLayout checkboxLayout = ViewBindings.findChildViewById(rootView, id);
      if (checkboxLayout == null) {
        break missingId;
      }

      id = R.id.deliveryFormatBottomSeparator;
      View deliveryFormatBottomSeparator = ViewBindings.findChildViewById(rootView, id);
      if (deliveryFormatBottomSeparator == null) {
        break missingId;
      }

      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      // Typed as CheckBox, so a view with this id of another widget type fails with
      // ClassCastException instead of being skipped.
      id = R.id.selected;
      CheckBox selected = ViewBindings.findChildViewById(rootView, id);
      if (selected == null) {
        break missingId;
      }

      id = R.id.taskAttachmentConfirmedIcon;
      ImageView taskAttachmentConfirmedIcon = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentConfirmedIcon == null) {
        break missingId;
      }

      id = R.id.taskAttachmentContent;
      TextView taskAttachmentContent = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentContent == null) {
        break missingId;
      }

      id = R.id.taskAttachmentLocalExta;
      TextView taskAttachmentLocalExta = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentLocalExta == null) {
        break missingId;
      }

      id = R.id.taskAttachmentProcessFlow;
      TextView taskAttachmentProcessFlow = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentProcessFlow == null) {
        break missingId;
      }

      id = R.id.taskAttachmentQuantity;
      TextView taskAttachmentQuantity = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentQuantity == null) {
        break missingId;
      }

      id = R.id.taskAttachmentReference;
      TextView taskAttachmentReference = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentReference == null) {
        break missingId;
      }

      id = R.id.taskAttachmentType;
      ImageView taskAttachmentType = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentType == null) {
        break missingId;
      }

      // The cast requires the row root to be a LinearLayout; any other root type throws
      // ClassCastException even though all children were found.
      return new TaskAttachmentItemRowBinding((LinearLayout) rootView, checkboxLayout,
          deliveryFormatBottomSeparator, linearLayout1, selected, taskAttachmentConfirmedIcon,
          taskAttachmentContent, taskAttachmentLocalExta, taskAttachmentProcessFlow,
          taskAttachmentQuantity, taskAttachmentReference, taskAttachmentType);
    }
    // Reached only by a break, for example a row without taskAttachmentReference reports that id's
    // full resource name here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
