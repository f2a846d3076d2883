/*
 * Shows a full-screen signature pad with a name field, turns the drawing into a bitmap and stores
 * it as image attachments on the current task and on the tasks TaskDataManager returns alongside
 * it, then hands a result back to the calling activity. onCreate reads the intent extras and
 * preferences, prefills the name, and wires the pad, the name field and the optional
 * premature-signature checkbox to setContinueButtonState, which enables the action button only
 * once the entry is complete. Continue runs onContinuePressed, then asyncStoreSignature, then
 * storeSignature inside an AsyncProgress step. For form signatures, Confirm runs onConfirmPressed
 * instead, which writes a JPEG form attachment directly. The collectCustomerResourceSignature
 * preference splits signing into a customer step and a resource step, and makes the back key
 * delete the signature attachments already written.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import omd.android.R;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.events.ShakeListener;
import omd.android.events.ShakeSensor;
import omd.android.events.SignatureChangeListener;
import omd.android.events.SignatureChangedEvent;
import omd.android.ui.AsyncProgress;
import omd.android.ui.AsyncProgressCallback;
import omd.android.ui.Debouncer;
import omd.android.ui.Progress;
import omd.android.ui.SignaturePad;
import omd.android.util.Common;
import omd.android.util.PermissionManager;

/**
 * This activity allows the user to enter and store a signature
 * 
 */
public class SignatureActivity extends Activity implements ShakeListener {

	public static final int SIGNATURE_REQUEST_CODE = 53249;

	/**
	 * Log tag used when reporting the compressed bitmap size in onConfirmPressed.
	 */
	static final String TAG = SignatureActivity.class.getName();

	private ShakeSensor shakeSensor;
	/**
	 * Read from the intent extras. It decides the name prefill, the attachment subtype written by
	 * storeSignature, and the customer/resource branching; onCreate calls equals on it, so the
	 * extra is expected to be present.
	 */
	String signatureSubType;
	String resourceSignatureReason;
	/**
	 * Set only when the taskAttachmentId extra matches exactly one row, otherwise null;
	 * onConfirmPressed passes it to createItemsDeliveredForForm and reads its external id.
	 */
	TaskAttachmentEntry taskAttachmentEntry;
	/**
	 * Mirrors the premature-signature checkbox so the pad and name listeners can pass the current
	 * tick state to setContinueButtonState.
	 */
	boolean isChecked = false;
	/**
	 * When true, the action button runs onConfirmPressed and is labelled Confirm instead of
	 * Continue.
	 */
	boolean isFormSignature = false;
	private static final boolean DO_NOT_SEND_BEFORE_CLOSURE = true;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When this preference is set, the customer signs first with subtype "signature", and the
		// resource signature follows as a separate pass of this activity.
		final boolean customerSignatureFirst = FlowPreferenceManager.getBooleanValue(
				getBaseContext(),
				"collectCustomerResourceSignature",
				false);

		signatureSubType = getIntent().getExtras()
				.getString("signatureSubType");
		isFormSignature = getIntent().getBooleanExtra("form", false);
		resourceSignatureReason = getIntent().getExtras()
				.getString("resourceSignatureReason");
		String taskAttachmentId = getIntent().getStringExtra(
				"taskAttachmentId");
		if (!Common.isEmpty(taskAttachmentId)) {
			List<TaskAttachmentEntry> entries = AttachmentDataManager
					.loadEntries(
							this,
							"select "
									+ AttachmentDataManager
											.getFieldNames("ta")
									+ " from TaskAttachment ta where ta.id = ?",
							new String[] { taskAttachmentId });
			// Zero or several matches leave taskAttachmentEntry null rather than picking a row
			// arbitrarily.
			if (entries != null && entries.size() == 1) {
				taskAttachmentEntry = entries.get(0);
			}
		}

		// The window feature must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.signature_pad);

		final TextView nameView = findViewById(R.id.signatureName);

		// On the resource step of customer-first signing, the name is prefilled with the stored
		// personalName, falling back to username when that is empty; the field is locked if
		// signatureAvoidEditResourceName is set.
		if (customerSignatureFirst
				&& this.signatureSubType.equals("resourceSignature")) {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			nameView.setText(
					Common.isEmpty(
							sharedPreferences.getString("personalName", null))
									? sharedPreferences.getString("username",
											null)
									: sharedPreferences.getString("personalName",
											null));
			nameView.setEnabled(!FlowPreferenceManager.getBooleanValue(
					getBaseContext(),
					"signatureAvoidEditResourceName",
					false));
		}

