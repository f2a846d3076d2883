package omd.android.ui.task;

import android.content.ContentValues;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import omd.android.R;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.db.tasks.TaskDataManager;
import omd.android.scan.ScanHelper;
import omd.android.util.Common;

/**
 * Watches the scan field a keyboard-wedge scanner types into. A code ended by a line break is
 * taken from the field. A package of the current tasks' planned items is confirmed on its row, as
 * BarcodeActivity does for a scanned one; any other code is toggled in the current task's barcode
 * attachment (the one the barcode screen keeps without a scan category): a new code is added, a
 * code already there is removed.
 */
public class ScanCodeTextWatcher implements TextWatcher {

	private static final String SEPARATOR = ",";

	private final Context context;
	private final ScanCodeListener listener;

	public ScanCodeTextWatcher(Context context, ScanCodeListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Waits for the line break the scanner ends a code with. Text typed before then stays in
		// the field.
		int end = s.toString().indexOf('\n');
		if (end < 0) {
			return;
		}
		String code = s.subSequence(0, end).toString().trim();
		// Cleared before the database work so the next scan starts empty. clear() calls
		// afterTextChanged again, which returns on finding no line break.
		s.clear();
		if (code.isEmpty()) {
			return;
		}
		List<String> references = AttachmentDataManager.getPackageItemsPlanned(context, TaskDataManager.getAllTaskIds(context), code);
		if (!references.isEmpty()) {
			try {
				// Whether or not the package is confirmed, the code is not toggled in the barcode
				// attachment.
				if (AttachmentDataManager.checkForPackage(context, code, null, references)) {
					listener.scanCodeAdded(code);
				}
				return;
			} catch (Exception e) {
				// as in BarcodeActivity, a failed package check goes on with the code as any other
			}
		}
		String taskId = TaskDataManager.getCurrentTaskId(context);
		List<TaskAttachmentEntry> entries = AttachmentDataManager.getCategorizedScanAttachment(context, "barcode", taskId, "");
		List<String> codes = new ArrayList<String>();
		if (!entries.isEmpty()) {
			// The stored codes are comma-separated in the attachment's content.
			codes.addAll(Arrays.asList(entries.get(0).getContent().split(SEPARATOR)));
		}
		// Toggles the code: remove drops only its first occurrence, and add appends it when it was
		// absent.
		boolean removed = codes.remove(code);
		if (!removed) {
			codes.add(code);
		}
		if (!entries.isEmpty()) {
			// Writes the toggled list back. With "A,B" stored, scanning B leaves "A".
			ScanHelper.updateScanAttachment(context, codes, entries.get(0), SEPARATOR);
		} else {
			ContentValues values = new ContentValues();
			values.put("task", taskId);
			values.put("attachmentType", 1);
			values.put("subType", "barcode");
			// A new attachment holds just this one code, hence size 1.
			values.put("content", code);
			values.put("size", 1);
			values.put("reference", "");
			try {
				AttachmentDataManager.createAttachment(context, values, false, 0, true);
			} catch (Exception ex) {
				Common.alert(context, R.string.dbFailure, ex);
				// When creation fails, the listener is not told.
				return;
			}
		}
		if (removed) {
			listener.scanCodeRemoved(code);
		} else {
			listener.scanCodeAdded(code);
		}
	}
}
