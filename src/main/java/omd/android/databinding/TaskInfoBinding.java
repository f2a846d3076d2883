/*
 * Wraps the views of the task_info layout, whose root is a ScrollView, in one object with a typed
 * field per view. Either inflate method builds the tree and passes it to bind. bind looks up each
 * view by id in a fixed order and hands the results to the private constructor. Most lookups are
 * required: the first one that returns null stops bind with a NullPointerException naming that id.
 * Seven lookups are optional and just store null, so their fields are marked Nullable and callers
 * must check them before use.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;
import omd.android.ui.FlowLayout;

public final class TaskInfoBinding implements ViewBinding {
  /**
   * Root of the tree. bind casts the view it receives to ScrollView, so a root of another type
   * throws a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button defaultQuantities;

  /**
   * Optional: bind stores whatever the lookup returns, null included, and never throws for it. It
   * is typed as a plain View, so no particular widget class is required at this id.
   */
  @Nullable
  public final View deliveryFormatBottomSeparator;

  @NonNull
  public final LinearLayout deliveryLayout;

  /**
   * Optional WebView. It is null when the tree has no view with the detailExtra id.
   */
  @Nullable
  public final WebView detailExtra;

  /**
   * Found under the id eod_TextView01, whose underscore the field name drops. It is optional and
   * may be null.
   */
  @Nullable
  public final TextView eodTextView01;

  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final LinearLayout linearLayout2;

  /**
   * Optional, unlike linearLayout1 and linearLayout2, which bind requires.
   */
  @Nullable
  public final LinearLayout linearLayout3;

  /**
   * All seven opening-hours rows are required. bind checks them in the order Fri, Mon, Sat, Sun,
   * Thu, Tue, Wed, which decides which one is named when several are missing.
   */
  @NonNull
  public final TableRow openingHoursRowFri;

  @NonNull
  public final TableRow openingHoursRowMon;

  @NonNull
  public final TableRow openingHoursRowSat;

  @NonNull
  public final TableRow openingHoursRowSun;

  @NonNull
  public final TableRow openingHoursRowThu;

  @NonNull
  public final TableRow openingHoursRowTue;

  @NonNull
  public final TableRow openingHoursRowWed;

  /**
   * Required, and checked right after the seven rows.
   */
  @NonNull
  public final TableLayout openingHoursTable;

  @NonNull
  public final TextView processFlow;

  @NonNull
  public final TableLayout rowLayout1;

  @NonNull
  public final ImageButton scanButton;

  /**
   * Optional LinearLayout. A null lookup result is stored as is.
   */
  @Nullable
  public final LinearLayout scanCodes;

  @Nullable
  public final LinearLayout scanCodes1;

  @NonNull
  public final EditText scanField;

  @NonNull
  public final LinearLayout scanSection;

  @NonNull
  public final Spinner taskAttachmentFilterSpinner;

  /**
   * FlowLayout is this app's own view class. The lookup result is cast to it, so the layout must
   * hold that class at this id, or bind throws a ClassCastException.
   */
  @NonNull
  public final FlowLayout taskAttachmentFormats;

  @NonNull
  public final LinearLayout taskAttachmentLinearLayout;

  /**
   * Not found by id: bind assigns the root itself, so this field, rootView and getRoot are the
   * same ScrollView.
   */
  @NonNull
  public final ScrollView taskInfoView;

  /**
   * Optional, although the other taskView text fields around it are all required.
   */
  @Nullable
  public final TextView taskViewAccountNumber;

  @NonNull
  public final TextView taskViewCity;

  @NonNull
  public final TextView taskViewDepartment;

  @NonNull
  public final TextView taskViewEmail;

  @NonNull
  public final LinearLayout taskViewFirstLine;

  @NonNull
  public final TextView taskViewId;

  @NonNull
  public final TextView taskViewIdAndGroup;

  @NonNull
  public final TextView taskViewName;

  /**
   * Each day's text view is required. bind checks them after taskViewName in the order Fri, Mon,
   * Sat, Sun, Thu, Tue, Wed.
   */
  @NonNull
  public final TextView taskViewOpeningHoursFri;

  @NonNull
  public final TextView taskViewOpeningHoursMon;

  @NonNull
  public final TextView taskViewOpeningHoursSat;

  @NonNull
  public final TextView taskViewOpeningHoursSun;

  @NonNull
  public final TextView taskViewOpeningHoursThu;

  @NonNull
  public final TextView taskViewOpeningHoursTue;

  @NonNull
  public final TextView taskViewOpeningHoursWed;

  @NonNull
  public final TextView taskViewPhone;

  @NonNull
  public final TextView taskViewPostalCode;

  @NonNull
  public final TextView taskViewRemarks;

  @NonNull
  public final TextView taskViewSLA;

  @NonNull
  public final TextView taskViewScheduled;

  @NonNull
  public final TextView taskViewSkill;

  /**
   * An ImageView, not a TextView, so text setters from the neighbouring taskView fields don't
   * apply here.
   */
  @NonNull
  public final ImageView taskViewState;

  @NonNull
  public final TextView taskViewStreet;

  /**
   * Only bind calls this. Required arguments have already been checked for null there, and
   * optional ones are passed through unchanged.
   */
  private TaskInfoBinding(@NonNull ScrollView rootView, @NonNull Button defaultQuantities,
      @Nullable View deliveryFormatBottomSeparator, @NonNull LinearLayout deliveryLayout,
      @Nullable WebView detailExtra, @Nullable TextView eodTextView01,
      @NonNull LinearLayout linearLayout1, @NonNull LinearLayout linearLayout2,
      @Nullable LinearLayout linearLayout3, @NonNull TableRow openingHoursRowFri,
      @NonNull TableRow openingHoursRowMon, @NonNull TableRow openingHoursRowSat,
      @NonNull TableRow openingHoursRowSun, @NonNull TableRow openingHoursRowThu,
      @NonNull TableRow openingHoursRowTue, @NonNull TableRow openingHoursRowWed,
      @NonNull TableLayout openingHoursTable, @NonNull TextView processFlow,
      @NonNull TableLayout rowLayout1, @NonNull ImageButton scanButton,
      @Nullable LinearLayout scanCodes, @Nullable LinearLayout scanCodes1,
      @NonNull EditText scanField, @NonNull LinearLayout scanSection,
      @NonNull Spinner taskAttachmentFilterSpinner, @NonNull FlowLayout taskAttachmentFormats,
      @NonNull LinearLayout taskAttachmentLinearLayout, @NonNull ScrollView taskInfoView,
      @Nullable TextView taskViewAccountNumber, @NonNull TextView taskViewCity,
      @NonNull TextView taskViewDepartment, @NonNull TextView taskViewEmail,
      @NonNull LinearLayout taskViewFirstLine, @NonNull TextView taskViewId,
      @NonNull TextView taskViewIdAndGroup, @NonNull TextView taskViewName,
      @NonNull TextView taskViewOpeningHoursFri, @NonNull TextView taskViewOpeningHoursMon,
      @NonNull TextView taskViewOpeningHoursSat, @NonNull TextView taskViewOpeningHoursSun,
      @NonNull TextView taskViewOpeningHoursThu, @NonNull TextView taskViewOpeningHoursTue,
      @NonNull TextView taskViewOpeningHoursWed, @NonNull TextView taskViewPhone,
      @NonNull TextView taskViewPostalCode, @NonNull TextView taskViewRemarks,
      @NonNull TextView taskViewSLA, @NonNull TextView taskViewScheduled,
      @NonNull TextView taskViewSkill, @NonNull ImageView taskViewState,
      @NonNull TextView taskViewStreet) {
    this.rootView = rootView;
    this.defaultQuantities = defaultQuantities;
    this.deliveryFormatBottomSeparator = deliveryFormatBottomSeparator;
    this.deliveryLayout = deliveryLayout;
    this.detailExtra = detailExtra;
    this.eodTextView01 = eodTextView01;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.linearLayout3 = linearLayout3;
    this.openingHoursRowFri = openingHoursRowFri;
    this.openingHoursRowMon = openingHoursRowMon;
    this.openingHoursRowSat = openingHoursRowSat;
    this.openingHoursRowSun = openingHoursRowSun;
    this.openingHoursRowThu = openingHoursRowThu;
    this.openingHoursRowTue = openingHoursRowTue;
    this.openingHoursRowWed = openingHoursRowWed;
    this.openingHoursTable = openingHoursTable;
    this.processFlow = processFlow;
    this.rowLayout1 = rowLayout1;
    this.scanButton = scanButton;
    this.scanCodes = scanCodes;
    this.scanCodes1 = scanCodes1;
    this.scanField = scanField;
    this.scanSection = scanSection;
    this.taskAttachmentFilterSpinner = taskAttachmentFilterSpinner;
    this.taskAttachmentFormats = taskAttachmentFormats;
    this.taskAttachmentLinearLayout = taskAttachmentLinearLayout;
    this.taskInfoView = taskInfoView;
    this.taskViewAccountNumber = taskViewAccountNumber;
    this.taskViewCity = taskViewCity;
    this.taskViewDepartment = taskViewDepartment;
    this.taskViewEmail = taskViewEmail;
    this.taskViewFirstLine = taskViewFirstLine;
    this.taskViewId = taskViewId;
    this.taskViewIdAndGroup = taskViewIdAndGroup;
    this.taskViewName = taskViewName;
    this.taskViewOpeningHoursFri = taskViewOpeningHoursFri;
    this.taskViewOpeningHoursMon = taskViewOpeningHoursMon;
    this.taskViewOpeningHoursSat = taskViewOpeningHoursSat;
    this.taskViewOpeningHoursSun = taskViewOpeningHoursSun;
    this.taskViewOpeningHoursThu = taskViewOpeningHoursThu;
    this.taskViewOpeningHoursTue = taskViewOpeningHoursTue;
    this.taskViewOpeningHoursWed = taskViewOpeningHoursWed;
    this.taskViewPhone = taskViewPhone;
    this.taskViewPostalCode = taskViewPostalCode;
    this.taskViewRemarks = taskViewRemarks;
    this.taskViewSLA = taskViewSLA;
    this.taskViewScheduled = taskViewScheduled;
    this.taskViewSkill = taskViewSkill;
    this.taskViewState = taskViewState;
    this.taskViewStreet = taskViewStreet;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TaskInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so that inflate returns the layout root rather than the parent. The parent
    // still supplies layout params, and attaching happens below.
    View root = inflater.inflate(R.layout.task_info, parent, false);
    // If attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing required view throws with the root already attached to
    // the parent.
    return bind(root);
  }

  @NonNull
  public static TaskInfoBinding bind(@NonNull View rootView) {
    // Required views break out with their id, which is reported below; optional ones may be null.
    int id;
    // Labeled block: a failed required lookup leaves id at the id just tried and breaks to the
    // throw after the block. Reaching the return means every required view exists.
    missingId: {
      id = R.id.defaultQuantities;
      // findChildViewById searches beneath rootView and returns null when nothing matches. The
      // result is cast to the variable's type, so a view of another class under this id throws a
      // ClassCastException rather than the missing-view error.
      Button defaultQuantities = ViewBindings.findChildViewById(rootView, id);
      if (defaultQuantities == null) {
        break missingId;
      }

      // Optional lookups pass the R.id directly instead of assigning id. id therefore keeps the
      // last required id, and an optional null can never change the error message.
      View deliveryFormatBottomSeparator = ViewBindings.findChildViewById(rootView,
          R.id.deliveryFormatBottomSeparator);

      id = R.id.deliveryLayout;
      LinearLayout deliveryLayout = ViewBindings.findChildViewById(rootView, id);
      if (deliveryLayout == null) {
        break missingId;
      }

      WebView detailExtra = ViewBindings.findChildViewById(rootView, R.id.detailExtra);

      TextView eodTextView01 = ViewBindings.findChildViewById(rootView, R.id.eod_TextView01);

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

      LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, R.id.linearLayout3);

      id = R.id.openingHoursRowFri;
      TableRow openingHoursRowFri = ViewBindings.findChildViewById(rootView, id);
      if (openingHoursRowFri == null) {
        break missingId;
      }

      id = R.id.openingHoursRowMon;
      TableRow openingHoursRowMon = ViewBindings.findChildViewById(rootView, id);
      if (openingHoursRowMon == null) {
        break missingId;
      }

      id = R.id.openingHoursRowSat;
      TableRow openingHoursRowSat = ViewBindings.findChildViewById(rootView, id);
      if (openingHoursRowSat == null) {
        break missingId;
      }

      id = R.id.openingHoursRowSun;
      TableRow openingHoursRowSun = ViewBindings.findChildViewById(rootView, id);
      if (openingHoursRowSun == null) {
        break missingId;
      }

      id = R.id.openingHoursRowThu;
      TableRow openingHoursRowThu = ViewBindings.findChildViewById(rootView, id);
      if (openingHoursRowThu == null) {
        break missingId;
      }

      id = R.id.openingHoursRowTue;
      TableRow openingHoursRowTue = ViewBindings.findChildViewById(rootView, id);
      if (openingHoursRowTue == null) {
        break missingId;
      }

      id = R.id.openingHoursRowWed;
      TableRow openingHoursRowWed = ViewBindings.findChildViewById(rootView, id);
      if (openingHoursRowWed == null) {
        break missingId;
      }

      id = R.id.openingHoursTable;
      TableLayout openingHoursTable = ViewBindings.findChildViewById(rootView, id);
      if (openingHoursTable == null) {
        break missingId;
      }

      id = R.id.processFlow;
      TextView processFlow = ViewBindings.findChildViewById(rootView, id);
      if (processFlow == null) {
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

      // Optional like the separator above: no null check, so the result reaches the constructor
      // whatever it is.
      LinearLayout scanCodes = ViewBindings.findChildViewById(rootView, R.id.scanCodes);

      LinearLayout scanCodes1 = ViewBindings.findChildViewById(rootView, R.id.scanCodes);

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

      // The root is cast here, after every required lookup above has succeeded. A missing earlier
      // view is therefore reported as a NullPointerException before a wrong root type can raise a
      // ClassCastException.
      ScrollView taskInfoView = (ScrollView) rootView;

      // Optional lookup, placed between required ones. It does not touch id, so a later failure
      // still names its own id.
      TextView taskViewAccountNumber = ViewBindings.findChildViewById(rootView,
          R.id.taskViewAccountNumber);

      id = R.id.taskViewCity;
      TextView taskViewCity = ViewBindings.findChildViewById(rootView, id);
      if (taskViewCity == null) {
        break missingId;
      }

      id = R.id.taskViewDepartment;
      TextView taskViewDepartment = ViewBindings.findChildViewById(rootView, id);
      if (taskViewDepartment == null) {
        break missingId;
      }

      id = R.id.taskViewEmail;
      TextView taskViewEmail = ViewBindings.findChildViewById(rootView, id);
      if (taskViewEmail == null) {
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

      id = R.id.taskViewIdAndGroup;
      TextView taskViewIdAndGroup = ViewBindings.findChildViewById(rootView, id);
      if (taskViewIdAndGroup == null) {
        break missingId;
      }

      id = R.id.taskViewName;
      TextView taskViewName = ViewBindings.findChildViewById(rootView, id);
      if (taskViewName == null) {
        break missingId;
      }

      id = R.id.taskViewOpeningHoursFri;
      TextView taskViewOpeningHoursFri = ViewBindings.findChildViewById(rootView, id);
      if (taskViewOpeningHoursFri == null) {
        break missingId;
      }

      id = R.id.taskViewOpeningHoursMon;
      TextView taskViewOpeningHoursMon = ViewBindings.findChildViewById(rootView, id);
      if (taskViewOpeningHoursMon == null) {
        break missingId;
      }

      id = R.id.taskViewOpeningHoursSat;
      TextView taskViewOpeningHoursSat = ViewBindings.findChildViewById(rootView, id);
      if (taskViewOpeningHoursSat == null) {
        break missingId;
      }

      id = R.id.taskViewOpeningHoursSun;
      TextView taskViewOpeningHoursSun = ViewBindings.findChildViewById(rootView, id);
      if (taskViewOpeningHoursSun == null) {
        break missingId;
      }

      id = R.id.taskViewOpeningHoursThu;
      TextView taskViewOpeningHoursThu = ViewBindings.findChildViewById(rootView, id);
      if (taskViewOpeningHoursThu == null) {
        break missingId;
      }

      id = R.id.taskViewOpeningHoursTue;
      TextView taskViewOpeningHoursTue = ViewBindings.findChildViewById(rootView, id);
      if (taskViewOpeningHoursTue == null) {
        break missingId;
      }

      id = R.id.taskViewOpeningHoursWed;
      TextView taskViewOpeningHoursWed = ViewBindings.findChildViewById(rootView, id);
      if (taskViewOpeningHoursWed == null) {
        break missingId;
      }

      id = R.id.taskViewPhone;
      TextView taskViewPhone = ViewBindings.findChildViewById(rootView, id);
      if (taskViewPhone == null) {
        break missingId;
      }

      id = R.id.taskViewPostalCode;
      TextView taskViewPostalCode = ViewBindings.findChildViewById(rootView, id);
      if (taskViewPostalCode == null) {
        break missingId;
      }

      id = R.id.taskViewRemarks;
      TextView taskViewRemarks = ViewBindings.findChildViewById(rootView, id);
      if (taskViewRemarks == null) {
        break missingId;
      }

      id = R.id.taskViewSLA;
      TextView taskViewSLA = ViewBindings.findChildViewById(rootView, id);
      if (taskViewSLA == null) {
        break missingId;
      }

      id = R.id.taskViewScheduled;
      TextView taskViewScheduled = ViewBindings.findChildViewById(rootView, id);
      if (taskViewScheduled == null) {
        break missingId;
      }

      id = R.id.taskViewSkill;
      TextView taskViewSkill = ViewBindings.findChildViewById(rootView, id);
      if (taskViewSkill == null) {
        break missingId;
      }

      id = R.id.taskViewState;
      ImageView taskViewState = ViewBindings.findChildViewById(rootView, id);
      if (taskViewState == null) {
        break missingId;
      }

      // Last required lookup. Once it succeeds, nothing in bind can still fail before the
      // constructor runs.
      id = R.id.taskViewStreet;
      TextView taskViewStreet = ViewBindings.findChildViewById(rootView, id);
      if (taskViewStreet == null) {
        break missingId;
      }

      // rootView is cast once more here, and it is the same object as taskInfoView.
      return new TaskInfoBinding((ScrollView) rootView, defaultQuantities,
          deliveryFormatBottomSeparator, deliveryLayout, detailExtra, eodTextView01, linearLayout1,
          linearLayout2, linearLayout3, openingHoursRowFri, openingHoursRowMon, openingHoursRowSat,
          openingHoursRowSun, openingHoursRowThu, openingHoursRowTue, openingHoursRowWed,
          openingHoursTable, processFlow, rowLayout1, scanButton, scanCodes, scanCodes1, scanField,
          scanSection, taskAttachmentFilterSpinner, taskAttachmentFormats,
          taskAttachmentLinearLayout, taskInfoView, taskViewAccountNumber, taskViewCity,
          taskViewDepartment, taskViewEmail, taskViewFirstLine, taskViewId, taskViewIdAndGroup,
          taskViewName, taskViewOpeningHoursFri, taskViewOpeningHoursMon, taskViewOpeningHoursSat,
          taskViewOpeningHoursSun, taskViewOpeningHoursThu, taskViewOpeningHoursTue,
          taskViewOpeningHoursWed, taskViewPhone, taskViewPostalCode, taskViewRemarks, taskViewSLA,
          taskViewScheduled, taskViewSkill, taskViewState, taskViewStreet);
    }
    // Example: if only taskViewPhone is absent, every lookup before it passes and id holds
    // R.id.taskViewPhone. getResourceName yields a name ending in id/taskViewPhone, which the
    // message shows. Views after the first missing one are never tried, so only one id is ever
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
