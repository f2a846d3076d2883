/*
 * Finds upcoming working days for a resource by stepping through calendar days from tomorrow and
 * testing each against rows of ResourceWorkPattern and WorkingHours. isWorkingDay prefers a
 * pattern whose validity spans exactly that one day; otherwise it uses every pattern valid on that
 * date. A day counts as working if any of those patterns has WorkingHours for its weekday, or if
 * no patterns exist at all. Every query runs while holding DBHelper.lock. Whether any pattern
 * exists is cached per instance, so an instance keeps the answer from its first check.
 */
package omd.android.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import omd.android.util.Common;

public class WorkingTimeManager {

	private static final String TAG = WorkingTimeManager.class.getCanonicalName();
	
	private static final int DAY_SEARCH_LIMIT = 90;
	private Context context;
	/** Cached result of hasAnyResourceWorkPattern. */
	private Boolean anyPatterns;
	
	/** Use to get the working days from the database. */
	public WorkingTimeManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Searches for at least 'days' working days after today (at least 'hours' hours into the future).
	 * 
	 * @param hours if positive then at least that many hours the dates must be in the future
	 * @param days if positive then get at least 'days' many working days
	 * @return the working days found, sorted
	 */
	public Collection<Date> getFutureWorkingDays(final int hours, final int days) {
		// The TreeSet returns the dates in ascending order.
		Set<Date> workingDays = new TreeSet<Date>();
		if (hours > 0 || days > 0) {
			int daysWithoutWorkingHours = 0;
			Calendar cal = Common.getTruncatedCalendar();
			// The loop runs only while both bounds hold. With positive hours it stops once i*24
			// reaches hours, and it always stops once days working days are found. For example,
			// hours 48 and days 5 examine at most two calendar days, and days 0 examines none.
			for (int i = 0; (hours > 0 ? i * 24 < hours : true) && workingDays.size() < days; i++) {
				// The calendar is advanced before the first check, so the starting day itself is
				// never tested.
				cal.add(Calendar.DATE, 1);
				Date nextDay = cal.getTime();
				if (isWorkingDay(nextDay)) {
					workingDays.add(nextDay);
					daysWithoutWorkingHours = 0;
				}
				else {
					// The counter resets on every working day, so the limit counts consecutive
					// non-working days, not total days.
					daysWithoutWorkingHours++;
				}
				// Stop searching after too many consecutive days without working hours
				if (daysWithoutWorkingHours >= WorkingTimeManager.DAY_SEARCH_LIMIT) {
					Log.w(TAG, String.format("Resource has not enough working days (%d of %d) after checking %d calendar days. Aborting search for more working days.", workingDays.size(), days, i));
					break;
				}
			}
		}
		return workingDays;
	}
	
