/*
 * Shows one day's planned items, summed across all of that day's tasks, as a list with a date
 * header; tapping a row opens the per-customer breakdown for that item. onCreate runs a single
 * grouped query while holding the shared database lock and turns each row into a string map.
 * SimpleAdapter binds those maps to the row layout. onItemClick reads the same list back, so the
 * list's order must match the adapter's rows.
 */
package omd.android;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import omd.android.db.DBHelper;
import omd.android.db.tasks.TaskDataManager;
import omd.android.util.Common;

/**
 * Display list with the items planned for all tasks of a single day.
 *
 */
public class LoadingList extends ListActivity implements AdapterView.OnItemClickListener {

	static final String TAG = LoadingList.class.getName();
	ListView list;
	/**
	 * One map per grouped query row, in query order; onItemClick indexes it by list position minus
	 * one for the header row.
	 */
	ArrayList<HashMap<String, String>> itemsPlannedList = new ArrayList<HashMap<String, String>>();
	DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	String[] args;
	Long date;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBHelper helper = null;
		Cursor cursor = null;
		synchronized (DBHelper.lock) {
			try {
				helper = DBHelper.getInstance(this);
				SQLiteDatabase db = helper.getReadableDatabase();
				list = getListView();
				list.setOnItemClickListener(this);
				Bundle extras = getIntent().getExtras();
				// getLong returns 0 when the key is absent, so the check below treats a missing
				// date like an explicit 0.
				if (extras != null)
					date = extras.getLong("date");
				if (date == null || date == 0) {
					date = new Date().getTime();
				}
				Integer confId = TaskDataManager.getBaseConfiguration(this);
				if (confId == null) {
					Log.w(TAG, "Configuration ID is null. List will be empty.", new RuntimeException());
				}
				// Holds the day as "yyyy-MM-dd" to match strftime on Task.scheduled, and the
				// configuration id, or an empty string when it is null, for the MobileUI exclusion
				// subquery.
				args = new String[] { format.format(new Date(date)), confId == null ? "" : confId.toString() };
				// Sums quantity per content/reference/unit/process flow, e.g. two tasks planning 3
				// and 5 of the same item give one row of 8. It skips tasks whose status is both
				// remove and closed, and process flows marked excludeFromLoadingList for this
				// configuration.
				cursor = db.rawQuery("select ta.content, sum(ta.quantity), ta.reference, ta.unitOfMeasure, ta.processFlow " +
						"from TaskAttachment ta inner join Task t on t.id = ta.task " +
						"where strftime('%Y-%m-%d',t.scheduled) = ? and ta.subType = 'itemsPlanned' " +
						"and t.status not in (select s.id from Status s where s.remove = 'true' and s.closed = 'true') " +
						"and not exists (select 1 from MobileUI mu where mu.configuration = ? and mu.name = ta.processFlow and mu.excludeFromLoadingList = 'true') " +
						"group by ta.content, ta.reference, ta.unitOfMeasure, ta.processFlow " +
						"order by ta.content, ta.reference, ta.unitOfMeasure, ta.processFlow", args);
				if (cursor.moveToFirst()) {
					for (int i = 0; i < cursor.getCount(); i++) {
						// A row with no content or no summed quantity is skipped, so the list can
						// be shorter than the cursor.
						if (cursor.getString(0) != null && cursor.getString(1) != null) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("Content", cursor.getString(0));
							map.put("Quantity", cursor.getString(1));
							String reference = cursor.getString(2);
							if (Common.isNotEmpty(cursor.getString(3)))
								reference += " " + cursor.getString(3);
							map.put("Reference", reference);
							map.put("LocalExtra", null);
							map.put("Icon", null);
							if (Common.isNotEmpty(cursor.getString(4)))
								map.put("ProcessFlow", cursor.getString(4));
							else
								map.put("ProcessFlow", null);
							itemsPlannedList.add(map);
						}
						cursor.moveToNext();
					}
				}
			}
			catch (Exception e) {
				// On a query failure the list keeps any rows added before the error, and the
				// screen still opens.
				Log.e(TAG, e.getMessage());
			}
			finally {
				if (cursor != null)
					cursor.close();
				if (helper != null)
					helper.close();
			}
		}

		Date today = new Date();
		String todayString;
		// Comparing FULL-style date strings tests for the same calendar day, ignoring the time,
		// e.g. a date passed in at 08:00 today shows the "today" label.
		if (DateFormat.getDateInstance(DateFormat.FULL).format(date).equals(DateFormat.getDateInstance(DateFormat.FULL).format(today)))
			todayString = getBaseContext().getResources().getString(R.string.today);
		else
			todayString = DateFormat.getDateInstance(DateFormat.FULL).format(date);
		TextView header = new TextView(getBaseContext());
		header.setText(todayString);
		// The header is added before setAdapter, which older ListView versions require, and it
		// takes position 0.
		list.addHeaderView(header);
		SimpleAdapter taskAttachmentList = new SimpleAdapter(this, itemsPlannedList, R.layout.task_attachment_item_row_static,
				new String[] { "Content", "Reference", "Quantity", "LocalExtra", "Icon", "ProcessFlow" }, new int[] { R.id.taskAttachmentContent, 
				R.id.taskAttachmentReference, R.id.taskAttachmentQuantity, R.id.taskAttachmentLocalExta, R.id.taskAttachmentConfirmedIcon, R.id.taskAttachmentProcessFlow });
		list.setAdapter(taskAttachmentList);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header, so valid item positions run from 1 to the list size.
		if (position < 1 || position > itemsPlannedList.size())
			return;
		HashMap<String, String> map = itemsPlannedList.get(position - 1);
		String content = map.get("Content");
		String reference = map.get("Reference");
		String processFlow = map.get("ProcessFlow");
		Bundle bundle = new Bundle();
		bundle.putString("content", content);
		bundle.putString("reference", reference);
		bundle.putString("processFlow", processFlow);
		// Passes on the same day so the next screen can query the same date.
		bundle.putLong("date", date);
		Intent intent = new Intent(this, ItemsPlannedPerCustomer.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
