/*
 * Binds the attachment_row layout, a TableLayout root with three nested LinearLayouts, an image
 * and four TextViews, to typed final fields. Both inflate overloads produce the root and pass it
 * to bind; bind resolves the eight children in field order, takes the root itself as rowLayout,
 * and constructs the instance only when nothing is missing.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class AttachmentRowBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final LinearLayout linearLayout3;

  @NonNull
  public final TextView materialUsageProductCodeAndUnit;

  /**
   * Not a separate child: bind sets it to the root view, so it is the same object that getRoot
   * returns.
   */
  @NonNull
  public final TableLayout rowLayout;

  @NonNull
  public final TextView taskAttachmentCreatedOn;

  @NonNull
  public final ImageView taskAttachmentImage;

  @NonNull
  public final TextView taskAttachmentInfo1;

  @NonNull
  public final TextView taskAttachmentInfo2;

  /**
   * Private, so all ten references arrive from bind already checked for null.
   */
  private AttachmentRowBinding(@NonNull TableLayout rootView,
      @NonNull LinearLayout linearLayout1, @NonNull LinearLayout linearLayout2,
      @NonNull LinearLayout linearLayout3, @NonNull TextView materialUsageProductCodeAndUnit,
      @NonNull TableLayout rowLayout, @NonNull TextView taskAttachmentCreatedOn,
      @NonNull ImageView taskAttachmentImage, @NonNull TextView taskAttachmentInfo1,
      @NonNull TextView taskAttachmentInfo2) {
    this.rootView = rootView;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.linearLayout3 = linearLayout3;
    this.materialUsageProductCodeAndUnit = materialUsageProductCodeAndUnit;
    this.rowLayout = rowLayout;
    this.taskAttachmentCreatedOn = taskAttachmentCreatedOn;
    this.taskAttachmentImage = taskAttachmentImage;
    this.taskAttachmentInfo1 = taskAttachmentInfo1;
    this.taskAttachmentInfo2 = taskAttachmentInfo2;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttachmentRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachmentRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches on its own; the row joins parent only through the explicit addView,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.attachment_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachmentRowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each failed lookup breaks out with id still set to that view. If taskAttachmentImage and
    // taskAttachmentInfo2 are both absent, the fifth lookup in the sequence stops the search and
    // taskAttachmentImage alone is reported.
    missingId: {
      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.linearLayout3;
      LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout3 == null) {
        break missingId;
      }

      id = R.id.materialUsageProductCodeAndUnit;
      TextView materialUsageProductCodeAndUnit = ViewBindings.findChildViewById(rootView, id);
      if (materialUsageProductCodeAndUnit == null) {
        break missingId;
      }

      // The root is cast instead of looked up, and id is left unchanged, so this step never
      // changes which view a later failure reports; a root that is not a TableLayout throws
      // ClassCastException here.
      TableLayout rowLayout = (TableLayout) rootView;

      id = R.id.taskAttachmentCreatedOn;
      TextView taskAttachmentCreatedOn = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentCreatedOn == null) {
        break missingId;
      }

      id = R.id.taskAttachmentImage;
      ImageView taskAttachmentImage = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentImage == null) {
        break missingId;
      }

      id = R.id.taskAttachmentInfo1;
      TextView taskAttachmentInfo1 = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentInfo1 == null) {
        break missingId;
      }

      id = R.id.taskAttachmentInfo2;
      TextView taskAttachmentInfo2 = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentInfo2 == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed; the same root is passed both as rootView
      // and, already cast, as rowLayout.
      return new AttachmentRowBinding((TableLayout) rootView, linearLayout1, linearLayout2,
          linearLayout3, materialUsageProductCodeAndUnit, rowLayout, taskAttachmentCreatedOn,
          taskAttachmentImage, taskAttachmentInfo1, taskAttachmentInfo2);
    }
    // id is always assigned before any break, so it names the view whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
