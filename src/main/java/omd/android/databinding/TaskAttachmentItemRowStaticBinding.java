/*
 * Binds the task_attachment_item_row_static layout, a LinearLayout row with two images, five text
 * views, a separator and an inner layout, to typed fields. It carries the same fields as
 * TaskAttachmentItemRowBinding except the checkbox and its container, so a row built from it has
 * no selection control. Both inflate methods end in bind, which checks that every required id
 * exists below the root before constructing the object and throws naming the first missing id.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class TaskAttachmentItemRowStaticBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View deliveryFormatBottomSeparator;

  @NonNull
  public final LinearLayout linearLayout1;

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
   * Private so instances exist only after bind has found every view; it keeps references and
   * changes nothing.
   */
  private TaskAttachmentItemRowStaticBinding(@NonNull LinearLayout rootView,
      @NonNull View deliveryFormatBottomSeparator, @NonNull LinearLayout linearLayout1,
      @NonNull ImageView taskAttachmentConfirmedIcon, @NonNull TextView taskAttachmentContent,
      @NonNull TextView taskAttachmentLocalExta, @NonNull TextView taskAttachmentProcessFlow,
      @NonNull TextView taskAttachmentQuantity, @NonNull TextView taskAttachmentReference,
      @NonNull ImageView taskAttachmentType) {
    this.rootView = rootView;
    this.deliveryFormatBottomSeparator = deliveryFormatBottomSeparator;
    this.linearLayout1 = linearLayout1;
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

  @NonNull
  public static TaskAttachmentItemRowStaticBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the row is detached and its root layout_ attributes are not applied, so the
    // caller must add getRoot to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskAttachmentItemRowStaticBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned root the row itself; parent only selects the layout params
    // type and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.task_attachment_item_row_static, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskAttachmentItemRowStaticBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup, so when a break leaves the block it still holds the id that
    // was not found.
    int id;
    missingId: {
      // Lookups run in this fixed order, so when several ids are missing only the first, here the
      // separator, is reported.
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

      // The cast requires the root to be a LinearLayout; any other root throws ClassCastException
      // even when every child was found.
      return new TaskAttachmentItemRowStaticBinding((LinearLayout) rootView,
          deliveryFormatBottomSeparator, linearLayout1, taskAttachmentConfirmedIcon,
          taskAttachmentContent, taskAttachmentLocalExta, taskAttachmentProcessFlow,
          taskAttachmentQuantity, taskAttachmentReference, taskAttachmentType);
    }
    // getResourceName gives the full resource name of the missing id and throws itself if the id
    // has no resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
