/*
 * Feeds a list view from one flat list of rows. When the form query yields forms, a header entry
 * and those forms come first, followed by the tasks; otherwise the list holds only tasks.
 * getItemViewType sorts each row into task, header, form or other, so a recycled view is handed
 * back only for a row of the same kind. This adapter is passed to TaskViewBinder as its client,
 * and bindTaskEntryDone reveals each task row once it is bound.
 */
package omd.android.db.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import omd.android.EndOfDayEntry;
import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.ui.AsyncEntryBindingClient;
import omd.android.ui.task.FormViewBinder;
import omd.android.ui.task.TaskViewBinder;
import omd.android.util.Common;

public class TaskListAdapter extends BaseAdapter implements AsyncEntryBindingClient<TaskEntry> {
  public static String TAG = "omd.android.db.tasks.TaskListAdapter";
  
  private static final String AGENDA_LAYOUT_NORMAL = "normal";
  private static final String AGENDA_LAYOUT_EXTENDED = "extended";
  
  /**
   * Mixed row list: String for the forms header, FormEntry, TaskEntry, or any other object, which
   * is drawn as the end-of-day separator.
   */
  List<Object> entries = new ArrayList<Object>();
  List<FormEntry> formEntries = new ArrayList<FormEntry>();
  private LayoutInflater inflater;
  TaskViewBinder taskViewBinder;
  FormViewBinder formViewBinder;
  
  String agendaLayoutTemplate;
  String endOfDayPrompt;
  
  boolean extendedLayout = false;

  boolean closed;

  public TaskListAdapter(Context ctx, String query, String formQuery, String [] taskEncodings, boolean drawableStatusSign, boolean unreadFlag)
  {
    // isClosed reports this drawableStatusSign flag as it was given here.
    closed = drawableStatusSign;
    inflater = LayoutInflater.from(ctx);
    
    if(formQuery != null) {
      formEntries = FormDataManager.loadEntries(ctx, formQuery, null);
    }
    if (formEntries.size()!=0) {
      // The String entry is what getView draws as the forms header row.
      entries.add(new String());
      for (int i = 0; i < formEntries.size(); i++) {
        entries.add(formEntries.get(i));
      }
      entries.addAll(TaskDataManager.loadEntries(ctx, query, taskEncodings, false, drawableStatusSign, unreadFlag, false, true));
    }
    else {
      // With no forms there is no header, so the task list becomes the whole row list.
      entries = TaskDataManager.loadEntries(ctx, query, taskEncodings, false, drawableStatusSign, unreadFlag, false, true);
    }
    
    taskViewBinder = new TaskViewBinder(this, ctx);
    formViewBinder = new FormViewBinder();
    
    agendaLayoutTemplate = FlowPreferenceManager.getStringValue(ctx, "agendaLayoutXslTemplate", null);
    if (Common.isEmpty(agendaLayoutTemplate)) {
      agendaLayoutTemplate = FlowPreferenceManager.getStringValue(ctx, "agendaLayoutTemplate", null);
    }
    // A template that Common.getXSL cannot resolve is dropped, so the fixed layouts below are used
    // instead.
    if (Common.getXSL(ctx, agendaLayoutTemplate) == null) {
      agendaLayoutTemplate = null;
    }
    // The normal or extended layout is looked up only when no usable template remains.
    if (Common.isEmpty(agendaLayoutTemplate)) {
      extendedLayout = AGENDA_LAYOUT_EXTENDED.equals(FlowPreferenceManager.getStringValue(ctx, "agendaLayout", AGENDA_LAYOUT_NORMAL));
    }
    endOfDayPrompt = ctx.getResources().getString(R.string.endOfDay);
  }
  
  public boolean isClosed() {
    return closed;
  }
  
  public boolean areAllItemsEnabled() {
    return false;
  }

  /**
   * Only task and end-of-day rows are clickable; the forms header and the form rows are not.
   */
  public boolean isEnabled(int position) {
    return entries.get(position) instanceof TaskEntry ||
           entries.get(position) instanceof EndOfDayEntry;
  }

  public int getCount() {
    return entries.size();
  }

  public Object getItem(int position) {
    // Out-of-range positions yield null, which getItemViewType counts as type 3.
    if (position >= 0 && position < entries.size()) {
      return entries.get(position);
    }
    return null;
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    // Each branch inflates only when there is no recycled view; getItemViewType makes sure a
    // recycled view came from the same kind of row.
    if(entries.get(position) instanceof String){
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.task_list_separator, null);
      }
      TextView textView = (TextView)convertView.findViewById(R.id.taskListSeparatorTitle);
      textView.setText(convertView.getResources().getString(R.string.forms));
      
      return convertView;
    }
    
    if (entries.get(position) instanceof FormEntry) {
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.form_row, null);
      }

      showOrHideSeparator(position, convertView);

      FormEntry formEntry = (FormEntry)entries.get(position);
      formViewBinder.bindForm(convertView, formEntry);
    }
    else if (entries.get(position) instanceof TaskEntry) {
      if (convertView == null) {
        if (Common.isNotEmpty(agendaLayoutTemplate)) {
          convertView = inflater.inflate(R.layout.task_row_template_layout, null);
        }
        else if (extendedLayout) {
          convertView = inflater.inflate(R.layout.task_row_extended, null);
        }
        else {
          convertView = inflater.inflate(R.layout.task_row_2, null);
        }
        // stays hidden until the asynchronous binding has finished
        convertView.setVisibility(View.GONE);
      }

      showOrHideSeparator(position, convertView);

      TaskEntry taskEntry = (TaskEntry)entries.get(position);
      // The binding finishes later; bindTaskEntryDone then makes the row visible.
      taskViewBinder.asyncBindEntry(
          convertView, 
          taskEntry, 
          false, 
          "*", 
          null, 
          false, 
          false, 
          null
          );
    }
    else {
      // Any row that is not a String, form or task, such as an EndOfDayEntry, is drawn as a
      // separator holding the end-of-day prompt.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.task_list_separator, null);
      }
      TextView textView = (TextView)convertView.findViewById(R.id.taskListSeparatorTitle);
      textView.setText("\n" + endOfDayPrompt + "\n");
    }
    
    return convertView;
  }

  public void showOrHideSeparator(int position, View parent) {
    // A separator appears only when the next row is a task (0) or form (2). For example, with
    // header, form, form, task, the second form shows it because a task follows; the last row
    // never does.
    if (position + 1 < getCount() && (getItemViewType(position + 1) == 0 || getItemViewType(position + 1) == 2)) {
      View separatorView = parent.findViewById(R.id.agendaListTaskSeparator);
      if (separatorView != null) {
        separatorView.setVisibility(View.VISIBLE);
      }
    }
    else {
      View separatorView = parent.findViewById(R.id.agendaListTaskSeparator);
      if (separatorView != null) {
        separatorView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public int getItemViewType(int position) {
    // These numbers must stay within 0 to 3, the range that getViewTypeCount declares.
    if(getItem(position) instanceof TaskEntry){
      return 0;
    }
    if(getItem(position) instanceof String){
      return 1;
    }
    if(getItem(position) instanceof FormEntry){
      return 2;
    }
    return 3;
  }

  @Override
  public int getViewTypeCount() {
    return 4;
  }

@Override
public void fetchDataDone(View taskRow, TaskEntry taskEntry,
    String taskEntryFields) {
}

@Override
public void bindTaskEntryDone(View taskRow) {
  // Reverses the GONE set on new task rows in getView.
  taskRow.setVisibility(View.VISIBLE);
}
}
