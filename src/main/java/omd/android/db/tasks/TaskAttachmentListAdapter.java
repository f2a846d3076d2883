/*
 * Wraps a list of attachments for a ListView. The constructor runs the query and loads the XSL
 * transformer, once each. getView inflates a row only when the list offers no recycled one, then
 * has the shared binder fill it.
 */
package omd.android.db.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import javax.xml.transform.Transformer;

import omd.android.ui.task.TaskAttachmentViewBinder;

/**
 * The attachments a query selects, one row of the given layout each, bound by
 * TaskAttachmentViewBinder; the list screen handles clicks itself.
 */
public class TaskAttachmentListAdapter extends BaseAdapter {

	/**
	 * Filled once by the constructor; nothing in this class reloads it, so showing changed rows
	 * needs a new adapter.
	 */
	private final List<TaskAttachmentEntry> entries;
	private final LayoutInflater inflater;
	private final int rowLayout;
	private final Transformer transformer;
	private final TaskAttachmentViewBinder binder = new TaskAttachmentViewBinder();

	public TaskAttachmentListAdapter(Context context, String query, String[] args, int rowLayout) {
		entries = AttachmentDataManager.loadEntries(context, query, args);
		inflater = LayoutInflater.from(context);
		this.rowLayout = rowLayout;
		// Fetched here once, not per row, and passed to every bind call.
		transformer = AttachmentDataManager.getXSL(context, "itemsPlannedLocalExtraTemplate", null);
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are only valid for this list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		// Runs on recycled views too, so binding must overwrite whatever the previous entry left
		// in the row.
		binder.bindTaskAttachment(view, entries.get(position), false, transformer, false, false, null, false, false);
		return view;
	}
}
