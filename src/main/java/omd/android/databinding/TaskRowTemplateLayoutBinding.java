/*
 * Binds the task_row_template_layout layout, a TableLayout root, to typed fields. Besides the
 * state and status icons and the id and name text views, it holds a TextView for HTML text and a
 * LinearLayout for additional lines. Callers obtain an instance through either inflate overload or
 * through bind, and only bind calls the private constructor. bind looks up each child by id and
 * throws when one is missing. rowLayout1 is filled from the root, so it and getRoot() refer to the
 * same TableLayout.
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

public final class TaskRowTemplateLayoutBinding implements ViewBinding {
  @NonNull
  private final TableLayout rootView;

  @NonNull
  public final View agendaListTaskSeparator;

  @NonNull
  public final ImageView fixedAppointmentView;

  @NonNull
  public final ImageView pausedStateView;

  /**
   * Not a looked-up child: bind stores the root itself here.
   */
  @NonNull
  public final TableLayout rowLayout1;

  @NonNull
  public final ImageView statusView;

  /**
   * Must be a TextView; bind fails if the view with this id is absent or of another class.
   */
  @NonNull
  public final TextView taskHtmlTextView;

  @NonNull
  public final LinearLayout taskViewFirstLine;

  @NonNull
  public final TextView taskViewId;

  @NonNull
  public final LinearLayout taskViewMoreLines;

  @NonNull
  public final TextView taskViewName;

  @NonNull
  public final ImageView taskViewState;

  private TaskRowTemplateLayoutBinding(@NonNull TableLayout rootView,
      @NonNull View agendaListTaskSeparator, @NonNull ImageView fixedAppointmentView,
      @NonNull ImageView pausedStateView, @NonNull TableLayout rowLayout1,
      @NonNull ImageView statusView, @NonNull TextView taskHtmlTextView,
      @NonNull LinearLayout taskViewFirstLine, @NonNull TextView taskViewId,
      @NonNull LinearLayout taskViewMoreLines, @NonNull TextView taskViewName,
      @NonNull ImageView taskViewState) {
    this.rootView = rootView;
    this.agendaListTaskSeparator = agendaListTaskSeparator;
    this.fixedAppointmentView = fixedAppointmentView;
    this.pausedStateView = pausedStateView;
    this.rowLayout1 = rowLayout1;
    this.statusView = statusView;
    this.taskHtmlTextView = taskHtmlTextView;
    this.taskViewFirstLine = taskViewFirstLine;
    this.taskViewId = taskViewId;
    this.taskViewMoreLines = taskViewMoreLines;
    this.taskViewName = taskViewName;
    this.taskViewState = taskViewState;
  }

  @Override
  @NonNull
  public TableLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent; the returned row is unattached until the caller adds getRoot()
   * somewhere.
   */
  @NonNull
  public static TaskRowTemplateLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaskRowTemplateLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false on every call, so the parent serves only to build the root's layout
    // params. The explicit addView below attaches the row only when asked.
    View root = inflater.inflate(R.layout.task_row_template_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaskRowTemplateLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before every search so that, when a search returns null and control breaks out of
    // the block, the throw below can name the missing view. Example: with taskViewMoreLines
    // absent, the searches through taskViewId succeed, id is set to R.id.taskViewMoreLines, and
    // the break skips the remaining searches.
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

      // The root is cast instead of searched for. A non-TableLayout root throws ClassCastException
      // here, before the remaining lookups.
      TableLayout rowLayout1 = (TableLayout) rootView;

      id = R.id.statusView;
      ImageView statusView = ViewBindings.findChildViewById(rootView, id);
      if (statusView == null) {
        break missingId;
      }

      id = R.id.taskHtmlTextView;
      TextView taskHtmlTextView = ViewBindings.findChildViewById(rootView, id);
      if (taskHtmlTextView == null) {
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

      id = R.id.taskViewMoreLines;
      // The lookup result is cast to LinearLayout on assignment, so a view of another class with
      // this id throws ClassCastException.
      LinearLayout taskViewMoreLines = ViewBindings.findChildViewById(rootView, id);
      if (taskViewMoreLines == null) {
        break missingId;
      }

      id = R.id.taskViewName;
      TextView taskViewName = ViewBindings.findChildViewById(rootView, id);
      if (taskViewName == null) {
        break missingId;
      }

      id = R.id.taskViewState;
      ImageView taskViewState = ViewBindings.findChildViewById(rootView, id);
      if (taskViewState == null) {
        break missingId;
      }

      return new TaskRowTemplateLayoutBinding((TableLayout) rootView, agendaListTaskSeparator,
          fixedAppointmentView, pausedStateView, rowLayout1, statusView, taskHtmlTextView,
          taskViewFirstLine, taskViewId, taskViewMoreLines, taskViewName, taskViewState);
    }
    // getResourceName converts the stored id to its resource name for the message. Only the first
    // missing child is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
