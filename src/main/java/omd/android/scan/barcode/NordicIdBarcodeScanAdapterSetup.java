/*
 * Pushes a profile of reader settings held by the superclass into a NurApi and stores them on the
 * device. The constructor requires a NordicIdBarcodeScanAdapterImpl, takes that adapter's api, and
 * applies the profile at once if it has entries. apply turns each key into a call to the matching
 * setSetup<Key> method, found by reflection. Before that lookup it rewrites "autotune" into an
 * AutotuneSetup and converts "txPower" in mW into a "txLevel" with findTxLevel. Bad keys or values
 * are reported to the adapter's handler on the UI thread and skipped, and storeSetup(1) runs once
 * all keys are done.
 */
package omd.android.scan.barcode;

import android.util.Log;

import com.nordicid.nurapi.AutotuneSetup;
import com.nordicid.nurapi.NurApi;
import com.nordicid.nurapi.NurApiException;
import com.nordicid.nurapi.NurRespDevCaps;
import com.nordicid.nurapi.R;

import java.io.IOException;
import java.io.InvalidClassException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import omd.android.scan.ScanAdapterException;

public class NordicIdBarcodeScanAdapterSetup extends BarcodeAdapterSetup {
    /**
     * Reader API taken from the adapter in the constructor; apply and findTxLevel both call
     * through it.
     */
    public NurApi api;

    public NordicIdBarcodeScanAdapterSetup(BarcodeAdapter barcodeScanAdapterNordic) throws Exception {
        super(barcodeScanAdapterNordic);
        this.api = null;

        // BarcodeScanAdapterNordic prerequisites:
        if (!(barcodeScanAdapterNordic instanceof NordicIdBarcodeScanAdapterImpl)) {
            throw new InvalidClassException("Instance of scanAdapter is of unsupported class '" + barcodeScanAdapterNordic.getClass() + "'.");
        }

        // Must be set before apply runs, because apply invokes every setter on this object.
        this.api = ((NordicIdBarcodeScanAdapterImpl)barcodeScanAdapterNordic).api;

        // An empty profile leaves the device untouched and skips storeSetup as well.
        if (! this.profile.isEmpty()){
            apply();
        }
    }

    public final void apply() throws NurApiException, IOException, IllegalAccessException, TimeoutException, ScanAdapterException {
        final BarcodeAdapter finAdapter = this.barcodeAdapter;
        final NurApi finApi = this.api;

        Class cls = finApi.getClass();
        Set<String> keys = profile.keySet();
        for (String key : keys) {
            Object value = profile.get(key);

            // process some special cases:
            if ("autotune".equals(key)){
                AutotuneSetup autotuneSetup = new AutotuneSetup();
                // Only a real Boolean true selects mode 3; the string "true" or any other value
                // gives mode 0.
                autotuneSetup.mode = (value instanceof Boolean && value.equals(true)) ? 3 : 0;
                autotuneSetup.thresholddBm = -10;
                value = autotuneSetup;
            } else if ("txPower".equals(key)) {
                String strVal = value.toString();
                int txLevel = -1;
                try {
                    // A non-numeric txPower makes Integer.valueOf throw, which aborts the whole
                    // apply. A negative result from findTxLevel is raised to level 0.
                    txLevel = this.findTxLevel(Integer.valueOf(strVal));
                    if (txLevel < 0) {
                        txLevel = 0;
                    }
                } catch (NumberFormatException ex) {
                    final String msg = String.format(finAdapter.getActivity().getResources().getString(R.string.scan_excp_power_invalid_numeric), strVal);
                    Log.e("omd.android.scan.barcode.NordicIdBarcodeScanAdapterSetup", msg, ex);
                    throw new ScanAdapterException(msg, ex);
                }
                value = txLevel;
                // Renaming the key makes the setter lookup below target setSetupTxLevel instead of
                // a txPower setter.
                key = "txLevel";
            }

            // try to write setting to NordicID API:
            Log.d("omd.android.scan.barcode.NordicIdBarcodeScanAdapterSetup", "Setup " + key + "=" + value.toString());
            // Builds the setter name from the key, e.g. "inventoryQ" gives "setSetupInventoryQ".
            String methodName = "setSetup" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            try {
                Method method = null;
                try {
                    // First looks for a setter taking the type primitiveClassOf gives for the
                    // value, then falls back to the value's own class, e.g. AutotuneSetup.
                    method = cls.getMethod(methodName, primitiveClassOf(value));
                } catch (NoSuchMethodException ex0) {
                    try {
                        method = cls.getMethod(methodName, value.getClass());
                    } catch (NoSuchMethodException ex1) {
                        final String msg = String.format(finAdapter.getActivity().getResources().getString(R.string.scan_excp_invalid_setup_key), key);
                        // The handler is called on the UI thread, and the loop goes on, so one
                        // unknown key does not stop the others.
                        finAdapter.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finAdapter.getHandler().onScanAdapterException(new ScanAdapterException(msg));
                            }
                        });
                        Log.e("omd.android.scan.barcode.NordicIdBarcodeScanAdapterSetup", msg, ex1);
                        continue;
                    }
                }

