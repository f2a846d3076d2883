/*
 * Callback through which MultiItemEditor reports the outcome of an edit.
 */
package omd.android.ui.task;

public interface MultiItemEditorClient
{    
    void editDone(boolean success);
}
