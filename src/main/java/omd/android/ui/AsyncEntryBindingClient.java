package omd.android.ui;

import android.view.View;

/**
 * Told by an AsyncEntryBinder when the data of an entry has been fetched and when it is bound.
 */
public interface AsyncEntryBindingClient<E> {
	void bindTaskEntryDone(View view);
	void fetchDataDone(View view, E entry, String tagInfo);
}
