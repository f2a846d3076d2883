/*
 * Wraps the views of the task_detail layout in one object, so callers reach them as typed fields
 * instead of repeating lookups. Either inflate method builds the view tree and hands it to bind.
 * bind finds each child by id, takes the root itself as a LinearLayout, and passes everything to
 * the private constructor. bind also works on a tree inflated elsewhere. If a child is absent,
 * bind stops at the first one in its fixed order and throws a NullPointerException naming that id,
 * so a returned binding has every field set.
 */
package omd.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import omd.android.R;

public final class TaskDetailBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind casts whatever view it receives to LinearLayout, so a root of
   * another type fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TableRow TableRow01;

  /**
   * Not looked up by id: bind assigns the root itself, so this field and getRoot return the same
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout tableLayout1;

  @NonNull
  public final TableRow tableRow1;

  @NonNull
  public final TableRow tableRow2;

  @NonNull
  public final TextView taskDetailChronometer;

  @NonNull
  public final Button taskDetailEstimatedDuration;

  @NonNull
  public final ExpandableListView taskDetailExpandableList;

  @NonNull
  public final TextView taskDetailExternalId;

  @NonNull
  public final GridView taskDetailGrid;

  @NonNull
  public final LinearLayout taskDetailIconList;

  @NonNull
  public final TextView taskDetailName;

  @NonNull
  public final TextView taskDetailRemarks;

  /**
   * Only bind calls this, and it stores the views without checks because bind has already rejected
   * every null.
   */
  private TaskDetailBinding(@NonNull LinearLayout rootView, @NonNull TableRow TableRow01,
      @NonNull LinearLayout tableLayout1, @NonNull TableRow tableRow1,
      @NonNull TableRow tableRow2, @NonNull TextView taskDetailChronometer,
      @NonNull Button taskDetailEstimatedDuration, @NonNull ExpandableListView taskDetailExpandableList,
      @NonNull TextView taskDetailExternalId, @NonNull GridView taskDetailGrid,
      @NonNull LinearLayout taskDetailIconList, @NonNull TextView taskDetailName,
      @NonNull TextView taskDetailRemarks) {
    this.rootView = rootView;
    this.TableRow01 = TableRow01;
    this.tableLayout1 = tableLayout1;
    this.tableRow1 = tableRow1;
    this.tableRow2 = tableRow2;
    this.taskDetailChronometer = taskDetailChronometer;
    this.taskDetailEstimatedDuration = taskDetailEstimatedDuration;
    this.taskDetailExpandableList = taskDetailExpandableList;
    this.taskDetailExternalId = taskDetailExternalId;
    this.taskDetailGrid = taskDetailGrid;
    this.taskDetailIconList = taskDetailIconList;
    this.taskDetailName = taskDetailName;
    this.taskDetailRemarks = taskDetailRemarks;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaskDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so that inflate returns the layout root rather than the parent. The parent
    // still supplies layout params, and attaching is done separately below.
    View root = inflater.inflate(R.layout.task_detail, parent, false);
    // A true flag with a null parent fails in addView with a NullPointerException, so attaching
    // needs a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing view throws with the root already added to the parent.
    return bind(root);
  }

  @NonNull
  public static TaskDetailBinding bind(@NonNull View rootView) {
    // Each missing required view breaks out with its id, which is reported below.
    int id;
    // Labeled block: a failed lookup leaves id at the id just tried and jumps past the return to
    // the throw after the block. Reaching the return means every view was found.
    missingId: {
      id = R.id.TableRow01;
      // findChildViewById searches beneath rootView and returns null when nothing matches. The
      // result is cast to the variable's type, so a view of another class under this id throws a
      // ClassCastException.
      TableRow TableRow01 = ViewBindings.findChildViewById(rootView, id);
      if (TableRow01 == null) {
        break missingId;
      }

      LinearLayout tableLayout1 = (LinearLayout) rootView;

      id = R.id.tableRow1;
      TableRow tableRow1 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow1 == null) {
        break missingId;
      }

      id = R.id.tableRow2;
      TableRow tableRow2 = ViewBindings.findChildViewById(rootView, id);
      if (tableRow2 == null) {
        break missingId;
      }

      id = R.id.taskDetailChronometer;
      TextView taskDetailChronometer = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailChronometer == null) {
        break missingId;
      }

      id = R.id.taskDetailEstimatedDuration;
      Button taskDetailEstimatedDuration = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailEstimatedDuration == null) {
        break missingId;
      }

      id = R.id.taskDetailExpandableList;
      ExpandableListView taskDetailExpandableList = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailExpandableList == null) {
        break missingId;
      }

      id = R.id.taskDetailExternalId;
      TextView taskDetailExternalId = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailExternalId == null) {
        break missingId;
      }

      id = R.id.taskDetailGrid;
      GridView taskDetailGrid = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailGrid == null) {
        break missingId;
      }

      id = R.id.taskDetailIconList;
      LinearLayout taskDetailIconList = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailIconList == null) {
        break missingId;
      }

      id = R.id.taskDetailName;
      TextView taskDetailName = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailName == null) {
        break missingId;
      }

      id = R.id.taskDetailRemarks;
      TextView taskDetailRemarks = ViewBindings.findChildViewById(rootView, id);
      if (taskDetailRemarks == null) {
        break missingId;
      }

      return new TaskDetailBinding((LinearLayout) rootView, TableRow01, tableLayout1, tableRow1,
          tableRow2, taskDetailChronometer, taskDetailEstimatedDuration, taskDetailExpandableList,
          taskDetailExternalId, taskDetailGrid, taskDetailIconList, taskDetailName,
          taskDetailRemarks);
    }
    // Example: if the seven lookups before taskDetailGrid succeed and it is absent, id holds
    // R.id.taskDetailGrid. getResourceName turns that into its full resource name ending in
    // id/taskDetailGrid, and the message shows that name. Later views are never tried, so only the
    // first missing one is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
