/*
 * Binds the attachment_delivery_row layout, a TableLayout root with a content TextView and a
 * quantity TextView, to typed fields. Inflation and binding of an existing root both finish in
 * bind, which requires both children and the TableLayout root before building the instance.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class AttachmentDeliveryRowBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final TextView taskAttachmentViewContent;

  @NonNull
  public final TextView taskAttachmentViewQuantity;

  /**
   * Private, so every instance comes from bind with both text views already confirmed present.
   */
  private AttachmentDeliveryRowBinding(@NonNull TableLayout rootView,
      @NonNull TextView taskAttachmentViewContent,
      @NonNull TextView taskAttachmentViewQuantity) {
    this.rootView = rootView;
    this.taskAttachmentViewContent = taskAttachmentViewContent;
    this.taskAttachmentViewQuantity = taskAttachmentViewQuantity;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttachmentDeliveryRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachmentDeliveryRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives the parent only for layout parameters; the row is added to it
    // separately, and only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.attachment_delivery_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachmentDeliveryRowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Content is checked before quantity, so when both are absent the exception names the content
    // view, because id has not yet moved on.
    missingId: {
      id = R.id.taskAttachmentViewContent;
      TextView taskAttachmentViewContent = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentViewContent == null) {
        break missingId;
      }

      id = R.id.taskAttachmentViewQuantity;
      TextView taskAttachmentViewQuantity = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentViewQuantity == null) {
        break missingId;
      }

      // The TableLayout cast runs last, so a root of the wrong type is reported as
      // ClassCastException rather than as a missing view.
      return new AttachmentDeliveryRowBinding((TableLayout) rootView, taskAttachmentViewContent,
          taskAttachmentViewQuantity);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
