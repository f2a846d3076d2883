/*
 * Binds the task_row_2 layout, a TableLayout root with a fixed set of image, text and container
 * children, to public final fields so callers need no id lookups of their own. Both inflate
 * overloads end in bind, which resolves every child by id in a fixed order. It builds the instance
 * only when all the children are found. The root also fills rowLayout1, so rootView and rowLayout1
 * refer to one TableLayout. The fields and lookup order match TaskRowBinding; only the inflated
 * layout differs.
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

public final class TaskRow2Binding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  /**
   * Typed as plain View, so any view class carrying this id is accepted without a cast failure.
   */
  @NonNull
  public final View agendaListTaskSeparator;

  @NonNull
  public final ImageView fixedAppointmentView;

  @NonNull
  public final ImageView pausedStateView;

  /**
   * Never looked up: bind fills it with the root itself, so it holds the same object getRoot()
   * returns.
   */
  @NonNull
  public final TableLayout rowLayout1;

  @NonNull
  public final ImageView statusView;

  @NonNull
  public final TextView taskViewCity;

  @NonNull
  public final LinearLayout taskViewFirstLine;

  @NonNull
  public final TextView taskViewId;

  @NonNull
  public final TextView taskViewName;

  @NonNull
  public final TextView taskViewPostalCode;

  @NonNull
  public final TextView taskViewScheduled;

  @NonNull
  public final ImageView taskViewState;

  private TaskRow2Binding(@NonNull TableLayout rootView,
      @NonNull View agendaListTaskSeparator, @NonNull ImageView fixedAppointmentView,
      @NonNull ImageView pausedStateView, @NonNull TableLayout rowLayout1,
      @NonNull ImageView statusView, @NonNull TextView taskViewCity,
      @NonNull LinearLayout taskViewFirstLine, @NonNull TextView taskViewId,
      @NonNull TextView taskViewName, @NonNull TextView taskViewPostalCode,
      @NonNull TextView taskViewScheduled, @NonNull ImageView taskViewState) {
    this.rootView = rootView;
    this.agendaListTaskSeparator = agendaListTaskSeparator;
    this.fixedAppointmentView = fixedAppointmentView;
    this.pausedStateView = pausedStateView;
    this.rowLayout1 = rowLayout1;
    this.statusView = statusView;
    this.taskViewCity = taskViewCity;
    this.taskViewFirstLine = taskViewFirstLine;
    this.taskViewId = taskViewId;
    this.taskViewName = taskViewName;
    this.taskViewPostalCode = taskViewPostalCode;
    this.taskViewScheduled = taskViewScheduled;
    this.taskViewState = taskViewState;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the caller must attach getRoot() to a container itself.
   */
  @NonNull
  public static TaskRow2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskRow2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false applies the root's layout params without adding
    // the view. A true attachToParent therefore needs a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.task_row_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskRow2Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id in the shared variable before the lookup. When a lookup returns null
    // and the block is left, id still names the missing view. Lookups stop at the first miss: with
    // statusView and taskViewCity both absent, only statusView is reported.
    missingId: {
      id = R.id.agendaListTaskSeparator;
      View agendaListTaskSeparator = ViewBindings.findChildViewById(rootView, id);
      if (agendaListTaskSeparator == null) {
        break missingId;
      }

      id = R.id.fixedAppointmentView;
      // The assignment casts the found view to ImageView. A view with this id but another class
      // throws ClassCastException here instead of the missing-id exception.
      ImageView fixedAppointmentView = ViewBindings.findChildViewById(rootView, id);
      if (fixedAppointmentView == null) {
        break missingId;
      }

      id = R.id.pausedStateView;
      ImageView pausedStateView = ViewBindings.findChildViewById(rootView, id);
      if (pausedStateView == null) {
        break missingId;
      }

      // The root is cast rather than searched for because it is the row layout itself. A root that
      // is not a TableLayout fails here with ClassCastException before the remaining lookups run.
      TableLayout rowLayout1 = (TableLayout) rootView;

      id = R.id.statusView;
      ImageView statusView = ViewBindings.findChildViewById(rootView, id);
      if (statusView == null) {
        break missingId;
      }

      id = R.id.taskViewCity;
      TextView taskViewCity = ViewBindings.findChildViewById(rootView, id);
      if (taskViewCity == null) {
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

      id = R.id.taskViewPostalCode;
      TextView taskViewPostalCode = ViewBindings.findChildViewById(rootView, id);
      if (taskViewPostalCode == null) {
        break missingId;
      }

      id = R.id.taskViewScheduled;
      TextView taskViewScheduled = ViewBindings.findChildViewById(rootView, id);
      if (taskViewScheduled == null) {
        break missingId;
      }

      id = R.id.taskViewState;
      ImageView taskViewState = ViewBindings.findChildViewById(rootView, id);
      if (taskViewState == null) {
        break missingId;
      }

      return new TaskRow2Binding((TableLayout) rootView, agendaListTaskSeparator,
          fixedAppointmentView, pausedStateView, rowLayout1, statusView, taskViewCity,
          taskViewFirstLine, taskViewId, taskViewName, taskViewPostalCode, taskViewScheduled,
          taskViewState);
    }
    // getResourceName turns the numeric id into a package:type/entry name, so the message ends in
    // something like id/taskViewName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
