/*
 * Shows one form's name, id, customer and address in a row view, and wires the row to its
 * attachment. Binding the row also loads the form's task and sets it as the current task. A tap
 * opens ChangeQuantities for the attachment. A long press offers to confirm or delete the
 * attachment, then restarts MainActivity and finishes the hosting activity. bindForm must be given
 * an Activity-backed view, because the long-press handler casts the view's context to Activity.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import omd.android.MainActivity;
import omd.android.R;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.FormEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.ui.ViewBinder;
import omd.android.util.Common;

public class FormViewBinder extends ViewBinder {

	/**
	 * Sent as the "callerClass" extra, so ChangeQuantities can tell this binder launched it.
	 */
	static final String TAG = "omd.android.ui.task.FormViewBinder";
	
	/**
	 * A null entry leaves the view untouched and sets no listeners.
	 */
	public void bindForm(View view, FormEntry formEntry) {
		if (formEntry == null){
			return;
		}
		TextView nameView = (TextView) view.findViewById(R.id.formViewName);
		TextView idView = (TextView) view.findViewById(R.id.formViewId);
		TextView customerView = (TextView) view.findViewById(R.id.formViewCustomer);
		TextView addressView = (TextView) view.findViewById(R.id.formViewCustomerAddress);
		
		nameView.setText(formEntry.getFormMobileUIName());
		idView.setText(formEntry.getFormExternalId());
		customerView.setText(formEntry.getFormCustomerName());
		
		addressView.setText(Common.formatFormAddress(formEntry.getFormStreet(), formEntry.getFormPostalCode(), formEntry.getFormCity(), formEntry.getFormCountry()));

		setListener(view, formEntry);
	}

	protected void setListener(View view, final FormEntry formEntry) {

		// The task is looked up by the form's task id. This runs while binding, before any click,
		// so the current task changes as each row is bound.
		String[] params = {Integer.toString(formEntry.getFormTaskId())};

		TaskEntry taskEntry = TaskDataManager.loadEntry(view.getContext(), "select * from Task where id = ?", params);
		TaskDataManager.setCurrentTask(view.getContext(), taskEntry);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Common.setVisualResponse(view);

				Intent i = new Intent();
				i.setClass(view.getContext(), ChangeQuantities.class);
				// Only the attachment id and caller tag are passed; the opened screen loads
				// everything else itself.
				i.putExtra("taskAttachmentId", formEntry.getFormId());
				i.putExtra("callerClass", TAG);

				view.getContext().startActivity(i);
			}
		});

		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				final Context context = v.getContext();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setItems(R.array.longClickForm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choice indexes follow the order of R.array.longClickForm: 0 marks the
						// attachment confirmed, 1 deletes the row whose id matches the form id.
						// Any other index skips both and only restarts.
						if (which == 0) {
							ContentValues confirmationEntry = new ContentValues();
							confirmationEntry.put("confirmed", true);

							try {
								AttachmentDataManager.updateAttachment(
										context,
										formEntry.getFormId(),
										confirmationEntry
								);
							} catch (Exception e) {
								Common.alert(context, R.string.error, e);
							}

							Toast.makeText(
									context,
									context.getResources().getString(R.string.selectedFormConfirmed),
									Toast.LENGTH_LONG
							).show();
						} else if (which == 1) {
							try {
								String[] args = new String[1];
								args[0] = formEntry.getFormId();

								AttachmentDataManager.deleteAttachment(
										context,
										"id = ?",
										args
								);

								Toast.makeText(
										context,
										context.getResources().getString(R.string.selectedFormDeleted),
										Toast.LENGTH_LONG
								).show();
							} catch (Exception e) {
								Common.alert(context, R.string.error, e);
							}
						}
						// Whatever the choice, MainActivity is started again and this activity
						// finishes with RESULT_OK and its own launching intent, with transitions
						// disabled at each step so the reload is not animated.
						Intent intent = new Intent(v.getContext(), MainActivity.class);
						((Activity)v.getContext()).overridePendingTransition(0, 0);
						Activity activity = (Activity)v.getContext();
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						((Activity)v.getContext()).overridePendingTransition(0, 0);
						v.getContext().startActivity(intent);
						Intent returnIntent = activity.getIntent();
						((Activity)v.getContext()).setResult(Activity.RESULT_OK, returnIntent);
						returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						activity.finish();
						((Activity)v.getContext()).overridePendingTransition(0, 0);
					}
				});
				builder.create().show();
				// Returning true consumes the long press so the plain click handler does not also
				// fire.
				return true;
			}
		});
	}
}