		// The shake sensor is optional: if it is disabled or its construction throws, shakeSensor
		// stays null and the lifecycle methods skip it.
		if (FlowPreferenceManager.getBooleanValue(getBaseContext(),
				"signatureShake", false)) {
			try {
				shakeSensor = new ShakeSensor(this);
				shakeSensor.setOnShakeListener(this);
			} catch (Exception ex) {
				Log.d(this.getClass().getName(), ex.getMessage());
			}
		}

		final TextView customerNameView = findViewById(R.id.signatureCustomerName);
		// The customer name line is hidden on the resource step; otherwise it shows the task.name
		// extra when that is non-empty.
		if (customerSignatureFirst
				&& this.signatureSubType.equals("resourceSignature")) {
			customerNameView.setVisibility(View.GONE);
		} else {
			if (customerNameView != null) {
				String customerName = getIntent().getExtras()
						.getString("task.name");
				if (Common.isNotEmpty(customerName)) {
					customerNameView.setText(customerName);
				}
			}
		}

		// The intent's "name" extra overrides any earlier prefill; only when it is empty is
		// "resourceName" tried, and that value becomes read-only when
		// signatureAvoidEditResourceName is set.
		if (nameView != null) {
			String name = getIntent().getExtras().getString("name");
			if (Common.isNotEmpty(name)) {
				nameView.setText(name);
			} else {
				name = getIntent().getExtras().getString("resourceName");
				if (Common.isNotEmpty(name)) {
					nameView.setText(name);
					if (FlowPreferenceManager.getBooleanValue(
							getApplicationContext(),
							"signatureAvoidEditResourceName",
							false)) {
						nameView.setKeyListener(null);
					}
				}
			}
		}

