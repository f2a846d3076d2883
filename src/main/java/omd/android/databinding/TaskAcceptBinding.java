/*
 * Maps the task_accept layout, whose root is a ScrollView, onto one field per required view, so
 * screen code reads buttons, edit fields, the spinner and the FlowLayout by name. Every path into
 * the class goes through bind: the two inflate methods build the tree and hand its root to bind,
 * and bind is also public for trees inflated elsewhere. bind looks up each id below the root in a
 * fixed order and builds the object only when all are present, otherwise it throws. The finished
 * object only holds references and shares its views with whatever hierarchy they are attached to.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;
import omd.android.ui.FlowLayout;

public final class TaskAcceptBinding implements ViewBinding {
  /**
   * Same instance as taskAcceptScrollView; getRoot hands it out as the ScrollView that bind cast
   * it to.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button acceptCustomerSignature;

  @NonNull
  public final Button acceptFinish;

  @NonNull
  public final EditText acceptName;

  @NonNull
  public final Button acceptNoCustomerPresent;

  @NonNull
  public final Button defaultQuantities;

  @NonNull
  public final View deliveryFormatBottomSeparator;

  @NonNull
  public final LinearLayout deliveryLayout;

  @NonNull
  public final ImageView imageView1;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final LinearLayout linearLayout4;

  @NonNull
  public final LinearLayout requiresCustomerSignature;

  @NonNull
  public final TextView requiresCustomerSignatureText;

  @NonNull
  public final TableLayout rowLayout1;

  @NonNull
  public final ImageButton scanButton;

  @NonNull
  public final LinearLayout scanCodes;

  @NonNull
  public final EditText scanField;

  @NonNull
  public final LinearLayout scanSection;

  @NonNull
  public final Button scanSignature;

  @NonNull
  public final Button signByMail;

  /**
   * Refers to the root itself rather than a descendant, so it is always the same object as
   * rootView.
   */
  @NonNull
  public final ScrollView taskAcceptScrollView;

  @NonNull
  public final Spinner taskAttachmentFilterSpinner;

  @NonNull
  public final FlowLayout taskAttachmentFormats;

  @NonNull
  public final LinearLayout taskAttachmentLinearLayout;

  @NonNull
  public final LinearLayout taskViewFirstLine;

  @NonNull
  public final TextView taskViewId;

  @NonNull
  public final TextView taskViewName;

  /**
   * Private so instances come only from bind, after every lookup has succeeded; it just stores the
   * references it receives.
   */
  private TaskAcceptBinding(@NonNull ScrollView rootView, @NonNull Button acceptCustomerSignature,
      @NonNull Button acceptFinish, @NonNull EditText acceptName,
      @NonNull Button acceptNoCustomerPresent, @NonNull Button defaultQuantities,
      @NonNull View deliveryFormatBottomSeparator, @NonNull LinearLayout deliveryLayout,
      @NonNull ImageView imageView1, @NonNull ImageView imageView2,
      @NonNull LinearLayout linearLayout1, @NonNull LinearLayout linearLayout4,
      @NonNull LinearLayout requiresCustomerSignature,
      @NonNull TextView requiresCustomerSignatureText, @NonNull TableLayout rowLayout1,
      @NonNull ImageButton scanButton, @NonNull LinearLayout scanCodes, @NonNull EditText scanField,
      @NonNull LinearLayout scanSection, @NonNull Button scanSignature, @NonNull Button signByMail,
      @NonNull ScrollView taskAcceptScrollView, @NonNull Spinner taskAttachmentFilterSpinner,
      @NonNull FlowLayout taskAttachmentFormats,
      @NonNull LinearLayout taskAttachmentLinearLayout, @NonNull LinearLayout taskViewFirstLine,
      @NonNull TextView taskViewId, @NonNull TextView taskViewName) {
    this.rootView = rootView;
    this.acceptCustomerSignature = acceptCustomerSignature;
    this.acceptFinish = acceptFinish;
    this.acceptName = acceptName;
    this.acceptNoCustomerPresent = acceptNoCustomerPresent;
    this.defaultQuantities = defaultQuantities;
    this.deliveryFormatBottomSeparator = deliveryFormatBottomSeparator;
    this.deliveryLayout = deliveryLayout;
    this.imageView1 = imageView1;
    this.imageView2 = imageView2;
    this.linearLayout1 = linearLayout1;
    this.linearLayout4 = linearLayout4;
    this.requiresCustomerSignature = requiresCustomerSignature;
    this.requiresCustomerSignatureText = requiresCustomerSignatureText;
    this.rowLayout1 = rowLayout1;
    this.scanButton = scanButton;
    this.scanCodes = scanCodes;
    this.scanField = scanField;
    this.scanSection = scanSection;
    this.scanSignature = scanSignature;
    this.signByMail = signByMail;
    this.taskAcceptScrollView = taskAcceptScrollView;
    this.taskAttachmentFilterSpinner = taskAttachmentFilterSpinner;
    this.taskAttachmentFormats = taskAttachmentFormats;
    this.taskAttachmentLinearLayout = taskAttachmentLinearLayout;
    this.taskViewFirstLine = taskViewFirstLine;
    this.taskViewId = taskViewId;
    this.taskViewName = taskViewName;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent the tree stays detached: the root's layout_ attributes are not turned into
   * layout params, and the caller must place getRoot into a hierarchy itself.
   */
  @NonNull
  public static TaskAcceptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskAcceptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the view afterwards, so bind receives the
    // inflated root rather than parent; passing parent still lets the inflater create layout
    // params of the parent's type.
    View root = inflater.inflate(R.layout.task_accept, parent, false);
    // parent is declared nullable, but this branch calls it, so a true flag needs a real
    // container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskAcceptBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup, so after a break it holds exactly the id that was not found.
    int id;
    // Breaking out of this labeled block is the only route to the error below; when all lookups
    // succeed the method returns from inside it.
    missingId: {
      id = R.id.acceptCustomerSignature;
      Button acceptCustomerSignature = ViewBindings.findChildViewById(rootView, id);
      if (acceptCustomerSignature == null) {
        break missingId;
      }

      id = R.id.acceptFinish;
      Button acceptFinish = ViewBindings.findChildViewById(rootView, id);
      if (acceptFinish == null) {
        break missingId;
      }

      id = R.id.acceptName;
      EditText acceptName = ViewBindings.findChildViewById(rootView, id);
      if (acceptName == null) {
        break missingId;
      }

      id = R.id.acceptNoCustomerPresent;
      Button acceptNoCustomerPresent = ViewBindings.findChildViewById(rootView, id);
      if (acceptNoCustomerPresent == null) {
        break missingId;
      }

      id = R.id.defaultQuantities;
      Button defaultQuantities = ViewBindings.findChildViewById(rootView, id);
      if (defaultQuantities == null) {
        break missingId;
      }

      id = R.id.deliveryFormatBottomSeparator;
      View deliveryFormatBottomSeparator = ViewBindings.findChildViewById(rootView, id);
      if (deliveryFormatBottomSeparator == null) {
        break missingId;
      }

      id = R.id.deliveryLayout;
      LinearLayout deliveryLayout = ViewBindings.findChildViewById(rootView, id);
      if (deliveryLayout == null) {
        break missingId;
      }

      id = R.id.imageView1;
      ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageView1 == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.linearLayout1;
      LinearLayout linearLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout1 == null) {
        break missingId;
      }

      id = R.id.linearLayout4;
      LinearLayout linearLayout4 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = R.id.requiresCustomerSignature;
      LinearLayout requiresCustomerSignature = ViewBindings.findChildViewById(rootView, id);
      if (requiresCustomerSignature == null) {
        break missingId;
      }

      id = R.id.requiresCustomerSignatureText;
      TextView requiresCustomerSignatureText = ViewBindings.findChildViewById(rootView, id);
      if (requiresCustomerSignatureText == null) {
        break missingId;
      }

      id = R.id.rowLayout1;
      TableLayout rowLayout1 = ViewBindings.findChildViewById(rootView, id);
      if (rowLayout1 == null) {
        break missingId;
      }

      id = R.id.scanButton;
      ImageButton scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.scanCodes;
      LinearLayout scanCodes = ViewBindings.findChildViewById(rootView, id);
      if (scanCodes == null) {
        break missingId;
      }

      id = R.id.scanField;
      EditText scanField = ViewBindings.findChildViewById(rootView, id);
      if (scanField == null) {
        break missingId;
      }

      id = R.id.scanSection;
      LinearLayout scanSection = ViewBindings.findChildViewById(rootView, id);
      if (scanSection == null) {
        break missingId;
      }

      id = R.id.scanSignature;
      Button scanSignature = ViewBindings.findChildViewById(rootView, id);
      if (scanSignature == null) {
        break missingId;
      }

      id = R.id.signByMail;
      Button signByMail = ViewBindings.findChildViewById(rootView, id);
      if (signByMail == null) {
        break missingId;
      }

      // The root is this view itself, so it is taken by casting instead of a child search and
      // needs no null check. Because the cast runs before the later lookups, a root that is not a
      // ScrollView throws ClassCastException here even if later ids are also missing.
      ScrollView taskAcceptScrollView = (ScrollView) rootView;

      id = R.id.taskAttachmentFilterSpinner;
      Spinner taskAttachmentFilterSpinner = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentFilterSpinner == null) {
        break missingId;
      }

      id = R.id.taskAttachmentFormats;
      FlowLayout taskAttachmentFormats = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentFormats == null) {
        break missingId;
      }

      id = R.id.taskAttachmentLinearLayout;
      LinearLayout taskAttachmentLinearLayout = ViewBindings.findChildViewById(rootView, id);
      if (taskAttachmentLinearLayout == null) {
        break missingId;
      }

      id = R.id.taskViewFirstLine;
      LinearLayout taskViewFirstLine = ViewBindings.findChildViewById(rootView, id);
      if (taskViewFirstLine == null) {
        break missingId;
      }

      id = R.id.taskViewId;
      TextView taskViewId = ViewBindings.findChildViewById(rootView, id);
      if (taskViewId == null) {
        break missingId;
      }

      id = R.id.taskViewName;
      TextView taskViewName = ViewBindings.findChildViewById(rootView, id);
      if (taskViewName == null) {
        break missingId;
      }

      // Every argument has passed its null check by now, which is what makes the @NonNull fields
      // hold for callers.
      return new TaskAcceptBinding((ScrollView) rootView, acceptCustomerSignature, acceptFinish,
          acceptName, acceptNoCustomerPresent, defaultQuantities, deliveryFormatBottomSeparator,
          deliveryLayout, imageView1, imageView2, linearLayout1, linearLayout4,
          requiresCustomerSignature, requiresCustomerSignatureText, rowLayout1, scanButton,
          scanCodes, scanField, scanSection, scanSignature, signByMail, taskAcceptScrollView,
          taskAttachmentFilterSpinner, taskAttachmentFormats, taskAttachmentLinearLayout,
          taskViewFirstLine, taskViewId, taskViewName);
    }
    // getResourceName turns the numeric id into its full resource name, so a layout lacking
    // scanField reports that name rather than a bare integer; it throws if the id has no resource
    // entry.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException here means the tree does not match this binding; callers never
    // receive a partly filled object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
