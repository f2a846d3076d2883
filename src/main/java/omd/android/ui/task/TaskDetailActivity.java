/*
 * Hosts TaskDetailFragment as the whole screen in portrait and reacts to the results of the
 * activities started from the task detail. onCreate reuses a fragment restored by the fragment
 * manager, or adds a new one with the intent extras, and registers itself as its FinishListener.
 * onActivityResult dispatches on the low 16 bits of the request code and calls back into the
 * fragment to refresh icons, change state, print, start the signature or move on to the next task.
 * Whenever the task state may have changed, it sets RESULT_OK and marks its own intent with
 * stateChanged, as the FinishListener callbacks also do.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;

import omd.android.BreakTypeActivity;
import omd.android.EndOfDayActivity;
import omd.android.FollowOnListActivity;
import omd.android.R;
import omd.android.ReasonForDisruptionListActivity;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.location.RelocateTaskManager;
import omd.android.util.Common;

public class TaskDetailActivity extends Activity implements FinishListener {
	public static final String TAG = "TaskDetailActivity";
	private static final boolean DO_NOT_SEND_BEFORE_CLOSURE = true;
	/**
	 * Null until onCreate finds or creates the fragment, and still null when onCreate finishes in
	 * landscape, which is why the result handling checks it.
	 */
	private TaskDetailFragment mDetails;

	/**
	 * Finishes immediately in landscape orientation; otherwise adds the task detail fragment
	 * and sets the title.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			finish();
			return;
		}
		// After recreation the framework restores the fragment in android.R.id.content but not the
		// listener set through a setter, so it is set again; without this lookup a second fragment
		// would be added on top of the restored one.
		Fragment restored = getFragmentManager().findFragmentById(android.R.id.content);
		if (restored instanceof TaskDetailFragment) {
			mDetails = (TaskDetailFragment) restored;
			mDetails.setFinishListener(this);
			mDetails.setHasOptionsMenu(true);
		}
		if (mDetails == null) {
			mDetails = new TaskDetailFragment();
			mDetails.setFinishListener(this);
			mDetails.setHasOptionsMenu(true);
			mDetails.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(android.R.id.content, mDetails).commit();
		}
		String title = getResources().getString(R.string.task);
		TaskEntry taskEntry = TaskDataManager.getCurrentTask(this);
		boolean isCollectionReq = false;
		if (taskEntry != null) {
			// The title becomes customer when service-object navigation is on and the task has a
			// collection id, or when single-task navigation is on for this task's process flow.
			boolean showSONav = FlowPreferenceManager.getBooleanValue(this, "openServiceObject", false);
			boolean showSONavSingle = FlowPreferenceManager.getBooleanValue(this, "openServiceObjectSingleTask", false, taskEntry.getProcessFlow());
			isCollectionReq = Common.isNotEmpty(TaskDataManager.getCollectionId(this, taskEntry));
			if ((showSONav && isCollectionReq) || showSONavSingle) {
				title = getResources().getString(R.string.customer);
			}
		}
		this.setTitle(title);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "in ActivityResult() of " + getClass().getName() + ": requestCode=" + requestCode + " resultCode=" + resultCode);
		TaskEntry task = TaskDataManager.getCurrentTask(this);
		// A missing task or fragment is only logged; each case below guards its own use of them.
		if (task == null) {
			Common.log(this, Level.SEVERE, TAG, "Unable to determine current task.", new NullPointerException());
		}
		if (mDetails == null) {
			Common.log(this, Level.SEVERE, TAG, "TaskDetailFragment is null when onActivityResult() was called.", new NullPointerException());
		}
		// Masking keeps only the low 16 bits, so a request code carrying extra high bits, such as
		// 65536 + 53249, still reaches case 53249.
		switch (requestCode & 0xffff) {
			case 53249:
				// RESULT_OK refreshes the icons and, when the flow asks for service report
				// recipients, opens the mail picker, whose answer arrives in the
				// SERVICE_REPORT_REQUEST_CODE case.
				if (resultCode == Activity.RESULT_OK) {
					if (mDetails != null) {
						mDetails.refreshIcons();
					}
					setResult(Activity.RESULT_OK);
					getIntent().putExtra("stateChanged", true);
					if (FlowPreferenceManager.getBooleanValue(this, "addServiceReportRecipients", false)) {
						Intent pickReportRecipientsIntent = new Intent(this, MailPickerActivity.class);
						pickReportRecipientsIntent.putExtra("title", getResources().getString(R.string.reportRecipients));
						pickReportRecipientsIntent.putExtra("addCustomerRecipient", false);
						startActivityForResult(pickReportRecipientsIntent, MailPickerActivity.SERVICE_REPORT_REQUEST_CODE);
					}
				} else if (resultCode == 1 && task != null) {
					setResult(Activity.RESULT_OK);
					getIntent().putExtra("stateChanged", true);
					// check if we have to print
					boolean print = FlowPreferenceManager.getBooleanValue(this, "printWhenFinish", false, task.getProcessFlow());
					boolean goOnClose = FlowPreferenceManager.getBooleanValue(this, "goOnClose", false);
					boolean eodAfterClose = FlowPreferenceManager.getBooleanValue(this, "openEODAfterLastClosure", false);
					// Printing also needs a printer preference other than "none"; an unset
					// preference defaults to "none" and disables it.
					print = print && (!"none".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("printer", "none")));
					if (mDetails != null) {
						if (print) {
							mDetails.print(this);
						}
					}

					// Only tasks scheduled today go further: if no opened tasks remain today, an
					// end-of-day dialog may appear; otherwise, with goOnClose set and
					// allowGoOnClose true, the fragment switches to the next task and runs go on
					// it.
					if (Common.sameDay(task.getScheduled(), new Date())) {
						if (!TaskDataManager.hasTodayOpenedTasks(this)) {
							if (eodAfterClose) {
								// The dialog cannot be cancelled with back; both buttons finish
								// this activity, and yes starts the end-of-day activity first.
								AlertDialog openEODDialog = new AlertDialog.Builder(this)
										.setTitle(R.string.openEODTitle)
										.setMessage(R.string.openEOD)
										.setCancelable(false)
										.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												//hide task detail
												finish();
											}
										})
										.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												//open eod, then hide task detail
												Intent endOfDayActivity = new Intent(TaskDetailActivity.this, EndOfDayActivity.class);
												TaskDetailActivity.this.startActivityForResult(endOfDayActivity, 53252);
												finish();
											}
										})
										.create();
								openEODDialog.show();
							}
						} else {
							if (goOnClose && (mDetails != null)) {
								if (TaskDataManager.allowGoOnClose(this)) {
									mDetails.setEntry(TaskDataManager.getNextTask(this));
									mDetails.go(mDetails.getView(), true);
								}
							}
						}
					}

					boolean taskConfirmGo = FlowPreferenceManager.getBooleanValue(this, "taskConfirmGo", true);
					// The activity stays open only for a task scheduled today while go-on with
					// confirmation is active, or while the end-of-day option applies to an empty
					// day. Example: today, goOnClose true, taskConfirmGo true keeps it open;
					// goOnClose false and eodAfterClose false finishes it.
					if (!Common.sameDay(task.getScheduled(), new Date()) || (!(goOnClose && taskConfirmGo) && !(eodAfterClose && TaskDataManager.isCurrentDayEmpty(this)))) {
						finish();
					}
				}
				break;
			// Both RESULT_OK and 1 first run the same go-on and end-of-day logic as the closing
			// path above; afterwards RESULT_OK refreshes the icons and 1 prints when configured,
			// and both report a state change.
			case ReasonForDisruptionListActivity.DISRUPT_REQUEST_CODE:
				if (task != null) {
					if (resultCode == Activity.RESULT_OK || resultCode == 1) {
						boolean goOnClose = FlowPreferenceManager.getBooleanValue(this, "goOnClose", false);
						boolean eodAfterClose = FlowPreferenceManager.getBooleanValue(this, "openEODAfterLastClosure", false);
						if (Common.sameDay(task.getScheduled(), new Date())) {
							if (!TaskDataManager.hasTodayOpenedTasks(this)) {
								if (eodAfterClose) {
									AlertDialog openEODDialog = new AlertDialog.Builder(this)
											.setTitle(R.string.openEODTitle)
											.setMessage(R.string.openEOD)
											.setCancelable(false)
											.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													//hide task detail
													finish();
												}
											})
											.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													//open eod, then hide task detail
													Intent endOfDayActivity = new Intent(TaskDetailActivity.this, EndOfDayActivity.class);
													TaskDetailActivity.this.startActivityForResult(endOfDayActivity, 53252);
													finish();
												}
											})
											.create();
									openEODDialog.show();
								}
							} else {
								if (goOnClose && (mDetails != null)) {
									if (TaskDataManager.allowGoOnClose(this)) {
										mDetails.setEntry(TaskDataManager.getNextTask(this));
										mDetails.go(mDetails.getView(), true);
									}
								}
							}
						}

						boolean taskConfirmGo = FlowPreferenceManager.getBooleanValue(this, "taskConfirmGo", true);
						if (!Common.sameDay(task.getScheduled(), new Date()) || (!(goOnClose && taskConfirmGo) && !(eodAfterClose && TaskDataManager.isCurrentDayEmpty(this)))) {
							finish();
						}
					}
					if (resultCode == Activity.RESULT_OK) {
						if (mDetails != null) {
							mDetails.refreshIcons();
						}
						setResult(Activity.RESULT_OK);
						getIntent().putExtra("stateChanged", true);
					} else if (resultCode == 1) {
						setResult(Activity.RESULT_OK);
						getIntent().putExtra("stateChanged", true);
						// check if we have to print
						boolean print = FlowPreferenceManager.getBooleanValue(this, "printWhenFinish", false, task.getProcessFlow());
						print = print && (!"none".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("printer", "none")));
						if (mDetails != null) {
							if (print) {
								mDetails.print(this);
							}
						}
					}
				}
				break;
			case FollowOnListActivity.FOLLOWON_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					if (mDetails != null) {
						mDetails.refreshIcons();
					}
					setResult(Activity.RESULT_OK);
					getIntent().putExtra("stateChanged", true);
				}
				break;
			// The fragment moves the task to paused only on a confirmed break type; cancelling
			// leaves the state unchanged.
			case BreakTypeActivity.BREAK_TYPE_REQUEST_CODE:
				// check if we've to really pause
				if (resultCode == Activity.RESULT_OK) {
					if (mDetails != null) {
						mDetails.changeState(TaskState.paused, null, true, null, null);
						mDetails.refreshIcons();
					}
					setResult(Activity.RESULT_OK);
					getIntent().putExtra("stateChanged", true);
				}
				break;
			case BriefingActivity.BRIEFING_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					if (mDetails != null && data != null) {
						String milage = data.getStringExtra("saveMilage");
						// The rebook date travels as epoch milliseconds; 0 means no rebook date.
						long dateValue = data.getLongExtra("rebookDate", 0);
						Date rebookDate = null;
						if (dateValue != 0) {
							rebookDate = new Date(dateValue);
						}
						// The task moves to onSite with the mileage and the optional rebook date
						// from the briefing result.
						mDetails.changeState(TaskState.onSite, milage, true, rebookDate, null);
					}
					setResult(Activity.RESULT_OK);
				}
				break;
			case RelocateTaskManager.REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					RelocateTaskManager locationTaskManager = new RelocateTaskManager();
					// Relocation is delegated to RelocateTaskManager using the returned intent
					// data.
					locationTaskManager.relocate(this, data);

					setResult(Activity.RESULT_OK);
				}
				break;
			case MobileUICarousel.CAROUSEL_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					// A confirmed carousel starts the signature in the fragment.
					mDetails.startSignature();
				}
				break;
			case MailPickerActivity.SERVICE_REPORT_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					ArrayList<String> emails = data.getStringArrayListExtra("emails");
					// Stores the picked addresses as one comma-separated type 1 attachment with
					// sub type reportRecipients on the current task, so ["a", "b"] becomes "a,b";
					// a failure is logged and a short error toast is shown.
					ContentValues values = new ContentValues();
					values.put("attachmentType", Integer.valueOf(1));
					values.put("subType", "reportRecipients");
					values.put("content", String.join(",", emails));
					values.put("task", task.getId());
					try {
						AttachmentDataManager.createAttachment(this, values, false, 0L, true);
					} catch (Exception ex) {
						Log.d(TAG, "Could not create reportRecipients attachment!", ex);
						Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}

	/**
	 * Called by the fragment when it is done: removes it, reports a state change and closes this
	 * activity.
	 */
	@Override
	public void finish(Fragment fragment) {
		getFragmentManager().beginTransaction().remove(fragment).commit();
		setResult(RESULT_OK);
		getIntent().putExtra("stateChanged", true);
		finish();
	}

	/**
	 * Fragment callback for a state change that keeps the screen open; only the result and the
	 * intent marker are set.
	 */
	@Override
	public void stateChanged(Fragment fragment) {
		setResult(RESULT_OK);
		getIntent().putExtra("stateChanged", true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "orientation changed");
		super.onConfigurationChanged(newConfig);
	}
}