		final SignaturePad signaturePad = findViewById(R.id.signaturePad);
		Button continueButton = findViewById(R.id.signatureContinueButton);

		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click proceeds only when the shared debouncer's start() returns true, so a
				// rejected repeated tap does nothing and the signature is not stored twice.
				if (Debouncer.getSingleDebouncer().start()) {
					Common.setVisualResponse(v);
					if (!isFormSignature)
						onContinuePressed(v);
					else
						onConfirmPressed(v);
				}
			}

		});

		final Button redoButton = findViewById(R.id.signatureRedo);
		final Button continueButtonFinal = continueButton;
		final Button redoButtonFinal = redoButton;
		// After clearing the pad, the button states are recomputed explicitly so that Continue and
		// Redo are disabled again at once.
		redoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (signaturePad != null)
					signaturePad.clear();
				setContinueButtonState(nameView, signaturePad,
						continueButtonFinal, redoButtonFinal, isChecked);
			}
		});

		CheckBox checkBoxSignature = findViewById(
				R.id.checkBoxSignature);

		final TextView nameFinal = nameView;
		final SignaturePad padFinal = signaturePad;
		// The checkbox appears only when a premature signature is allowed. Its text defaults to
		// the built-in prompt, but the first prematureSignaturePrompt widget for the base
		// configuration replaces it when that widget's prompt is non-empty.
		if (isPrematureSignatureAllowed()) {
			String prompt = "Please note that this signature is to confirm that the mobile worker is on site";
			List<WidgetEntry> widgetEntries = WidgetDataManager.loadWidgetEntries(this,
					"select * from Widget w left outer join MobileUI mu on mu.id = w.mobileUI where w.name = ? and mu.configuration = ?",
					new String[] { "prematureSignaturePrompt",
							Integer.toString(TaskDataManager.getBaseConfiguration(this)) });
			if (!widgetEntries.isEmpty() && Common.isNotEmpty(widgetEntries.get(0).getPrompt())) {
				prompt = widgetEntries.get(0).getPrompt();
			}
			checkBoxSignature.setText(prompt);
			checkBoxSignature.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ticking or unticking only updates the shared flag and re-evaluates the
					// buttons; it stores nothing.
					isChecked = checkBoxSignature.isChecked();
					setContinueButtonState(nameFinal, padFinal, continueButtonFinal,
							redoButtonFinal, isChecked);
				}
			});
		} else {
			checkBoxSignature.setVisibility(View.GONE);
		}

		// Both buttons start disabled and blank; the text and pad listeners below re-enable them
		// as input arrives.
		continueButton.setEnabled(false);
		continueButton.setText("");

		redoButton.setEnabled(false);
		redoButton.setText("");

		final TextView nameFinal2 = nameView;
		final SignaturePad padFinal2 = signaturePad;
		final Button continueFinal = continueButton;
		final Button redoFinal = redoButton;
		// Each edit of the name re-evaluates the buttons, because an empty name keeps Continue
		// disabled.
		nameView.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setContinueButtonState(nameFinal2, padFinal2,
						continueFinal, redoFinal, isChecked);
			}
		});

		// Pad changes go through the same check, so drawing the first stroke can enable Redo and,
		// together with a name, Continue.
		signaturePad.getSignatureChangeListeners().add(
				new SignatureChangeListener() {

					public void changed(SignatureChangedEvent event) {
						setContinueButtonState(nameFinal2, padFinal2,
								continueFinal, redoFinal, isChecked);
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only statuses 2 and 4 from PermissionManager skip announceDiscard; every other status
		// triggers it.
		int permissionStatus = PermissionManager.getInstance()
				.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
		if(permissionStatus != 2 && permissionStatus != 4) {
			PermissionManager.getInstance().announceDiscard(this, null);
		}
	}

	@Override
	public void onResume() {
		// The sensor is resumed and paused together with the activity, so shakes are only handled
		// while the activity is in the foreground.
		if (shakeSensor != null) {
			shakeSensor.resume();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (shakeSensor != null) {
			shakeSensor.pause();
		}
		super.onPause();
	}

	@Override
	public void onShake() {
		SignaturePad signaturePad = findViewById(R.id.signaturePad);
		// Shaking an empty pad does nothing; a drawn signature triggers a vibration and is then
		// cleared.
		if (!signaturePad.isEmpty()) {
			Common.vibrate(this);
			signaturePad.clear();
		}
	}

	/**
	 * Called when the continue button is pressed
	 * 
	 * @param v
	 *            View that was pressed
	 */
	public void onContinuePressed(View v) {
		final boolean customerSignatureFirst = FlowPreferenceManager.getBooleanValue(
				v.getContext(),
				"collectCustomerResourceSignature",
				false);
		// In customer-first mode the "saving" toast appears only on the resource step, since the
		// customer step only writes attachments before returning.
		if (!customerSignatureFirst
				|| this.signatureSubType.equals("resourceSignature"))
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.saving),
					Toast.LENGTH_SHORT).show();
		SignaturePad signaturePad = findViewById(R.id.signaturePad);
		// The pad is rendered at its current on-screen size into an ARGB_8888 bitmap, which is the
		// image that gets stored.
		Bitmap returnedBitmap = Bitmap.createBitmap(signaturePad.getWidth(),
				signaturePad.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		signaturePad.draw(canvas);
		try {
			TextView nameView = findViewById(R.id.signatureName);
			String name = null;
			if (nameView != null && nameView.getText() != null
					&& Common.isNotEmpty(nameView.getText().toString())) {
				name = nameView.getText().toString();
				// The name entered on a resource signature is saved as personalName, so onCreate
				// prefills it on the next resource step.
				if ("resourceSignature".equals(signatureSubType)) {
					SharedPreferences sharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("personalName", name);
					editor.commit();
				}
			}

			TaskEntry taskEntry = TaskDataManager.getCurrentTask(this);

			// Prepare an image of a custom height and width as configured by
			// the settings
			final int imageHeight = FlowPreferenceManager.getIntValue(this,
					"signatureImageHeight", 0);
			final int imageWidth = FlowPreferenceManager.getIntValue(this,
					"signatureImageWidth", 0);
			// Scaling happens only when both dimensions are positive. Example: an 800x400 pad with
			// 400x200 configured gives factors 0.5 and 0.5; the two axes are scaled independently,
			// so the aspect ratio can change.
			if (imageHeight > 0 && imageWidth > 0) {
				final int width = returnedBitmap.getWidth();
				final int height = returnedBitmap.getHeight();
				final Matrix matrix = new Matrix();
				// SCALE SHOULD BE CUSTOMIZED!
				matrix.postScale((float) imageWidth / width,
						(float) imageHeight / height);
				returnedBitmap = Bitmap.createBitmap(returnedBitmap,
						0, 0, width, height, matrix, true);
			}
			// The quality is kept at 10 or above: a configured 5 becomes 10, while 80 stays 80.
			final int imageQuality = Math.max(FlowPreferenceManager
					.getIntValue(this,
							"compressQualitySignature",
							10), 10);

			asyncStoreSignature(v, taskEntry, returnedBitmap, name,
					imageQuality, customerSignatureFirst);
		} catch (Exception ex) {
			Common.alert(this, R.string.dbFailure, ex);
		}
	}


	public void asyncStoreSignature(View v, final TaskEntry taskEntry,
			final Bitmap returnedBitmap, final String name,
			final int imageQuality,
			final boolean collectCustomerResourceSignature) {
		// The callback runs later, so it holds the activity through this reference to call
		// storeSignature, setResult and finish.
		final SignatureActivity instance = this;

		// Create a new async progress step in a functional style using a
		// callback.
		AsyncProgressCallback cb = new AsyncProgressCallback() {
			@Override
			public int execute(Progress progress) throws Exception {
				return instance.storeSignature(taskEntry, returnedBitmap, name,
						imageQuality, progress,
						collectCustomerResourceSignature);
			}

			@Override
			public void onSuccess(int result) {
				// Go back to the parent activity to refresh the view
				Intent intent = new Intent();
				// The normal finish path reports collectCustomerResourceSignature as false to the
				// caller.
				intent.putExtra(
						"collectCustomerResourceSignature",
						false);
				instance.setResult(result, intent);
				instance.finish();
			}

			@Override
			public void onFailure(Exception ex) {
				// On failure only a toast is shown; the activity stays open so the user can retry.
				Toast.makeText(SignatureActivity.this, R.string.error,
						Toast.LENGTH_SHORT).show();
			}
		};

		// Go execute the async step with the defined callback and pass v to the
		// view to make it disabled
		AsyncProgress asyncProgress = new AsyncProgress(this, cb, v);
		asyncProgress.go();
	}

	/**
	 * The headless part of the onContinue method
	 * 
	 * @param taskEntry
	 *            TaskEntry to which this state will be applied
	 * @param returnedBitmap
	 *            The image itself
	 * @param name
	 *            Associated name
	 * @param imageQuality
	 *            Quality to be used for compressing as 1-100
	 * @return int containing some result code
	 */
	public int storeSignature(final TaskEntry taskEntry,
			final Bitmap returnedBitmap, final String name,
			final int imageQuality, final Progress progress,
			boolean collectCustomerResourceSignature) {
		try {
			progress.setProgress(0);
			AttachmentDataManager.createImageAttachment(this,
					taskEntry.getId(), signatureSubType, returnedBitmap, name,
					false, imageQuality, resourceSignatureReason);
			progress.setProgress(5);
			List<TaskEntry> otherTaskEntries = TaskDataManager
					.getOtherTaskEntries(this, taskEntry);

			progress.setProgress(10);
			if (otherTaskEntries != null) {
				final int otherEntries = otherTaskEntries.size();
				if (otherEntries > 0) {
					// The other entries share 85 progress points. Because += on an int truncates,
					// three entries give steps of 28.33 and progress 38, 66 and 94.
					final float numberOfSteps = 85f / (float) otherEntries;
					int currentProgress = 10;

					for (TaskEntry otherEntry : otherTaskEntries) {

						AttachmentDataManager.createImageAttachment(this,
								otherEntry.getId(), signatureSubType,
								returnedBitmap, name, false, imageQuality,
								resourceSignatureReason);
						// Every other entry gets the image attachment, but only outside the
						// customer step is it also marked signed, and only then does the progress
						// bar advance.
						if (!collectCustomerResourceSignature
								|| signatureSubType.equals("resourceSignature")) {
							otherEntry
									.setMobileState(TaskState.signed, true);
							currentProgress += numberOfSteps;
							progress.setProgress(currentProgress);
						}
					}

				}
			}
			if (collectCustomerResourceSignature
					&& signatureSubType.equals("signature")) {
				// setResult and finish touch the activity, so they are posted to the UI thread
				// rather than called from the worker.
				runOnUiThread(() -> {
					// Go back to the parent activity to refresh the view
					Intent intent = new Intent();
					intent.putExtra(
							"collectCustomerResourceSignature",
							true);
					setResult(Activity.RESULT_OK, intent);
					finish();
				});
			} else {
				String objectId = taskEntry.getId();

				// If the entry is part of other entries determine
				// only one make the attachment
				if (otherTaskEntries != null) {
					String collectionId = TaskDataManager.getCollectionId(this,
							taskEntry);
					progress.setProgress(97);
					if (Common.isNotEmpty(collectionId)) {
						objectId = TaskDataManager.getLeadTaskId(this,
								collectionId);
						progress.setProgress(98);
						taskEntry.getId().equals(objectId);
					}
				}
				progress.setProgress(99);
				ContentValues args = new ContentValues();
				// Unlike the image attachments, this one carries the name as content and no image
				// data, with subtype "signed".
				args.put("attachmentType", 4);
				args.put("subType",
						TaskState.signed.toString());
				args.put("task", objectId);
				args.put("content", name);
				AttachmentDataManager.createAttachment(this, args, false, 0,
						true);
				taskEntry.setMobileState(TaskState.signed, true);
				progress.setProgress(100);
			}

		} catch (Exception ex) {
			Common.alert(this, R.string.dbFailure, ex);
			throw new RuntimeException(ex);
		}
		// This returns -1 on success, and onSuccess passes it to setResult as the result code.
		return -1;
	}

	/**
	 * Called when the confirm button is pressed (i.e. in case of delivery slip)
	 * 
	 * @param v
	 *            View that preformed the action
	 */
	public void onConfirmPressed(View v) {

		// The delivered items are recorded first; the form signature is stored only if this
		// returns true.
		boolean itemsDelivered = AttachmentDataManager
				.createItemsDeliveredForForm(this, taskAttachmentEntry);

		Toast.makeText(getApplicationContext(),
				getResources().getString(R.string.saving),
				Toast.LENGTH_SHORT).show();
		SignaturePad signaturePad = findViewById(R.id.signaturePad);
		Bitmap returnedBitmap = Bitmap.createBitmap(signaturePad.getWidth(),
				signaturePad.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		signaturePad.draw(canvas);
		// Same rendering, optional scaling and quality floor as onContinuePressed, but the JPEG is
		// compressed here, and no shared preference is written.
		try {
			TextView nameView = findViewById(R.id.signatureName);
			String name = null;
			if (nameView != null && nameView.getText() != null
					&& Common.isNotEmpty(nameView.getText().toString())) {
				name = nameView.getText().toString();
			}

			TaskEntry taskEntry = TaskDataManager.getCurrentTask(this);

			// Prepare an image of a custom height and width as configured by
			// the settings
			final int imageHeight = FlowPreferenceManager.getIntValue(this,
					"signatureImageHeight", 0);
			final int imageWidth = FlowPreferenceManager.getIntValue(this,
					"signatureImageWidth", 0);
			if (imageHeight > 0 && imageWidth > 0) {
				final int width = returnedBitmap.getWidth();
				final int height = returnedBitmap.getHeight();
				final Matrix matrix = new Matrix();
				// SCALE SHOULD BE CUSTOMIZED!
				matrix.postScale((float) imageWidth / width,
						(float) imageHeight / height);
				returnedBitmap = Bitmap.createBitmap(returnedBitmap,
						0, 0, width, height, matrix, true);
			}
			final int imageQuality = Math.max(FlowPreferenceManager
					.getIntValue(this,
							"compressQualitySignature",
							10), 10);

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			boolean isSuccessfulCompression = returnedBitmap.compress(
					Bitmap.CompressFormat.JPEG, imageQuality, bao);

			// The compressed size is logged in whole kilobytes by integer division, so 1500 bytes
			// logs as 1 KB.
			Log.i(TAG, "Bitmap compressed to " + bao.size() / 1024 + " KB");
			// Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
			// the compressed bytes.
			bao.close();

			Intent intent = new Intent();

			// The "confirmed" extra is put on this intent, which is passed to setResult once the
			// attachment is stored.
			if (itemsDelivered && isSuccessfulCompression) {
				try {
					ContentValues args = new ContentValues();
					// The attachment carries the JPEG bytes and uses the form attachment's
					// external id as its reference.
					args.put("attachmentType", 3);
					args.put("subType", "formSignature");
					args.put("reference",
							taskAttachmentEntry.getExternalId());
					args.put("task", taskEntry.getId());
					args.put("content", name);
					args.put("binaryContent", bao.toByteArray());
					args.put("format", "JPEG");
					AttachmentDataManager.createAttachment(this, args, false, 0,
							true);

					intent.putExtra("confirmed", true);
					setResult(Activity.RESULT_OK, intent);
				} catch (Exception ex) {
					Common.alert(this, R.string.dbFailure, ex);
				}

				try {
					// The local references are cleared and a collection is requested before
					// finishing, to release the bitmap and byte buffer.
					bao = null;
					returnedBitmap = null;
					signaturePad = null;
					System.gc();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// If delivery recording or compression failed, an error toast is shown and the
				// activity closes without storing the signature.
				Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks whether anticipated signature is allowed
	 * 
	 * @return boolean determining whether allowed or not
	 */
	protected boolean isPrematureSignatureAllowed() {
		// Premature signing is offered only for ordinary customer signatures: never for form or
		// resource signatures, and only when allowPrematureSignature is set.
		boolean isResourceSignature = "resourceSignature"
				.equals(signatureSubType);
		return !isFormSignature && !isResourceSignature
				&& FlowPreferenceManager.getBooleanValue(this,
						"allowPrematureSignature", false);
	}

	/**
	 * Sets the state of the continue button depending on context and the
	 * current user entry
	 * 
	 * @param nameView
	 *            TextView containing name
	 * @param signaturePad
	 *            SignaturePad containing signature
	 * @param continueButton
	 *            Button continuing to next screen
	 * @param redoButton
	 *            Button that allows to reset
	 */
	protected void setContinueButtonState(final TextView nameView,
			final SignaturePad signaturePad, final Button continueButton,
			final Button redoButton, boolean isChecked) {
		// The value is true when a name is entered and the pad is not empty, and, when premature
		// signing applies, the checkbox is also ticked; it drives both the enabled state and the
		// label of the action button.
		boolean isEmptySignature = isPrematureSignatureAllowed()
				? ((nameView.getText().length() > 0) && !signaturePad.isEmpty()
				&& isChecked)
				: ((nameView.getText().length() > 0)
				&& !signaturePad.isEmpty());

		continueButton.setEnabled(isEmptySignature);

		if (!isFormSignature)
			continueButton.setText(isEmptySignature
					? getResources().getString(R.string.continueButton)
					: "");
		else
			continueButton
					.setText(isEmptySignature ? getResources().getString(
							R.string.confirm) : "");

		// Redo depends only on whether the pad holds strokes, not on the name or checkbox.
		redoButton.setEnabled(!signaturePad.isEmpty());
		redoButton.setText(!signaturePad.isEmpty()
				? getResources().getString(R.string.redo)
				: "");
	}

	/**
	 * Removes the signature and resourceSignature attachments of the current task and of the
	 * tasks signed together with it.
	 */
	private void deleteSignatureAttachments(Context context) {
		// Fetch the ids of the current task and of the tasks signed together with it
		List<String> taskIds = new ArrayList<>();
		// If the current task or its related tasks cannot be loaded, the method returns without
		// deleting anything.
		try {
			TaskEntry currentTask = TaskDataManager.getCurrentTask(this);
			taskIds.add(currentTask.getId());
			List<TaskEntry> otherTaskEntries = TaskDataManager
					.getOtherTaskEntries(this, currentTask);
			if (otherTaskEntries != null) {
				for (TaskEntry otherEntry : otherTaskEntries) {
					taskIds.add(otherEntry.getId());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		// Select from paths and delete all
		String[] selectionArgs = new String[taskIds.size() + 1];
		String whereClause = AttachmentDataManager.getTaskIdClause(taskIds,
				null) + " and (subtype = ? or subtype = ?)";

		// The argument array lists the task ids first, in order, then "signature" and
		// "resourceSignature" for the two placeholders appended to the clause; for two tasks it is
		// [id1, id2, "signature", "resourceSignature"].
		String[] args = new String[taskIds.size() + 2];
		for (int i = 0; i < taskIds.size(); i++) {
			args[i] = taskIds.get(i);
		}
		args[taskIds.size()] = "signature";
		args[taskIds.size() + 1] = "resourceSignature";

		try {
			// A failed delete is only printed; leaving the screen still goes ahead.
			AttachmentDataManager.deleteAttachment(context, whereClause, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		final boolean customerSignatureFirst = FlowPreferenceManager.getBooleanValue(
				this.getBaseContext(),
				"collectCustomerResourceSignature",
				false);
		// In customer-first mode, backing out removes the signature and resource signature
		// attachments already written for the task group, so a half-finished two-step signing
		// leaves none behind.
		if (customerSignatureFirst) {
			deleteSignatureAttachments(this.getBaseContext());
		}
		super.onBackPressed();
	}

}
