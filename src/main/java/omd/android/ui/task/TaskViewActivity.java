/*
 * Lets filter helpers and binders show a task with a given clause and read or replace the clause
 * list.
 */
package omd.android.ui.task;

import android.view.View;

import omd.android.db.tasks.TaskEntry;

public interface TaskViewActivity {

    /**
     * Displays the entry in the given view, limited by extraClause, where "*" means no clause.
     */
    public void showTask(View view, TaskEntry entry, String extraClause);

    public String[] getClauseArray();

    /**
     * Replaces the clauses that a filter selection indexes into.
     */
    public void setClauseArray(String [] clauseArray);

}
