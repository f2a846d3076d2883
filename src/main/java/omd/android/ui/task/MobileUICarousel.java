/*
 * Walks through the current task's attachments whose processFlow appears in the comma-separated
 * "formsToAccept" extra. Each attachment opens in ChangeQuantities, one at a time. currentForm is
 * the position shared by startCarousel and onActivityResult. Each child result's "buttonPressed"
 * value moves it forward or back, with a slide animation. Moving past the last form, or finding no
 * forms at all, finishes with RESULT_OK.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import omd.android.R;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;

/**
 * Specific activity to display only the ChangeQuantities form with a transition to the next or previous form
 */
public class MobileUICarousel extends Activity{

	static final String TAG = "omd.android.ui.task.MobileUICarousel";
	public static final int CAROUSEL_REQUEST_CODE = 0xD151;
	public static final int CAROUSEL_ITEM_REQUEST_CODE = 0XD152;
	public static final String FORMS_TO_ACCEPT = "formsToAccept";
	private List<TaskAttachmentEntry> itemsPlannedList;
	private int currentForm;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requires extras; without them nothing is loaded or launched.
		if(getIntent().getExtras() == null){
			return;
		}
		
		itemsPlannedList = getItemsPlanned();
		
		if(!itemsPlannedList.isEmpty()){
			currentForm = 0;
			startCarousel("next");
		} else {
			this.setResult(RESULT_OK);
			this.finish();
		}
	}

	/**
	 * The mode only picks the slide direction: "next" slides in from the right, anything else from
	 * the left.
	 */
	public void startCarousel(String mode) {
		TaskAttachmentEntry tae = itemsPlannedList.get(currentForm);

		Intent i = new Intent(this, ChangeQuantities.class);
		i.putExtra("callerClass", MobileUICarousel.TAG);
		i.putExtra("taskAttachmentId", tae.getId());
		i.putExtra("carousel", currentForm);
		startActivityForResult(i, CAROUSEL_ITEM_REQUEST_CODE);

		if("next".equals(mode)){
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}else{
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	private List<TaskAttachmentEntry> getItemsPlanned(){
		Bundle bundle = getIntent().getExtras();
		String formsToRetreive = bundle.getString(FORMS_TO_ACCEPT, null);

		if(formsToRetreive == null || formsToRetreive.isEmpty()) {
			return new ArrayList<>();
		} else {
			// One placeholder is added per flow, so "A,B" gives "ta.processFlow IN (?, ?)". The
			// parameters are the task id followed by "A" and "B", matching the placeholder order.
			// Names are not trimmed, so "A, B" passes " B".
			String[] formsToRetreiveSub = formsToRetreive.split(",");
			StringBuilder flowClause = new StringBuilder("ta.processFlow IN (");

			for (int i = 0; i < formsToRetreiveSub.length; i++) {
				flowClause.append("?");
				if (i < formsToRetreiveSub.length - 1) {
					flowClause.append(", ");
				}
			}

			flowClause.append(")");

			TaskEntry taskEntry = TaskDataManager.getCurrentTask(this);
			String taskId = taskEntry.getId();
			String sql = "SELECT " + AttachmentDataManager.getFieldNames("ta") +
					" FROM TaskAttachment ta " +
					"WHERE ta.task = ? AND " + flowClause.toString();

			List<String> parameters = new ArrayList<>();
			parameters.add(taskId);
			for (String flow : formsToRetreiveSub){
				parameters.add(flow);
			}

			return AttachmentDataManager.loadEntries(this, sql, parameters.toArray(new String[0]));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAROUSEL_ITEM_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String direction = data.getStringExtra("buttonPressed");

				if ("next".equals(direction)) {
					currentForm++;

					// With three forms, finishing form index 2 makes currentForm 3. That is past
					// the last index, so the carousel ends with RESULT_OK.
					if (currentForm <= (itemsPlannedList.size() - 1)) {
						startCarousel(direction);
					} else {
						this.setResult(RESULT_OK);
						this.finish();
					}
				} else if ("back".equals(direction)) {
					currentForm--;
					startCarousel(direction);
				}
			} else if (resultCode != RESULT_CANCELED) {
				Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			}
		}
	}
}
