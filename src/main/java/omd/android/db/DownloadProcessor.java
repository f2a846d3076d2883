/*
 * Applies an XML download to the local SQLite tables, one element tag at a time, and checks that
 * the download belongs to the signed-in resource. process hands batches of elements to updates;
 * each batch is one transaction under DBHelper.lock. In a batch, an unseen row is inserted, a row
 * whose version rose is updated, or, for DeletedObject elements, the row named by className and
 * identifier is deleted. Before deletions run, DeletedObject entries that have a same-or-later
 * update in the same XML are dropped. Insert and update rules clear caches and may send a
 * push-client notification for tasks scheduled today. validate compares the Resource element and
 * Task scheduledFor attributes with the stored username.
 */
package omd.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import omd.android.communication.CommunicationService;
import omd.android.communication.client.PushClientManager;
import omd.android.communication.client.PushClientState;
import omd.android.db.tasks.TaskDataManager;
import omd.android.util.Base64;
import omd.android.util.Common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps no state besides the log tag; the document, database, context and the lists that collect
 * results are all passed in on each call.
 */
public class DownloadProcessor {


    private static final String TAG = DownloadProcessor.class.getName();

    public DownloadProcessor() {
        super();
    }

    /**
     * Applies every element named tag under root, then records tag in updatedTables if any were
     * seen. DeletedObject elements are applied only when onlyDeletes is false. When onlyDeletes is
     * true, the other tags are upserted and then every row whose id was not in the XML is removed
     * by deleteOrphans.
     */
    public void process(Element root, String tag, String idField, boolean onlyDeletes, List<String> updatedTables,
            Context context) throws Exception {

        boolean isDeletedObject = "DeletedObject".equals(tag);

        // DeletedObject entries are skipped in the onlyDeletes pass, because deleteOrphans already
        // removes rows that are missing from that download.
        if (isDeletedObject && onlyDeletes) return;

        /*
         * check for updates same, newer or later than the deletes
         * and if changes are found, "remove" them from the deletions list
         * before processing to avoid them being deleted
         */
        if (isDeletedObject) {
            // Runs before the item list is taken, so an object that the same download updated at
            // or after its deletion time is neither deleted nor counted.
            removeDeletedObjectsWithUpdates(root);
        }

        NodeList items = root.getElementsByTagName(tag);

        // With no items the method returns before deleteOrphans, so an onlyDeletes pass with zero
        // elements of this tag leaves its table untouched.
        if (items.getLength() == 0) return;

        HashSet<String> keptObjects  = new HashSet<String>();
        Log.d(TAG, "Processing " + items.getLength() + " " + tag + " items");
        // Longest time, in ms, that one transaction may run before updates commits and returns
        // early.
        long minimumPeriod = onlyDeletes ? 6000 : 500;
        int processed = 0;
        int lastUpdateCount = 0;
        int cur = 0;
        // Moves on by the count each batch reports. For example, 1200 items with a batch that hits
        // the time limit after 300 means the next call starts at index 300.
        for (; cur < items.getLength(); cur += lastUpdateCount) {
            // The lock is held for one batch only and released between batches, so other threads
            // can get the database between transactions.
            synchronized (DBHelper.lock) {
                lastUpdateCount = updates(items, cur, minimumPeriod, keptObjects, updatedTables, tag, idField, isDeletedObject, context);
            }
            if ((cur + lastUpdateCount) < items.getLength()) {
                // yield right after finishing up a transaction in order to give other threads a chance
                // at acquiring the lock and starting a transaction
                processed += lastUpdateCount;
                Log.d(TAG, lastUpdateCount + " " + tag + " items processed (total = " + processed + "), yielding...");
                Thread.yield();
            }
        }

        // cur is above zero exactly when at least one batch ran, that is, when the tag had items.
        if (cur > 0) {
            updatedTables.add(tag);
        }

        // keptObjects now holds the idField value of every element processed, including those left
        // unchanged, so only rows absent from the download are removed.
        if (!isDeletedObject && onlyDeletes) {
            deleteOrphans(tag, idField, context, keptObjects);
        }

        Log.d(TAG, "Done with " + tag + ".");

    }


