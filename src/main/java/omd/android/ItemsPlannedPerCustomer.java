/*
 * Lists, for one day and one content value given in the intent extras, the planned quantity per
 * task name and process flow. onCreate reads the extras, builds a query whose reference and
 * process flow clauses depend on whether those extras are null, and turns each result row into a
 * map for a static row layout. The title shows either a localized "today" or the short date,
 * followed by the content. Clicking a row does nothing.
 */
package omd.android;

import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import omd.android.db.DBHelper;
import omd.android.db.tasks.TaskDataManager;
import omd.android.util.Common;

public class ItemsPlannedPerCustomer extends ListActivity implements AdapterView.OnItemClickListener {
    static final String TAG = LoadingList.class.getName();
    /**
     * Filled once in onCreate; each map holds the six keys the adapter binds.
     */
    ArrayList<HashMap<String, String>> itemsPlannedList;

    Long date;
    String content;
    String reference;
    String processFlow;
    String[] args;
    /**
     * Gives the yyyy-MM-dd form that is compared with strftime on the task's scheduled value.
     */
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    
    public ItemsPlannedPerCustomer() {
        itemsPlannedList = new ArrayList<HashMap<String, String>>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Cursor c = null;
    	DBHelper dbHelper = null;
    	synchronized (DBHelper.lock) 
    	{
    	try {
    		dbHelper = DBHelper.getInstance(this);
    		SQLiteDatabase db = dbHelper.getReadableDatabase();		
    		
    		ListView lv = getListView();
    		lv.setOnItemClickListener(this);
    		
    		Bundle bundle = this.getIntent().getExtras();

    		// With no extras the activity finishes right away; the finally block still closes the
    		// helper, and no adapter is set.
    		if (bundle == null) 
    		{
    			finish();
    			return;
    		}
    		// Bundle.getLong returns 0 when the date extra is missing.
    		this.date = bundle.getLong("date");
    		this.content = bundle.getString("content");
    		this.reference = bundle.getString("reference");
    		this.processFlow = bundle.getString("processFlow");
    		
    		// The order of the arguments must match the placeholders: date, configuration,
    		// content, then reference twice, then processFlow.
    		List<String> dynamicArgs = new ArrayList<String>();
    		dynamicArgs.add(format.format(date));
    		dynamicArgs.add(Integer.toString(TaskDataManager.getBaseConfiguration(this)));
    		dynamicArgs.add(this.content);
    		
    		String referenceClause = "";
    		if (reference != null) 
    		{ 
    			// A reference matches either the combined "reference unitOfMeasure" text or the
    			// bare reference. For example, "A1 kg" matches a row with reference "A1" and unit
    			// "kg", or a row whose reference is "A1 kg".
    			referenceClause = "and (ta.reference || ' ' || ta.unitOfMeasure = ? or ta.reference = ?) ";
    			dynamicArgs.add(reference);
    			dynamicArgs.add(reference);
    		} else
    		{
    			// A null reference matches only rows whose reference is NULL; the same rule
    			// applies to processFlow below.
    			referenceClause = "and ta.reference is NULL ";
    		}
    		String processFlowClause = "";
    		if (processFlow != null) 
    		{ 
    			processFlowClause = "and ta.processFlow = ? ";
    			dynamicArgs.add(processFlow);
    		} else
    		{
    			processFlowClause = "and ta.processFlow is NULL ";
    		}
    		
    		// Sums itemsPlanned attachments per task and process flow, leaving out process flows
    		// that MobileUI marks with excludeFromLoadingList for this configuration.
    		String statement = 
    			"select t.name, sum(ta.quantity), ta.processFlow from TaskAttachment ta, task t " +
    			"where t.id = ta.task " +
    			"and strftime('%Y-%m-%d',t.scheduled) = ? " +
    			"and ta.subType = 'itemsPlanned' " +
    			"and not exists (select 1 from MobileUI mu where mu.configuration = ? and mu.name = ta.processFlow and mu.excludeFromLoadingList = 'true') " +
    			"and ta.content = ? " +
    			 referenceClause +
    		 	processFlowClause +
    			"group by t.name, ta.processFlow " +
    			"order by t.name, ta.processFlow"; 
    		
    		c = db.rawQuery(statement, dynamicArgs.toArray(new String[dynamicArgs.size()]));

			if (c.moveToFirst()) 
			{
				for (int i = 0; i < c.getCount(); i++)
				{
					if (c.getString(0) != null && c.getString(1) != null)
					{
						
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("Content", c.getString(0));  
						// The summed quantity is read as a float and cut to an integer, so 2.7
						// shows as "2".
						String quantity = Integer.toString((int) c.getFloat(1));
						map.put("Quantity", quantity); 
						// These keys are set to null so that every map carries all the keys the
						// adapter binds.
						map.put("Reference", null);
						map.put("LocalExtra", null);
						map.put("Icon", null);
						// An empty process flow is stored as null, like a missing one.
						if (Common.isNotEmpty(c.getString(2)))
							map.put("ProcessFlow", c.getString(2));
						else
							map.put("ProcessFlow", null);
						itemsPlannedList.add(map);
					}
					c.moveToNext();
				}

			} 
    	} catch (Exception e) 
    	{
    		Log.e(TAG, e.getMessage());
    	} finally 
    	{
    		if (c != null) 
    			c.close();
    		if (dbHelper != null) 
    			dbHelper.close();
    	}
		}
		Date now = new Date();
		// If the full-format date strings of the given date and now are equal, the title uses the
		// localized "today"; otherwise it uses the short date.
		String dateString = (DateFormat.getDateInstance(DateFormat.FULL).format(date).equals(DateFormat.getDateInstance(DateFormat.FULL).format(now)))?getBaseContext().getResources().getString(R.string.today):DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        setTitle(dateString + " - " + this.content);
    		
    	setListAdapter(new SimpleAdapter(this, itemsPlannedList, R.layout.task_attachment_item_row_static,
    			new String[] {"Content", "Reference", "Quantity", "LocalExtra", "Icon", "ProcessFlow" }, 
    			new int[] { R.id.taskAttachmentContent, R.id.taskAttachmentReference, R.id.taskAttachmentQuantity, R.id.taskAttachmentLocalExta, R.id.taskAttachmentConfirmedIcon, R.id.taskAttachmentProcessFlow }));

	}
      
	@Override
	public void onItemClick(AdapterView<?> l, View view, int position, long row) 
	{
		// nothing to do on click
		
	}

}
