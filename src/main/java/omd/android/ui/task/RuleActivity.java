/*
 * Shows a confirmation screen for one task attachment, loaded by the id in the intent extras, with
 * a prompt text and, when a list query is given, editable widgets built from a stored mobile UI
 * definition. The loaded attachment in entry is the shared state: widget values are written into
 * its local extra values under each widget's name and persisted through setValue. Confirming
 * through the OK menu item records the rule name as "confirmed" and returns RESULT_OK, and leaving
 * with back also returns RESULT_OK.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import omd.android.R;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.db.widgets.WidgetFactory;
import omd.android.ui.Debouncer;
import omd.android.ui.widgets.ValueUpdater;
import omd.android.ui.widgets.Widget;
import omd.android.util.Common;

/**
 * Passes itself to each widget it creates as the ValueUpdater, so widget changes come back through
 * setValue.
 */
public class RuleActivity extends Activity implements ValueUpdater {
	static final String TAG = RuleActivity.class.getName();

    /**
     * Stays null unless the id query returns exactly one row.
     */
    TaskAttachmentEntry entry;
	List<WidgetEntry> widgetEntries;

	/**
	 * Blocks a second OK press while one is being handled, and is cleared again when confirming
	 * fails so the user can retry.
	 */
	private boolean finished = false;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		if (!Debouncer.getSingleDebouncer().start())
			return true;
		if (finished)
			return true;
		finished = true;
		boolean success = false;
		
		String ruleNameToConfirm = getIntent().getExtras().getString("ruleName");
		try {
		   // Only the item whose title equals the OK string confirms, and only when a rule name
		   // was passed; any other item leaves success false.
		   if (item.getTitle().equals(getResources().getString(R.string.okButton))) {
			   if (Common.isNotEmpty(ruleNameToConfirm)) {
				   entry.setLocalExtraValue(getBaseContext(), ruleNameToConfirm, "confirmed");
				   success = true;
			   }
			}
		} catch (Throwable e) {
		    // Any failure, such as entry being null, is only logged, so success stays false and
		    // the screen stays open.
		    Log.w(TAG, Common.getStackTrace(e));
		}
			
		if (success) {
			setResult(Activity.RESULT_OK);
			finish();
		} else {
		    finished = false;
		}				
			
		return true;
	}

	/**
	 * Only direct children of the list that implement Widget are copied, and prePersistOrUpdate
	 * runs once after all values are set.
	 */
	protected void extractExtraValues() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.ruleWidgetList);
		
		for (int i = 0; i < layout.getChildCount(); i++) {
			View view = layout.getChildAt(i);
			
			if (view instanceof Widget) {
				Widget widget = (Widget) view;
				entry.setLocalExtraValue(getBaseContext(), widget.getName(), widget.getValue());
			}
			
		}
		entry.prePersistOrUpdate();
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String ruleNameToConfirm = getIntent().getExtras().getString("ruleName");
		
		if (Common.isNotEmpty(ruleNameToConfirm))
			setTitle(ruleNameToConfirm);
		
		setContentView(R.layout.rule_activity);
		
		String id = getIntent().getExtras().getString("taskAttachmentId");
		
		List<TaskAttachmentEntry> taskAttachmentEntries = AttachmentDataManager.loadEntries(this, "select " + AttachmentDataManager.getFieldNames("ta") + " from TaskAttachment ta where ta.id = ?", new String[] { id });
		
		// With zero or several matching rows nothing below runs, and the screen shows only the
		// title and layout.
		if (taskAttachmentEntries != null && taskAttachmentEntries.size() == 1) {
			entry = taskAttachmentEntries.get(0);
			if (entry != null)
			    Log.d(TAG, "localExtra=" + entry.getLocalExtra());
		
			try {
				TextView rulePromptTextView = (TextView) findViewById(R.id.rulePrompt);
				rulePromptTextView.setText(getIntent().getExtras().getString("rulePrompt"));			
		
				// The rule is marked confirmed as soon as the screen opens, before any menu press.
				if (Common.isNotEmpty(ruleNameToConfirm)) {
					entry.setLocalExtraValue(getBaseContext(), ruleNameToConfirm, "confirmed");
					entry.prePersistOrUpdate();
				}
				
				String listQuery = getIntent().getExtras().getString("ruleListQuery");
				
				// Without a list query no widgets are built, and a named rule is saved at once
				// through setValue, which does not read its arguments.
				if (Common.isEmpty(listQuery)) {
					if (Common.isNotEmpty(ruleNameToConfirm)) {
					    setValue(null, ruleNameToConfirm, null, "confirmed", false, true);
					    return;
					}
					return;
				}
				
				if (widgetEntries == null) {
					// Loads the widgets of the mobile UI named by the list query in the base
					// configuration, ordered by sortValue, and does so only once per activity
					// instance.
					widgetEntries = WidgetDataManager.loadWidgetEntries(this, "select " + WidgetDataManager.getFieldNames("w") + " from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? and m.configuration = ? order by w.sortValue", new String[] { listQuery, Integer.toString(TaskDataManager.getBaseConfiguration(this))});
		        }
				
				LinearLayout view = (LinearLayout) findViewById(R.id.ruleWidgetList);
		
	            // Widgets stay editable when the task data allows editing or the attachment
	            // subtype is sodMobileUI or eodMobileUI.
	            boolean isEditable = TaskDataManager.isEditable(this) || "sodMobileUI".equals(entry.getSubType()) || "eodMobileUI".equals(entry.getSubType());
	            
				for (WidgetEntry widgetEntry : widgetEntries) {
					 Widget widget = WidgetFactory.createWidget(this, widgetEntry, entry, this, false);
					 if (widget != null) {
					     widget.setEditable(widgetEntry.isEditable() && isEditable);
					     if (widget instanceof View)
					         view.addView((View) widget);
					 }
				}
				
			} catch (Throwable e) {
                Log.w(TAG, Common.getStackTrace(e));
			}
		}		
	}	
	
	/**
	 * Saves the values of all widgets in the list, not just the one that changed. Errors are
	 * logged and shown in a long toast.
	 */
	@Override
	public void setValue(LinearLayout elementLayout, String widgetName, String widgetId, String value, boolean checkVisibility, boolean extractExtraValues) {
		if (entry != null) {
			try {
				extractExtraValues();
				Log.d(TAG, "setValue: localExtra=" + entry.getLocalExtra());
				AttachmentDataManager.setLocalExtra(entry, this);
			} catch (Exception e) {
                Log.e(TAG, Common.getStackTrace(e));
            	Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();			
			}
		}
	}

	@Override
	public Widget findWidget(String name) {
		// Any call to this method throws.
		throw new RuntimeException("Method not implemented!");
	}

	@Override
	public void onBackPressed() {
		// Gives the same RESULT_OK as a confirmed rule, with an empty intent.
		setResult(Activity.RESULT_OK, new Intent());
		super.onBackPressed();
	}
	
		
}
