/*
 * Static helper that reads and writes task rows in the local SQLite database and works out each
 * task's mobile state for the Android client. Rows are mapped onto TaskEntry objects by loadEntry
 * and loadEntries, using the columns listed by getFieldNames; most lookups build a query and hand
 * it to one of these two. A task's state is resolved in getState: first from the entry itself,
 * then from the shared mobileStateCache, then from its newest type-4 attachment, and last from its
 * Status row. Collections (CollectionTask rows with a lead task) and, in project configurations,
 * parent tasks extend state changes and checks to related tasks, as changeState and
 * closeOtherTasksInCollection show. The current task is held in a static field mirrored to the
 * parameter store, and most database work runs under DBHelper.lock, closing its cursor and helper
 * afterwards.
 */
package omd.android.db.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import omd.android.EndOfDayEntry;
import omd.android.R;
import omd.android.communication.CommunicationService;
import omd.android.db.DBHelper;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.db.WorkingTimeManager;
import omd.android.ui.Progress;
import omd.android.util.Common;
import omd.mobile.map.Geocode;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every member is static, so the cached current task, the master configuration and the state cache
 * below are process-wide values shared by all callers.
 */
public class TaskDataManager {
    
    private static final String TAG = TaskDataManager.class.getName();
    
    /**
     * In-memory copy of the current task. Null means it was never loaded or was cleared by
     * clearCurrentTask; getCurrentTask then restores it from the parameter stored under
     * currentTask.
     */
    private static TaskEntry currentTask;
    /**
     * Lazily parsed from the default shared preference config. It stays null while that value is
     * empty or not a number, so each getMasterConfiguration call retries the parse until it
     * succeeds or setMasterConfiguration assigns a value.
     */
    private static Integer masterConfiguration;
    /**
     * Maps task id to state. readState consults it before any attachment query, loadEntries uses
     * it to drop tasks already closed, and isAnyOnTheWay adds onTheWay entries to it. The map is
     * also exposed through getMobileStateCache.
     */
    private static Map<String, TaskState> mobileStateCache = new HashMap<String, TaskState>();

    /**
     * Method gets the current task and triggers a db-query if it should be needed.
     */
    public static TaskEntry getCurrentTask(Context context) {
        // first the memory
        if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            // The exception is built only so the log entry carries the caller's stack trace;
            // nothing is thrown and the method carries on normally.
            RuntimeException re = new RuntimeException();
            Log.e(TAG, "Method getCurrentTask() obviously was called within asynchronous processing. This is strongly discouraged!", re);
        }
        
