package omd.android.db.tasks;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.transform.Transformer;

import omd.android.communication.CommunicationService;
import omd.android.communication.RefreshWorker;
import omd.android.db.DBHelper;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.GeocodeDataManager;
import omd.android.db.widgets.MobileUIEntry;
import omd.android.db.widgets.NameDescriptionAdapter;
import omd.android.db.widgets.WidgetDataManager;
import omd.android.db.widgets.WidgetEntry;
import omd.android.location.LocationUpdateManager;
import omd.android.ui.Progress;
import omd.android.ui.task.ChangeQuantities;
import omd.android.util.Base64;
import omd.android.util.Common;
import omd.common.parser.VariableResolver;
import omd.mobile.map.Geocode;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the TaskAttachment table. Attachments created on this device carry its device
 * id and stay unsent (sent is null) until RefreshManager uploads them.
 */
public class AttachmentDataManager {

	static final String TAG = AttachmentDataManager.class.getName();

	private static final String ITEMS_PLANNED = "ta.attachmentType = 6 and ta.subType = 'itemsPlanned'";

	/**
	 * Column list of getFieldNames; loadEntries and serializeEntries read every one of them by name.
	 */
	public static String[] fieldNames = { "id", "task", "attachmentType", "subType", "content", "binaryContent",
		"format", "createdOn", "createdBy", "device", "sent", "extra", "localExtra", "reference", "unitOfMeasure",
		"quantity", "externalId", "version", "geocode", "size", "processFlow", "confirmed", "actualQuantity",
		"returnedQuantity", "screenType" };

	public static String getFieldNames(String tableAlias) {
		StringBuffer s = new StringBuffer();
		for (String field : fieldNames) {
			if (s.length() > 0) {
				s.append(", ");
			}
			if (Common.isNotEmpty(tableAlias)) {
				s.append(tableAlias + ".");
			}
			s.append(field);
		}
		return s.toString();
	}

	/**
	 * "[alias.]task in (?, …)" with one placeholder per task id; callers bind the ids first.
	 */
	public static String getTaskIdClause(List<String> taskIds, String tableAlias) {
		StringBuffer s = new StringBuffer(Common.isNotEmpty(tableAlias) ? tableAlias + ".task in (" : "task in (");
		for (int i = 0; i < taskIds.size(); i++) {
			s.append(i == 0 ? "?" : ", ?");
		}
		return s.append(")").toString();
	}

	/**
	 * The collection id adds no placeholder: TaskAttachmentViewBinder binds the task ids only.
	 */
	public static String getTaskIdClause(List<String> taskIds, String tableAlias, String collectionId) {
		return getTaskIdClause(taskIds, tableAlias);
	}

	public static String getAggregationWhereClause(Context context, TaskAttachmentEntry entry, List<String> args) {
		return getAggregationWhereClause("ta", context, entry.getSubType(), entry.getReference(), entry.getContent(),
				entry.getProcessFlow(), entry.getLocalExtra(), args);
	}

