/*
 * Creates the barcode adapter for an activity; in the one-argument form, the handler must itself
 * be that activity. The class comes from the stored scan-adapter preference when it holds a name,
 * otherwise from BarcodeAdapterCatalogue.guessDevice. The class is built through its public
 * no-argument constructor and is then given the activity and the handler, in that order, before it
 * is returned. Failures during creation, including a missing class or constructor, reach the
 * caller as a ScanAdapterException with the init message and the original exception as cause.
 */
package omd.android.scan.barcode;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import omd.android.scan.R;
import omd.android.scan.ScanAdapterEventHandler;
import omd.android.scan.ScanAdapterException;
import omd.android.scan.ScanAdapterFactory;

/**
 * Factory to return the barcode adapter implementation configured by the user or detected
 * automatically from the device model and manufacturer.
 *
 * Currently supported devices and adapter implementation class names:
 * <ul>
 *     <li>NordicId Devices (EXA51):</li>
 *     <li><ul>NordicIdBarcodeScanAdapterImpl</ul></li>
 *     <li>IdTronic Devices (C4):</li>
 *     <li><ul>IdTronicBarcodeScanAdapterImpl</ul></li>
 * </ul>
 */
public class BarcodeAdapterFactory extends ScanAdapterFactory {
    private static final String TAG = BarcodeAdapterFactory.class.getName();

    private static final String AUTO_DETECT_TAG = "auto-detect";
    private static final String BARCODE_ADAPTER_IMPLEMENTATION_SUFFIX = "BarcodeScanAdapterImpl";
    private static final String PACKAGE_NAME = ".package.";
    private static final String BARCODE_PACKAGE_NAME = ".barcode.";

    public static BarcodeAdapter getBarcodeAdapter(ScanAdapterEventHandler handler) throws ScanAdapterException {
        if (!(handler instanceof Activity)) {
            throw new IllegalArgumentException("ScanAdapterEventHandler must be an Activity.");
        }
        Activity activity = (Activity)handler;
        return getBarcodeAdapter(activity, handler);
    }

    public static BarcodeAdapter getBarcodeAdapter(Activity activity, ScanAdapterEventHandler handler) throws ScanAdapterException {
        if (activity == null || handler == null) {
            throw new IllegalArgumentException("Undefined activity or handler.");
        }
        try {
            Class<? extends BarcodeAdapter> implClass = getBarcodeAdapterClass(activity);
            if (implClass == null) {
                // This exception is thrown inside the try, so the catch below rewraps it with the
                // init message.
                String message = activity.getResources().getString(R.string.scan_excp_device_type_not_detected);
                throw new ScanAdapterException(message);
            }
            Object o = implClass.getConstructor().newInstance();
            // An instance of another type yields null instead of an exception.
            if ( !(o instanceof BarcodeAdapter)) {
                return null;
            }
            BarcodeAdapter adapterImpl = (BarcodeAdapter)o;

            // Resolving the label string throws if the adapter's label id is not a valid string
            // resource, and the catch turns that into an init error.
            Log.d(TAG, String.format(
                    "Loaded barcode adapter with label: %s",
                    activity.getResources().getString(adapterImpl.getLabelId())));
            adapterImpl.setActivity(activity);
            adapterImpl.setHandler(handler);
            return adapterImpl;
        } catch (Exception e) {
            String message = activity.getResources().getString(R.string.scan_excp_adapter_init);
            Log.e(TAG, message, e);
            throw new ScanAdapterException(message, e);
        }
    }

    private static Class<? extends BarcodeAdapter> getBarcodeAdapterClass(Activity activity) throws ClassNotFoundException {
        Class<? extends BarcodeAdapter> adapter;
        adapter = getBarcodeAdapterClassFromPreference(activity);
        if (adapter != null) return adapter;

        return BarcodeAdapterCatalogue.guessDevice();
    }

    private static Class<? extends BarcodeAdapter> getBarcodeAdapterClassFromPreference(Activity activity) throws ClassNotFoundException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing preference reads as auto-detect, which sends the caller on to the catalogue
        // guess.
        String scanAdapter = prefs.getString(PREF_SCAN_ADAPTER, AUTO_DETECT_TAG);
        if (!AUTO_DETECT_TAG.equals(scanAdapter)) {
            // Turns the stored value into a class name: for example,
            // omd.android.scan.package.NordicId becomes
            // omd.android.scan.barcode.NordicIdBarcodeScanAdapterImpl. Every .package. occurrence
            // is replaced.
            String className = scanAdapter.replace(PACKAGE_NAME, BARCODE_PACKAGE_NAME);
            className = className + BARCODE_ADAPTER_IMPLEMENTATION_SUFFIX;
            // A stored name with no matching class throws ClassNotFoundException up to the caller
            // instead of falling back to detection.
            Class<? extends BarcodeAdapter> adapterClass = (Class<? extends BarcodeAdapter>)Class.forName(className);
            Log.i(TAG, "Loaded ScanAdapter implementation class " + className);
            return adapterClass;
        }
        return null;
    }

    public static String getBarcodeAdapterName(Activity activity) throws ScanAdapterException {
        try {
            // Returns the class name without instantiating the class, using the same
            // preference-then-catalogue order as getBarcodeAdapter.
            Class<? extends BarcodeAdapter> adapterClass = getBarcodeAdapterClass(activity);
            return adapterClass.getName();
        } catch (ClassNotFoundException e) {
            String message = activity.getResources().getString(R.string.scan_excp_device_type_not_detected);
            Log.d(TAG, message, e);
            throw new ScanAdapterException(message, e);
        }
    }
}