    /**
     * Check if DeletedObjects items contain ids that also appear as updates
     * posted after the deletion (in field lastUpdate).
     * If there is such an update, the item should not be amongst the deletions.
     */
    private void removeDeletedObjectsWithUpdates(Element rootElement) {
        // Drops from rootElement each DeletedObject whose className and identifier match an
        // updated element whose lastUpdate is not earlier than the deletedOn value.
        if (rootElement == null || rootElement.getChildNodes() == null) return;

        // remove DeletedObject elements from xml that have a corresponding update with the same id
        // and a lastUpdate field after the DeletedObject's deletedOn
        // optimizations possible? almost certain would be better reading the whole 'DeletedObject'
        // subtree at once to avoid re-reading over and over on each xml 'update', but should only do that
        // if the updates are many and lastUpdate are close to  DeletedObject's deletedOn

        NodeList deletedObjects = rootElement.getElementsByTagName("DeletedObject");
        // Matches are looked up in a separate copy that holds only the non-DeletedObject elements,
        // under a new MobileData root.
        Element tasks = getUpdatedObjectsRoot(rootElement);
        for (int i = 0; i < deletedObjects.getLength(); i++) {
            Element deletedObject = (Element)deletedObjects.item(i);
            String className = deletedObject.getAttribute("className");
            String identifier = deletedObject.getAttribute("identifier");
            String deletedOn = deletedObject.getAttribute("deletedOn");

            // if there is an update (task) with the same id and a lastUpdate field value same, later or after the deletion (deletedOn field),
            // ignore the DeletedObject element in the main XML
            String expression = String.format("/MobileData/%s[@id='%s']", className, identifier);

            // The path /MobileData/<className>[@id='<identifier>'] is evaluated against that copy,
            // whose document element is MobileData.
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            try {
                XPathExpression expr = xpath.compile(expression);
                NodeList tasksWithSameId = (NodeList) expr.evaluate(tasks, XPathConstants.NODESET);
                for (int j = 0; j < tasksWithSameId.getLength(); j++) {
                    Element task = (Element) tasksWithSameId.item(j);
                    String lastUpdate = task.getAttribute("lastUpdate");
                    // Timestamps are compared as strings, so the order is lexicographic. An equal
                    // value counts as newer, so an update at the same instant as the deletion
                    // keeps the object.
                    if (lastUpdate.compareTo(deletedOn) >= 0) {
                        Log.d(TAG, String.format("removeDeletedObjectsWithUpdates(...): removing DeletedObject from XML: className=%s, id=%s, deletedOn=%s, lastUpdate=%s", className, identifier, deletedOn, lastUpdate));
                        // removeChild works only when the DeletedObject is a direct child of
                        // rootElement. Otherwise it throws, and the catch below logs the error and
                        // moves on to the next entry.
                        rootElement.removeChild(deletedObject);
                        // The list from getElementsByTagName is live, so removing an element
                        // shifts later ones down one place. Stepping back rechecks the current
                        // index: if index 2 is removed, the former index 3 is tested next.
                        i--;
                        // found; break
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("Exception finding tasks from XML with id=%s, lastUpdate=%s", identifier, deletedOn), e);
            }
        }
    }




    /**
     * Gathers each child of any MobileData element except DeletedObject into a new document with a
     * MobileData root. Returns null if the XPath evaluation or document creation fails.
     */
    private Element getUpdatedObjectsRoot(Element rootElement) {
        try {
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            XPathExpression expr = xpath.compile("//MobileData/*[not(self::DeletedObject)]");
            NodeList updatedObjects = (NodeList) expr.evaluate(rootElement, XPathConstants.NODESET);
            return Common.createDocument("MobileData", updatedObjects).getDocumentElement();
        } catch (Exception e) {
            Log.e(TAG, "Exception while extracting nodes from XML", e);
            return null;
        }
    }

    /**
     * Under the database lock, reads the idField of every row in the tag's table and deletes each
     * one whose value is not in keptObjects. Both the cursor and the helper are closed afterwards,
     * even on failure.
     */
    protected void deleteOrphans(String tag,
            String idField,
            Context context,
            HashSet<String> keptObjects) throws Exception {
        synchronized (DBHelper.lock) {
            Cursor c = null;
            DBHelper db = null;
            try {
                db = DBHelper.getInstance(context);
                SQLiteDatabase writableDB = db.getWritableDatabase();
                Log.d(TAG, "Deleting orphans for " + tag + ".");
                // No selection is given, so this reads the whole table, one column.
                c = writableDB.query(tag, new String[] {idField}, null, null, null, null, null);
                String curId;
                while (c.moveToNext()) {
                    curId = c.getString(0);
                    // only one class of object that doesn't have any kind of user-defined key (not id, not nothing else)
                    // and thus does not support update, only insert and delete of all records:
                    // TaskAttachment
                    if (tag != "TaskAttachment" && !keptObjects.contains(curId)) {
                        delete(writableDB, tag, curId);
                    }
                }
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception ignore) {
                    }
                }
                if (db != null) {
                    try {
                        db.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    /**
     * Copies every attribute except id and those starting with custom into the row whose idField
     * equals the element's value. Columns whose attribute name starts with binary are then
     * rewritten as decoded bytes.
     */
    public void update(Element updateData,
            String idField,
            SQLiteDatabase database) {

        String tag = updateData.getNodeName();
        // Throws a NullPointerException if the element lacks the idField attribute, and the
        // exception leaves the batch's transaction unmarked.
        String id = updateData.getAttributes().getNamedItem(idField).getNodeValue();
        NamedNodeMap updateAttributes = updateData.getAttributes();
        ContentValues values = new ContentValues();
        for (int cur = 0; cur < updateAttributes.getLength(); cur++) {
            Node curAttribute = updateAttributes.item(cur);
            String name = curAttribute.getNodeName();
            if (name.equals("id") || name.startsWith("custom")) continue;
            String value = curAttribute.getNodeValue();

            values.put(name, value);
        }

        // Clears the cached flow preference keyed by name and numeric configuration. A non-numeric
        // configuration throws from here, unlike the Status case below.
        if ("FlowPreference".equals(tag)) {
            FlowPreferenceManager.clearCacheEntry(
                    FlowPreferenceManager.getCachePreferenceName(
                            updateData.getAttribute("name"), Integer.parseInt(updateData.getAttribute("configuration"))));
        }

        // Clears the cached colour for this status id. A missing or non-numeric id is ignored.
        if ("Status".equals(tag)) {
            try {
                StatusManager.clearColorCacheEntry(Integer.parseInt(updateData.getAttribute("id")));
            } catch (Exception e) {
                // ignore
            }
        }

        Log.d(TAG, String.format ("Updating object %s on %s", id.toString(), tag));
        database.update(tag, values, idField + " = ?", new String[] {id.toString()});

        // Runs after the update because convertBinary reads back the Base64 text that was just
        // written.
        for(int i=0;i < updateAttributes.getLength();i++){
            Node curAttribute = updateAttributes.item(i);
            String name = curAttribute.getNodeName();
            if (name.startsWith("binary")) {
                convertBinary(idField, database, tag, id, name);
            }
        }
    }

    /**
     * Returns true only when the element's version is strictly greater than the stored one. For
     * example, stored 3 and incoming 3 gives false, and incoming 4 gives true.
     */
    protected boolean versionDiffers(Element element,
            String idField,
            int oldVersion) {
        String versionStr = element.getAttribute("version");
        int newVersion;
        // A missing or empty version attribute counts as 1, so it never replaces a stored version
        // of 1 or higher.
        if (Common.isEmpty(versionStr)) {
            // no version given: assume it to be 1
            newVersion = 1;
        } else {
            // A non-numeric version throws NumberFormatException, which ends the current batch and
            // rolls it back.
            newVersion = Integer.parseInt(versionStr);
        }
        return newVersion > oldVersion;
    }

    /**
     * Inserts a row built from every attribute except those starting with custom. Unlike update,
     * the id attribute is included here.
     */
    public void insert(Element insertData,
            String idField,
            SQLiteDatabase database) {

        String tag = insertData.getNodeName();
        ContentValues values = new ContentValues();

        NamedNodeMap insertAttributes = insertData.getAttributes();
        for (int cur = 0; cur < insertAttributes.getLength(); cur++) {
            Node curAttribute = insertAttributes.item(cur);
            String name = curAttribute.getNodeName();
            if (name.startsWith("custom")) continue;
            String value = curAttribute.getNodeValue();
            values.put(name, value);
        }
        Log.d(TAG, String.format ("Inserting object %s into %s", values.get("id"), tag));
        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, and that
        // result is not checked.
        database.insert(tag, null, values);
        if ("FlowPreference".equals(tag)) {
            FlowPreferenceManager.clearCacheEntry(
                    FlowPreferenceManager.getCachePreferenceName(
                            insertData.getAttribute("name"), Integer.parseInt(insertData.getAttribute("configuration"))));
        }

        // The id is read after the insert, so binary conversion targets the row that was just
        // written.
        String id = insertData.getAttributes().getNamedItem(idField).getNodeValue();
        for(int i=0;i < insertAttributes.getLength();i++){
            Node curAttribute = insertAttributes.item(i);
            String name = curAttribute.getNodeName();
            if (name.startsWith("binary")) {
                convertBinary(idField, database, tag, id, name);
            }
        }
    }

    /**
     * Sends an insert notification to the push client for a task scheduled today, but only if a
     * startOfTheDay attachment created today exists and the task's status is not closed. For
     * updates, it skips tasks whose stored schedule was already today. Every failure is logged as
     * a warning and never stops the sync.
     */
    public void notifyNewTask(Context context, Element node, boolean isUpdate, SQLiteDatabase database) {
        try {
            String id = node.getAttribute("id");
            String scheduled = node.getAttribute("scheduled");
            Date date            = Common.getDateTime(scheduled);
            Log.d(TAG, String.format("notifyNewTask: update=%s id=%s scheduled=%s ", isUpdate ,id, scheduled));

            // Tasks that have no parseable schedule, or that are not scheduled today, never
            // produce a notification.
            if (date == null || !Common.sameDay(date.getTime(), System.currentTimeMillis())) return;

            boolean done=false;
            String sodDate = "";

            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String now = sdf.format(new Date());

            Cursor c = database.rawQuery("select createdOn from TaskAttachment where subType = ?", new String[] {"startOfTheDay"});
            if (c.moveToNext()) {
                sodDate = c.getString(0);
                // Keeps the first 10 characters, the yyyy-MM-dd part, so it can be compared with
                // today's date in the same format. A shorter value throws, and the outer catch
                // handles it.
                sodDate = sodDate.substring(0,10);

                done = now.equals(sodDate);

                if (c != null) {
                    c.close();
                }
            }

            Log.d(TAG, String.format("notifyNewTask: sodDate=%s", sodDate));
            boolean closed = false;
            boolean sameDay = false;
            // For updates, this runs before the row is rewritten, so the scheduled value read here
            // is the stored one. For inserts, it reads the row just inserted.
            Cursor c2 = database.rawQuery("select s.closed, t.scheduled from Task t inner join Status s on t.status = s.id where t.id = ?", new String[] {id});
            if (c2.moveToNext()) {
                // closed is stored as text, so only a value equal to true, ignoring case, marks
                // the task closed.
                closed = Boolean.parseBoolean(c2.getString(0));
                String currentScheduleDate = sdf.format(Common.getDateTime(c2.getString(1)));
                Log.d(TAG, String.format("notifyNewTask: currentScheduleDate=%s", currentScheduleDate));
                sameDay = now.equals(currentScheduleDate);
                if (c2 != null) {
                    c2.close();
                }
            }

            if (closed) {
                Log.d(TAG, "notifyNewTask: no notification: task is closed");
                return;
            }

            if (done) {
                // An updated task that was already scheduled for today does not trigger a
                // notification again.
                if (isUpdate && sameDay) {
                    Log.d(TAG, "notifyNewTask: no notification: today's task was updated");
                    return;
                }

                // Every push client obtained here is released in the finally block, even if the
                // notification throws.
                PushClientManager pushClient = CommunicationService.getInstance(context);
                try {
                    Log.d(TAG, "notifyNewTask: giving notitifation");
                    Map<String, Object> newTaskParams = new HashMap<String, Object>();
                    newTaskParams.put("scheduled", date);
                    String externalId = node.getAttribute("externalId");
                    pushClient.notifyPushClientState(PushClientState.insert, externalId, newTaskParams);
                } finally {
                    pushClient.release();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, Common.getStackTrace(e));
        }
    }


    /**
     * Replaces the Base64 text in column name with its decoded bytes for the row whose idField
     * matches. The break limits this to the first matching row.
     */
    protected void convertBinary(String idField,
            SQLiteDatabase database,
            String tag,
            Object id,
            String name) {
        Cursor c = database.query(tag,new String[] {name}, idField + " = ?", new String[] {id.toString()}, null, null, null);
        while (c.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put(name, Base64.decode(c.getString(0)));
            database.update(tag, values, idField + " = ?", new String[] {id.toString()});
            break;
        }
        c.close();
    }

    /**
     * Returns the stored version of the matching row, or -1 if there is none. A row with a null or
     * empty version counts as 1.
     */
    public int select(Element element,
            String idField,
            SQLiteDatabase database) {

        int retOld = -1;
        String tag = element.getNodeName();
        String id = element.getAttribute(idField);

        Cursor c =
                database.query(tag,
                new String[] {
                "version"
        },
        idField + "= ?",
        new String[] {id.toString()},
        null,
        null,
        null);

        if (c.moveToFirst()) {
            try {
                retOld = 1;
                if (!c.isNull(0) && !Common.isEmpty(c.getString(0))) {
                    retOld = Integer.parseInt(c.getString(0));
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "Error during version read for key " + idField + " on table " + tag + ": " + Common.getStackTrace(e));
                // An unparseable stored version is reported as -1, which the caller treats as a
                // missing row and sends to insert.
                retOld = -1;
            }
        }

        c.close();
        return retOld;

    }

    /**
     * Doubles every double quote so the value can sit inside a double-quoted SQL identifier, for
     * example a"b becomes a""b. Null becomes an empty string.
     */
    public static String quoteCharacters(String input) {
        if ( input == null )
            return "";
        int index, end, delta;
        String replacement;
        StringBuffer output = null;
        int length = input.length();
        delta = 0;
        for (index = 0; index < length; ++index) {
            replacement = null;
            if (input.charAt(index) == '"') {
                replacement = "\"\"";
            }
            if (replacement != null) {
                if (output == null)
                    output = new StringBuffer(input);
                // delta is the number of characters added by earlier replacements. Each one turns
                // one character into two, so positions in output run delta places ahead of those
                // in input.
                end = index + delta;
                output.replace(end, end + 1, replacement);
                delta += replacement.length() - 1;
            }
        }
        return output == null ? input : output.toString();
    }

    /**
     * Deletes the row whose id column equals the given value from the table named tag. Deleting a
     * Task also removes its TaskAttachment rows and its cached mobile state.
     */
    public void delete(SQLiteDatabase database,
            String tag,
            String id) {
        // numeric ids are bound as integers, all others as text
        Object idArg;
        try {
            // For example, "42" is bound as the integer 42, while "abc" fails to parse and is
            // bound as text.
            idArg = Integer.parseInt(id);
        } catch (Exception e) {
            idArg = id;
            id = "\""+id+"\"";
        }
        String query = "delete from \"" + quoteCharacters(tag) + "\" where id = ?";
        try {
            // A failed delete is only logged, so a bad class name in a DeletedObject does not end
            // the batch.
            database.execSQL(query, new Object[] {idArg});
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        Log.d(TAG, "Deleting object " + id + " from " + tag);

        if ("Task".equals(tag)) {
            Log.d(TAG, "Deleting task attachments for task " + id);
            database.delete("TaskAttachment", "task = ?", new String[] {id});
            TaskDataManager.getMobileStateCache().remove(id);
        }
    }


    /**
     * For a TaskAttachment with attachmentType 4, removes the cached mobile state of the task it
     * names. A Task insert may trigger the new-task notification. Parse errors are ignored.
     */
    public void checkInsertRules(Context context,
            String tag,
            Element updateData,
            String idField,
            SQLiteDatabase database) {
        if ("TaskAttachment".equals(tag) && updateData.hasAttribute("attachmentType")) {
            try {
                int attachmentType = Integer.parseInt(updateData.getAttribute("attachmentType"));
                if (attachmentType == 4) {
                    String task = updateData.getAttribute("task");
                    Log.d(TAG, "Removing mobile state for task " + task + " from cache");
                    TaskDataManager.getMobileStateCache().remove(task);
                }
            } catch (Exception e) {
                // do nothing
            }
        } else if ("Task".equals(tag)) {
            notifyNewTask(context, updateData, false, database);
        }

    }

    /**
     * Called before update, so notifyNewTask sees the task's schedule as it was stored before this
     * change.
     */
    public void checkUpdateRules(Context context,
            String tag,
            Element updateData,
            String idField,
            SQLiteDatabase database) {

        if ("Task".equals(tag)) {
            notifyNewTask(context, updateData, true, database);
        }
    }

    /**
     * Processes items from firstIdx in one transaction and returns how many it handled. The
     * onlyDeletes parameter receives process's DeletedObject flag, and deletedClasses receives its
     * updatedTables list.
     */
    protected int updates(NodeList items,
            int firstIdx,
            long minimumPeriod,
            HashSet<String> keptObjects,
            List<String> deletedClasses,
            String tag,
            String idField,
            boolean onlyDeletes,
            Context context) throws Exception {

        int count = 0;
        DBHelper db = null;
        SQLiteDatabase database = null;
        try {

            db = DBHelper.getInstance(context);
            long lastYieldTime = System.currentTimeMillis();
            database = db.getWritableDatabase();
            // Every change below belongs to this one transaction, which the finally block ends.
            database.beginTransaction();
            int oldversion = -1;
            Node curItem = null;

            for (int cur = firstIdx; cur < items.getLength(); cur++) {
                curItem = items.item(cur);
                if (!(curItem instanceof Element)) {
                    continue;
                }
                Element element = (Element) curItem;

                if (onlyDeletes) {

                    String className = element.getAttribute("className");
                    this.delete(database,
                            className,
                            element.getAttribute("identifier"));

                    // Each deleted class name is added to the caller's list once.
                    if (deletedClasses.indexOf(className) == -1) {
                        deletedClasses.add(className);
                    }

                } else {

                    // The id is recorded before the version check, so unchanged rows are also kept
                    // out of orphan deletion.
                    keptObjects.add(element.getAttribute(idField));
                    oldversion = this.select(element, idField, database);
                    if (oldversion == -1) {
                        this.insert(element, idField, database);
                        this.checkInsertRules(context, tag, element, idField, database);
                    } else {

                        if (versionDiffers(element, idField, oldversion)) {

                            // Check for update rules
                            this.checkUpdateRules(context,
                                    tag,
                                    element,
                                    idField,
                                    database);

                            this.update(element,
                                    idField,
                                    database);
                        }
                    }
                }

                count++;
                long curtime = System.currentTimeMillis();
                // When the time limit is passed, the batch is committed and the method returns, so
                // process can release the lock between batches.
                if (curtime - lastYieldTime > minimumPeriod) {
                    /*
                     * yield if we're in a transaction for longer than minimumPeriod ms (to avoid "starving" other threads that
                     * need to acquire the database lock)
                     */
                    Log.d(TAG, minimumPeriod + " ms expired. Temporarily closing DB to give other threads a chance to get hold of the database");
                    Thread.yield();
                    lastYieldTime = System.currentTimeMillis();
                    // This must be set before returning; otherwise endTransaction in the finally
                    // block would roll back the whole batch.
                    database.setTransactionSuccessful();
                    return count;
                }

            }
            database.setTransactionSuccessful();
        } finally {
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (Exception ignoreendtranerr) {}
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception ignoreclosedberr) {}
            }
        }

        return count;

    }

    /**
     * Expects exactly one Resource element whose externalId equals resource. Its fullName,
     * territory, geocode and first Territory name are saved to the default preferences. Returns
     * the Resource id followed by each BaseResource id, with null where an id attribute is
     * missing. Returns null when either argument is null or the Resource count is not one, and
     * throws on a mismatch.
     */
    protected List<String> checkResources(Context context, Element root, String resource) {

        List<String> resourceIds = new ArrayList<String>();
        if (root == null || resource == null) {
            Log.d(TAG, String.format("No root element or resource given. root=%s, resource=%s", root, resource));
            return null;
        }

        NodeList items = root.getElementsByTagName("Resource");
        if (items != null && items.getLength() == 1) {
            Element curItem = (Element) items.item(0);
            String externalId = curItem.getAttribute("externalId");
            String geocode = curItem.getAttribute("geocode");
            if (resource.equals(externalId)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                String fullName = curItem.getAttribute("fullName");
                prefs.edit().putString("fullName", fullName).commit();

                String territory = curItem.getAttribute("territory");
                prefs.edit().putString("territory", territory).commit();

                // getAttribute returns an empty string for a missing attribute, so no geocode
                // removes the stored key instead of saving an empty value.
                if (geocode == null || geocode.isEmpty()) {
                    prefs.edit().remove("resourceGeocode").commit();
                } else {
                    prefs.edit().putString("resourceGeocode", geocode).commit();
                }
                resourceIds.add(curItem.hasAttribute("id") ? curItem.getAttribute("id") : null);

                // assume only one single territory can be returned here
                items = root.getElementsByTagName("Territory");
                // Only the first Territory element is used.
                if (items != null && items.getLength() > 0) {
                    String territoryName = ((Element) items.item(0)).getAttribute("name");
                    prefs.edit().putString("territoryName", territoryName).commit();
                }

                items = root.getElementsByTagName("BaseResource");
                if (items != null) {
                    for (int i = 0; i < items.getLength(); i++) {
                        Element baseResource = (Element) items.item(i);
                        resourceIds.add(baseResource.hasAttribute("id") ? baseResource.getAttribute("id") : null);
                    }
                }

            } else {
                String msg = String.format("Resource's externalId does not match the expected value. found=%s, expected=%s", externalId, resource);
                Log.e(TAG, msg);
                throw new IllegalArgumentException(msg);
            }
        } else {
            Log.d(TAG, String.format("No distinct resource element found under given root. resource=%s, items.getLength()=%d", resource, items.getLength()));
            return null;
        }

        return resourceIds;

    }

    /**
     * Returns true or throws IllegalArgumentException when an element names a resource id outside
     * resourceIds in one of the given attributes. A null argument or an empty id list passes
     * without checks.
     */
    protected boolean checkMismatchInResourceRelation(NodeList elements, List<String> resourceIds, String[] attributeNames) {

        if (elements == null || resourceIds == null || attributeNames == null) return true;

        // check if each element refers (in the given attributes) to one of the given resource ids
        for (String resourceId : resourceIds) {

            // With ids [5, null], every element is checked once against the whole list while
            // handling 5, and the null then ends the loop. With [null, 5], nothing is checked.
            if (resourceId == null) {
                // a resource without id was found: skip the check
                return true;
            }

            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element)elements.item(i);
                for (String name : attributeNames) {
                    if (element.hasAttribute(name)) {
                        String requestedResource = element.getAttribute(name);
                        // For example, with resourceIds [5, 7], scheduledFor=7 passes and
                        // scheduledFor=9 throws.
                        if (requestedResource != null && !resourceIds.contains(requestedResource)) {
                            String msg = String.format("Element does not refer to expected Resource. resourceId=%s, %s [id=%s, externalId=%s, %s=%s]", resourceId, element.getTagName(), element.getAttribute("id"), element.getAttribute("externalId"), name, requestedResource);
                            Log.e(TAG, msg);
                            throw new IllegalArgumentException(msg);
                        }
                    }
                }
            }
        }

        return true;

    }

    /**
     * Runs both checks for a download: the Resource must match the stored username, and every Task
     * with a non-empty scheduledFor must point at that resource or one of its base resources. With
     * no stored username, checkResources returns null and the task check passes.
     */
    public void validate(Document doc, Element rootElement, Context context) throws Exception {

        // retrieve preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String username = prefs.getString("username", null);
        List<String> resourceIds = checkResources(context, rootElement, username);

        // check task referrals
        NodeList elements = Common.selectNodes(doc, "//Task[string-length(@scheduledFor) > 0]");
        // The exception thrown on a mismatch reaches the caller unchanged, and the boolean result
        // is not used.
        checkMismatchInResourceRelation(elements, resourceIds, new String[]{"scheduledFor"});

    }


}
