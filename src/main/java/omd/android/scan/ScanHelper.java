package omd.android.scan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import omd.android.db.DBHelper;
import omd.android.db.tasks.TaskAttachmentEntry;
import omd.android.util.Common;

/**
 * Utility methods for Scan code features.
 *
 */
public class ScanHelper {
	/**
	 * Create content for text attachment, which is a concatenation of all barcodes.
	 *
	 * @param list List of barcodes
	 * @param separator Separator character
	 * @return String
	 */
	public static String createContent(List<String> list, String separator) {
		String content = "";
		for (String string : list) {
			// The separator is added only between items, so an empty list gives an empty string.
			// Example: [a, b] with "," gives "a,b".
			if (content.length() > 0) {
				content += separator;
			}
			content += string;
		}
		return content;
	}

	/**
	 * Compute new content for text attachment. This is done by taking all
	 * scan codes and removing any unwanted codes.
	 *
	 * @param all All scan codes
	 * @param unwanted Delete these codes...
	 * @param separator Separator character
	 * @return Remaining codes joined by the separator
	 */
	public static String createContentForDeletion(Set<String> all, Set<String> unwanted, String separator) {
		// create a new set, and remove all unwanted...
		Set<String> result = new HashSet<String>();
		result.addAll(all);
		// Works on a copy, so neither input set is changed. Output order follows HashSet iteration
		// and is not sorted.
		result.removeAll(unwanted);

		// create content using the new set...
		String content = "";
		switch (result.size()) {
		case 0:
			// An empty result returns an empty string rather than a lone separator.
			return "";
		default:
			int counter = 0;
			for (String string : result) {
				content += string;
				counter++;
				if (counter < result.size()) {
					content += separator;
				}
			}
			return content;
		}
	}

	public static void removeScanAttachment(Context context, TaskAttachmentEntry entry) {
		DBHelper dbHelper = null;
		try {
			dbHelper = DBHelper.getInstance(context);
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			database.delete("TaskAttachment", "id = ?", new String[] {entry.getId()});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}

	public static void updateScanAttachment(Context context, List<String> modifiedCodeList, TaskAttachmentEntry entry, String separator) {
		String content = ScanHelper.createContent(modifiedCodeList, separator);
		// Empty content deletes the attachment rather than storing an empty record.
		if (Common.isEmpty(content)) {
			removeScanAttachment(context, entry);
			return;
		}

		String statement = "update TaskAttachment set content = ?, size = ? where id = ?";

		DBHelper dbHelper = null;
		try {
			dbHelper = DBHelper.getInstance(context);
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			// Size is the number of codes in the list, not the length of the content string.
			database.execSQL(statement, new String[] { content, Integer.toString(modifiedCodeList.size()), entry.getId() });
		} catch (Exception e) {
			// Database errors are only printed; the caller is not told the update failed.
			e.printStackTrace();
		} finally {
			if (dbHelper != null) {
				dbHelper.close();
			}
		}
	}
}
