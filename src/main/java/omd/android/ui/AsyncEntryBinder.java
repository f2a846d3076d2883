package omd.android.ui;

import android.view.View;

import java.util.List;

import omd.android.db.tasks.TaskAttachmentEntry;

/**
 * Binds an entry to a view after its data has been fetched in the background; the binder answers
 * its AsyncEntryBindingClient when done.
 */
public interface AsyncEntryBinder<E, S> {
	/**
	 * done is a Boolean, so it may be null as well as true or false.
	 */
	void asyncBindEntry(View view, E entry, S signature, String tagInfo, Boolean done,
			boolean filterServiceObjectLevel, boolean fetchAllServiceObjects, String filterServiceObjectTypeId);
	void asyncFetchEntry(View view, E entry, S signature, String tagInfo,
			boolean filterServiceObjectLevel, String filterServiceObjectTypeId);
	void edit(String newValue, boolean nextPositive, boolean modal);
	/**
	 * Takes a TaskAttachmentEntry whatever E is.
	 */
	void updateItem(TaskAttachmentEntry entry);
	List<String> getSelectedItemsIds();
	void deselectAllItems();
	/**
	 * Items are selected by their ids as strings.
	 */
	void setSelectedItems(List<String> selectedItemsIds);
	void loadVisibleContent();
}