	/**
	 * " and …" selecting the rows that aggregate with the given values; appends its bind values to
	 * args in placeholder order. A null value matches null.
	 */
	public static String getAggregationWhereClause(String tableAlias, Context context, String subType, String reference,
			String content, String processFlow, String localExtra, List<String> args) {
		String prefix = Common.isNotEmpty(tableAlias) ? tableAlias + "." : "";
		String[] names = { "subType", "reference", "content", "processFlow", "localExtra" };
		String[] values = { subType, reference, content, processFlow, localExtra };
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			if (values[i] == null) {
				s.append(" and " + prefix + names[i] + " is null");
			} else {
				s.append(" and " + prefix + names[i] + " = ?");
				args.add(values[i]);
			}
		}
		return s.toString();
	}

	public static boolean isAggregationEnabled(Context context) {
		return FlowPreferenceManager.getBooleanValue(context, FlowPreferenceManager.ATTACHMENT_LIST_AGGREGATION, false);
	}

	/**
	 * Stylesheet of the flow preference, or the default text; null when both are empty.
	 */
	public static Transformer getXSL(Context context, String preferenceName, String defaultStylesheet) {
		return Common.getXSL(context, FlowPreferenceManager.getStringValue(context, preferenceName, defaultStylesheet));
	}

	/**
	 * Never null; columns the query does not select stay unset.
	 */
	public static List<TaskAttachmentEntry> loadEntries(Context context, String selectQuery, String[] args) {
		Vector<TaskAttachmentEntry> entries = new Vector<TaskAttachmentEntry>();
		DBHelper dbHelper = null;
		Cursor cursor = null;
		synchronized (DBHelper.lock) {
			try {
				dbHelper = DBHelper.getInstance(context);
				cursor = dbHelper.getReadableDatabase().rawQuery(selectQuery, args);
				while (cursor.moveToNext()) {
					TaskAttachmentEntry entry = new TaskAttachmentEntry();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						if (!cursor.isNull(i)) {
							setField(entry, cursor, i);
						}
					}
					entries.add(entry);
				}
			} catch (Exception e) {
				Log.e(TAG, "Loading task attachments failed: " + selectQuery, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
		return entries;
	}

	private static void setField(TaskAttachmentEntry entry, Cursor c, int i) throws Exception {
		String name = c.getColumnName(i);
		if ("id".equals(name)) entry.setId(c.getString(i));
		else if ("task".equals(name)) entry.setTask(c.getString(i));
		else if ("attachmentType".equals(name)) entry.setAttachmentType(c.getInt(i));
		else if ("subType".equals(name)) entry.setSubType(c.getString(i));
		else if ("content".equals(name)) entry.setContent(c.getString(i));
		else if ("binaryContent".equals(name)) entry.setBinaryContent(c.getBlob(i));
		else if ("format".equals(name)) entry.setFormat(c.getString(i));
		else if ("createdOn".equals(name)) entry.setCreatedOn(Common.getDateTime(c.getString(i)));
		else if ("createdBy".equals(name)) entry.setCreatedBy(c.getString(i));
		else if ("device".equals(name)) entry.setDevice(c.getString(i));
		else if ("sent".equals(name)) entry.setSent(c.getString(i));
		else if ("extra".equals(name)) entry.setExtra(c.getString(i));
		else if ("localExtra".equals(name)) { entry.setLocalExtra(c.getString(i)); entry.parseLocalExtraValues(); }
		else if ("reference".equals(name)) entry.setReference(c.getString(i));
		else if ("unitOfMeasure".equals(name)) entry.setUnitOfMeasure(c.getString(i));
		else if ("quantity".equals(name)) entry.setQuantity(c.getFloat(i));
		else if ("externalId".equals(name)) entry.setExternalId(c.getString(i));
		else if ("version".equals(name)) entry.setVersion(c.getString(i));
		else if ("geocode".equals(name)) entry.setGeocode(c.getString(i));
		else if ("size".equals(name)) entry.setSize(c.getString(i));
		else if ("processFlow".equals(name)) entry.setProcessFlow(c.getString(i));
		else if ("confirmed".equals(name)) entry.setConfirmed(c.getInt(i));
		else if ("actualQuantity".equals(name)) entry.setActualQuantity(c.getInt(i));
		else if ("returnedQuantity".equals(name)) entry.setReturnedQuantity(c.getInt(i));
		else if ("screenType".equals(name)) entry.setScreenType(c.getString(i));
	}

	/**
	 * The first row of "… where ta.id = ?", or null.
	 */
	public static TaskAttachmentEntry loadEntry(Context context, String id) {
		List<TaskAttachmentEntry> entries = loadEntries(context,
				"select " + getFieldNames("ta") + " from TaskAttachment ta where ta.id = ?", new String[] { id });
		return entries.isEmpty() ? null : entries.get(0);
	}

	/**
	 * One self-closed TaskAttachment element per row; empty when there is none.
	 */
	public static String serializeEntries(Context context, String selectQuery, String[] args) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(baos);
		DBHelper dbHelper = null;
		Cursor cursor = null;
		synchronized (DBHelper.lock) {
			try {
				dbHelper = DBHelper.getInstance(context);
				cursor = dbHelper.getReadableDatabase().rawQuery(selectQuery, args);
				while (cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
							values.put(cursor.getColumnName(i), cursor.getBlob(i));
						} else {
							values.put(cursor.getColumnName(i), cursor.getString(i));
						}
					}
					printTaskAttachmentElement(out, "UTF-8", values, false);
				}
			} catch (Exception e) {
				Log.e(TAG, "Serializing task attachments failed: " + selectQuery, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
		out.flush();
		return baos.toString();
	}

	/**
	 * Writes one self-closed element of the non-null values, binaryContent Base64-encoded.
	 */
	public static void printTaskAttachmentElement(PrintStream out, String encoding, ContentValues values,
			boolean unused) {
		out.print("<omd.domain.s4.TaskAttachment");
		Iterator<Map.Entry<String, Object>> iter = values.valueSet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> item = iter.next();
			if (item.getValue() == null) {
				continue;
			}
			if (item.getValue() instanceof byte[]) {
				out.print(" " + item.getKey() + "=\"" + Base64.encode((byte[]) item.getValue()) + "\"");
			} else {
				out.print(" " + item.getKey() + "=\""
						+ Common.quoteXMLCharacters(item.getValue().toString(), encoding) + "\"");
			}
		}
		out.print("/>");
	}

	/**
	 * Fills the audit columns of a new row; with geocode, the current position when one is known.
	 */
	public static void enrichValues(Context context, ContentValues values, Date createdOn, boolean geocode) {
		values.put("createdOn", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(createdOn));
		values.put("createdBy", PreferenceManager.getDefaultSharedPreferences(context).getString("username", null));
		values.put("device", Common.getDeviceId(context));
		if (geocode && !values.containsKey("geocode")) {
			Geocode position = LocationUpdateManager.getGeocode(context);
			if (position != null) {
				values.put("geocode", position.toString(true));
			}
		}
	}

	public static String createAttachment(Context context, ContentValues values, boolean send) throws Exception {
		return createAttachment(context, values, send, 0, true);
	}

	/**
	 * Inserts the row, puts its new id into values and returns it. send starts an upload; with
	 * geocode and no position yet, the row waits in GeocodePostSubmission for the next fix.
	 */
	public static String createAttachment(Context context, ContentValues values, boolean send, long delay,
			boolean geocode) throws Exception {
		return create(context, values, send, new Date(System.currentTimeMillis() + delay), geocode);
	}

	private static String create(Context context, ContentValues values, boolean send, Date createdOn,
			boolean geocode) throws Exception {
		enrichValues(context, values, createdOn, geocode);
		String id = Long.toString(insert(context, values));
		values.put("id", id);
		if (geocode && values.get("geocode") == null) {
			GeocodeDataManager.add(context, id);
		}
		if (send) {
			sendAttachments(context);
		}
		return id;
	}

	private static long insert(Context context, ContentValues values) {
		synchronized (DBHelper.lock) {
			DBHelper dbHelper = DBHelper.getInstance(context);
			try {
				return dbHelper.getWritableDatabase().insertOrThrow("TaskAttachment", null, values);
			} finally {
				dbHelper.close();
			}
		}
	}

	/**
	 * Creates the row with the given createdOn; the caller sends it.
	 */
	public static void createAttachmentWait(Context context, Date createdOn, ContentValues values) throws Exception {
		create(context, values, false, createdOn, true);
	}

	public static void createFixedCreatedOnAttachment(Context context, ContentValues values, boolean send, long delay,
			boolean geocode, Date createdOn) throws Exception {
		create(context, values, send, new Date(createdOn.getTime() + delay), geocode);
	}

	/**
	 * Stores the bitmap as JPEG image attachment (type 3). The text goes to reference when
	 * isReference is set, else to content, where a reason goes to reference.
	 */
	public static String createImageAttachment(Context context, String taskId, String subType, Bitmap bitmap,
			String text, boolean isReference, int quality, String reason) throws Exception {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bao);
		ContentValues values = new ContentValues();
		values.put("task", taskId);
		values.put("attachmentType", TripAttachmentDataManager.ATTACHMENT_TYPE_IMAGE);
		values.put("subType", subType);
		values.put("format", "JPEG");
		values.put("binaryContent", bao.toByteArray());
		values.put(isReference ? "reference" : "content", text);
		if (!isReference && reason != null) {
			values.put("reference", reason);
		}
		return createAttachment(context, values, false, 0, true);
	}

	/**
	 * An itemsPlanned row for the form: processFlow and reference are the MobileUI name.
	 */
	public static String createNewItemsPlanned(Context context, String taskId, MobileUIEntry mobileUI) throws Exception {
		ContentValues values = new ContentValues();
		values.put("task", taskId);
		values.put("attachmentType", TripAttachmentDataManager.ATTACHMENT_TYPE_DELIVERY);
		values.put("subType", "itemsPlanned");
		values.put("processFlow", mobileUI.getName());
		values.put("reference", mobileUI.getName());
		values.put("content", mobileUI.getDescription());
		return createAttachment(context, values, false);
	}

	public static void updateAttachment(Context context, String id, ContentValues values) throws Exception {
		update(context, values, "id = ?", new String[] { id });
	}

	private static int update(Context context, ContentValues values, String where, String[] args) {
		synchronized (DBHelper.lock) {
			DBHelper dbHelper = DBHelper.getInstance(context);
			try {
				return dbHelper.getWritableDatabase().update("TaskAttachment", values, where, args);
			} finally {
				dbHelper.close();
			}
		}
	}

	/**
	 * Stores entry.getLocalExtra() as it is; callers serialize the document first.
	 */
	public static void setLocalExtra(TaskAttachmentEntry entry, Context context) throws Exception {
		ContentValues values = new ContentValues();
		values.put("localExtra", entry.getLocalExtra());
		updateAttachment(context, entry.getId(), values);
	}

	public static void deleteAttachment(Context context, String where, String[] args) throws Exception {
		synchronized (DBHelper.lock) {
			DBHelper dbHelper = DBHelper.getInstance(context);
			try {
				dbHelper.getWritableDatabase().delete("TaskAttachment", where, args);
			} finally {
				dbHelper.close();
			}
		}
	}

	/**
	 * Deletes the task's itemsPlanned rows, only those of the service object when one is given.
	 */
	public static void removeTaskItemsPlanned(Context context, TaskEntry task, String serviceObjectId) {
		try {
			if (Common.isEmpty(serviceObjectId)) {
				deleteAttachment(context, "task = ? and attachmentType = 6 and subType = 'itemsPlanned'",
						new String[] { task.getId() });
			} else {
				deleteAttachment(context, "task = ? and attachmentType = 6 and subType = 'itemsPlanned' and reference = ?",
						new String[] { task.getId(), serviceObjectId });
			}
		} catch (Exception e) {
			Log.e(TAG, Common.getStackTrace(e));
		}
	}

	/**
	 * Nothing is held back here: the upload takes every unsent row of this device.
	 */
	public static void updateUnsentAttachmentSentFlag(Context context, String taskId) {
	}

	/**
	 * On close, one itemsDelivered row per edited itemsPlanned row of the task.
	 */
	public static void createItemsDelivered(Context context, TaskEntry task, long timestamp) {
		List<TaskAttachmentEntry> items = loadEntries(context, "select " + getFieldNames("ta")
				+ " from TaskAttachment ta where ta.task = ? and " + ITEMS_PLANNED + " and ta.localExtra is not null",
				new String[] { task.getId() });
		for (TaskAttachmentEntry item : items) {
			try {
				createAttachmentWait(context, new Date(timestamp), deliveredValues(item));
			} catch (Exception e) {
				Log.e(TAG, Common.getStackTrace(e));
			}
		}
	}

	private static ContentValues deliveredValues(TaskAttachmentEntry item) {
		ContentValues values = new ContentValues();
		values.put("task", item.getTask());
		values.put("attachmentType", TripAttachmentDataManager.ATTACHMENT_TYPE_DELIVERY);
		values.put("subType", "itemsDelivered");
		values.put("reference", item.getReference());
		values.put("content", item.getContent());
		values.put("format", item.getFormat());
		values.put("processFlow", item.getProcessFlow());
		values.put("unitOfMeasure", item.getUnitOfMeasure());
		values.put("quantity", item.getQuantity());
		values.put("extra", item.getLocalExtra());
		return values;
	}

	/**
	 * Confirms the form and creates its itemsDelivered row; false on failure.
	 */
	public static boolean createItemsDeliveredForForm(Context context, TaskAttachmentEntry entry) {
		try {
			ContentValues confirmed = new ContentValues();
			confirmed.put("confirmed", 1);
			updateAttachment(context, entry.getId(), confirmed);
			createAttachment(context, deliveredValues(entry), true);
			return true;
		} catch (Exception e) {
			Log.e(TAG, Common.getStackTrace(e));
			return false;
		}
	}

	/**
	 * Moves the task's unsent signed events that lie after the close back to the close time.
	 */
	public static void alignSignedCreatedOn(Context context, TaskEntry task, long timestamp) {
		String closedOn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
		ContentValues values = new ContentValues();
		values.put("createdOn", closedOn);
		update(context, values, "task = ? and attachmentType = 4 and subType = ? and createdOn > ? and sent is null",
				new String[] { task.getId(), TaskState.signed.toString(), closedOn });
	}

	/**
	 * Starts an upload-only refresh.
	 */
	public static void sendAttachments(Context context) {
		RefreshWorker worker = CommunicationService.getInstance(context);
		try {
			worker.startRefresh(false, true, true);
		} finally {
			worker.release();
		}
	}

	/**
	 * The sodMobileUI/eodMobileUI row, created on first use for the MobileUI the flow preference
	 * of that name gives. It has no device, so it is never uploaded.
	 */
	public static List<TaskAttachmentEntry> getMobileUIAttachment(Context context, String subType) {
		String query = "select " + getFieldNames("ta") + " from TaskAttachment ta where ta.subType = ?";
		List<TaskAttachmentEntry> entries = loadEntries(context, query, new String[] { subType });
		if (entries.isEmpty()) {
			ContentValues values = new ContentValues();
			values.put("subType", subType);
			values.put("processFlow", FlowPreferenceManager.getStringValue(context, subType, ""));
			insert(context, values);
			entries = loadEntries(context, query, new String[] { subType });
		}
		return entries;
	}

	public static boolean hasMobileUIAttachment(Context context, String subType) {
		return exists(context, "select 1 from TaskAttachment where subType = ?", new String[] { subType });
	}

	private static boolean exists(Context context, String query, String[] args) {
		return !firstColumn(context, query, args).isEmpty();
	}

	private static List<String> firstColumn(Context context, String query, String[] args) {
		List<String> values = new ArrayList<String>();
		DBHelper dbHelper = null;
		Cursor cursor = null;
		synchronized (DBHelper.lock) {
			try {
				dbHelper = DBHelper.getInstance(context);
				cursor = dbHelper.getReadableDatabase().rawQuery(query, args);
				while (cursor.moveToNext()) {
					values.add(cursor.getString(0));
				}
			} catch (Exception e) {
				Log.e(TAG, "Query failed: " + query, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
		}
		return values;
	}

	private static String[] withTaskIds(List<String> taskIds, String... more) {
		List<String> args = new ArrayList<String>(taskIds);
		args.addAll(Arrays.asList(more));
		return args.toArray(new String[args.size()]);
	}

	private static List<TaskAttachmentEntry> loadItemsPlanned(Context context, List<String> taskIds, String clause,
			String... args) {
		return loadEntries(context, "select " + getFieldNames("ta") + " from TaskAttachment ta where ("
				+ getTaskIdClause(taskIds, "ta") + ") and " + ITEMS_PLANNED + clause + " order by ta.id",
				withTaskIds(taskIds, args));
	}

	/**
	 * The task's scan rows of the category, which is stored in reference.
	 */
	public static List<TaskAttachmentEntry> getCategorizedScanAttachment(Context context, String subType, String taskId,
			String category) {
		return loadEntries(context, "select " + getFieldNames("ta")
				+ " from TaskAttachment ta where ta.task = ? and ta.subType = ? and ta.reference = ?",
				new String[] { taskId, subType, category });
	}

	/**
	 * The codes that no scan row of the task holds yet, in any category.
	 */
	public static Set<String> getNewScanCodesTotal(Context context, String subType, String taskId, String separator,
			Set<String> codes) {
		Set<String> newCodes = new HashSet<String>(codes);
		for (String content : firstColumn(context, "select content from TaskAttachment where task = ? and subType = ?",
				new String[] { taskId, subType })) {
			if (content != null) {
				newCodes.removeAll(Arrays.asList(content.split(separator)));
			}
		}
		return newCodes;
	}

	public static boolean isNewScanCode(Context context, String subType, String taskId, String separator, String code) {
		return !getNewScanCodesTotal(context, subType, taskId, separator, new HashSet<String>(Arrays.asList(code)))
				.isEmpty();
	}

	/**
	 * Adds a Scan element for the widget (code split on "/" into code, code2…code5), raises the
	 * widget's count by the package amount and stores the localExtra. TaskAttachmentEntry.remove
	 * undoes it.
	 */
	public static void addScanElements(Context context, String code, String format, TaskAttachmentEntry entry,
			WidgetEntry widget) {
		String[] codes = code.split("/");
		Element scan = entry.createLocalElement(context, "Scan");
		scan.setAttribute("name", widget.getName());
		for (int i = 0; i < codes.length && i < 5; i++) {
			scan.setAttribute(i == 0 ? "code" : "code" + (i + 1), codes[i]);
		}
		if (format != null) {
			scan.setAttribute("format", format);
		}
		scan.setAttribute("createdOn", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		String count = entry.getLocalExtraValue(widget.getName());
		int total = (Common.isEmpty(count) ? 0 : (int) Float.parseFloat(count)) + entry.getPackageAmount(codes[0]);
		entry.setLocalExtraValue(context, widget.getName(), Integer.toString(total));
		entry.prePersistOrUpdate();
		try {
			setLocalExtra(entry, context);
		} catch (Exception e) {
			Log.e(TAG, Common.getStackTrace(e));
		}
	}

	/**
	 * itemsPlanned rows of the current tasks whose reference is the code or whose extra lists it as
	 * package.
	 */
	public static List<TaskAttachmentEntry> getAttachmentByScanCode(Context context, String code) {
		List<String> taskIds = TaskDataManager.getAllTaskIds(context);
		if (taskIds == null) {
			return new ArrayList<TaskAttachmentEntry>();
		}
		List<TaskAttachmentEntry> found = new ArrayList<TaskAttachmentEntry>();
		for (TaskAttachmentEntry entry : loadItemsPlanned(context, taskIds, "")) {
			if (code.equals(entry.getReference()) || hasPackage(entry, code)) {
				found.add(entry);
			}
		}
		return found;
	}

	private static boolean hasPackage(TaskAttachmentEntry entry, String code) {
		NodeList nodes = entry.getExtraNodes("//Package[@code = \"" + code + "\"]");
		return nodes != null && nodes.getLength() > 0;
	}

	private static boolean hasScan(TaskAttachmentEntry entry, String code) {
		NodeList nodes = entry.getLocalExtraNodes("//Scan[@code = \"" + code + "\"]");
		return nodes != null && nodes.getLength() > 0;
	}

	/**
	 * The processFlow of an itemsPlanned row whose localExtra already holds the code, or null.
	 */
	public static String getProcessFlowByLocalExtraWithScanCode(Context context, List<String> taskIds, String code) {
		for (TaskAttachmentEntry entry : loadItemsPlanned(context, taskIds, " and ta.localExtra like ?",
				"%" + code + "%")) {
			if (hasScan(entry, code)) {
				return entry.getProcessFlow();
			}
		}
		return null;
	}

	/**
	 * Ids of the itemsPlanned rows whose extra lists the code as package.
	 */
	public static List<String> getPackageItemsPlanned(Context context, List<String> taskIds, String code) {
		List<String> ids = new ArrayList<String>();
		for (TaskAttachmentEntry entry : loadItemsPlanned(context, taskIds, " and ta.extra like ?", "%" + code + "%")) {
			if (hasPackage(entry, code)) {
				ids.add(entry.getId());
			}
		}
		return ids;
	}

	/**
	 * Registers the package scan on the first of the given rows, with the first editable slider of
	 * its MobileUI; false when there is none.
	 */
	public static boolean checkForPackage(Context context, String code, String format, List<String> ids)
			throws Exception {
		TaskAttachmentEntry entry = loadEntry(context, ids.get(0));
		List<WidgetEntry> sliders = WidgetDataManager.loadWidgetEntries(context, "select "
				+ WidgetDataManager.getFieldNames("w") + " from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? "
				+ "and m.configuration = ? and w.widgetType = 'slider' and not (w.editable = 'false') order by w.sortValue",
				new String[] { entry.getProcessFlow(), Integer.toString(TaskDataManager.getBaseConfiguration(context)) });
		if (sliders.isEmpty()) {
			return false;
		}
		addScanElements(context, code, format, entry, sliders.get(0));
		return true;
	}

	/**
	 * Ids of the rows of that subType whose reference is given.
	 */
	public static List<String> getByReference(Context context, List<String> taskIds, String subType, String reference) {
		return firstColumn(context, "select id from TaskAttachment where (" + getTaskIdClause(taskIds, null)
				+ ") and subType = ? and reference = ?", withTaskIds(taskIds, subType, reference));
	}

	public static List<TaskAttachmentEntry> getItemsPlannedByReferenceAndProcessFlow(Context context,
			List<String> taskIds, String prefix, String processFlow, boolean likePrefix) {
		return loadItemsPlanned(context, taskIds, " and ta.processFlow = ? and ta.reference " + (likePrefix ? "like ?" : "= ?"),
				processFlow, likePrefix ? prefix + "%" : prefix);
	}

	/**
	 * The Package elements of the itemsPlanned extras; scanned when a Scan of that code exists.
	 */
	public static List<PackageEntry> getPackageEntries(Context context, List<String> taskIds, String filter) {
		List<PackageEntry> packages = new ArrayList<PackageEntry>();
		for (TaskAttachmentEntry entry : loadItemsPlanned(context, taskIds, " and ta.extra like '%<Package%'")) {
			NodeList nodes = entry.getExtraNodes("//Package");
			for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
				Element p = (Element) nodes.item(i);
				PackageEntry packageEntry = new PackageEntry();
				packageEntry.setScanCode(p.getAttribute("code"));
				packageEntry.setType(p.getAttribute("type"));
				packageEntry.setCodeType(p.getAttribute("codeType"));
				packageEntry.setRemainsWithCustomer("true".equals(p.getAttribute("remainsWithCustomer")));
				packageEntry.setScanned(hasScan(entry, p.getAttribute("code")));
				packages.add(packageEntry);
			}
		}
		return packages;
	}

	public static boolean hasPlannedPackageInfo(List<String> taskIds, Context context, boolean unused) {
		for (TaskAttachmentEntry entry : loadItemsPlanned(context, taskIds, "")) {
			if (entry.containsPackageInfo()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The itemsPlanned rows of the tasks. filter is an SQL condition ("*" or empty: all); at
	 * service-object level only those whose reference is the service object.
	 */
	public static List<TaskAttachmentEntry> getItemsPlanned(Context context, List<String> taskIds, boolean unused,
			boolean signature, String filter, boolean serviceObjectLevel, String serviceObjectId) {
		String clause = Common.isEmpty(filter) || "*".equals(filter) ? "" : " and (" + filter + ")";
		if (serviceObjectLevel && Common.isNotEmpty(serviceObjectId)) {
			return loadItemsPlanned(context, taskIds, clause + " and ta.reference = ?", serviceObjectId);
		}
		return loadItemsPlanned(context, taskIds, clause);
	}

	public static Vector<String> getItemsPlannedArticleTypes(Context context, List<String> taskIds) {
		return new Vector<String>(firstColumn(context, "select distinct ta.format from TaskAttachment ta where ("
				+ getTaskIdClause(taskIds, "ta") + ") and " + ITEMS_PLANNED + " and ta.format is not null",
				withTaskIds(taskIds)));
	}

	/**
	 * The task's itemsPlanned rows not yet scanned (untouched).
	 */
	public static List<TaskAttachmentEntry> getContinuousScanCheckItemsPlanned(Context context, TaskEntry task) {
		return loadItemsPlanned(context, Arrays.asList(task.getId()), " and ifnull(ta.localExtra, '') = ''");
	}

	/**
	 * Writes the default value of every widget of the entry's MobileUI into its localExtra and
	 * stores it.
	 */
	public static void setItemsPlannedDefault(Context context, TaskAttachmentEntry entry) {
		List<WidgetEntry> widgets = WidgetDataManager.loadWidgetEntries(context, "select "
				+ WidgetDataManager.getFieldNames("w") + " from Widget w, MobileUI m where w.mobileUI = m.id and m.name = ? "
				+ "and m.configuration = ? order by w.sortValue",
				new String[] { entry.getProcessFlow(), Integer.toString(TaskDataManager.getBaseConfiguration(context)) });
		for (WidgetEntry widget : widgets) {
			String type = widget.getWidgetType();
			String value;
			if ("slider".equals(type) || "integer".equals(type)) {
				value = Integer.toString(entry.getEvaluatedIntegerDefaultValue(widget));
			} else if ("real".equals(type) || "float".equals(type)) {
				value = Float.toString(entry.getEvaluatedFloatDefaultValue(widget));
			} else if ("boolean".equals(type)) {
				value = entry.getEvaluatedBooleanDefaultValue(context, widget);
			} else {
				value = entry.getEvaluatedStringDefaultValue(context, widget);
			}
			if (value != null) {
				entry.setLocalExtraValue(context, widget.getName(), value);
			}
		}
		entry.prePersistOrUpdate();
		try {
			setLocalExtra(entry, context);
		} catch (Exception e) {
			Log.e(TAG, Common.getStackTrace(e));
		}
	}

	/**
	 * Defaults every untouched itemsPlanned row; true when done.
	 */
	public static boolean defaultQuantities(List<String> taskIds, Context context, Progress progress,
			boolean serviceObjectLevel, String serviceObjectId) {
		try {
			List<TaskAttachmentEntry> items = getItemsPlanned(context, taskIds, false, false, "ifnull(ta.localExtra, '') = ''",
					serviceObjectLevel, serviceObjectId);
			for (int i = 0; i < items.size(); i++) {
				setItemsPlannedDefault(context, items.get(i));
				if (progress != null) {
					progress.setProgress((i + 1) * 100 / items.size());
				}
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, Common.getStackTrace(e));
			return false;
		}
	}

	public static boolean hasOpenItems(Context context) {
		List<String> taskIds = TaskDataManager.getAllTaskIds(context);
		return taskIds != null && (hasUntouchedItems(taskIds, context) || hasUnconfirmedItems(taskIds, context));
	}

	public static boolean hasUntouchedItems(List<String> taskIds, Context context) {
		return exists(context, "select 1 from TaskAttachment ta where (" + getTaskIdClause(taskIds, "ta") + ") and "
				+ ITEMS_PLANNED + " and ifnull(ta.localExtra, '') = ''", withTaskIds(taskIds));
	}

	public static boolean hasUnconfirmedItems(List<String> taskIds, Context context) {
		return TaskDataManager.hasUnconfirmedRules(context, taskIds);
	}

	public static boolean hasItemsDelivered(Context context, TaskAttachmentEntry entry) {
		return exists(context, "select 1 from TaskAttachment where task = ? and subType = 'itemsDelivered' and reference = ?",
				new String[] { entry.getTask(), entry.getReference() });
	}

	/**
	 * Whether the attachment's processFlow names a form MobileUI.
	 */
	public static boolean isForm(String attachmentId, Context context) {
		return exists(context, "select 1 from TaskAttachment ta, MobileUI m where ta.id = ? and m.name = ta.processFlow "
				+ "and m.form = 'true' and m.configuration = ?",
				new String[] { attachmentId, Integer.toString(TaskDataManager.getBaseConfiguration(context)) });
	}

	public static boolean formRequiresSignature(String attachmentId, Context context) {
		TaskAttachmentEntry entry = loadEntry(context, attachmentId);
		return entry != null && FlowPreferenceManager.getBooleanValue(context,
				FlowPreferenceManager.REQUIRES_CUSTOMER_SIGNATURE, false, entry.getProcessFlow());
	}

	/**
	 * Whether TaskTypeTransition offers transitions from the process flow.
	 */
	public static boolean requiresTransition(Context context, String processFlow) {
		return exists(context, "select 1 from TaskTypeTransition where name = ?", new String[] { processFlow });
	}

	/**
	 * Offers the transitions of the entry's process flow; the chosen one becomes its process flow
	 * and ChangeQuantities opens on it.
	 */
	public static void showTransitionDialog(final Context context, final TaskAttachmentEntry entry,
			final String callerClass) {
		final NameDescriptionAdapter adapter = new NameDescriptionAdapter(context,
				"select mui.id, mui.name, ifnull(mt.text, mui.description) from MobileUI mui "
				+ "left outer join MobileUITranslation mt on mt.mobileUI = mui.id and mt.locale = ? "
				+ "where mui.name in (select ttt.transition from TaskTypeTransition ttt where ttt.name = ?) and mui.configuration = ?",
				new String[] { Common.getLanguage(), entry.getProcessFlow(),
						Integer.toString(TaskDataManager.getBaseConfiguration(context)) },
				android.R.layout.simple_list_item_1);
		new AlertDialog.Builder(context).setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					ContentValues values = new ContentValues();
					values.put("processFlow", adapter.getValue(which));
					updateAttachment(context, entry.getId(), values);
					Intent intent = new Intent(context, ChangeQuantities.class);
					intent.putExtra("taskAttachmentId", entry.getId());
					intent.putExtra("callerClass", callerClass);
					context.startActivity(intent);
				} catch (Exception e) {
					Common.alert(context, omd.android.R.string.dbFailure, e);
				}
			}
		}).show();
	}

	/**
	 * Whether rows of this device wait for upload.
	 */
	public static boolean hasOpenAttachments(Context context) {
		return exists(context, "select 1 from TaskAttachment where sent is null and device = ?",
				new String[] { Common.getDeviceId(context) });
	}

	/**
	 * Whether the latest start of the day has no end of the day after it.
	 */
	public static boolean needsEODConfirmation(Context context) {
		return exists(context, "select 1 from TaskAttachment where subType = 'startOfTheDay' and createdOn > "
				+ "ifnull((select max(createdOn) from TaskAttachment where subType = 'endOfTheDay'), '')", new String[0]);
	}

	/**
	 * createdOn of the latest event of that name of the attachment's task; throws when none.
	 */
	public static Date getTravelWorkingTimes(String attachmentId, Context context, String eventName) throws Exception {
		List<String> createdOn = firstColumn(context, "select max(e.createdOn) from TaskAttachment e, TaskAttachment ta "
				+ "where ta.id = ? and e.task = ta.task and e.attachmentType = 4 and e.subType = ?",
				new String[] { attachmentId, eventName });
		Date date = createdOn.isEmpty() ? null : Common.getDateTime(createdOn.get(0));
		if (date == null) {
			throw new IllegalArgumentException("No event " + eventName + " for task attachment " + attachmentId);
		}
		return date;
	}

	/**
	 * The image of the task's latest signature, or null.
	 */
	public static byte[] getSignature(Context context, String taskId) {
		List<TaskAttachmentEntry> entries = loadEntries(context, "select ta.binaryContent from TaskAttachment ta "
				+ "where ta.task = ? and ta.subType = 'signature' order by ta.createdOn desc", new String[] { taskId });
		return entries.isEmpty() ? null : entries.get(0).getBinaryContent();
	}

	/**
	 * Resolves expression variables to the Data attributes of an attachment's localExtra.
	 */
	public static class LocalExtraVariableResolver implements VariableResolver {

		TaskAttachmentEntry entry;

		public LocalExtraVariableResolver(TaskAttachmentEntry entry) {
			this.entry = entry;
		}

		@Override
		public String getValue(String name) {
			if (name.equals("Q0") || name.equals("planned"))
				return Float.toString(entry.getQuantity());
			NodeList nodes = entry.getLocalExtraNodes("/Data/@" + name.trim());
			return nodes != null && nodes.getLength() > 0 ? nodes.item(0).getNodeValue() : null;
		}
	}
}
