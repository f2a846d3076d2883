package omd.android.db.tasks;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import omd.android.R;
import omd.android.util.Common;

/**
 * Task list adapter that combines active tasks with a separator and closed tasks
 */
public class CombinedTaskListAdapter extends TaskListAdapter {
    private static final String TAG = CombinedTaskListAdapter.class.getName();
    
    private int activeTaskCount = 0;
    private int closedTaskCount = 0;
    private List<Object> closedEntries = new ArrayList<>();
    
    /**
     * Creates a combined task list adapter that shows active tasks first,
     * followed by a separator and closed tasks
     * 
     * @param context The application context
     * @param activeQuery The query for active tasks
     * @param activeQueryOrderBy Passed on to the parent adapter with the active query
     * @param activeQueryArgs The arguments for active tasks query
     * @param closedQuery The query for closed tasks
     * @param closedQueryArgs The arguments for closed tasks query
     * @param showMobileUI Passed on to the parent adapter
     */
    public CombinedTaskListAdapter(Context context, 
                                  String activeQuery, 
                                  String activeQueryOrderBy,
                                  String[] activeQueryArgs,
                                  String closedQuery, 
                                  String[] closedQueryArgs,
                                  boolean showMobileUI) {
        // Initialize with active tasks only first
        super(context, activeQuery, activeQueryOrderBy, activeQueryArgs, false, showMobileUI);
        
        // Store active entries temporarily
        List<Object> savedActiveEntries = new ArrayList<>(entries);
        
        // Count active tasks (TaskEntry instances)
        for (Object entry : savedActiveEntries) {
            if (entry instanceof TaskEntry) {
                activeTaskCount++;
            }
        }
        
        // Load closed tasks if query is provided
        if (Common.isNotEmpty(closedQuery)) {
            Log.d(TAG, "Loading closed tasks with query: " + closedQuery);
            Log.d(TAG, "Closed args count: " + (closedQueryArgs != null ? closedQueryArgs.length : 0));
            
            // Load closed tasks
            closedEntries = TaskDataManager.loadEntries(
                context, 
                closedQuery, 
                closedQueryArgs, 
                false,
                true,
                false,
                false,
                true
            );
            
            Log.d(TAG, "Loaded " + closedEntries.size() + " closed entries");
            
            // Count actual closed task entries
            for (Object entry : closedEntries) {
                if (entry instanceof TaskEntry) {
                    closedTaskCount++;
                }
            }
            
            Log.d(TAG, "Closed task count: " + closedTaskCount);
        } else {
            Log.d(TAG, "Closed query is empty or null");
        }
        
        // Clear current entries and add them back in the correct order
        entries.clear();
        
        // Add active entries first
        entries.addAll(savedActiveEntries);
        
        // Add separator and closed tasks if there are closed tasks
        if (closedTaskCount > 0) {
            Log.d(TAG, "Adding " + closedTaskCount + " closed tasks with separator");
            // Add a header with the count
            String separatorTitle = "Completed Tasks";
            // The separator carries the closed TaskEntry count, not the size of closedEntries.
            entries.add(new ClosedTasksSeparator(separatorTitle, closedTaskCount));
            entries.addAll(closedEntries);
        } else {
            Log.d(TAG, "No closed tasks to add");
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object entry = entries.get(position);
        
        if (entry instanceof ClosedTasksSeparator) {
            // This is the separator between active and closed tasks
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View separatorView;
            
            // The id check keeps a recycled task row from being reused as the separator.
            if (convertView == null || convertView.getId() != R.id.closed_tasks_separator) {
                // Create a new separator view if needed
                separatorView = inflater.inflate(R.layout.closed_tasks_separator, parent, false);
            } else {
                separatorView = convertView;
            }
            
            // Set the title text
            ClosedTasksSeparator separator = (ClosedTasksSeparator) entry;
            TextView titleView = (TextView) separatorView.findViewById(R.id.closed_tasks_separator_title);
            titleView.setText(separator.getDisplayTitle());
            
            return separatorView;
        }
        
        // For regular task entries, use the parent's getView method
        return super.getView(position, convertView, parent);
    }
    
    @Override
    public int getItemViewType(int position) {
        Object entry = getItem(position);
        if (entry instanceof ClosedTasksSeparator) {
            // View type of the separator, must stay below getViewTypeCount()
            return 4;
        }
        return super.getItemViewType(position);
    }
    
    @Override
    public boolean isEnabled(int position) {
        // Disable selection for closed task separator
        Object entry = getItem(position);
        if (entry instanceof ClosedTasksSeparator) {
            // The separator cannot be selected or clicked.
            return false;
        }
        return super.isEnabled(position);
    }
    
    /**
     * Returns the count of active tasks
     */
    public int getActiveTaskCount() {
        return activeTaskCount;
    }
    
    /**
     * Returns the count of closed tasks
     */
    public int getClosedTaskCount() {
        return closedTaskCount;
    }
    
    /**
     * Returns true if the task at the given position is a closed task
     */
    public boolean isClosedTask(int position) {
        // Non-task entries, including the separator, count as not closed.
        Object entry = getItem(position);
        if (entry instanceof TaskEntry) {
            return TaskEntry.isClosedState(((TaskEntry) entry).getMobileState());
        }
        return false;
    }
    
    @Override
    public int getViewTypeCount() {
        // Return the total number of view types, including the separator
        return 5;
    }
}