	/**
	 * Checks whether the resource works on the given day, preferring a one-day work pattern.
	 */
	private boolean isWorkingDay(Date day) {
		boolean result = false;
		Integer onedayResPattern = findOneDayResourceWorkPattern(day);
		Collection<Integer> workPatterns;
		if (onedayResPattern != null) {
			workPatterns  = new ArrayList<Integer>(1);
			workPatterns.add(onedayResPattern);
		}
		else {
			workPatterns = getResourceWorkPatterns(day);
		}
		// An empty list means neither the one-day lookup nor the date-range lookup matched this
		// date.
		if (workPatterns.isEmpty()) {
			// If we have no work patterns for this day and no patterns at all nothing stops a resource from working
			result = !hasAnyResourceWorkPattern();
		}
		else {
			for (Integer workPatternId : workPatterns) {
				if (hasWorkingHours(workPatternId, day)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	private boolean hasAnyResourceWorkPattern() {
		// The query runs only while anyPatterns is null; after a successful query later calls
		// reuse the stored answer.
		if (this.anyPatterns == null) {
			synchronized(DBHelper.lock) {
				Cursor cur = null;
				DBHelper db = null;
				try {
					db = DBHelper.getInstance(this.context);
					cur = db.getReadableDatabase().rawQuery("select 1 from ResourceWorkPattern", new String[] {});
					this.anyPatterns = cur.getCount() > 0;
				}
				catch(Exception e) {
					Log.e(TAG, "Failed to check for any ResourceWorkPatterns at all.", e);
				}
				finally {
					if (cur != null)
						cur.close();
					if (db != null) 
						db.close();
				}
			}
		}
		return this.anyPatterns;
	}

	private boolean hasWorkingHours(Integer pattern, Date day) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		// Calendar numbers weekdays from 1 for Sunday to 7 for Saturday, and wh.day is compared
		// against that number.
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		
		synchronized(DBHelper.lock) {
			boolean result = false;
			Cursor cur = null;
			DBHelper db = null;
			try {
				db = DBHelper.getInstance(this.context);
				// The pattern argument is a ResourceWorkPattern id; the join maps it to its
				// workPattern and checks for a WorkingHours row on that weekday.
				String sql = "select 1 from WorkingHours wh inner join ResourceWorkPattern rwp on rwp.workPattern = wh.workPattern where rwp.id = ? and wh.day = ?";
				cur = db.getReadableDatabase().rawQuery(sql, new String[] { pattern.toString(), Integer.toString(dayOfWeek) });
				result = cur.getCount() > 0;
			}
			catch(Exception e) {
				Log.e(TAG, String.format("Failed to check for WorkingHours for ResourceWorkPattern id='%d', date='%s'.", pattern, day.toString()), e);
			}
			finally {
				if (cur != null)
					cur.close();
				if (db != null) 
					db.close();
			}
			return result;
		}
	}

	private Collection<Integer> getResourceWorkPatterns(Date day) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		String strDay = fmt.format(day); 
		Collection<Integer> patterns = new ArrayList<Integer>();
		
		synchronized(DBHelper.lock) {
			Cursor cur = null;
			DBHelper db = null;
			try {
				db = DBHelper.getInstance(this.context);
				// Compares the first ten characters as yyyy-MM-dd strings, which sort like dates.
				// validFrom is inclusive, validTo is exclusive, and a NULL validTo leaves the
				// pattern open-ended.
				String sql = "select * from ResourceWorkPattern where substr(validFrom, 1, 10) <= ? and (validTo is NULL or substr(validTo, 1, 10) > ?)";
				cur = db.getReadableDatabase().rawQuery(sql, new String[] { strDay, strDay });
				if (cur.moveToFirst()) {
					do {
						// Column 0 of select * is taken as the pattern id that hasWorkingHours
						// later receives.
						patterns.add(cur.getInt(0));
					} while (cur.moveToNext());
				}
			}
			catch(Exception e) {
				Log.e(TAG, String.format("Failed to get ResourceWorkPattern for day='%s'.", strDay), e);
			}
			finally {
				if (cur != null)
					cur.close();
				if (db != null) 
					db.close();
			}
			
			return patterns;
		}
	}

	private Integer findOneDayResourceWorkPattern(Date day) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
		String strDay = fmt.format(day);
		synchronized(DBHelper.lock) {
			Cursor cur = null;
			DBHelper db = null;
			try {
				db = DBHelper.getInstance(this.context);
				// Selects patterns starting on this date whose validTo lies one day after
				// validFrom, within ±0.01 day (about 14 minutes). A NULL validTo yields a NULL
				// dateDiff and is excluded.
				String sql = "select id, julianday(validTo) - julianday(validFrom) as dateDiff from ResourceWorkPattern where substr(validFrom, 1, 10) = ? and dateDiff between 0.99 and 1.01";
				cur = db.getReadableDatabase().rawQuery(sql, new String[] { strDay });
				if (cur.moveToFirst()) {
					// Only the first match is used; the finally block still closes the cursor and
					// helper before this value returns.
					return cur.getInt(0);
				}
			}
			catch(Exception e) {
				Log.e(TAG, String.format("Failed to get OneDayResourceWorkPattern for day='%s'.", strDay), e);
			}
			finally {
				if (cur != null)
					cur.close();
				if (db != null) 
					db.close();
			}
			return null;
		}
	}
}
