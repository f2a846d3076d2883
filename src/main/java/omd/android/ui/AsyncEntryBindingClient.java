package omd.android.ui;

import android.view.View;

import omd.android.db.tasks.TaskEntry;

/**
 * Told by an AsyncEntryBinder when the data of an entry has been fetched and when it is bound.
 * The binder holds its client as AsyncEntryBindingClient&lt;?&gt; and passes a TaskEntry, so the
 * entry parameter is typed TaskEntry.
 */
public interface AsyncEntryBindingClient<E> {
	/**
	 * Gets only the view. A client that needs the entry receives it in fetchDataDone.
	 */
	void bindTaskEntryDone(View view);
	void fetchDataDone(View view, TaskEntry entry, String tagInfo);
}
