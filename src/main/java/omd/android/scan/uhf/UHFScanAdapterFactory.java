/*
 * Builds a UHF scan adapter for an activity. The class comes from the scan adapter preference when
 * that preference names a device, and otherwise from catalogue auto-detection. The class is then
 * instantiated through its public no-argument constructor and given the activity and event handler
 * before being returned. Any failure during lookup or construction is logged and rethrown as a
 * ScanAdapterException carrying the adapter-init message.
 */
package omd.android.scan.uhf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import omd.android.scan.R;
import omd.android.scan.ScanAdapterEventHandler;
import omd.android.scan.ScanAdapterException;
import omd.android.scan.ScanAdapterFactory;

public class UHFScanAdapterFactory extends ScanAdapterFactory {
    private static final String AUTO_DETECT_TAG = "auto-detect";

    private static final String PACKAGE_NAME = ".package.";

    private static final String UHF_PACKAGE_NAME = ".uhf.";

    private static final String SCAN_ADAPTER_IMPLEMENTATION_SUFFIX = "UHFScanAdapterImpl";

    private static final String TAG = UHFScanAdapterFactory.class.getName();

    public static UHFScanAdapter getScanAdapter(
                    ScanAdapterEventHandler handler) throws ScanAdapterException {
        // The handler must itself be an Activity; otherwise this cast throws ClassCastException,
        // which is not wrapped.
        return getScanAdapter((Activity) handler, handler);
    }

    public static UHFScanAdapter getScanAdapter(
                    Activity activity,
                    ScanAdapterEventHandler handler) throws ScanAdapterException {
        if ((activity == null) || (handler == null)) {
            throw new IllegalArgumentException("Undefined activity or handler.");
        }

        try {
            Class<? extends UHFScanAdapter> clazz = getScanAdapterClass(activity);
            if (clazz == null) {
                throw new ScanAdapterException(
                                activity.getResources()
                                                .getString(
                                                                R.string.scan_excp_device_type_not_detected));
            }

            // Requires a public no-argument constructor; the catalogue's UHFScanAdapter interface
            // fallback has none and fails here.
            UHFScanAdapter scanAdapter = clazz.getConstructor().newInstance();
            if (scanAdapter instanceof UHFScanAdapter) {
                Log.d(
                                TAG,
                                String.format(
                                                "Loaded scan adapter with label: %s",
                                                activity.getResources().getString(
                                                                scanAdapter.getLabelId())));
                // The adapter receives the activity and handler only after construction, so its
                // constructor runs without them.
                scanAdapter.setActivity(activity);
                scanAdapter.setHandler(handler);
                return scanAdapter;
            } else {
                return null;
            }
        } catch (Exception e) {
            String msg = activity.getResources().getString(R.string.scan_excp_adapter_init);
            Log.e(TAG, msg, e);
            throw new ScanAdapterException(msg, e);
        }
    }

    private static Class<? extends UHFScanAdapter> getScanAdapterClass(
                    Activity activity) throws ClassNotFoundException {
        // An explicit preference takes priority; detection runs only when the preference is
        // auto-detect or unset.
        Class<? extends UHFScanAdapter> clazz = getScanAdapterClassFromPreference(activity);
        if (clazz == null) {
            clazz = UHFScanAdapterCatalogue.guessDevice();
        }
        return clazz;
    }

    private static Class<? extends UHFScanAdapter> getScanAdapterClassFromPreference(
                    Activity activity) throws ClassNotFoundException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // An unset preference reads as auto-detect, the same as choosing auto-detect explicitly.
        String deviceName = prefs.getString(PREF_SCAN_ADAPTER, AUTO_DETECT_TAG);

        if (!(AUTO_DETECT_TAG.equals(deviceName))) {
            // Example: "omd.android.scan.package.NordicId" becomes
            // "omd.android.scan.uhf.NordicIdUHFScanAdapterImpl"; an unknown name throws
            // ClassNotFoundException to the caller.
            deviceName = deviceName.replace(PACKAGE_NAME, UHF_PACKAGE_NAME);
            String className = deviceName + SCAN_ADAPTER_IMPLEMENTATION_SUFFIX;
            Class<? extends UHFScanAdapter> clazz =
                            (Class<? extends UHFScanAdapter>) Class.forName(className);
            Log.i(TAG, "Loaded ScanAdapter implementation class " + className);
            return clazz;
        } else {
            return null;
        }
    }

    public static String getScanAdapterName(
                    Activity activity) throws ScanAdapterException {
        try {
            // Only a ClassNotFoundException from an unloadable preference is mapped here; the
            // returned name may be the UHFScanAdapter interface when the catalogue fell back to
            // it.
            return getScanAdapterClass(activity).getName();
        } catch (ClassNotFoundException e) {
            String msg = activity.getResources().getString(
                            R.string.scan_excp_device_type_not_detected);
            Log.d(TAG, msg, e);
            throw new ScanAdapterException(msg, e);
        }
    }

}