        // Only the first call after start, or after clearCurrentTask, reaches the database. A null
        // result is not kept, so a missing task is looked up again on every later call.
        if (currentTask == null) {
            // then the DB
            currentTask = restoreCurrentTask(context);
            if (currentTask != null) {
            	Log.d(TAG, String.format("omd.android.db.tasks.TaskDataManager.getCurrentTask(...): restored value from DB: currentTask=%s", 
            			currentTask.getExternalId()));
            }
        }
        return currentTask;
    }

    /**
     * @return id of the current task or null
     */
    public static String getCurrentTaskId(Context context) {
        TaskEntry tmpEntry = getCurrentTask(context);
        // Goes through getCurrentTask, so it may restore the task from the database and shares its
        // main-thread warning.
        return tmpEntry == null ? null : tmpEntry.getId();
    }

    
    private static TaskEntry restoreCurrentTask(Context context) {
        // The stored value is the task's row id. When no value is stored or it is not numeric, the
        // parse throws and the method returns null without running a query.
        String stringValue = ParameterManager.getStringValue(context, "currentTask", null);
        try
        {
            Integer.parseInt(stringValue);
        }
        catch(NumberFormatException e)
        {
            return null;
        }
        // The id is passed as a bound argument, and the alias t prefixes every column produced by
        // getFieldNames.
        return loadEntry(context, "select " + TaskDataManager.getFieldNames("t") +
                " from Task t where id = ?", new String[] {stringValue});
    }
    
    public static Integer getBaseConfiguration(Context context) {
        // Passes the cached field rather than calling getCurrentTask. When the field is null, the
        // overload below falls back to getCurrentTask, which can restore the task from the
        // database.
        return getBaseConfiguration(context, currentTask);
    }
    
    public static Integer getBaseConfiguration(Context context, TaskEntry currentTask) {
    	if (currentTask == null) {
            // A null task argument means the current task. The parameter shadows the static field,
            // so the assignment does not change the cache.
            currentTask = getCurrentTask(context);
    	}
    	if (currentTask != null) {
    		return currentTask.getConfiguration();
    	}
    	
		return null;
	}


    public static Integer getMasterConfiguration(Context context) {

        // The preference is read only while the field is null; once a number has been parsed,
        // later changes to the config preference are not picked up until setMasterConfiguration
        // resets the field.
        if (masterConfiguration == null) {
            SharedPreferences res = PreferenceManager.getDefaultSharedPreferences(context);
            String configValue = res.getString("config", null);
            if(Common.isNotEmpty(configValue)) {
                try {
                    // A non-numeric value is swallowed and leaves the field null, so the next call
                    // tries the parse again.
                    masterConfiguration = Integer.parseInt(configValue);
                } catch (NumberFormatException e) {
                }
            }
        }
        return masterConfiguration;
    }

    /**
     * @param id configuration id; an unparsable value resets the master configuration
     */
    public static void setMasterConfiguration(final String id) {
        try {
            // Example: "12" sets 12, while null, "" or "abc" clear the field, after which
            // getMasterConfiguration reads the preference again.
            TaskDataManager.masterConfiguration = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            TaskDataManager.masterConfiguration = null;
        }
    }
    
    /**
     * Checks if no open task is left on the day of the current task.
     * 
     * @return true if no open task was found, otherwise false
     */
    public static boolean isCurrentDayEmpty(Context context) {
        // Passes ignoreTime true, so tasks of the same day scheduled before the current one also
        // count. The result is true only when no other open task remains on that day.
        return getNextTask(context, true) == null;
    }

    /**
     * Returns the next open task of this current day after currentTask
     * 
     * @return next open task for the current day
     */
    public static TaskEntry getNextTask(Context context) {
        // Passes ignoreTime false, so only tasks dated at or after the current task's schedule on
        // the same day qualify.
        return getNextTask(context, false);
    }
    
    /**
     * @param ignoreTime if true, earlier tasks of the same day are included as well
     * @return next open task for the current day
     */
    private static TaskEntry getNextTask(Context context, boolean ignoreTime) {
        // The pattern yields text of the form that SQLite's datetime() and date() functions
        // accept, so the current schedule can be bound as a plain string argument.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Without a current task or a schedule of it, there is no next task.
        TaskEntry currentTaskEntry = getCurrentTask(context);
        // Without a current task, or without a schedule on it, there is no day to compare against,
        // so the result is null.
        if (currentTaskEntry == null || currentTaskEntry.getScheduled() == null) {
            return null;
        }
        String current = sdf.format(currentTaskEntry.getScheduled()).toString();

        // taskDate prefers actualDateTime over scheduled. The second argument set to true disables
        // the time bound, the day must equal the current task's day, statuses flagged closed and
        // the current task itself are excluded, and rows come earliest first. Example: with the
        // current task at 10:00, an open task at 08:00 the same day is found only when ignoreTime
        // is true, while one at 11:00 is found in both cases.
        String query = "SELECT COALESCE(t.actualDateTime, t.scheduled) as taskDate, " +  getFieldNames("t") + " FROM Task t JOIN Status s on t.status = s.id " +
                "WHERE (datetime(taskDate) >= datetime(?) OR 'true' = ?) AND date(taskDate) = date(?) AND s.closed = 'false' AND t.externalId != ? ORDER BY taskDate ASC";
        
        // All flags are false, so there are no headers, no delimiter and no preference scope, and
        // the result holds only TaskEntry objects. Tasks that the state cache marks closed are
        // still dropped by loadEntries.
        Vector<TaskEntry> taskEntries = (Vector) loadEntries(context, query,
                new String[] {current, new Boolean(ignoreTime).toString(), current, getCurrentTask(context).getExternalId()}, 
                false, false, false, false, false);
        
        for (TaskEntry taskEntry : taskEntries) {
            // The Status join filters only statuses flagged closed. The mobile state, including
            // that of collection members checked through isCurrentState, can still be closed, so
            // such tasks are skipped and the earliest remaining one is returned.
            if (!isCurrentState(context, taskEntry, TaskState.closed)) {
                return taskEntry;
            }
        }
        
        return null;
    }

    /**
     * True when the task, or any other member of its collection, is in the given state. A task
     * outside any collection is checked alone, because getOtherTaskEntries returns null for it.
     */
    public static boolean isCurrentState(Context context, TaskEntry taskEntry,
    		TaskState state) {
    	if (state == null) {
    		// The exception only supplies a stack trace for the log entry. No comparison is made
    		// and the result is false.
    		Log.e(TAG, "Can't compare task's current state to state 'null'.", new NullPointerException());
    		return false;
    	}
    	
    	// getState may run a database lookup when the entry's state is not yet known, and it
    	// stores the result on the entry.
    	if (state.equals(getState(context, taskEntry))) {
    		return true;
    	}
    	
    	// Each member's state is resolved separately, which can mean one lookup per member whose
    	// state is not yet known.
    	List<TaskEntry> otherTaskEntries = getOtherTaskEntries(context, taskEntry);
    	if (otherTaskEntries != null) {
    		for (TaskEntry otherTaskEntry : otherTaskEntries) {
    			if (state.equals(getState(context, otherTaskEntry))) {
    				return true;
    			}
    		}
    	}
    	
		return false;
	}

	/**
     * @param te
     */
    public static void setCurrentTask(Context context, final TaskEntry te) {
    	
    	if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
    		// As in getCurrentTask, the exception exists only for the logged stack trace; the new
    		// value is still applied.
    		RuntimeException re = new RuntimeException();
    		Log.e(TAG, "Method setCurrentTask() obviously was called within asynchronous processing. This is highly discouraged!", re);
        }
    	
    	// Nothing changes when both are null or both have the same id, so the stored parameter is
    	// not rewritten. Comparing ids rather than references treats a freshly loaded copy of the
    	// current task as unchanged.
    	if ((te == null && currentTask == null) 
    			|| (te != null && currentTask != null && te.getId().equals(currentTask.getId())))
    	{
    		return;
    	}
    	
    	Log.d(TAG, String.format("omd.android.db.tasks.TaskDataManager.setCurrentTask(...): setting new value currentTask=%s (old value currentTask=%s)",
    			te!=null?te.getExternalId():null, currentTask!=null?currentTask.getExternalId():null));
    	
        // The parameter is written before the field is set, so a restore after clearCurrentTask
        // finds the same task the field held.
        storeCurrentTask(context, te);
        TaskDataManager.currentTask = te;
    }
    
    /**
     * @param te
     */
    private static void storeCurrentTask(Context context, TaskEntry te) {
        // A null task passes null as the value. restoreCurrentTask yields no task for any stored
        // value that does not parse as an integer.
        ParameterManager.setDBValue(context, "currentTask", te == null ? null : te.getId());
    }

    /**
     * Loads the first row of the query as task entry.
     * 
     * @return the entry, or null if the query has no result
     */
    public static TaskEntry loadEntry(final Context context, final String query, final String[] arguments) {
        // The entry exists before the query runs, so when an exception occurs this partly filled
        // or empty TaskEntry is still returned. Only a result set with no rows gives null.
        TaskEntry rv = new TaskEntry();
        // The read runs under DBHelper.lock, which most database methods in this class also take,
        // so their accesses through this class are serialized. The lock is reentrant, so nested
        // calls from code already holding it do not block.
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            Cursor c = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Log.d(TAG, "Loading task entry with query " + query);
                c = db.rawQuery(query, arguments);
                // Column indexes are resolved by name once. A column missing from the query gives
                // -1 and its field keeps the TaskEntry default, which lets callers select any
                // subset of getFieldNames, down to select 1.
                int scheduledId = c.getColumnIndex("scheduled");
                int nameId = c.getColumnIndex("name");
                int cityId = c.getColumnIndex("city");
                int id = c.getColumnIndex("id");
                int externalId = c.getColumnIndex("externalId");
                int taskGroupId = c.getColumnIndex("taskGroupId");
                int geocodeId = c.getColumnIndex("geocode");
                int remarksId = c.getColumnIndex("remarks");
                int streetId = c.getColumnIndex("street");
                int positionInTripId = c.getColumnIndex("positionInTrip");
                int openingHoursMonId = c.getColumnIndex("openingHoursMon");
                int openingHoursTueId = c.getColumnIndex("openingHoursTue");
                int openingHoursWedId = c.getColumnIndex("openingHoursWed");
                int openingHoursThuId = c.getColumnIndex("openingHoursThu");
                int openingHoursFriId = c.getColumnIndex("openingHoursFri");
                int openingHoursSatId = c.getColumnIndex("openingHoursSat");
                int openingHoursSunId = c.getColumnIndex("openingHoursSun");
                int departmentId = c.getColumnIndex("department");
                int accountNumberId = c.getColumnIndex("accountNumber");
                int phoneId = c.getColumnIndex("phone");
                int emailId = c.getColumnIndex("email");
                int estimatedDurationId = c.getColumnIndex("estimatedDuration");
                int earliestId = c.getColumnIndex("earliest");
                int latestId = c.getColumnIndex("latest");
                int skillId = c.getColumnIndex("skill");
                int status = c.getColumnIndex("status");
                int contractTypeId = c.getColumnIndex("contractType");
                int assignedDateTime = c.getColumnIndex("assignedDateTime");
                int fixed = c.getColumnIndex("fixed");
                int actualDateTime = c.getColumnIndex("actualDateTime");
                int actualDuration = c.getColumnIndex("actualDuration");
                int postalCodeId = c.getColumnIndex("postalCode");
                int countryId = c.getColumnIndex("country");
                int stateId = c.getColumnIndex("mobileState");
                int processFlowId = c.getColumnIndex("processFlow");
                int debtorNumberId = c.getColumnIndex("debtorNumber");
                int localeId = c.getColumnIndex("locale");
                int taskTypeId = c.getColumnIndex("taskType");
                int lastUpdateId = c.getColumnIndex("lastUpdate");
                int extra = c.getColumnIndex("extra");
                int configuration = c.getColumnIndex("configuration");
                int parentTask = c.getColumnIndex("parentTask");
                // Only the first row is mapped and any further rows are ignored. The return inside
                // try still runs the finally block, so the cursor and helper are closed.
                if (!c.moveToNext()) {
                    // no matching row
                    return null;
                }

                // Common.getDateTime parses the stored text and can throw ParseException. A
                // failure jumps to the catch below and leaves the remaining fields unset.
                if (scheduledId != -1) rv.scheduled = Common.getDateTime(c.getString(scheduledId));
                if (nameId != -1) rv.name = c.getString(nameId);
                if (cityId != -1) rv.city = c.getString(cityId);
                // City, street and debtor number are trimmed of surrounding whitespace after
                // reading; loadEntries trims the same three fields.
                if (rv.city != null) rv.city = rv.city.trim();
                if (id != -1) rv.id = c.getString(id);
                if (streetId != -1) {
                    rv.street = c.getString(streetId);
                }
                if (rv.street != null) rv.street = rv.street.trim();
                if (externalId != -1) rv.externalId = c.getString(externalId);
                if (taskGroupId != -1) rv.taskGroupId = c.getString(taskGroupId);
                if (geocodeId != -1) rv.geocode = c.getString(geocodeId);
                if (remarksId != -1) rv.remarks = c.getString(remarksId);
                if (positionInTripId != -1) rv.positionInTrip = c.getString(positionInTripId);
                if (openingHoursMonId != -1) rv.openingHoursMon = c.getString(openingHoursMonId);
                if (openingHoursTueId != -1) rv.openingHoursTue = c.getString(openingHoursTueId);
                if (openingHoursWedId != -1) rv.openingHoursWed = c.getString(openingHoursWedId);
                if (openingHoursThuId != -1) rv.openingHoursThu = c.getString(openingHoursThuId);
                if (openingHoursFriId != -1) rv.openingHoursFri = c.getString(openingHoursFriId);
                if (openingHoursSatId != -1) rv.openingHoursSat = c.getString(openingHoursSatId);
                if (openingHoursSunId != -1) rv.openingHoursSun = c.getString(openingHoursSunId);
                if (departmentId != -1) rv.department = c.getString(departmentId);
                if (accountNumberId != -1) rv.accountNumber = c.getString(accountNumberId);
                if (phoneId != -1) rv.phone = c.getString(phoneId);
                if (emailId != -1) rv.email = c.getString(emailId);
                if (estimatedDurationId != -1) rv.estimatedDuration = c.getFloat(estimatedDurationId);
                if (earliestId != -1) rv.earliest = Common.getDateTime(c.getString(earliestId));
                if (latestId != -1) rv.latest = Common.getDateTime(c.getString(latestId));
                if (skillId != -1) rv.skill = c.getString(skillId);
                if (status != -1) rv.status = c.getInt(status);
                if (contractTypeId != -1) rv.contractType = c.getString(contractTypeId);
                if (assignedDateTime != -1) rv.assignedDateTime = Common.getDateTime(c.getString(assignedDateTime));
                if (fixed != -1) rv.fixed = Common.getDateTime(c.getString(fixed));
                if (actualDateTime != -1) rv.actualDateTime = Common.getDateTime(c.getString(actualDateTime));
                if (actualDuration != -1) rv.actualDuration = c.getFloat(actualDuration);
                if (postalCodeId != -1) rv.postalCode = c.getString(postalCodeId);
                if (countryId != -1) rv.country = c.getString(countryId);
                if (stateId != -1) {
                    try {
                        // Unknown state text, or null, makes valueOf throw. The exception is
                        // swallowed, so mobileState stays unset and getState works it out later
                        // from cache, attachments or status.
                        rv.mobileState = TaskState.valueOf(c.getString(stateId));
                    } catch (Exception e) {
                    }
                }
                if (processFlowId != -1) rv.processFlow = c.getString(processFlowId);
                if (debtorNumberId != -1) rv.debtorNumber = c.getString(debtorNumberId);
                if (rv.debtorNumber != null) rv.debtorNumber = rv.debtorNumber.trim();
                if (localeId != -1) rv.locale = c.getString(localeId);
                if (taskTypeId != -1) rv.taskType = c.getString(taskTypeId);
                if (lastUpdateId != -1) rv.lastUpdate = Common.getDateTime(c.getString(lastUpdateId));
                if (extra != -1) rv.extra = c.getString(extra);
                if (configuration != -1) rv.configuration = c.getInt(configuration);
                if (parentTask != -1) rv.setParentTask(c.getInt(parentTask));
            } catch (Exception e) {
                // Any failure is only printed, and the partly filled entry is still returned to
                // the caller.
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
                // The helper is closed after every call and fetched again through
                // DBHelper.getInstance on the next one.
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
        return rv;
    }

    /**
     * Loads task entries of a query.
     * 
     * @param insertHeaders adds the date of each new day as header before its first task
     * @param ignoreScope no scope filters are applied and states are treated as closed
     * @param insertDelimiter adds an end of day entry after the tasks
     * @param keepState keeps the loaded states and skips the check for closed states in the cache
     * @param applyScope reads the scope settings from the preferences
     * @return tasks, interleaved with headers and delimiter as requested
     */
    public static List<Object> loadEntries(final Context context, final String query, final String[] arguments
            , boolean insertHeaders, boolean ignoreScope, boolean insertDelimiter, boolean keepState, boolean applyScope) {
        // The result can mix types: Date or String day headers, TaskEntry rows, and a trailing
        // EndOfDayEntry. Callers that ask for headers or a delimiter must check each element's
        // type before casting.
        List<Object> rv = new Vector<Object>();
        
        // Set scope flags from preferences if requested
        int viewScopeTasks = 0;
		// Zero means no limit for the task count and the hour window, and -1 for working days
		// turns the working-day filter off.
		int viewScopeTime = 0;
        int viewScopeWorkingDays = -1;
        Date maxTimestamp = null;
        Collection<Date> relevantDates = null;
        // Without applyScope none of the three preference limits is read. Only the cache filter
        // and the ignoreScope state handling still apply.
        if (applyScope)
        {
			viewScopeTasks = FlowPreferenceManager.getIntValue(context, "viewScopeTasks", 0);
			if (viewScopeTasks > 0 && !insertDelimiter) {
				// The count limit is dropped whenever no delimiter is wanted, so a load without a
				// delimiter is never cut by task count.
				viewScopeTasks = 0;	// not possible without insertDelimiter
			}
			viewScopeTime = FlowPreferenceManager.getIntValue(context, "viewScopeTime", 0);
			if (viewScopeTime > 0 && ignoreScope) {
				// ignoreScope also drops the hour window, so no break on time happens for such
				// loads.
				viewScopeTime = 0;
			}
	        if (viewScopeTime > 0) {
	        	// Hours are converted to milliseconds in long arithmetic. Example: viewScopeTime
	        	// 24 gives now plus 86,400,000 ms, and the first task scheduled after that ends
	        	// the loop.
	        	maxTimestamp = new Date(System.currentTimeMillis() + (viewScopeTime * 60L * 60L * 1000L));
	        }
	        
	        if (!ignoreScope) {
		        // relevantDates is assigned in the same branch that can raise viewScopeWorkingDays
		        // above -1, so the working-day check below runs only after this assignment.
		        viewScopeWorkingDays = FlowPreferenceManager.getIntValue(
		        		context, "viewScopeWorkingDays", -1);
		
		        WorkingTimeManager workingTimeManager = new WorkingTimeManager(context);
		        relevantDates = workingTimeManager.getFutureWorkingDays(viewScopeTime, viewScopeWorkingDays);
		        // use this collection in combination with Common.truncate
	        }
        }
        // taskCount counts groups, not rows: a row in the same collection as the row before it
        // does not raise the count.
        int taskCount = 0;
        TaskEntry lastEntry = null;
        Date lastHeaderDate = null;
        // Truncated task dates before this value count as today or earlier and are never checked
        // against working days.
        Date nextDay = Common.getTomorrow();
        // Remembers the last future day already accepted, so later tasks on that same day skip the
        // lookup in relevantDates.
        Date lastFutureDate = null;
        
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            Cursor c = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Log.d(TAG, String.format("Loading task entries with query %s \nQuery-arguments: %s", query, Arrays.asList(arguments)));
                
                c = db.rawQuery(query, arguments);

                int scheduledId = c.getColumnIndex("scheduled");
                int nameId = c.getColumnIndex("name");
                int cityId = c.getColumnIndex("city");
                int id = c.getColumnIndex("id");
                int externalId = c.getColumnIndex("externalId");
                int taskGroupId = c.getColumnIndex("taskGroupId");
                int geocodeId = c.getColumnIndex("geocode");
                int remarksId = c.getColumnIndex("remarks");
                int streetId = c.getColumnIndex("street");
                int positionInTripId = c.getColumnIndex("positionInTrip");
                int openingHoursMonId = c.getColumnIndex("openingHoursMon");
                int openingHoursTueId = c.getColumnIndex("openingHoursTue");
                int openingHoursWedId = c.getColumnIndex("openingHoursWed");
                int openingHoursThuId = c.getColumnIndex("openingHoursThu");
                int openingHoursFriId = c.getColumnIndex("openingHoursFri");
                int openingHoursSatId = c.getColumnIndex("openingHoursSat");
                int openingHoursSunId = c.getColumnIndex("openingHoursSun");
                int departmentId = c.getColumnIndex("department");
                int accountNumberId = c.getColumnIndex("accountNumber");
                int phoneId = c.getColumnIndex("phone");
                int emailId = c.getColumnIndex("email");
                int estimatedDurationId = c.getColumnIndex("estimatedDuration");
                int earliestId = c.getColumnIndex("earliest");
                int latestId = c.getColumnIndex("latest");
                int skillId = c.getColumnIndex("skill");
                int status = c.getColumnIndex("status");
                int contractTypeId = c.getColumnIndex("contractType");
                int assignedDateTime = c.getColumnIndex("assignedDateTime");
                int fixed = c.getColumnIndex("fixed");
                int actualDateTime = c.getColumnIndex("actualDateTime");
                int actualDuration = c.getColumnIndex("actualDuration");
                int postalCodeId = c.getColumnIndex("postalCode");
                int countryId = c.getColumnIndex("country");
                int stateId = c.getColumnIndex("mobileState");
                int processFlowId = c.getColumnIndex("processFlow");
                int debtorNumberId = c.getColumnIndex("debtorNumber");
                int localeId = c.getColumnIndex("locale");
                int taskTypeId = c.getColumnIndex("taskType");
                int lastUpdateId = c.getColumnIndex("lastUpdate");
                int extra = c.getColumnIndex("extra");
                int configuration = c.getColumnIndex("configuration");
                int parentTask = c.getColumnIndex("parentTask");

                // Used only to parse the raw scheduled text into Date headers when insertHeaders
                // is set.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                while (c.moveToNext()) {
                	TaskEntry te = new TaskEntry();
                	
                    if (scheduledId != -1) te.scheduled = Common.getDateTime(c.getString(scheduledId));
                    if (nameId != -1) te.name = c.getString(nameId);
                    if (cityId != -1) {
                    	te.city = c.getString(cityId);
                    	if (te.city != null) {
                    		te.city = te.city.trim();
                    	}
                    }
                    if (id != -1) te.id = c.getString(id);
                    if (streetId != -1) {
                        te.street = c.getString(streetId);
                        if (te.street != null) te.street = te.street.trim();
                    }
                    if (externalId != -1) te.externalId = c.getString(externalId);
                    if (taskGroupId != -1) te.taskGroupId = c.getString(taskGroupId);
                    if (geocodeId != -1) te.geocode = c.getString(geocodeId);
                    if (remarksId != -1) te.remarks = c.getString(remarksId);
                    if (positionInTripId != -1) te.positionInTrip = c.getString(positionInTripId);
                    if (openingHoursMonId != -1) te.openingHoursMon = c.getString(openingHoursMonId);
                    if (openingHoursTueId != -1) te.openingHoursTue = c.getString(openingHoursTueId);
                    if (openingHoursWedId != -1) te.openingHoursWed = c.getString(openingHoursWedId);
                    if (openingHoursThuId != -1) te.openingHoursThu = c.getString(openingHoursThuId);
                    if (openingHoursFriId != -1) te.openingHoursFri = c.getString(openingHoursFriId);
                    if (openingHoursSatId != -1) te.openingHoursSat = c.getString(openingHoursSatId);
                    if (openingHoursSunId != -1) te.openingHoursSun = c.getString(openingHoursSunId);
                    if (departmentId != -1) te.department = c.getString(departmentId);
                    if (accountNumberId != -1) te.accountNumber = c.getString(accountNumberId);
                    if (phoneId != -1) te.phone = c.getString(phoneId);
                    if (emailId != -1) te.email = c.getString(emailId);
                    if (estimatedDurationId != -1) te.estimatedDuration = c.getFloat(estimatedDurationId);
                    if (earliestId != -1) te.earliest = Common.getDateTime(c.getString(earliestId));
                    if (latestId != -1) te.latest = Common.getDateTime(c.getString(latestId));
                    if (skillId != -1) te.skill = c.getString(skillId);
                    if (status != -1) te.status = c.getInt(status);
                    if (contractTypeId != -1) te.contractType = c.getString(contractTypeId);
                    if (assignedDateTime != -1) te.assignedDateTime = Common.getDateTime(c.getString(assignedDateTime));
                    if (fixed != -1) te.fixed = Common.getDateTime(c.getString(fixed));
                    if (actualDateTime != -1) te.actualDateTime = Common.getDateTime(c.getString(actualDateTime));
                    if (actualDuration != -1) te.actualDuration = c.getFloat(actualDuration);
                    if (postalCodeId != -1) te.postalCode = c.getString(postalCodeId);
                    if (countryId != -1) te.country = c.getString(countryId);
                    if (stateId != -1) {
                        try {
                            te.mobileState = TaskState.valueOf(c.getString(stateId));
                            // With ignoreScope and without keepState, any readable state that
                            // TaskEntry.isClosedState does not accept is replaced by closed, so
                            // such loads report every task with a readable state as closed.
                            if (ignoreScope && !keepState && !TaskEntry.isClosedState(te.mobileState)) {
                            	// without scope the tasks are treated as closed unless their state is kept
                            	te.mobileState = TaskState.closed;
                            }
                        } catch (Exception e) {
                        	// Under ignoreScope an unreadable state also counts as closed. Without
                        	// ignoreScope it stays unset and is resolved later by getState.
                        	if (ignoreScope) {
                        		te.mobileState = TaskState.closed;
                        	}
                        }
                    }
                    if (processFlowId != -1) te.processFlow = c.getString(processFlowId);
                    if (debtorNumberId != -1) {
                    	te.debtorNumber = c.getString(debtorNumberId);
                    	if (te.debtorNumber != null) te.debtorNumber = te.debtorNumber.trim();
                    }
                    if (localeId != -1) te.locale = c.getString(localeId);
                    if (taskTypeId != -1) te.taskType = c.getString(taskTypeId);
                    if (lastUpdateId != -1) te.lastUpdate = Common.getDateTime(c.getString(lastUpdateId));
                    if (extra != -1) te.extra = c.getString(extra);
                    if (configuration != -1) te.configuration = c.getInt(configuration);
                    if (parentTask != -1) te.setParentTask(c.getInt(parentTask));
                    
                    // skip tasks that are already closed according to the cache
                    if (!ignoreScope && !keepState) {
						// A row whose Status is still open is dropped here too when the cache
						// holds a closed state for its id. keepState or ignoreScope turns this
						// filter off.
						TaskState taskState = getMobileStateCache().get(te.getId());
						if (taskState != null
								&& TaskEntry.isClosedState(taskState)) {
							continue;
						}
					}
            		
                    if (!ignoreScope) {
                    	// The limit is checked before the row is added, so with viewScopeTasks 3
                    	// the loop stops at the first row that would start a fourth group. break
                    	// stops reading all further rows, not only this one.
                    	if (viewScopeTasks > 0 && taskCount >= viewScopeTasks) {
                    		break;
                    	}
                    	Date scheduled = te.getScheduled();
                    	if (viewScopeTime > 0) {
                    		// When an hour window is set, a task without a schedule also ends the
                    		// load, just like a task scheduled past maxTimestamp.
                    		if (scheduled == null || scheduled.after(maxTimestamp)) {
                    			break;
                    		}
                    	}
                    	// future days are shown only if they are working days
                    	if (viewScopeWorkingDays > -1 && scheduled != null) {
                    		// Example: a task today is kept without any check. The first task on a
                    		// later day is looked up in relevantDates and, if present, sets
                    		// lastFutureDate so its siblings skip the lookup. A task on a day not
                    		// in the set is skipped with continue, and later days are still
                    		// examined.
                    		Date truncedTaskDate = Common.truncate(scheduled);
                    		if (!truncedTaskDate.before(nextDay) 
                    				&& !truncedTaskDate.equals(lastFutureDate)) {
                    			// An empty working-day set drops every task dated tomorrow or
                    			// later.
                    			if (relevantDates.isEmpty() 
                    					|| !relevantDates.contains(truncedTaskDate)) {
                    				continue;
                    			}
                    			lastFutureDate = truncedTaskDate;
                    		}
                    	}
                    }
                    
                    if (insertHeaders) {
                    	// Project tasks, meaning tasks that have children in a project
                    	// configuration, get no day header but are still added. isProjectTask runs
                    	// a nested query while the lock is held, which the reentrant monitor
                    	// allows.
                    	if (!isProjectTask(context, te)) {
	                        // The header comes from the raw scheduled text, not from te.scheduled.
	                        // A new header is added only when the day differs from the last
	                        // header. Example: rows at 08:00 and 14:00 on one day and 09:00 the
	                        // next give header, task, task, header, task.
	                        String newArrival = c.getString(scheduledId);
	                        Date newTime = null;
	                        
	                        try {
	                        	newTime = dateFormat.parse(newArrival);
	                        	
	                        	if (lastHeaderDate == null || !Common.sameDay(lastHeaderDate.getTime(), newTime.getTime())) {
	                        		rv.add(newTime);
	                        		lastHeaderDate = newTime;
	                        	}
	                        } catch (ParseException e1) {
	                        	// Text that does not parse is added as a String header instead.
	                        	// lastHeaderDate stays unchanged, so the next row that parses
	                        	// still gets a Date header.
	                        	rv.add(newArrival);
	                        }
                    	}
                    	rv.add(te);
                    } else {
                    	rv.add(te);
                    }
                    
                    // The first row always counts as a new group. Each later row counts only when
                    // isSameCollection with the previous row is false, so three consecutive rows
                    // sharing a phone number count once under the phone criterion.
                    if (lastEntry != null && lastEntry != null) {
	                    if (!isSameCollection(context, te, lastEntry)) {
	                        taskCount++;
	                    }
                    } else {
                    	taskCount++;
                    }

                    lastEntry = te;
                }
                
                // The delimiter is appended even when no rows were read or the count limit ended
                // the loop. It is missing only when an exception left the try block early.
                if (insertDelimiter) {
                	rv.add(new EndOfDayEntry());
                }
                
                Log.d(TAG, "Loading finished");
                
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
        // After an exception this holds whatever was added before the failure.
        return rv;
    }

    /**
     * @param table alias prefixed to each field; none if empty
     * @return comma separated task fields
     */
    public static String getFieldNames(String table) {
        // mobileState is not among these names, so loads built on this list leave the state unset
        // and getState resolves it later. loadEntry and loadEntries read all of these columns by
        // name, so a column added here also needs a mapping step there.
        String[] names = new String[] {"name", "scheduled", "city", "id", "street", "taskGroupId", "geocode", "remarks", "externalId",
            "positionInTrip", "openingHoursMon", "openingHoursTue", "openingHoursWed", "openingHoursThu", "openingHoursFri", "openingHoursSat","openingHoursSun",
            "department", "accountNumber", "phone", "email", "estimatedDuration", "earliest", "latest", "skill", "status", "contractType", "assignedDateTime",
            "fixed", "actualDateTime", "actualDuration", "postalCode", "country", "processFlow", "debtorNumber", "locale", "taskType", "lastUpdate", "extra", "configuration",
            "parentTask"};
        StringBuffer rv = new StringBuffer();
        for (String n : names) {
            // The first name gets no leading separator; every later one is preceded by a comma
            // and, when given, the alias. Example: alias t gives "t.name, t.scheduled, …", while
            // an empty alias gives "name, scheduled, …".
            if (rv.length() == 0) {
                if (Common.isEmpty(table)) {
                    rv.append(n);
                } else {
                    rv.append(table + "." + n);
                }
            } else {
                if (Common.isEmpty(table)) {
                    rv.append(", ");
                } else {
                    rv.append(", " + table + ".");
                }
                rv.append(n);
            }
        }
        return rv.toString();
    }

    /**
     * @param te
     * @return the task's mobile state, read from the database if not known yet
     */
    public static TaskState getState(Context context, TaskEntry te) {
    	if (te == null) {
    		// A null entry gives null without any database access.
    		return null;
    	}
    	
    	if (te.getMobileState() == null) {
	        // planned is the value returned when the lookup throws before a state has been read.
	        TaskState state = TaskState.planned;
	        
	        synchronized (DBHelper.lock) {
	            DBHelper dbHelper = null;
	            try {
	                dbHelper = DBHelper.getInstance(context);
	                SQLiteDatabase db = dbHelper.getReadableDatabase();
	                // readState stores the state on te through setMobileState, either from the
	                // cache or from attachments, and the value is then read back from te.
	                readState(db, te);
	                state = te.getMobileState();
	            } catch (Exception e) {
	                e.printStackTrace();
	            } finally {
	                if (dbHelper != null) {
	                    dbHelper.close();
	                }
	            }
	        }
	        
	        return state;
    	}
    	
    	return te.getMobileState();
    }

	/**
	 * Checks the state of a task by looking up its latest attachments.
	 * @param db
	 * @param te
	 * @return
	 */
	protected static TaskState readStateFromAttachments(SQLiteDatabase db,
			TaskEntry te) {
		// Only the newest type-4 attachment is examined first. Ordering by createdOn descending
		// picks the newest only as long as the stored timestamp text sorts chronologically.
		Log.d(TAG, "Querying state for task " + te.getExternalId() + " in TaskAttachment");
		long time = System.currentTimeMillis();
		TaskState state = null;
		String attType = null;
		Date attTimestamp = null;
		String attSubType = null;
		Cursor c = db.query("TaskAttachment", new String[] {"subType", "createdOn"},
			    "task = ? and attachmentType = 4",
			    new String[] {te.id}, null, null, "createdOn desc");
		// A createdOn that does not parse leaves attTimestamp null, which only turns off the
		// backToPlanner comparison in adjustState.
		if (c.moveToNext()) {
		    attType = c.getString(0);
		    try {
				attTimestamp = Common.getDateTime(c.getString(1));
			} catch (ParseException e) {
			}
		}
		c.close();
	    
	    Log.d(TAG, "Query performed in " + (System.currentTimeMillis() - time) + " ms");
	    
		// With no type-4 attachment at all, the Status flags decide the state.
		if (attType == null) {
			// no event yet
			state = readStateFromStatus(db, te);
		} else {
			// After a play attachment, the state comes from the newest attachment that is neither
			// play nor pause, and the timestamp is reset so adjustState compares against that
			// attachment's time.
			if (Common.equalString(attType, "play")) {
				// the latest event other than play and pause
				c = db.query("TaskAttachment", new String[] {"subType", "createdOn"},
					    "task = ? and attachmentType = 4 " +
					    "and subType not in ('play', 'pause')",
					    new String[] {te.id}, null, null, "createdOn desc");
				if (c.moveToNext()) {
				    attSubType = c.getString(0);
				    attTimestamp = null;
				    try {
						attTimestamp = Common.getDateTime(c.getString(1));
					} catch (ParseException e) {
					}
				    // A subType that is not a TaskState name throws IllegalArgumentException.
				    // getState catches it and returns its planned fallback.
				    state = TaskState.valueOf(attSubType);
					Log.d(TAG, "State for task " +  te.getExternalId() + "=" + state.toString());
					
				}
				else {
					attTimestamp = null;
				}
			}
			else if (Common.equalString(attType, "pause")) {
				// pause maps to paused, rebook to closed and signByMail to signed. Any other
				// subType must itself be a TaskState name.
				state = TaskState.paused;
			}
			else if (Common.equalString(attType, "rebook")) {
				state = TaskState.closed;
			}
			else if (Common.equalString(attType, "signByMail")) {
				state = TaskState.signed;
			}
			else {
				state = TaskState.valueOf(attType);
			}
		}
		
		// The adjusted state is what is logged, stored on the entry and returned.
		state = adjustState(state, te, attTimestamp);
		
	    Log.d(TAG, "State for task " +  te.getExternalId() + "=" + state.toString());
	    te.setMobileState(state, true);
	    
	    return state;
	}

	/**
	 * @param state
	 * @param te 
	 * @param attTimestamp 
	 * @return
	 */
	private static TaskState adjustState(TaskState state,
			TaskEntry te, Date attTimestamp) {
		
		// onTheWayRevoked always becomes planned. backToPlanner becomes planned only when the
		// task's lastUpdate is strictly after the attachment time. Example: sent back at 10:00 and
		// updated at 10:05 gives planned, while an update at 09:55 keeps backToPlanner. Without
		// either timestamp the state is kept.
		if (TaskState.onTheWayRevoked.equals(state)) {
			state = TaskState.planned;
		}
		else if (TaskState.backToPlanner.equals(state) 
				&& te.getLastUpdate() != null
				&& attTimestamp != null) {
			
			if (te.getLastUpdate().after(attTimestamp)) {
				// the task was updated after it had been sent back to the planner
				state = TaskState.planned;
			}
		}
		return state;
	}

	/**
	 * Returns the state of the provided task based on the content of the task's status.
	 * @param db
	 * @param te
	 * @return
	 */
	protected static TaskState readStateFromStatus(SQLiteDatabase db,
			TaskEntry te) {
		TaskState state = null;
		// A status id of 0 counts as no status, and no query runs.
		if (te == null || te.getStatus() == 0) {
			Log.d(TAG, "An empty entry or status results in the default status 'planned'");
			return TaskState.planned;
		}
		else {
			Log.d(TAG, "Querying state for task " + te.getExternalId() + " in Status");
		    long time = System.currentTimeMillis();
		    // Status flags are stored as the text true. Any other value, including NULL, counts as
		    // false.
		    Cursor c = db.query("Status", new String[] {"closed", "remove", "onTheWay"},
		    					"id = ?",
		    					new String[] {Integer.toString(te.getStatus())}, null, null, null);
		    if (c.moveToNext()) {
		    	boolean closed = "true".equals(c.getString(0));
		    	boolean remove = "true".equals(c.getString(1));
		    	String onTheWay = c.getString(2);

		    	// Precedence is onTheWay, then remove (canceled), then closed, so a row with both
		    	// remove and closed yields canceled.
		    	if ("true".equals(onTheWay)) {
		    		state = TaskState.onTheWay;
		    	}
		    	else if (remove) {
		    		state = TaskState.canceled;
		    	}
		    	else if (closed) {
		    		state = TaskState.closed;
		    	}
		    }
		    c.close();
		    Log.d(TAG, "Query performed in " + (System.currentTimeMillis() - time) + " ms");
		}
		
		if (state == null) {
			// no status entry found or none of the conditions matched
			state = TaskState.planned;
			// The fallback is stored with true as the second argument, like the attachment-derived
			// states, while a state read from a Status flag is stored with false.
			te.setMobileState(state, true);
		}
		else {
			te.setMobileState(state, false);
		}
		
		return state;
	}

	/**
	 * Counts, per state, the other tasks with an open Status whose newest relevant attachment is a
	 * type-4 attachment in one of the given states; taskId itself is excluded. Example: states
	 * onSite and onTheWay with two other tasks last marked onSite give {onSite=2}. States with no
	 * match are absent from the map rather than mapped to 0.
	 */
	public static Map<TaskState, Integer> countOthersMobileStates(
			Context context, List<TaskState> mobileStates, String taskId) {
        Map<TaskState, Integer> returnValue = new HashMap<TaskState, Integer>();
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            Cursor c = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                
                StringBuilder queryBuffer = new StringBuilder();
                queryBuffer.append("select ta.subtype, count(*) from Task t ");
                // only open tasks
                queryBuffer.append(" inner join Status s on s.ID = t.status and s.closed = 'false' ");
                // The attachment type is appended as a literal number rather than a bound
                // argument; only taskId is bound.
                queryBuffer.append(" inner join TaskAttachment ta on ta.task = t.id and ta.attachmentType = ").append(4);
                queryBuffer.append(" and ta.subType in ( ");

                boolean commaNeeded = false;
                // State names come from the enum and are inlined as quoted literals separated by
                // commas; the flag adds the comma from the second name on.
                for (TaskState mobileState : mobileStates) {
                	queryBuffer.append(commaNeeded ? " , " : "");
	                queryBuffer.append("'");
    				queryBuffer.append(mobileState);
                	queryBuffer.append("'");
					commaNeeded = true; 
				}

                queryBuffer.append(" ) ");
				
				queryBuffer.append(" where t.id != ? ");
                queryBuffer.append(" and not exists ( ");
                queryBuffer.append(" select 1 from TaskAttachment ta2 where ta2.task = ta.task and ta2.id != ta.id ");
                queryBuffer.append(" and ( ta2.attachmentType = ").append(4);
                // AND binds tighter than OR, so this reads as type 4, or type 1 with subType move.
                // Because of >=, an equally timed competing attachment also excludes a task.
                queryBuffer.append(" or ta2.attachmentType = ").append(1).append(" and ta2.subType = 'move' ) ");
                queryBuffer.append(" and ta2.createdOn >= ta.createdOn) ");

                queryBuffer.append(" group by ta.subtype ");
                
                c = db.rawQuery(queryBuffer.toString(), new String[] {taskId});
                
                while (c.moveToNext()) {
					returnValue.put(TaskState.valueOf(c.getString(0)), c.getInt(1));
				}

            } catch (Exception e) {
                // Any failure is printed and whatever counts were collected so far are returned.
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
        return returnValue;
	}
	
	/**
	 * Loads the other tasks whose newest type-4 or type-1 move attachment is a type-4 attachment
	 * in the given state. Unlike countOthersMobileStates it does not require an open Status, and
	 * because the comparison is strict an equally timed attachment does not exclude a task.
	 */
	public static Vector<TaskEntry> loadOtherMobileStates(final Context context
			, TaskState mobileState, String taskId) {
		
		Vector<TaskEntry> returnValue = new Vector<TaskEntry>();
		
        StringBuilder queryBuffer = new StringBuilder("select ");
        queryBuffer.append(getFieldNames("t"));
        queryBuffer.append(" from Task t where t.id != ? ");
        queryBuffer.append(" and exists (");
        queryBuffer.append("select 1 from TaskAttachment ta1 ");
        queryBuffer.append("where ta1.task = t.id and ta1.attachmentType = ").append(4);
        queryBuffer.append(" and ta1.subType = '").append(mobileState.toString()).append("'");
        queryBuffer.append(" and not exists (");
        queryBuffer.append("select 1 from TaskAttachment ta2 where ta2.task = t.id ");
        queryBuffer.append("and (ta2.attachmentType = ").append(4);
        queryBuffer.append(" or ta2.attachmentType = ").append(1).append(" and ta2.subType = 'move') ");
        queryBuffer.append("and ta2.createdOn > ta1.createdOn");
        queryBuffer.append("))");
        
		// keepState is true, so loaded states are kept and the cache filter does not drop tasks
		// already closed. The instanceof check keeps only entries.
		List<Object> otherTasks = loadEntries(context, queryBuffer.toString()
				, new String[]{taskId}, false, false, false, true, false);
		for (Object object : otherTasks) {
			if (object instanceof TaskEntry) {
				returnValue.add((TaskEntry) object);
			}
		}
		return returnValue;
	}
	
	/**
	 * @param db
	 * @param te
	 * @return
	 */
    protected static TaskState readState(SQLiteDatabase db, TaskEntry te) {
    	TaskState rv = null;
    	
        long startTS = System.currentTimeMillis();

        // The cache wins over the database: a cached state is copied onto the entry and no query
        // runs, so newer attachments are not looked at while an id is cached.
        TaskState cachedState = getMobileStateCache().get(te.getId());
        if (cachedState != null) {
        	te.setMobileState(cachedState, false);
            rv = cachedState;
        } else {
            rv = readStateFromAttachments(db, te);
            Log.d(TAG, "Overall Query performed in " + (System.currentTimeMillis() - startTS) + " ms");
        }
        return rv;
    }

	/**
	 * Returns the live map, not a copy, so changes made by callers affect every state lookup in
	 * this class.
	 */
	public static Map<String, TaskState> getMobileStateCache() {
		return mobileStateCache;
	}

    /**
     * Creates events for being closed and attachments for items delivered
     * for the other tasks of the collection (and their project tasks).
     * 
     * @param context
     * @param te task to be closed creating the same event for others
     * @param reference reference of the closed events
     * @param format format of the closed events, if not empty
     * @param probation base time of the created events
     * @param earliestNextEventTime earliest time of the created events
     * @param progress if set, this will increase after calculation to a total of 100%
     * @throws Exception 
     */
    public static void closeOtherTasksInCollection(Context context, TaskEntry te
    		, String reference, String format, long probation, long earliestNextEventTime
    		, Progress progress) throws Exception {
    	
        // The list holds the other collection members plus, in project configurations, the parent
        // tasks of the task and of those members. Outside project configurations it is exactly
        // getOtherTaskEntries' result.
        List<TaskEntry> collection = addProjectTaskEntries(context, te, getOtherTaskEntries(context, te));
        // Events are spaced 3 seconds apart, counting down: the first member gets probation plus
        // size times 3000 ms, and each next one 3000 ms less. Example: 3 members and probation P
        // give P+9000, P+6000 and P+3000, each raised to earliestNextEventTime when that is later.
        int probationDelay = collection.size() * 3000;

        // Each member adds an equal share cut to an integer. Example: 3 members add 33 each and
        // reach 99 before the final set to 100.
        float progressCounter = collection.isEmpty() 
        		? 0f : 100f / collection.size();
        
        for (TaskEntry collectionTask : collection) {
            
        	long newProbation = Math.max(probation + probationDelay, earliestNextEventTime);
        	// Items delivered are created for every member, project tasks included; only the
        	// closed event is withheld from project tasks.
        	AttachmentDataManager.updateUnsentAttachmentSentFlag(context, collectionTask.getId());
        	AttachmentDataManager.createItemsDelivered(context, collectionTask, newProbation);

        	// isProjectTask is true only in project configurations and only for a task that other
        	// tasks name as parent.
        	if (isProjectTask(context, collectionTask)) {
            	Log.d(TAG, String.format("Never close a project! (parentTask=%s found in context of task %s)", collectionTask.getId(), te.getExternalId()));
        	}
        	else {
	            ContentValues eventContentValues = new ContentValues();
	            eventContentValues.put("task", collectionTask.getId());
	            eventContentValues.put("attachmentType", 4);
	            eventContentValues.put("subType", TaskState.closed.toString());
	            eventContentValues.put("reference", reference);
	            if (Common.isNotEmpty(format)) {
	            	eventContentValues.put("format", format);
	            }
	            // Each closed event is created with the staggered time computed above rather than
	            // the current time.
	            AttachmentDataManager.createAttachmentWait(context, new Date(newProbation), eventContentValues);
	            Log.d(TAG, "Event closed added for task " + collectionTask.getExternalId());
	            // Only the entry object in this list is marked closed; the cache map is not
	            // written here.
	            collectionTask.setMobileState(TaskState.closed, true);
        	}
        	
            if (progress != null) {
            	progress.setProgress(progress.getProgress() + (int) progressCounter);
            }
            probationDelay -= 3000;
		}
        
        if (progress != null) {
        	progress.setProgress(100);
        }
	}

	/**
	 * A task is a project task when any Task row names it as parentTask. Outside project
	 * configurations no query runs. loadEntry returns an entry for any found row, even though
	 * select 1 maps no fields.
	 */
	public static boolean isProjectTask(Context context, TaskEntry te) {
		
		if (!FlowPreferenceManager.isProjectConfiguration(context)) {
			return false;
		}
		
        String query = "select 1 from task where parentTask = ? limit 1";
        String[] params = new String[] {te.getId()};
		return loadEntry(context, query, params) != null;
	}

	/**
	 * Adds the parent ids of taskId and of each id in taskIds to taskIds, creating the list when
	 * needed. The passed list is changed in place and returned. Outside project configurations
	 * taskIds comes back unchanged, possibly null. Only one level is added: parents found here are
	 * not examined again.
	 */
	public static List<String> addProjectTaskIds(Context context, String taskId, List<String> taskIds) {
		
		if (!FlowPreferenceManager.isProjectConfiguration(context)) {
			return taskIds;
		}

		// The snapshot set removes duplicates and lets the loop add to taskIds without changing
		// the set it iterates over.
		Set<String> newIds = new HashSet<String>();
		newIds.add(taskId);
		if (taskIds != null) {
			newIds.addAll(taskIds);
		}

		for (String id : newIds) {
			// One task query runs per id; ids without a row are skipped.
			TaskEntry taskEntry = getTaskEntry(context, id);
			if (taskEntry == null) {
				continue;
			}
			
			Integer parentTaskId = taskEntry.getParentTask();
			if (parentTaskId == null) {
				continue;
			}
			
			if (taskIds == null) {
				taskIds = new ArrayList<String>();
			}
			
			String parentId = parentTaskId.toString();
			// Prevents the same parent id from being added twice when several children share it.
			if (!taskIds.contains(parentId)) {
				taskIds.add(parentId);
			}
		}
		
		return taskIds;
	}

	/**
	 * Returns the given members plus parents not yet present. A parent row that cannot be loaded
	 * is replaced by a stub entry holding only the id and a random external id, so callers still
	 * receive an entry for that parent.
	 */
	private static List<TaskEntry> addProjectTaskEntries(Context context, TaskEntry taskEntry, List<TaskEntry> taskEntries) {

		if (!FlowPreferenceManager.isProjectConfiguration(context)) {
			return taskEntries;
		}
		
		// tasks gathers te and the members without duplicate ids. taskIds also prevents adding a
		// parent twice or adding a parent that is already a member.
		List<TaskEntry> tasks = new ArrayList<TaskEntry>();
		tasks.add(taskEntry);
		Set<String> taskIds = new HashSet<String>();
		taskIds.add(taskEntry.getId());
		if (taskEntries != null) {
			for (TaskEntry colEntry : taskEntries) {
				if (taskIds.add(colEntry.getId())) {
					tasks.add(colEntry);
				}
			}
		}

		for (TaskEntry entry : tasks) {
			Integer parentTaskId = entry.getParentTask();
			if (parentTaskId == null) {
				continue;
			}
			
			// A new list is created only when none was passed and a parent exists; with no parents
			// and a null input the result stays null.
			if (taskEntries == null) {
				taskEntries = new ArrayList<TaskEntry>();
			}
			
			String parentId = parentTaskId.toString();
			if (taskIds.add(parentId)) {
				TaskEntry projectTask = getTaskEntry(context, parentTaskId.toString());
				if (projectTask == null) {
					projectTask = new TaskEntry();
					projectTask.setId(parentId);
					projectTask.setExternalId(UUID.randomUUID().toString());
				}
				taskEntries.add(projectTask);
			}
		}
		
		return taskEntries;
	}
	
    /**
     * @param context
     * @param id
     * @param te
     */
    public static void setCollection(Context context, String id, TaskEntry te
    		, List<TaskEntry> subordinatedEntries) {
        // Inserts one collection row with te as lead and one collectionTask row per subordinated
        // entry; te gets a collectionTask row only when it is in that list. The inserts run one by
        // one, so an exception midway keeps the rows inserted before it.
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                
                ContentValues cv = new ContentValues();
                // The timestamp uses the same yyyy-MM-dd HH:mm:ss text format as the other
                // timestamps handled in this file.
                String createdOn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                cv.put("id", id);
                cv.put("createdOn", createdOn);
                cv.put("leadTask", te.getId());
                db.insert("collection", null, cv);

                // The same ContentValues object is reused, and each put replaces the task value,
                // so every insert carries the collection id plus one task id.
                cv = new ContentValues();
                cv.put("collection", id);
                for (TaskEntry task : subordinatedEntries) {
                	cv.put("task", task.getId());
                    db.insert("collectionTask", null, cv);
				}
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbHelper != null) dbHelper.close();
            }
        }
    }

    /**
     * @param context
     * @param te
     */
    public static void removeFromCollection(Context context, TaskEntry te) {
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Deletes every CollectionTask row of the task; the Collection row and its lead
                // entry stay as they are.
                db.delete("collectionTask", "task = ?", new String[] {te.getId()});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbHelper != null) dbHelper.close();
            }
        }
    }

    /**
     * @param context
     * @param te
     * @return
     */
    public static String getCollectionId(Context context, TaskEntry te) {
    	// A null task gives null without a query.
    	if (te == null) {
    		return null;
    	}
    	
    	String returnValue = null;

        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            Cursor c = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                String tableName = "CollectionTask";
                c = db.query(tableName, new String[] {"collection"}
                	, "task = ?"
                	, new String[] {te.getId()}, null, null, null);
                
                // If a task has several CollectionTask rows, the first row the query returns
                // decides.
                if(c.moveToFirst()) {
                	returnValue = c.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }

        return returnValue;
    }

    /**
     * @param context
     * @param collectionId
     * @return Vector<String> taskIds
     */
    public static Vector<String> getCollectionTaskIds(Context context, String collectionId) {

        // Returns null for an empty id or after a failure, and an empty vector when the collection
        // has no rows, so callers must tell these cases apart.
        if (Common.isEmpty(collectionId)) {
        	return null;
        }
        
        Vector<String> returnValue = null;
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            Cursor c = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                
	            String tableName = "CollectionTask";
                c = db.query(tableName, new String[] {"task"}, "collection = ?"
                		, new String[] {collectionId}, null, null, null);
                
                returnValue = new Vector<String>();
                while (c.moveToNext()) {
                	returnValue.add(c.getString(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
                returnValue = null;
            } finally {
                if (c != null) c.close();
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }

        return returnValue;
	}

    /**
     * Returns the lead task id of a collection even if the lead task has 
     * been deleted.
     * 
     * @param context
     * @param collectionId
     * @return
     */
    public static String getLeadTaskId(Context context, String collectionId) {

        String returnValue = null;
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            Cursor c = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                
                // Reads the leadTask column directly without joining Task. A NULL column yields
                // null.
                c = db.query("Collection", new String[] {"leadTask"}, "id = ?"
                		, new String[] {collectionId}, null, null, null);
                
                if (c.moveToFirst()) {
                    if (!c.isNull(0)) {
                    	returnValue = c.getString(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
        
        return returnValue;
    }

	/**
	 * @param context
	 * @param collectionId
	 * @return
	 */
	public static TaskEntry getLeadTask(Context context, String collectionId
			, boolean keepState) {
		
		// Resolves the lead id the same way as getLeadTaskId, then loads that task with keepState.
		// When the lead no longer exists as a Task row, the result is null.
		TaskEntry returnValue = null;
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            Cursor c = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                
                c = db.query("Collection", new String[] {"leadTask"}, "id = ?"
                		, new String[] {collectionId}, null, null, null);
                
                if (c.moveToFirst()) {
                    if (!c.isNull(0)) {
                    	String taskId = c.getString(0);
                    	List<Object> results = loadEntries(
                    			context, "select " + getFieldNames("t") 
                    			+ " from Task t where t.id = ?"
                    			, new String[] {taskId}
                    			, false, false, false, true, false);
                    	// Exactly one row is expected; zero rows leave the result null.
                    	if (results != null && results.size() == 1) {
                    		returnValue = (TaskEntry) results.get(0);
                    		// Whenever the loaded state differs from the cached value, the cached
                    		// value, possibly null, is passed to setMobileState, so the cache
                    		// takes precedence.
                    		TaskState cachedState = mobileStateCache.get(returnValue.getId());
                    		if (returnValue.getMobileState() == null 
                    				|| !returnValue.getMobileState().equals(cachedState)) {
                    			
                    			returnValue.setMobileState(cachedState, false);
                    		}
                    	}
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                returnValue = null;
            } finally {
                if (c != null) c.close();
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
        
        return returnValue;
	}
	
    /**
     * @param context
     * @param te
     * @return
     */
    public static boolean isLeadTask(Context context, TaskEntry te) {
    	// Two lookups: the task's collection, then that collection's lead id. A task outside any
    	// collection, or a collection without a lead, never counts as lead.
    	String collectionId = getCollectionId(context, te);
    	if (Common.isNotEmpty(collectionId)) {
        	String leadTaskId = getLeadTaskId(context, collectionId);
        	if (Common.isNotEmpty(leadTaskId)
        			&& (Common.isNotEmpty(te.getId())
        					&& leadTaskId.equals(te.getId()))) {
        		return true;
        	}
    	}
		return false;
	}

    /**
     * @param context
     * @param te
     * @param id
     */
    public static void setLeadTask(Context context, TaskEntry te, String id) {
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                ContentValues cv = new ContentValues();
                cv.put("leadTask", te.getId());
          
                // Updates the lead of the collection with this id to te. When no collection has
                // that id, nothing changes.
                db.update("Collection", cv, "id = ?", new String[] {id});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }

	}

	/**
     * @param context
     * @param currentTaskEntry
     * @return the other tasks of the collection, or null
     */
    public static List<TaskEntry> getOtherTaskEntries(final Context context
    		, TaskEntry currentTaskEntry) {
    	
    	// Returns null, not an empty list, when the task has no collection or the collection query
    	// returns no rows. A collection containing only the task gives an empty list.
    	String collectionId = getCollectionId(context, currentTaskEntry);
    	if (Common.isEmpty(collectionId)) {
    		return null;
    	}
    	
        StringBuilder queryBuffer = new StringBuilder("select ");
        queryBuffer.append(getFieldNames("t")).append(" ");
        queryBuffer.append("from Task t inner join CollectionTask ct on t.id = ct.task ");
        queryBuffer.append("where collection = ?");		/* 1. collectionId */

        // keepState true stops the cache filter from dropping members already closed, so every
        // member of the collection is returned.
        List<Object> otherTasks = loadEntries(
        		context, queryBuffer.toString()
        		, new String[] {collectionId}, false, false, false, true, false);
        // The cast below holds because insertHeaders and insertDelimiter are false, so loadEntries
        // returns only TaskEntry objects.
        if (otherTasks != null && otherTasks.size() > 0) {
        	List<TaskEntry> returnValue = new ArrayList<TaskEntry>();
        	for (Object object : otherTasks) {
        		TaskEntry otherTask = (TaskEntry) object;
        		if (otherTask.getId().equals(currentTaskEntry.getId())) {
        			// exclude the current task
        			continue;
        		}
				returnValue.add(otherTask);
			}
        	return returnValue;
        }
        else {
        	return null;
        }
	}
    
	public static List<String> getAllTaskIds(Context context) {
		return getAllTaskIds(context, getCurrentTask(context));
	}
	
	/**
	 * Returns the ids of the task or of all tasks of its collection and, in
	 * project configurations, the ids of their parent tasks.
	 * @param context
	 * @return
	 */
	public static List<String> getAllTaskIds(Context context, TaskEntry taskEntry) {
		
		if (taskEntry == null) {
			// The exception only provides a stack trace for the warning.
			Log.w(TAG, "Method getAllTaskIds() was called with emtpy taskEntry parameter."
					, new RuntimeException());
			return null;
		}
		
		List<String> returnValue = new ArrayList<String>();
		// A collection contributes all its member ids, including the task's own, since the
		// collection id was found through the task's CollectionTask row. Otherwise only the task's
		// id is used.
		String collectionId = TaskDataManager.getCollectionId(context, taskEntry);
		if (Common.isNotEmpty(collectionId)) {
			List<String> collectionTasks = TaskDataManager.getCollectionTaskIds(context, collectionId);
			returnValue.addAll(collectionTasks);
		} else {
			returnValue.add(taskEntry.getId());
		}
		
		// add the parent tasks in project configurations
		if (FlowPreferenceManager.isProjectConfiguration(context)) {
			// Parents are added one level deep and each only once; a parent that is already a
			// member is not repeated.
			Set<String> allTasks = new HashSet<String>(returnValue);
			List<String> currentTasks = new ArrayList<String>(returnValue);
			for (String id : currentTasks) {
				TaskEntry task = TaskDataManager.getTaskEntry(context, id);
				if (task != null) {
					Integer parentTaskId = task.getParentTask();
					if (parentTaskId != null && allTasks.add(parentTaskId.toString())) {
						returnValue.add(parentTaskId.toString());
					}
				}
			}
		}
		
		return returnValue;
	}

	/**
	 * Checks if unconfirmed attachments exist for the relevant tasks, apart
	 * from those of form process flows of the base configuration.
	 * 
	 * @param context
	 * @param relevantTasks
	 * @return true if unconfirmed attachments were found, otherwise false.
	 */
	public static boolean hasUnconfirmedRules(Context context,
			List<String> relevantTasks) {
		
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            Cursor c = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // The argument array assumes the clause from getTaskIdClause holds one placeholder
                // per task, in list order, with the configuration placeholder of the query
                // following it.
                String taskField = AttachmentDataManager.getTaskIdClause(relevantTasks, null);
                int argumentIndex = 0;
                String[] arguments = new String[relevantTasks.size() + 1];
                for (; argumentIndex < relevantTasks.size(); argumentIndex++) {
                	arguments[argumentIndex] = relevantTasks.get(argumentIndex);
				}
                // The base configuration of the current task fills the last placeholder, which
                // limits the excluded form process flows to that configuration.
                arguments[relevantTasks.size()] = Integer.toString(getBaseConfiguration(context));
                
                // localExtra is matched as text containing the quoted word unconfirmed, and
                // attachments whose process flow is a form of the base configuration are excluded.
                c = db.query("TaskAttachment", new String[] {"id"}
                	, "(" + taskField + ") "
                		+ "and localExtra like '%\"unconfirmed\"%' "
                    	+ "and not (processFlow in (select name from MobileUI mui where mui.form = 'true' and mui.configuration = ?)) "
                    , arguments, null, null, null);
                
                // The return inside try still runs finally, so the cursor is closed after
                // moveToFirst decides the result.
                return c.moveToFirst();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
        
        // Reached only after an exception, which therefore counts as no unconfirmed attachments.
        return false;
	}

	/**
     * @param context
     * @param taskEntryId
     */
    public static String getReportXML(Context context, String taskEntryId) {
        // Collects the task row, its attachments, referenced products, its status and some device
        // values as lists of maps, then renders them as one XML document under a Data root.
        StringBuffer sql = null;
        
        ArrayList<HashMap<String, String>> tasks = new ArrayList<HashMap<String,String>>();
        ArrayList<HashMap<String, String>> tas = new ArrayList<HashMap<String,String>>();
        ArrayList<HashMap<String, String>> products = new ArrayList<HashMap<String,String>>();
        ArrayList<HashMap<String, String>> status = new ArrayList<HashMap<String,String>>();
        ArrayList<HashMap<String, String>> other = new ArrayList<HashMap<String,String>>();
        String extra = null;
        
        
        // The synchronized block also covers the XML building, so the lock is held until the
        // string is returned.
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            Cursor c = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                
                // Column order in this select fixes the indexes read below, so a change here must
                // be mirrored in the getString positions; index 50 is customValue and 68 is extra.
                sql = new StringBuffer("select id,");
                sql.append("\texternalId, remarks, weight, geocode, department, volume, postalCode,");
                sql.append("\tlastUpdate, country, messagesConfirmed, estimatedDuration, assignedDateTime, contractType, latest, requiresParts, fixed,");
                sql.append("\tplanAutomatically, actualDateTime, actualDuration, openingHoursMon,openingHoursTue,");
                sql.append("\topeningHoursWed,");
                sql.append("\topeningHoursThu, openingHoursFri, openingHoursSat, openingHoursSun, minimumResources, maximumResources,");
                sql.append("taskGroupId, reschedule,");
                sql.append("name, province, city, positionInTrip, earliest, acceptBeyondLatest,");
                sql.append("\tparkingGeocode,");
                sql.append("\ttaskType, scheduled, skill,");
                sql.append("\tstreet, version,holidayCalendar,");
                sql.append("\tbackupResource, scheduledFor, preferredResource, territory,");
                sql.append("\trequiredResource, rescheduleFor, customValue, status, floating, subGroup,");
                sql.append("resourcesRequired, standby, amount, imageURL,");
                sql.append("contractLine, serviceObject, phone, email, processFlow,");
                sql.append("accountNumber, account, parentTask, debtorNumber, locale, extra");
                sql.append(" from Task where task.id = ?");			/* 1. taskEntryId */
                
                c = db.rawQuery(sql.toString(), new String[] {taskEntryId});
                
                // The loop advances by the row count rather than by moveToNext's result.
                if(c.moveToFirst()) {
                	for (int i = 0; i < c.getCount(); i++) {
						HashMap<String, String> task = new HashMap<String, String>();
						task.put("id", c.getString(0));
						task.put("externalId", c.getString(1));
						task.put("remarks", c.getString(2));
						task.put("weight", c.getString(3));
						task.put("geocode", c.getString(4));
						task.put("department", c.getString(5));
						task.put("volume", c.getString(6));
						task.put("postalCode", c.getString(7));
						task.put("lastUpdate", c.getString(8));
						task.put("country", c.getString(9));
						task.put("messagesConfirmed", c.getString(10));
						task.put("estimatedDuration", c.getString(11));
						task.put("assignedDateTime", c.getString(12));
						task.put("contractType", c.getString(13));
						task.put("latest", c.getString(14));
						task.put("requiresParts", c.getString(15));
						task.put("fixed", c.getString(16));
						task.put("planAutomatically", c.getString(17));
						task.put("actualDateTime", c.getString(18));
						task.put("actualDuration", c.getString(19));
						task.put("openingHoursMon", c.getString(20));
						task.put("openingHoursTue", c.getString(21));
						task.put("openingHoursWed", c.getString(22));
						task.put("openingHoursThu", c.getString(23));
						task.put("openingHoursFri", c.getString(24));
						task.put("openingHoursSat", c.getString(25));
						task.put("openingHoursSun", c.getString(26));
						task.put("minimumResources", c.getString(27));
						task.put("maximumResources", c.getString(28));
						task.put("taskGroupId", c.getString(29));
						task.put("reschedule", c.getString(30));
						task.put("name", c.getString(31));
						task.put("province", c.getString(32));
						task.put("city", c.getString(33));
						task.put("positionInTrip", c.getString(34));
						task.put("earliest", c.getString(35));
						task.put("acceptBeyondLatest", c.getString(36));
						task.put("parkingGeocode", c.getString(37));
						task.put("taskType", c.getString(38));
						task.put("scheduled", c.getString(39));
						task.put("skill", c.getString(40));
						task.put("street", c.getString(41));
						task.put("version", c.getString(42));
						task.put("holidayCalendar", c.getString(43));
						task.put("backupResource", c.getString(44));
						task.put("scheduledFor", c.getString(45));
						task.put("preferredResource", c.getString(46));
						task.put("territory", c.getString(47));
						task.put("requiredResource", c.getString(48));
						task.put("rescheduleFor", c.getString(49));
						
						// Index 50 is customValue. Its Data attributes are merged into the task
						// map, or the raw text is stored under the key extra when it is not XML.
						putExtraData(task, c.getString(50));
						
						task.put("status", c.getString(51));
						task.put("floating", c.getString(52));
						task.put("subGroup", c.getString(53));
						task.put("resourcesRequired", c.getString(54));
						task.put("standby", c.getString(55));
						task.put("amount", c.getString(56));
						task.put("imageURL", c.getString(57));
						task.put("contractLine", c.getString(58));
						task.put("serviceObject", c.getString(59));
						task.put("phone", c.getString(60));
						task.put("email", c.getString(61));
						task.put("processFlow", c.getString(62));
						task.put("accountNumber", c.getString(63));
						task.put("account", c.getString(64));
						task.put("parentTask", c.getString(65));
						task.put("debtorNumber", c.getString(66));
						task.put("locale", c.getString(67));
						
						// extra is kept aside to be embedded as nested XML rather than as an
						// attribute; when there are several rows only the last row's value is
						// kept.
						extra = c.getString(68);

						tasks.add(task);
						
						c.moveToNext();
					}
                }
                
                sql = new StringBuffer("select id, task, subType, attachmentType, content, format, createdOn, createdBy, device, sent, reference, unitOfMeasure,");
           		sql.append("\tquantity,");
           		sql.append("\tversion, externalId,");
           		sql.append("\textra, lastUpdate,");
           		sql.append("\tgeocode, size, actualQuantity, returnedQuantity, processFlow, localExtra from TaskAttachment ta ");
           		sql.append(" where ta.task = ?");			/* 1. taskEntryId */
                  		
           		// The task cursor is closed here before the variable is reused, since the finally
           		// block closes only the last cursor.
           		c.close();
                
				c = db.rawQuery(sql.toString(), new String[] {
						taskEntryId });
				if (c.moveToFirst()) {
					for (int i = 0; i < c.getCount(); i++) {
						HashMap<String, String> ta = new HashMap<String, String>();
						ta.put("id", c.getString(0));
						ta.put("task", c.getString(1));
						ta.put("subType", c.getString(2));
						ta.put("attachmentType", c.getString(3));
						ta.put("content", c.getString(4));
						ta.put("format", c.getString(5));
						ta.put("createdOn", c.getString(6));
						ta.put("createdBy", c.getString(7));
						ta.put("device", c.getString(8));
						ta.put("sent", c.getString(9));
						ta.put("reference", c.getString(10));
						ta.put("unitOfMeasure", c.getString(11));
						ta.put("quantity", c.getString(12));
						ta.put("version", c.getString(13));
						ta.put("externalId", c.getString(14));

						// extra (15) and localExtra (22) are both merged into the same map.
						// Attributes from localExtra overwrite equal names from extra, and a
						// non-XML value of either lands under the key extra.
						putExtraData(ta, c.getString(15));

						ta.put("lastUpdate", c.getString(16));
						ta.put("geocode", c.getString(17));
						ta.put("size", c.getString(18));
						ta.put("actualQuantity", c.getString(19));
						ta.put("returnedQuantity", c.getString(20));
						ta.put("processFlow", c.getString(21));
						
						putExtraData(ta, c.getString(22));
						
						tas.add(ta);
						
						c.moveToNext();
					}
				}
                c.close();

                // distinct keeps one row per product when several material or itemsPlanned
                // attachments reference the same code.
                sql = new StringBuffer("select distinct p.id, p.version, p.lastupdate, p.configuration, p.category,");
                sql.append(" p.unit, p.code, p. description, p.price, p.scancode, p.title");
                sql.append(" from Product p, Task t, TaskAttachment ta");
                sql.append(" where t.id = ta.task and ta.reference = p.code");
                sql.append(" and ta.subType in ('material', 'itemsPlanned') and t.id = ?");			/* 1. taskEntryId */
                
                c = db.rawQuery(sql.toString(), new String[] {taskEntryId});
                
                if (c.moveToFirst()) {
                	for (int i = 0; i < c.getCount(); i++) {
                		HashMap<String, String> product = new HashMap<String, String>();
                		product.put("id", c.getString(0));
                		product.put("version", c.getString(1));
                		product.put("lastupdate", c.getString(2));
                		product.put("configuration", c.getString(3));
                		product.put("category", c.getString(4));
                		product.put("unit", c.getString(5));
                		product.put("code", c.getString(6));
                		product.put("description", c.getString(7));
                		product.put("price", c.getString(8));
                		product.put("scancode", c.getString(9));
                		product.put("title", c.getString(10));
                		products.add(product);
                		c.moveToNext();
					}
				}
                c.close();

                // Joined through the task's status id, so at most the task's own status rows are
                // rendered.
                sql = new StringBuffer("select s.id, s.version, s.configuration, ");
                sql.append("s.code,");
                sql.append(" s.color, s.description,");
                sql.append(" s.closed, s.remove,");
                sql.append(" s.replicate, s.onTheWay");
                sql.append("	, s.optimizeWithinTrip	");
                sql.append("	,s.lastUpdate from Task t, status s where t.id = ? and t.status = s.id");			/* 1. taskEntryId */
                        		                
                c = db.rawQuery(sql.toString(), new String[] {taskEntryId});

                if (c.moveToFirst()) {
                	for (int i = 0; i < c.getCount(); i++) {
                		HashMap<String, String> stat = new HashMap<String, String>();
                		stat.put("id", c.getString(0));
                		stat.put("version", c.getString(1));
                		stat.put("configuration", c.getString(2));
                		stat.put("code", c.getString(3));
                		stat.put("color", c.getString(4));
                		stat.put("description", c.getString(5));
                		stat.put("closed", c.getString(6));
                		stat.put("remove", c.getString(7));
                		stat.put("replicate", c.getString(8));
                		stat.put("onTheWay", c.getString(9));
                		stat.put("optimizeWithinTrip", c.getString(10));
                		stat.put("lastUpdate", c.getString(11));
                		status.add(stat);
                		c.moveToNext();
                	}
				}
                c.close();

				// The device user's names from the default preferences and the current time form
				// the single Other element.
				HashMap<String, String> o = new HashMap<String, String>();

				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				o.put("username", sp.getString("username", ""));
				o.put("personalName", sp.getString("personalName", ""));
				o.put("timestamp", Common.timeToString(System
						.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
					
				other.add(o);
				
            } catch (Exception e) {
            	// Any failure is only logged, and the XML below is still built from whatever was
            	// collected.
            	Log.e(TAG, e.getMessage());
            } finally {
                if (c != null) c.close();
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }

            StringBuffer xml = new StringBuffer();

            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n");
            xml.append("<Data>" + "\n");
            
            // Attribute values are escaped with quoteXMLCharacters and empty values are left out.
            // All task maps' attributes go onto a single Task element, and HashMap iteration makes
            // the attribute order unpredictable.
            xml.append("<Task");
            for (HashMap<String, String> map : tasks) {
            	for (Map.Entry<String, String> entry : map.entrySet()) {
            		if (Common.isNotEmpty(entry.getValue())) {
            			xml.append(" " + entry.getKey() + "=\"" + Common.quoteXMLCharacters(entry.getValue(), "UTF-8")
								+ "\"");
            		}
				}
			}
            xml.append(">" + "\n");
            try {
            	ByteArrayOutputStream out = new ByteArrayOutputStream();
            	// extra is parsed and printed back inside Task. A missing or unparsable extra is
            	// skipped silently, leaving the Task element without children.
            	Common.print(Common.parseXML(extra), out, true);
            	xml.append(out.toString("UTF-8"));
            } catch(Exception e) {
            	// empty by intention
            }
            xml.append("</Task>" + "\n");
            for (HashMap<String, String> map : tas) {
	            xml.append("<TaskAttachment");
                for (Map.Entry<String, String> entry : map.entrySet()) {
            		if (Common.isNotEmpty(entry.getValue())) {
                	xml.append(" " + entry.getKey() + "="
							+ "\""
							+ Common.quoteXMLCharacters(entry.getValue(),
									"UTF-8") + "\"");
            		}
        		}
	            xml.append("/>" + "\n");
        	}
            for (HashMap<String, String> map : products) {
	            xml.append("<Product");
                for (Map.Entry<String, String> entry : map.entrySet()) {
            		if (Common.isNotEmpty(entry.getValue())) {
                	xml.append(" " + entry.getKey() + "="
							+ "\""
							+ Common.quoteXMLCharacters(entry.getValue(),
									"UTF-8") + "\"");
            		}
        		}
	            xml.append("/>" + "\n");
        	}
            for (HashMap<String, String> map : status) {
	            xml.append("<Status");
                for (Map.Entry<String, String> entry : map.entrySet()) {
            		if (Common.isNotEmpty(entry.getValue())) {
                	xml.append(" " + entry.getKey() + "="
							+ "\""
							+ Common.quoteXMLCharacters(entry.getValue(),
									"UTF-8") + "\"");
            		}
        		}
            	xml.append("/>" + "\n");
        	}
            for (HashMap<String, String> map : other) {
            	xml.append("<Other");
            	for (Map.Entry<String, String> entry : map.entrySet()) {
            		if (Common.isNotEmpty(entry.getValue())) {
	            		xml.append(" " + entry.getKey() + "="
								+ "\""
								+ Common.quoteXMLCharacters(entry.getValue(),
										"UTF-8") + "\"");
            		}
				}
            	xml.append("/>" + "\n");
        	}
                    
            xml.append("</Data>");
            return xml.toString();
        }          
	}

	/**
	 * Tries to put the attributes of the first <Data> node as values
	 * to the provided map if the xml parameter matches valid xml syntax.
	 * 
	 * If a xml could not be parsed, the extra parameter will be put into the provided map as is.
	 * 
	 * @param attributes
	 * @param extra
	 */
	protected static void putExtraData(HashMap<String, String> attributes, String extra) {
		// Only the attributes of the first Data element are copied; child elements and text are
		// ignored. Example: <Data a="1" b="2"/> adds a=1 and b=2, and an extra without any Data
		// element adds nothing. Attribute names can overwrite existing keys such as id or status.
		if (Common.isNotEmpty(extra)) {
			try {
				DocumentBuilder documentBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(extra));
				Document extraDoc = documentBuilder.parse(is);
				
				// getElementsByTagName searches the whole document in document order, so Data need
				// not be the root element.
				NodeList dataRoot = extraDoc.getElementsByTagName("Data");
				if (dataRoot.getLength() > 0)
				{
					Element element = (Element) dataRoot.item(0);
					for (int i = 0; i < element.getAttributes().getLength(); i++)
					{
						Attr attr = (Attr) element.getAttributes().item(i);
						attributes.put(attr.getName(), attr.getValue());
					}
				}
			} catch (Exception e) {
				// put as is
				attributes.put("extra", extra);
			}
		}
	}
	
	/**
	 * Returns the string value selected by provided xPathExpression from the
	 * extra document of the task.
	 * 
	 * @param context
	 * @param xPathExpression
	 * @return null if the extra could not be evaluated
	 */
	public static String getExtraAttribute(Context context, TaskEntry task, String xPathExpression) {
		// An XPath evaluated as STRING gives an empty string, not null, when nothing matches. Null
		// comes only from a missing task or expression, an empty extra, or a parse or XPath
		// failure.
		String returnValue = null;
		if (task != null && Common.isNotEmpty(xPathExpression))
		{
			String extra = task.getExtra(context);
			if (Common.isNotEmpty(extra))
			{
				try {
					
					DocumentBuilder documentBuilder = DocumentBuilderFactory
							.newInstance().newDocumentBuilder();
					InputSource is = new InputSource(new StringReader(extra));
					Document extraDoc = documentBuilder.parse(is);
					returnValue = (String) XPathFactory.newInstance()
							.newXPath().compile(xPathExpression).evaluate(
									extraDoc, XPathConstants.STRING);
					
					Log.d(TAG, String.format("Parsed XML attribute from extra: %s", returnValue));
				} catch (Exception e) {
					Log.w(TAG, String.format("Caught exception while parsing XML from extra: %s"
							, Common.getStackTrace(e)));
				}
			}
		}
		
		return returnValue;
	}

	/**
	 * Checks if a customer signature is required. Checks also involving task
	 * entries of the same collection.
	 * 
	 * @param context Context is needed to access assignment flow parameters.
	 * @param taskEntry
	 * @return
	 */
	public static boolean isCustomerSignatureRequired(Context context,
			TaskEntry taskEntry) {
		// True as soon as one task of the collection has the flag set in its process flow. Other
		// members are checked only when the task itself does not require a signature.
		boolean returnValue = FlowPreferenceManager.getBooleanValue(context
				, "requiresCustomerSignature", false, taskEntry.getProcessFlow());
		if (!returnValue) {
			List<TaskEntry> otherTaskEntries = getOtherTaskEntries(context, taskEntry);
			if (otherTaskEntries != null) {
				for (TaskEntry otherTaskEntry : otherTaskEntries) {

					if (FlowPreferenceManager.getBooleanValue(context
							, "requiresCustomerSignature", false
							, otherTaskEntry.getProcessFlow())) {
						returnValue = true;
						break;
					}
				}
			}
		}
		
		return returnValue;
	}

	/**
	 * Method to change a task's state (creating and sending its attachments).
	 * A paused state creates no event.
	 * 
	 * @param context
	 * @param contextEntry
	 * @param newState destination state
	 * @param signaturePath stored as content of the event if not empty
	 * @param signTimestamp
	 * @param progress
	 * 
	 * @return true if the state was applied or already set, false if the
	 * 	state is null or saving failed.
	 */
	public static boolean changeState(Context context, TaskEntry contextEntry
			, TaskState newState, String signaturePath, Date signTimestamp
			, Progress progress) {
		
		if (newState == null) {
			Log.e(TAG, "Can't change task's state to 'null'.", new NullPointerException());
			return false;
		}
		
		try {
			
			// getState may query the database. Asking for the state the task already has counts as
			// success and creates nothing.
			TaskState previousState = getState(context, contextEntry);
			if (newState.equals(previousState)) {
				String message = String.format("Skipping attempt to set the same state '%s' twice for task %s."
						, newState, contextEntry.getExternalId());
				Common.log(context, Level.WARNING, TAG, message);
				return true;

			}
			
			long timestamp =  System.currentTimeMillis();
			// The latest onSite event sets the lower bound for the other members' events; a result
			// of -1 (no onSite) or 0 falls back to now. Example: onSite at 10:00:05 with now at
			// 10:00:02 keeps the other members' events at or after 10:00:07, through the 2000 ms
			// added below.
			long earliestNextEventTime = getLatestOnSiteTime(context, contextEntry.getId());
			if (earliestNextEventTime <= 0) {
				earliestNextEventTime = timestamp;
			}
			
    		// Apart from the same-state check, paused returns true without any database write.
    		if (!newState.equals(TaskState.paused)) {
                String collectionId = getCollectionId(context, contextEntry);
                String leadId = null;
                // Collections and project configurations extend the change to related tasks;
                // outside both, only the task's own event is written.
                if (Common.isNotEmpty(collectionId)
                		|| FlowPreferenceManager.isProjectConfiguration(context)) {

                    List<TaskEntry> collection = addProjectTaskEntries(context, contextEntry, getOtherTaskEntries(context, contextEntry));
                    if (collection != null && !collection.isEmpty()) {

                    	// onSite is set only on the related entry objects in memory; no attachment
                    	// is created for them here.
                    	if (newState.equals(TaskState.onSite)) {
                			for (TaskEntry otherTaskEntry : collection) {
                				if (otherTaskEntry.getMobileState() == null
                						|| !otherTaskEntry.getMobileState().equals(newState)) {
                					otherTaskEntry.setMobileState(newState, true);
                				}
                			}
            			} else 
                        if (newState.equals(TaskState.closed)) {
                        	// The lead's external id goes into the format column of every closing
                        	// event written for this collection, including the task's own event
                        	// below.
                        	TaskEntry leadTask = getLeadTask(context, collectionId, true);
                        	leadId = leadTask != null ? leadTask.getExternalId() : null;
                            // timestamp is the base time, and the other members' events are kept
                            // at least 2 seconds after the latest onSite event of this task.
                            closeOtherTasksInCollection(context, contextEntry, null, leadId, timestamp
                            		, earliestNextEventTime + 2000, progress);
                        } 
                    }
                }
                
                // For closing, progress restarts at 0 after the members' run has ended at 100. The
                // task's own items delivered and alignSignedCreatedOn both get the same timestamp
                // before its closed event is written.
                if (newState.equals(TaskState.closed)) {
                	if (progress != null) {
                		progress.setProgress(0);
                	}

                	AttachmentDataManager.updateUnsentAttachmentSentFlag(context, contextEntry.getId());
            		AttachmentDataManager.createItemsDelivered(context, contextEntry, timestamp);
            		AttachmentDataManager.alignSignedCreatedOn(context, contextEntry, timestamp);
				}
                
            	// The task's own event uses the current timestamp, not the staggered times given
            	// to the other members.
            	ContentValues attachmentContentValues = new ContentValues();
                attachmentContentValues.put("attachmentType", 4);
                attachmentContentValues.put("subType", newState.toString());
                attachmentContentValues.put("task", contextEntry.getId());
                
                // the lead task's external id of a closed collection
            	if (Common.isNotEmpty(leadId)) {
            		attachmentContentValues.put("format", leadId);
            	}
                
                if (Common.isNotEmpty(signaturePath)) {
                	attachmentContentValues.put("content", signaturePath);
                }
            	
                // The state is set on the entry only after the attachment is created, so a failure
                // in createAttachmentWait leaves the entry's state unchanged.
                AttachmentDataManager.createAttachmentWait(context, new Date(timestamp), attachmentContentValues);
            	contextEntry.setMobileState(newState, true);

                // Sending starts for every non-paused change, while location updates start only
                // for onTheWay and onSite.
                AttachmentDataManager.sendAttachments(context);
                if (newState.equals(TaskState.onTheWay) || newState.equals(TaskState.onSite)) {
                	CommunicationService.startLocationUpdates(context);
                }
    		}
    		return true;
		} catch (Exception e) {
			// Any exception, including one from the collection handling, shows a database failure
			// alert and returns false; events already written stay in place.
			Common.alert(context, R.string.dbFailure, e);
			return false;
		}
	}
	
	/**
	 * Checks the latest timestamp of an onSite mark.
	 * 
	 * @param context
	 * @param id id of the task entry
	 * @return the time in milliseconds, or -1 if none was found
	 */
	public static long getLatestOnSiteTime(Context context, String id) {
		
        long onSiteTime = -1;
        Date onSiteDate = null;
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            Cursor c = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                // An aggregate without GROUP BY always returns one row. When no onSite attachment
                // exists its value is NULL, and whether getDateTime then returns null or throws,
                // the result stays -1.
                c = dbHelper.getReadableDatabase().rawQuery(
                		"select max(ta.createdOn) from TaskAttachment ta "
                			+ "inner join Task t on ta.task = t.id "
                			+ "where t.id = ? and ta.subType = 'onSite' and ta.attachmentType = 4"
                		, new String[] {id});
            
                if (c.moveToNext()) {
                    onSiteDate = Common.getDateTime(c.getString(0));
                    if (onSiteDate != null) {
                    	onSiteTime = onSiteDate.getTime();
                    } else {
                    	onSiteTime = -1;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
            	if (c != null) c.close();
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }

		return onSiteTime;
	}

	/**
	 * Checks if two entries of the same configuration belong to the same
	 * collection according to the configured collective criterion.
	 * 
	 * @param context
	 * @param mainTaskEntry
	 * @param subordinateTaskEntry
	 * @return false if the configurations differ
	 */
	public static boolean isSameCollection(Context context, TaskEntry mainTaskEntry,
			TaskEntry subordinateTaskEntry) {
		
		// Entries of different configurations never match.
		if (!(mainTaskEntry.getConfiguration() == subordinateTaskEntry.getConfiguration()))
		{
			return false;
		}
		
		// The criterion comes from the collectiveCriterion flow preference of the main entry's
		// configuration, with phone as default.
		String mergeField = FlowPreferenceManager.getStringValue(context, "collectiveCriterion", "phone", mainTaskEntry.getConfiguration());
		return isSameCollection(mainTaskEntry, subordinateTaskEntry, mergeField);
	}

	/**
	 * Callers of this method must consider if they have saved the same 
	 * configuration for both method parameters (e.g.
	 * check by using {@link TaskEntry#getConfiguration()} with both
	 * parameters and verify they're equal). 
     * 
	 * @param mainTaskEntry
	 * @param subordinateTaskEntry
	 * @param mergeField
	 * @return
	 */
	public static boolean isSameCollection(TaskEntry mainTaskEntry,
			TaskEntry subordinateTaskEntry, String mergeField) {
		// Each criterion needs a non-empty value on the main entry, so two tasks without phone
		// numbers never form a collection. Example: under debtorAndAddress, the same debtor number
		// and street but a different city give false. An unknown criterion name gives false.
		if (mergeField.equals("phone"))
		{
			return Common.isNotEmpty(mainTaskEntry.getPhone()) 
					&& Common.equalString(mainTaskEntry.getPhone()
						, subordinateTaskEntry.getPhone());
		}
		else if (mergeField.equals("debtor"))
		{
			return Common.isNotEmpty(mainTaskEntry.getDebtorNumber()) 
					&& Common.equalString(mainTaskEntry.getDebtorNumber()
						, subordinateTaskEntry.getDebtorNumber());
		}
		else if (mergeField.equals("account"))
		{
			return Common.isNotEmpty(mainTaskEntry.getAccountNumber()) 
					&& Common.equalString(mainTaskEntry.getAccountNumber()
						, subordinateTaskEntry.getAccountNumber());
		}
		else if (mergeField.equals("debtorAndAddress"))
		{
			return Common.isNotEmpty(mainTaskEntry.getDebtorNumber()) 
					&& Common.equalString(mainTaskEntry.getDebtorNumber(), subordinateTaskEntry.getDebtorNumber())
					&& Common.equalString(mainTaskEntry.getCity(), subordinateTaskEntry.getCity())
					&& Common.equalString(mainTaskEntry.getStreet(), subordinateTaskEntry.getStreet());
		}
		else
		{
			return mergeField.equals("taskGroupId")
					&& Common.isNotEmpty(mainTaskEntry.getTaskGroupId()) 
					&& Common.equalString(mainTaskEntry.getTaskGroupId()
						, subordinateTaskEntry.getTaskGroupId());
		}
	}
    
    /**
     * @param context
     */
    public static boolean isEditable(Context context) {
        return isEditable(context, TaskDataManager.getCurrentTask(context));
    }
    
    /**
     * @param context
     * @param te
     * @return true if on site, or signed while premature signatures are allowed
     */
    public static boolean isEditable(Context context, TaskEntry te) {
        // Both checks include collection members, so any member being onSite makes the task
        // editable; signed counts only when premature signatures are allowed.
        boolean onSite = isCurrentState(context, te, TaskState.onSite);
        boolean signed = isCurrentState(context, te, TaskState.signed);

        return onSite || (FlowPreferenceManager.getBooleanValue(context, "allowPrematureSignature", false) && signed);
    }
    
    /**
     * @param context
     * @param currentTask
     * @return the next open task of the same day
     */
    public static TaskEntry getNextTask(Context context, TaskEntry currentTask) {
        // Unlike the private overload, this returns the first SQL row without checking mobile
        // states. The base time is the actual start if set, otherwise the schedule.
        TaskEntry nextTask = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date scheduledDate;
        // substr(x, 0, 11) yields the first 10 characters, the yyyy-MM-dd part, because SQLite
        // counts from 1 and a start of 0 shortens the result by one. An empty or NULL date part
        // falls back to scheduled. taskDate is compared as text against the full timestamp, so >=
        // includes a task at exactly the same time.
        String query = "SELECT (CASE WHEN(substr(t.actualDateTime, 0, 11) == '' OR substr(t.actualDateTime, 0, 11) IS NULL) THEN t.scheduled ELSE t.actualDateTime END) as taskDate, "
                + getFieldNames("t") + " FROM Task t JOIN Status s on t.status = s.id "
                + "WHERE taskDate >= ? AND date(substr(taskDate, 0, 11)) == date(?) AND s.closed = 'false' AND t.externalId != ? ORDER BY taskDate ASC LIMIT 1";

        if (currentTask.getActualDateTime() == null) {
            scheduledDate = currentTask.getScheduled();
        } else {
            scheduledDate = currentTask.getActualDateTime();
        }

        String time = sdf.format(scheduledDate).toString();
        String date = sdf2.format(scheduledDate).toString();
        // The current task is excluded by external id, and LIMIT 1 with ascending order gives the
        // earliest one; loadEntry returns null when there is none.
        nextTask = loadEntry(context, query, new String[]{time, date, currentTask.getExternalId()});

        return nextTask;
    }
    
    public static boolean hasTodayOpenedTasks(Context context) {
        // Today's date is formatted in the default locale and compared with the 10-character date
        // part of actualDateTime or scheduled.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String query2 = "SELECT (CASE WHEN(substr(t.actualDateTime, 0, 11) == '' OR substr(t.actualDateTime, 0, 11) IS NULL) " +
                "THEN (substr(t.scheduled, 0, 11)) ELSE (substr(t.actualDateTime, 0, 11)) END) as taskDate," +
                 getFieldNames("t") +
                " from Task t JOIN Status s ON t.status = s.id where taskDate =  ? AND s.closed='false'";
        List<Object> tasks = TaskDataManager.loadEntries(context, query2,
                new String[]{sdf2.format(new Date()).toString()}, false, false, false, false, false);
        Iterator<Object> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            TaskEntry task = (TaskEntry)iterator.next();
            // Tasks that the cache marks closed are already dropped by loadEntries. The first
            // remaining task whose own state and whose members' states are not closed answers
            // true.
            if (!TaskDataManager.isCurrentState(context, task, TaskState.closed)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * @param context
     * @param status_id
     */
    public static boolean isReplicatedStatus(Context context, int status_id) {
        // True when a Status row with this id has replicate set to true. Any error counts as
        // false.
        String[] arguments = new String[] {Integer.toString(status_id)};
        Cursor status_c = null;
        DBHelper dbHelper = null;
        try {
        	dbHelper = DBHelper.getInstance(context);
            status_c = dbHelper.getReadableDatabase().rawQuery("select 1 from Status where id = ? and replicate = 'true'",
                    arguments);
            if (status_c.moveToFirst()) {
                return true;
            }
        } catch(Exception e){
            Log.e(TAG, e.getMessage());
        } finally {
            if (status_c != null) status_c.close();
            if (dbHelper != null) dbHelper.close();
        }
        return false;
    }

    public static boolean allowGoOnClose(Context context) {
        // Uses the same date comparison as hasTodayOpenedTasks on today's open-status tasks.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String query = "SELECT (CASE WHEN(substr(t.actualDateTime, 0, 11) == '' OR substr(t.actualDateTime, 0, 11) IS NULL) " +
                "THEN (substr(t.scheduled, 0, 11)) ELSE (substr(t.actualDateTime, 0, 11)) END) as taskDate," +
                 getFieldNames("t") +
                " from Task t JOIN Status s ON t.status = s.id where taskDate =  ? AND s.closed='false'";
        List<Object> tasks = TaskDataManager.loadEntries(context, query,
                new String[]{sdf.format(new Date()).toString()}, false, false, false, false, false);
        // No open task dated today gives false.
        if(tasks.size() == 0) return false;
        Iterator<Object> iterator = tasks.iterator();
        while(iterator.hasNext()) {
            TaskEntry task = (TaskEntry) iterator.next();
            // Any of these tasks, or any of their collection members, being onSite, onTheWay or
            // signed gives false; otherwise the result is true.
            if(TaskDataManager.isCurrentState(context, task, TaskState.onSite)
            		|| TaskDataManager.isCurrentState(context, task, TaskState.onTheWay)
            		|| TaskDataManager.isCurrentState(context, task, TaskState.signed)) {
                return false;
            }
        }
        return true;
    }
    
    public static TaskState getPrePausedState(Context context, TaskEntry te) {
        TaskState returnValue = null; 

        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            Cursor cursor = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                // Reads the processFlow column of the task's newest pause attachment and maps its
                // text to onSite, onTheWay or signed. Any other value, or no pause attachment,
                // gives null.
                cursor = dbHelper.getReadableDatabase().rawQuery(
                		"select processFlow from TaskAttachment where subType = ? and task= ? ORDER BY createdOn DESC LIMIT 1"
                		, new String[] {"pause", te.getId()});
            
                if (cursor.moveToFirst()) {
                	if (TaskState.onSite.toString().equals(cursor.getString(0))) {
                		returnValue = TaskState.onSite;
					} else 
                	if (TaskState.onTheWay.toString().equals(cursor.getString(0))) {
                		returnValue = TaskState.onTheWay;
					} else 
                	if (TaskState.signed.toString().equals(cursor.getString(0))) {
                		returnValue = TaskState.signed;
					}
                }
            } catch(Exception e){
                Log.e(TAG, e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
                if (dbHelper != null) dbHelper.close();
            }
        }

        return returnValue;
    }

	public static void clearFilterParameters(Context context) {
        // Filters are kept while filterTaskId names the current task.
        String filterTaskId = ParameterManager.getStringValue(context, "filterTaskId", null);
        if (filterTaskId == null || !filterTaskId.equals(getCurrentTaskId(context))) {
	    	String filterX = ParameterManager.getStringValue(context, "filter1", null);
	    	// Filters are cleared in order from filter1 until the first missing one. Example:
	    	// filter1 and filter2 set with filter3 missing clears two and stops, while a missing
	    	// filter1 stops at once and leaves filter2.
	    	int n = 1;
	    	while (filterX != null) {
	    		ParameterManager.clearDBValue(context, "filter" + n);
	    		n++;
	    		filterX = ParameterManager.getStringValue(context, "filter" + n, null);
	    	}
        }
    }

	public static boolean isCollection(Context context) {
		return isCollection(context, TaskDataManager.getCurrentTask(context));
	}
	
    public static boolean isCollection(Context context, TaskEntry te){
    	TaskEntry taskEntry = te;
    	if(taskEntry!=null){
	        String collectionId = getCollectionId(context, taskEntry);
	        if (Common.isNotEmpty(collectionId))
	        {
	        	Vector<String> collectionTasks = getCollectionTaskIds(context, collectionId);
	        	// True only with more than one member; a collection that holds just the task does
	        	// not count.
	        	if (collectionTasks != null && collectionTasks.size() > 1) {
	        		return true;
	        	}
	        }
    	}
        return false;
	}

	public static TaskEntry getTaskEntry(Context context, String taskId) {
		// An empty id logs a warning with a stack trace and returns null without a query.
		if (Common.isEmpty(taskId)) {
			Log.w(TAG, "Exiting getTaskEntry() because the task id is empty."
					, new RuntimeException());
			return null;
		}
		String query = "select " + getFieldNames("t") + " from Task t where t.id = ?";
		String[] parameters = new String[] {taskId};
		return loadEntry(context, query, parameters);
	}
	
	/**
	 * Tries to compile and evaluate the provided string as xPath expression
	 * against the extra document of the current task. 
	 * 
	 * If the provided string can't be compiled as xPath expression, it will be
	 * returned as is. Otherwise the first selected node's value or the selected
	 * string is returned.
	 * 
	 * @param value 
	 * @return The evaluated value. Returns null if nothing was selected by an
	 * 	expression starting with '/'.
	 */
	public static String getEvaluatedStringDefaultValue(Context context, String value) {
		
		if (Common.isNotEmpty(value)) {
			
			try {
				// A string that does not compile as XPath is a constant and is returned unchanged.
				XPathFactory.newInstance().newXPath().compile(value);
			} catch (XPathExpressionException e) {
				// not an xPath expression
				return value;
			}
				
			NodeList xpathResulNodes = getExtraNodes(context, value);
			if (xpathResulNodes != null && xpathResulNodes.getLength() > 0) {
				// For an element node getNodeValue is null by DOM rules, so a selection that
				// starts with an element returns null here, while attribute and text nodes give
				// their text.
				return xpathResulNodes.item(0).getNodeValue();
			}

			// try partial value extraction
			String stringValue = getExtraString(context, value);
			if (Common.isNotEmpty(stringValue))
			{
				return stringValue;
			}
			
			// if xpath was capable of being compiled, we'll just flush it
			if (value.startsWith("/"))	// value may not be null
			{
				return null;
			}
			// otherwise put the string as is
			return value;
		}
		
		return null;
	}
	
	/**
	 * @param value Not checked for null value.
	 * @return Null if a xPath exception occurs. Otherwise nodes will be returned.
	 */
	public static NodeList getExtraNodes(Context context, String value)	{
		// Any failure, including a missing current task or an extra that does not parse, is
		// swallowed and gives null.
		NodeList xpathResulNodes = null;
		TaskEntry currentTask = getCurrentTask(context);
		try {
			xpathResulNodes = Common.selectNodes(Common.parseXML(currentTask.getExtra(context)), value);
		} catch (Exception e) {
			// may happen if providing a constant string
		}
		
		return xpathResulNodes;
	}

	/**
	 * @param value Not checked for null value.
	 * @return Null if a xPath exception occurs. Otherwise the selected string.
	 */
	public static String getExtraString(Context context, String value)	{
		// Works like getExtraNodes but returns the selected string; failures give null.
		String tmpValue = null;
		TaskEntry currentTask = getCurrentTask(context);
		try {
			tmpValue = Common.selectString(Common.parseXML(currentTask.getExtra(context)), value);
		} catch (Exception e) {
			// may happen if providing a constant string
		}
		
		return tmpValue;
	}
	
	/**
	 * Clears the internal cache of the current task.
	 */
	public static void clearCurrentTask() {
		// Only the in-memory copy is dropped. The stored parameter stays, so the next
		// getCurrentTask reloads the same task from the database.
		currentTask = null;
	}

	/**
	 * Retrieves the geocode from the current task and returns it as a work
	 * location.
	 * 
	 * @return work location. Will have the external task id as OMD_TITLE set.
	 */
	public static Location getCurrentTaskLocation(Context context)  {
		
		TaskEntry currentTaskEntry = TaskDataManager.getCurrentTask(context);
		if (currentTaskEntry == null) {
			Log.w(TAG, "Current task is unknown. Geocode can't be determined.");
			return null;
		}
		
		return getTaskLocation(context, currentTaskEntry);
	}

	public static Location getTaskLocation(Context context, TaskEntry taskEntry)  {
		if (taskEntry == null) {
			Log.w(TAG, "Geocode can't be determined for task=null.");
			return null;
		}
		String geocode = taskEntry.getGeocode();
		// Without a geocode no conversion is tried and the result is null.
		if (Common.isEmpty(geocode)) {
			Log.w(TAG, String.format("Task '%s' has no geocode."
					, taskEntry.getExternalId()));
			return null;
		}
		
		Location location = Geocode.getLocation(geocode, "task");
		if (location == null) {
			Log.w(TAG, String.format("Geocode '%s' for task '%s' could not be converted to location."
					, geocode, taskEntry.getExternalId()));
			return null;
		}
		
		// The location's extras carry the external id under OMD_TITLE and the account number and
		// name text under OMD_MARKER_DETAILS.
		Bundle bundle = location.getExtras();
		bundle.putString("OMD_TITLE", taskEntry.getExternalId());
		bundle.putString("OMD_MARKER_DETAILS", taskEntry.getAccountNumberAndName());
		
		return location;
	}

	/**
	 * Sets a geocode for a task.
	 */
	public static void updateGeocode(Context context, TaskEntry taskEntry, String geocode) {
		if (taskEntry == null) {
			Log.e(TAG, "taskEntry cannot be null.", new NullPointerException());
			return;
		}
		// Only the geocode column of the row is written; the passed TaskEntry object keeps its old
		// value.
		String taskId = taskEntry.getId();
		ContentValues values = new ContentValues();
		values.put("geocode", geocode);
		
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            try {
            	dbHelper = DBHelper.getInstance(context);
	            dbHelper.getWritableDatabase().update("Task", values, "id = ?", new String[] {taskId});

            } catch (Exception e) {
            	String message = Common.getStackTrace(e);
            	Log.w(TAG, message);
            	// Failures are logged and rethrown after the finally block has closed the helper.
            	throw e;
            } finally {
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
	}
	
	/*
	 * Writes the current task as field formatted xml.
	 * 
	 * @param context
	 * @return
	 */
	public static String serializeEntry(Context context) {
		// Without a current task there is nothing to write and the result is null.
		TaskEntry taskEntry = getCurrentTask(context);
		if (taskEntry == null) {
			return null;
		}
		
		return serializeEntry(context, taskEntry);
	}

	/*
	 * Writes the task as field formatted xml.
	 * 
	 * @param context
	 * @return
	 */
	public static String serializeEntry(Context context, TaskEntry taskEntry) {
		// Builds one Task element whose date values use the device's date and time formats, so the
		// text depends on the locale settings.
		StringBuilder taskXML = new StringBuilder();
		
		taskXML.append("<Task scheduled=\"");
		
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		
		Date scheduled = taskEntry.getScheduled();
		String tmpScheduled = scheduled == null ? "" : String.format("%s %s"
				, dateFormat.format(scheduled)
				, timeFormat.format(scheduled));
		
		String scheduledTime = scheduled == null ? "" : timeFormat.format(scheduled);
		Float estimatedDuration = null;
		String tmpScheduledFromTo = "";
		String tmpScheduledTimeTo = "";
		// scheduledTimeTo adds the estimated duration, read as minutes, to the schedule. Example:
		// scheduled at 09:00 with estimatedDuration 90 gives 10:30 and scheduledTimeFromTo 09:00 -
		// 10:30 in a 24-hour format.
		if (scheduled != null && (estimatedDuration = taskEntry.getEstimatedDuration()) != null) {
			Calendar scheduledCalendar = Calendar.getInstance();
			scheduledCalendar.setTime(scheduled);
			
			scheduledCalendar.add(Calendar.MILLISECOND, (int)(estimatedDuration * 60000L));
			tmpScheduledTimeTo = timeFormat.format(scheduledCalendar.getTime());
			tmpScheduledFromTo = String.format("%s - %s"
					, scheduledTime
					, tmpScheduledTimeTo);
		}
		
		Date earliest = taskEntry.getEarliest();
		String tmpEarliest = earliest == null ? "" : String.format("%s %s"
				, dateFormat.format(earliest)
				, timeFormat.format(earliest));
		
		Date latest = taskEntry.latest;
		String tmpLatest = latest == null ? "" : String.format("%s %s"
				, dateFormat.format(latest)
				, timeFormat.format(latest));
		
		Date lastUpdate = taskEntry.getLastUpdate();
		String tmpLastUpdate = lastUpdate == null ? "" : String.format("%s %s"
				, dateFormat.format(lastUpdate)
				, timeFormat.format(lastUpdate));
		
		Date assignedDateTime = taskEntry.getAssignedDateTime();
		String tmpAssignedDateTime = assignedDateTime == null ? "" : String.format("%s %s"
				, dateFormat.format(assignedDateTime)
				, timeFormat.format(assignedDateTime));

		Date actualDateTime = taskEntry.getActualDateTime();
		String tmpActualDateTime = actualDateTime == null ? "" : String.format("%s %s"
				, dateFormat.format(actualDateTime)
				, timeFormat.format(actualDateTime));

		Date fixed = taskEntry.getFixed();
		String tmpFixed = fixed == null ? "" : String.format("%s %s"
				, dateFormat.format(fixed)
				, timeFormat.format(fixed));

		String tmpFixedTime = fixed == null ? "" : timeFormat.format(fixed);
		
		taskXML.append(tmpScheduled).append("\" scheduledTime=\"");
		taskXML.append(scheduledTime).append("\" scheduledTimeTo=\"");
		taskXML.append(tmpScheduledTimeTo).append("\" scheduledTimeFromTo=\"");
		taskXML.append(tmpScheduledFromTo).append("\" name=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getName())).append("\" city=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getCity())).append("\" street=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getStreet())).append("\" id=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getId())).append("\" externalId=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getExternalId())).append("\" taskGroupId=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getTaskGroupId())).append("\" geocode=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getGeocode())).append("\" remarks=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getRemarks(context))).append("\" positionInTrip=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getPositionInTrip())).append("\" openingHoursMon=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getOpeningHoursMon())).append("\" openingHoursTue=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getOpeningHoursTue())).append("\" openingHoursWed=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getOpeningHoursWed())).append("\" openingHoursThu=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getOpeningHoursThu())).append("\" openingHoursFri=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getOpeningHoursFri())).append("\" openingHoursSat=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getOpeningHoursSat())).append("\" openingHoursSun=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getOpeningHoursSun())).append("\" department=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getDepartment())).append("\" accountNumber=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getAccountNumber())).append("\" phone=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getPhone())).append("\" estimatedDuration=\"");
		// Numeric and state values are appended without escaping, and a null object is written as
		// the text null.
		taskXML.append(taskEntry.getEstimatedDuration()).append("\" processFlow=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getProcessFlow())).append("\" debtorNumber=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getDebtorNumber())).append("\" locale=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getLocale())).append("\" earliest=\"");
		taskXML.append(tmpEarliest).append("\" status=\"");
		taskXML.append(taskEntry.getStatus()).append("\" latest=\"");
		taskXML.append(tmpLatest).append("\" skill=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getSkill())).append("\" mobileState=\"");
		taskXML.append(taskEntry.getMobileState()).append("\" assignedDateTime=\"");
		taskXML.append(tmpAssignedDateTime).append("\" fixed=\"");
		taskXML.append(tmpFixed).append("\" fixedTime=\"");
		taskXML.append(tmpFixedTime).append("\" actualDateTime=\"");
		taskXML.append(tmpActualDateTime).append("\" actualDuration=\"");
		taskXML.append(taskEntry.getActualDuration(context)).append("\" postalCode=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getPostalCode())).append("\" country=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getCountry())).append("\" email=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getEmail())).append("\" taskType=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getTaskType())).append("\" lastUpdate=\"");
		taskXML.append(tmpLastUpdate).append("\" configuration=\"");
		taskXML.append(taskEntry.getConfiguration()).append("\" contractType=\"");
		taskXML.append(Common.quoteXMLCharacters(taskEntry.getContractType())).append("\" ");
		
		// If extra parses as XML it is embedded as child content. Otherwise it is written as an
		// extra attribute and the element is closed on itself.
		String extra = taskEntry.getExtra(context);
		try {
			Common.parseXML(extra);
			
			taskXML.append(">");
			taskXML.append(extra);
			taskXML.append("</Task>");
		} catch (Exception e) {
			taskXML.append("extra=\"").append(extra).append("\" />");
		}
		
		return taskXML.toString();
	}
	
	/**
	 * Checks if any task is "onTheWay", looking at the current task, the
	 * state cache and finally the task status in the database.
	 */
	public static boolean isAnyOnTheWay(Context context) {
        StringBuilder sb = new StringBuilder();
        
        // The cheapest checks come first: the current task's own state, then any cached onTheWay
        // value; the database is read only after both fail.
        long start = System.currentTimeMillis();

        TaskEntry currentTaskEntry = TaskDataManager.getCurrentTask(context);
        if (currentTaskEntry != null 
        		&& TaskState.onTheWay.equals(currentTaskEntry.getMobileState())) {
        	return true;
        }
        
        if (TaskDataManager.getMobileStateCache().containsValue(
        		TaskState.onTheWay)) {
        	return true;
        }
        
        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            try {
                dbHelper = DBHelper.getInstance(context);
                
        		// The join on both configuration and status id matches a status only within the
        		// task's own configuration.
        		sb.append("select t.id from Task t inner join Status s on t.configuration = s.configuration and t.status = s.id");
                sb.append(" where s.onTheWay = 'true'");
                
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cs = db.rawQuery(sb.toString(), new String[] {});
            
            while (cs.moveToNext()) {
            	String taskId = cs.getString(0);
            	// A task already in the cache is skipped whatever state is cached for it. The
            	// first uncached match is cached as onTheWay and ends the search.
            	if (!TaskDataManager.getMobileStateCache().containsKey(taskId)) {
            		TaskDataManager.getMobileStateCache().put(taskId, TaskState.onTheWay);
            		return true;
            	}
			}
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        }
        return false;
	}

	/**
	 * Looks up a booleanValue for all tasks of a collection and returns the
	 * correct value.
	 * 
	 * @param context
	 * @param entry
	 * @param parameterKey
	 * @param defaultValue
	 * @param checkValue returned if any task of the collection has this value
	 * @return
	 */
	public static boolean getBooleanPreferenceForCollection(Context context,
			TaskEntry entry, String parameterKey, boolean defaultValue, boolean checkValue) {
		
		// Returns checkValue if the task or any other member has that value for the key in its
		// process flow, otherwise its opposite. Example: with checkValue true, the task false and
		// one member true, the result is true; without a collection it is false.
		if (checkValue != FlowPreferenceManager.getBooleanValue(context, parameterKey, defaultValue
				, entry.getProcessFlow())) {
			
			List<TaskEntry> otherTaskEntries = getOtherTaskEntries(context, entry);
			if (otherTaskEntries != null && !otherTaskEntries.isEmpty()) {
				for (TaskEntry otherTaskEntry : otherTaskEntries) {
					
					if (checkValue == FlowPreferenceManager.getBooleanValue(context, parameterKey, defaultValue
							, otherTaskEntry.getProcessFlow())) {
						
						return checkValue;
					}
				}
			}
			else {
				return !checkValue;
			}
			
			return !checkValue;
		}
		
		return checkValue;
	}
	
    public static TaskEntry getProjectTask(TaskEntry entry, Context context) {
        if (FlowPreferenceManager.isProjectConfiguration(context)
        		&& entry.getParentTask() != null) {
        	
	        // The parent is returned only if its status has the code from the projectBoardStatus
	        // preference (default PR). Otherwise, and also outside project configurations or
	        // without a parent, the result is null.
	        String statusCode = FlowPreferenceManager.getStringValue(context, "projectBoardStatus", "PR");
	        String projectTask = "select " + TaskDataManager.getFieldNames("t") + " from Task t where t.id = ? and t.status = (select id from Status s where s.code = ?)";
	        return TaskDataManager.loadEntry(context, projectTask, new String[]{entry.getParentTask().toString(), statusCode});
        }
        else {
        	return null;
        }
	}
}
