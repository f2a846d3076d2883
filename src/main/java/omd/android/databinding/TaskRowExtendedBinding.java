/*
 * Binds the task_row_extended layout, a TableLayout root with more text views than the plain task
 * row, to public final fields. These add street, opening hours, remarks and a combined
 * id-and-group line. Callers inflate through either inflate overload or pass an inflated view to
 * bind. Both paths end in bind, which resolves every child by id in a fixed order and builds the
 * binding only if all are present. The root itself fills taskViewContainer, so that field and
 * getRoot() return the same object.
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

public final class TaskRowExtendedBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  /**
   * A plain View type accepts whatever view class the layout uses for this id.
   */
  @NonNull
  public final View agendaListTaskSeparator;

  @NonNull
  public final ImageView fixedAppointmentView;

  @NonNull
  public final ImageView pausedStateView;

  @NonNull
  public final ImageView statusView;

  @NonNull
  public final TextView taskViewCity;

  /**
   * Holds the root view, not a child found by id.
   */
  @NonNull
  public final TableLayout taskViewContainer;

  @NonNull
  public final LinearLayout taskViewFirstLine;

  @NonNull
  public final TextView taskViewId;

  @NonNull
  public final TextView taskViewIdAndGroup;

  @NonNull
  public final TextView taskViewName;

  @NonNull
  public final TextView taskViewOpeningHours;

  @NonNull
  public final TextView taskViewPostalCode;

  @NonNull
  public final TextView taskViewRemarks;

  @NonNull
  public final TextView taskViewScheduled;

  @NonNull
  public final ImageView taskViewState;

  @NonNull
  public final TextView taskViewStreet;

  private TaskRowExtendedBinding(@NonNull TableLayout rootView,
      @NonNull View agendaListTaskSeparator, @NonNull ImageView fixedAppointmentView,
      @NonNull ImageView pausedStateView, @NonNull ImageView statusView,
      @NonNull TextView taskViewCity, @NonNull TableLayout taskViewContainer,
      @NonNull LinearLayout taskViewFirstLine, @NonNull TextView taskViewId,
      @NonNull TextView taskViewIdAndGroup, @NonNull TextView taskViewName,
      @NonNull TextView taskViewOpeningHours, @NonNull TextView taskViewPostalCode,
      @NonNull TextView taskViewRemarks, @NonNull TextView taskViewScheduled,
      @NonNull ImageView taskViewState, @NonNull TextView taskViewStreet) {
    this.rootView = rootView;
    this.agendaListTaskSeparator = agendaListTaskSeparator;
    this.fixedAppointmentView = fixedAppointmentView;
    this.pausedStateView = pausedStateView;
    this.statusView = statusView;
    this.taskViewCity = taskViewCity;
    this.taskViewContainer = taskViewContainer;
    this.taskViewFirstLine = taskViewFirstLine;
    this.taskViewId = taskViewId;
    this.taskViewIdAndGroup = taskViewIdAndGroup;
    this.taskViewName = taskViewName;
    this.taskViewOpeningHours = taskViewOpeningHours;
    this.taskViewPostalCode = taskViewPostalCode;
    this.taskViewRemarks = taskViewRemarks;
    this.taskViewScheduled = taskViewScheduled;
    this.taskViewState = taskViewState;
    this.taskViewStreet = taskViewStreet;
  }

  /**
   * Narrows the ViewBinding return type to TableLayout, so callers can use table methods on the
   * root without casting.
   */
  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with a null parent and no attachment; the caller must place getRoot() into a
   * container.
   */
  @NonNull
  public static TaskRowExtendedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskRowExtendedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false while still passing the parent gives the root layout
    // params from the parent without attaching it. addView below then attaches only when
    // attachToParent is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.task_row_extended, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskRowExtendedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup writes its id into the shared variable first, so a break out of this block
    // leaves id naming the view that failed. Lookups run in a fixed order and stop at the first
    // null: if both taskViewRemarks and taskViewStreet are missing, only taskViewRemarks is
    // reported.
    missingId: {
      id = R.id.agendaListTaskSeparator;
      View agendaListTaskSeparator = ViewBindings.findChildViewById(rootView, id);
      if (agendaListTaskSeparator == null) {
        break missingId;
      }

      id = R.id.fixedAppointmentView;
      ImageView fixedAppointmentView = ViewBindings.findChildViewById(rootView, id);
      if (fixedAppointmentView == null) {
        break missingId;
      }

      id = R.id.pausedStateView;
      ImageView pausedStateView = ViewBindings.findChildViewById(rootView, id);
      if (pausedStateView == null) {
        break missingId;
      }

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

      // The container is the root itself, so it is taken by a cast and has no missing case. A root
      // of another class throws ClassCastException at this point, after the first five lookups
      // have already succeeded.
      TableLayout taskViewContainer = (TableLayout) rootView;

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
      // Assigning the lookup result casts it to TextView. A view with this id but another class
      // throws ClassCastException instead of the missing-id exception.
      TextView taskViewIdAndGroup = ViewBindings.findChildViewById(rootView, id);
      if (taskViewIdAndGroup == null) {
        break missingId;
      }

      id = R.id.taskViewName;
      TextView taskViewName = ViewBindings.findChildViewById(rootView, id);
      if (taskViewName == null) {
        break missingId;
      }

      id = R.id.taskViewOpeningHours;
      TextView taskViewOpeningHours = ViewBindings.findChildViewById(rootView, id);
      if (taskViewOpeningHours == null) {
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

      id = R.id.taskViewStreet;
      TextView taskViewStreet = ViewBindings.findChildViewById(rootView, id);
      if (taskViewStreet == null) {
        break missingId;
      }

      return new TaskRowExtendedBinding((TableLayout) rootView, agendaListTaskSeparator,
          fixedAppointmentView, pausedStateView, statusView, taskViewCity, taskViewContainer,
          taskViewFirstLine, taskViewId, taskViewIdAndGroup, taskViewName, taskViewOpeningHours,
          taskViewPostalCode, taskViewRemarks, taskViewScheduled, taskViewState, taskViewStreet);
    }
    // The numeric id is converted to its package:type/entry resource name so the exception names
    // the absent child, for example one ending in id/taskViewOpeningHours.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
