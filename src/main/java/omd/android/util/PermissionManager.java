package omd.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import omd.android.R;

/**
 * Single shared instance that serialises permission checks: at most one check is in progress, and
 * it stays in progress while a system request or explanation dialog is pending.
 */
public class PermissionManager {
    public static final int PERMISSION_UNKNOWN = 0;
    public static final int PERMISSION_DENIED = 1;
    public static final int PERMISSION_GRANTED = 2;
    public static final int PERMISSION_CHECK_ABORTED = 3;
    public static final int PERMISSION_CHECK_PENDING = 4;
    private static final String TAG = PermissionManager.class.getName();
    public static final String[] ALL_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    };
    /**
     * Adds POST_NOTIFICATIONS and USE_EXACT_ALARM, which exist only from Android 13 onwards.
     */
    public static final String[] ALL_TIRAMISU_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.USE_EXACT_ALARM
    };

    /**
     * Only results carrying this code are handled by onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 255;
    private static PermissionManager instance;
    private AsyncTask<Long, Integer, Long> asyncTask;

    public int requestPermissions(final Activity activity, final String[] permissionsToCheck) {
        return requestPermissionsAndExecute(activity, permissionsToCheck, null);
    }

    private boolean inPermissionCheck = false;

    /**
     * Function checks whether all the given permissions have been granted.
     * 
     * If all permissions are granted, the task is executed asynchronously, otherwise the missing permissions are
     * requested.
     * 
     * @param activity
     *            - context of the activity.
     * @param permissionsToCheck
     *            - permissions that are checked.
     * @param taskToExecuteAfterPermissionsHaveBeenGranted
     *            - task that is later executed if no permissions needed to be asked.
     * @return one of the PERMISSION_* status codes.
     */
    public int requestPermissionsAndExecute(final Activity activity,
            final String[] permissionsToCheck,
            final AsyncTask<Long, Integer, Long> taskToExecuteAfterPermissionsHaveBeenGranted) {
        int result = PERMISSION_UNKNOWN;
        Log.v(TAG, String.format("checkPermissionsAndExecute permissions=%s", Arrays.asList(permissionsToCheck)));
        
        // prevent multiple threads to interfere with other.
        {
            try {
                long start = System.currentTimeMillis();
                boolean go = false;
                // Off the main thread, polls every 100 ms for up to about 4 seconds; if another
                // check still holds the flag, it gives up with PERMISSION_CHECK_ABORTED.
                do {
                    synchronized (this) {
                        if (!inPermissionCheck) {
                            if (taskToExecuteAfterPermissionsHaveBeenGranted != null) {
                                // A null task does not clear an earlier stored task, so a task
                                // left from a previous pending request can still run later.
                                this.asyncTask = taskToExecuteAfterPermissionsHaveBeenGranted;
                            }
                            inPermissionCheck = true;
                            go = true;
                        }
                    }
                    if (!go && Looper.myLooper() == Looper.getMainLooper())
                        throw new InterruptedException();
                    if (!go)
                        Thread.sleep(100);
                    // The timeout is reused as an InterruptedException so both paths share the
                    // abort handling.
                    if (System.currentTimeMillis() > start + 4000)
                        throw new InterruptedException();
                } while (!go);
            } catch (InterruptedException e) {
                synchronized (this) {
                    // Clears the flag even if another caller set it, which releases that caller's
                    // check as well.
                    inPermissionCheck = false;
                }
                Log.e(TAG, "Interrupted sleep while waiting to check permissions.", e);
                return PERMISSION_CHECK_ABORTED;
            }
        }
        
        boolean allPermissionsGranted = true;
        List<String> permissionToDemand = new ArrayList<>();
        
        // collect the permissions that have not been granted yet.
        for (String permission : permissionsToCheck) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                permissionToDemand.add(permission);
            }
        }
        if (allPermissionsGranted) {
            // all permissions have been granted.
            result = PERMISSION_GRANTED;
        } else {
            // there are permission missing that need to be asked for.
            ActivityCompat.requestPermissions(activity,
                    permissionToDemand.toArray(new String[]{}), REQUEST_CODE);
            // The outcome arrives later through onRequestPermissionsResult, so the flag stays set
            // until then.
            result = PERMISSION_CHECK_PENDING;
        }
        if (result == PERMISSION_GRANTED && taskToExecuteAfterPermissionsHaveBeenGranted != null) {
            // all permissions have been granted.
            Common.asyncExecute(taskToExecuteAfterPermissionsHaveBeenGranted, System.currentTimeMillis());
        }
        synchronized (this) {
            // Releases the flag unless a system request is still outstanding.
            inPermissionCheck = (result == PERMISSION_CHECK_PENDING);
            if (result == PERMISSION_GRANTED && asyncTask == taskToExecuteAfterPermissionsHaveBeenGranted) {
                asyncTask = null;
            }
        }
        return result;
    }

    /**
     * Function should be called by an activity that implements
     * {@link ActivityCompat.OnRequestPermissionsResultCallback ActivityCompat.OnRequestPermissionsResultCallback }
     * 
     * If one of the demanded permissions has been denied permanently, PERMISSION_DENIED is returned. If all
     * permissions are granted, the task of a previous request from
     * {@link #requestPermissionsAndExecute(Activity, String[], AsyncTask) requestPermissionsAndExecute} is executed.
     * A cancelled request, delivered with empty arrays, returns PERMISSION_CHECK_ABORTED. In all other cases the
     * permissions are explained to the user and requested again.
     * 
     * @param activity
     *            - calling activity
     * @param requestCode
     *            - request code; only requests of this manager are handled.
     * @param permissions
     *            - permissions that have been asked for.
     * @param grantResults
     *            - status of asked permissions.
     * @return one of the PERMISSION_* status codes.
     */
    public int onRequestPermissionsResult(final Activity activity, int requestCode, final String[] permissions,
            final int[] grantResults) {
        int result = PERMISSION_UNKNOWN;
        switch (requestCode) {
            case REQUEST_CODE:
                synchronized (this) {
                    List<String> askForPermission = new ArrayList<>();
                    if (permissions.length == 0) {
                        result = PERMISSION_CHECK_ABORTED;
                    }
                    for (String permission : permissions) {
                        // Checks the current grant state rather than grantResults; a cancelled
                        // request, which passes empty arrays, was aborted above.
                        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                            Log.w(TAG, String.format("Dangerous permission '%s' was denied by user.", permission));
                            boolean showRational = ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                    permission);
                            // No rationale for a denied permission means it was refused
                            // permanently; the loop stops at the first such permission.
                            if (!showRational) {
                                result = PERMISSION_DENIED;
                                break;
                            } else {
                                askForPermission.add(permission);
                            }
                        }
                    }
                    if (result == PERMISSION_UNKNOWN) {
                        // check if permission are missing.
                        if (askForPermission.size() == 0) {
                            // all permission are granted.
                            result = PERMISSION_GRANTED;
                            if (asyncTask != null) {
                                // The stored task runs once and is cleared so a later grant cannot
                                // run it again.
                                Common.asyncExecute(asyncTask, System.currentTimeMillis());
                                asyncTask = null;
                            }
                        } else {
                            // Explain the permissions to the user.
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The OK button asks again with the same code, so the next
                                    // result returns here and the check repeats.
                                    ActivityCompat.requestPermissions(activity,
                                            askForPermission.toArray(new String[0]), REQUEST_CODE);
                                }
                            };
                            explainPermissions(activity, askForPermission.toArray(new String[0]), listener);
                            result = PERMISSION_CHECK_PENDING;
                        }
                    }
                    // The flag stays set while the explanation dialog and its repeated request are
                    // open; an unknown request code leaves it unchanged.
                    inPermissionCheck = (result == PERMISSION_CHECK_PENDING);
                }
        }
        return result;
    }

    public void explainPermissions(final Activity activity, final String[] permissions) {
        explainPermissions(activity, permissions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // doNothing
            }
        });
    }

    /**
     * Explains the demanded permissions.
     * 
     * @param activity
     *            - context of our app.
     * @param permissions
     *            - list of permissions for which an explanation is desired.
     * @param onOkClickListener
     *            - listener for the 'Ok' button.
     */
    private void explainPermissions(final Activity activity, final String[] permissions,
            DialogInterface.OnClickListener onOkClickListener) {
        String title = activity.getResources().getString(R.string.permissionExplainTitle);
        StringBuilder message = new StringBuilder();
        message.append(activity.getResources().getString(R.string.permissionExplainDefaultMessage));
        for (String permission : permissions) {
            String messagePermission = null;
            // Permissions without a message here, such as notification or alarm, add no line to
            // the explanation.
            if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                messagePermission = activity.getResources().getString(R.string.permissionExplainReadPhoneState);
            } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                messagePermission = activity.getResources().getString(R.string.permissionExplainAccessFineLocation);
            } else if (Manifest.permission.CAMERA.equals(permission)) {
                messagePermission = activity.getResources().getString(R.string.permissionExplainCamera);
            }
            if (Common.isNotEmpty(messagePermission)) {
                // for each permission add a line in the message.
                message.append("<p>");
                message.append(messagePermission);
                message.append("</p>");
            }
        }
        showHtmlAlertDialog(activity, title, message.toString(), false, onOkClickListener);
    }

    private void showHtmlAlertDialog(final Activity activity, String title, String message, boolean cancleable,
            DialogInterface.OnClickListener onOkClickListener) {
        LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(lParam);
        TextView msgTxt = new TextView(activity);
        msgTxt.setText(Html.fromHtml(message));
        msgTxt.setPadding(30, 20, 30, 0);
        msgTxt.setTextSize(14);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setView(msgTxt);
        builder.setPositiveButton("OK", onOkClickListener);
        // Dialogs here are never cancelable, so the only way out is the OK button and its
        // listener.
        builder.setCancelable(cancleable);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Lazily created under the class lock so concurrent callers share one instance and one
     * in-progress flag.
     */
    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /** ends application with an explanation. */
    public void announceTermination(final Activity activity, String[] permissionToCheck) {
        // A null list always shows the dialog; otherwise it appears only if at least one
        // permission is still missing.
        boolean needToExplain = (permissionToCheck == null);
        if (permissionToCheck != null) {
            for (String permission : permissionToCheck) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    needToExplain = true;
                }
            }
        }
        if (needToExplain) {
            String title = activity.getResources().getString(R.string.permissionAnnounceTerminationTitle);
            String message = activity.getResources().getString(R.string.permissionAnnounceTerminationMessage);
            TextView msgTxt = new TextView(activity);
            msgTxt.setText(Html.fromHtml(message));
            showHtmlAlertDialog(activity, title, message, false, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes every activity in this task's affinity, ending the app's visible UI.
                    activity.finishAffinity();
                }
            });

        }
    }

    /** ends activity with an explanation. */
    public void announceDiscard(final Activity activity, String[] permissionToCheck) {
        boolean needToExplain = (permissionToCheck == null);
        if (permissionToCheck != null) {
            for (String permission : permissionToCheck) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    needToExplain = true;
                }
            }
        }
        if (needToExplain) {
            String title = activity.getResources().getString(R.string.permissionAnnounceDiscardTitle);
            String message = activity.getResources().getString(R.string.permissionAnnounceDiscardMessage);
            TextView msgTxt = new TextView(activity);
            msgTxt.setText(Html.fromHtml(message));
            showHtmlAlertDialog(activity, title, message, false, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes only the calling activity.
                    activity.finish();
                }
            });
        }
    }
}
