package omd.android.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Helper that schedules alarms using the most exact mode the OS currently allows.
 *
 * <p>On Android 12 (API 31) and newer exact alarms are only used when
 * {@link AlarmManager#canScheduleExactAlarms()} reports that they are allowed.</p>
 *
 * <p>When exact alarms are not available the helper falls back to inexact
 * scheduling ({@code setAndAllowWhileIdle} or plain {@code set}).</p>
 */
public class AlarmPermission {

    /**
     * True if this app can currently schedule exact alarms.
     *
     * <p>Before Android 12 this returns {@code true} unconditionally. On
     * Android 12+ returns {@link AlarmManager#canScheduleExactAlarms()}.</p>
     */
    public static boolean canScheduleExactAlarms(Context context) {
        // canScheduleExactAlarms exists only from API 31, so older releases must return before the
        // call; on them exact alarms need no user grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager am = context.getSystemService(AlarmManager.class);
        // A missing AlarmManager counts as no permission, so callers fall back to inexact
        // scheduling instead of failing.
        return am != null && am.canScheduleExactAlarms();
    }

    /**
     * Schedule an alarm choosing the most exact API the OS currently allows.
     *
     * @param context         any context
     * @param type            one of {@link AlarmManager#RTC_WAKEUP}, etc.
     * @param triggerAtMillis target trigger time
     * @param operation       PendingIntent to fire
     * @param allowWhileIdle  whether the alarm may also fire while the device is idle
     * @param preferExact     caller's preference for exact delivery;
     *                        falls back to inexact if {@link #canScheduleExactAlarms}
     *                        is false
     */
    public static void scheduleAlarm(Context context,
                                     int type,
                                     long triggerAtMillis,
                                     PendingIntent operation,
                                     boolean allowWhileIdle,
                                     boolean preferExact) {
        // Without an AlarmManager nothing is scheduled and the call returns silently; callers get
        // no signal that the alarm is missing.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        // Exact is used only when the caller asks for it and the OS allows it, so preferExact=true
        // never throws on API 31+ without the grant.
        boolean exact = preferExact && canScheduleExactAlarms(context);
        if (allowWhileIdle) {
            if (exact) {
                am.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
            } else {
                am.setAndAllowWhileIdle(type, triggerAtMillis, operation);
            }
        } else {
            if (exact) {
                am.setExact(type, triggerAtMillis, operation);
            } else {
                am.set(type, triggerAtMillis, operation);
            }
        }
    }

}