                try {
                    // InvocationTargetException wraps whatever the setter threw; that value is
                    // reported and skipped like an unknown key.
                    method.invoke(finApi, value);
                } catch (InvocationTargetException ex) {
                    final String msg = String.format(finAdapter.getActivity().getResources().getString(R.string.scan_excp_invalid_setup_value), value, key);
                    finAdapter.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finAdapter.getHandler().onScanAdapterException(new ScanAdapterException(msg));
                        }
                    });
                    Log.e("omd.android.scan.barcode.NordicIdBarcodeScanAdapterSetup", msg, ex);
                    continue;
                }
            } catch (Exception ex) {
                Log.e("omd.android.scan.barcode.NordicIdBarcodeScanAdapterSetup", "Exception occurred while writing ScanAdapter setting to API.", ex);
                // Any other failure, such as IllegalAccessException, ends the loop, so later keys
                // and storeSetup are never reached.
                throw ex;
            }
        }

        // persist the applied settings:
        finApi.storeSetup(1);
    }

    /**
     * Replaces all settings; apply must be called for them to reach the device.
     */
    public final void putDefault() {
        // Clearing first removes keys the defaults do not set. The defaults give txLevel directly,
        // so apply does no mW conversion for them.
        this.profile.clear();
        this.profile.put("regionId", 0);
        this.profile.put("txLevel", 0);
        this.profile.put("linkFreq", 160000);
        this.profile.put("rxDecoding", 0);
        this.profile.put("txModulation", 0);
        this.profile.put("inventoryQ", 0);
        this.profile.put("inventoryRounds", 0);
        this.profile.put("inventorySession", 0);
        this.profile.put("inventoryTarget", 0);
        this.profile.put("antennaMask", 3);
        this.profile.put("autotune", Boolean.TRUE);
    }

    /**
     * Counts attenuation steps from maximum power until the computed power no longer exceeds
     * limitMw. Example with maxTxmW 500, maxTxdBm 27, txAttnStep 1 and a limit of 100: levels 0 to
     * 6 give 501 to 126 mW, and level 7 gives 20 dBm = 100 mW, so it returns 7. If the limit is
     * already at or above maxTxmW, the loop never runs and the result is -1.
     */
    public final int findTxLevel(int limitMw) {
        int result = -1;
        try {
            NurRespDevCaps devCaps = this.api.getDeviceCaps();
            int maxPowerMw = devCaps.maxTxmW;
            // step down the TX level until the resulting power is within the limit
            while (limitMw < maxPowerMw) {
                // The pre-increment makes the first pass compute level 0, which is full power,
                // before any attenuation.
                int sVal = devCaps.maxTxdBm - (++result * devCaps.txAttnStep);
                maxPowerMw = (int)Math.round(Math.pow(10.0d, sVal / 10.0d));
            }
            Log.d("omd.android.scan.barcode.NordicIdBarcodeScanAdapterSetup", String.format("Found TX-level %d (%d mW) for given limit of %d mW.", Integer.valueOf(result), Integer.valueOf(maxPowerMw), Integer.valueOf(limitMw)));
        } catch (Exception ex) {
            Log.e("omd.android.scan.barcode.NordicIdBarcodeScanAdapterSetup", String.format("Can't determine scan TX-level for %d mW.", Integer.valueOf(limitMw)), ex);
        }
        // A return of -1 means either no stepping was needed or reading the device caps failed; in
        // both cases the exception is only logged.
        return result;
    }
}
