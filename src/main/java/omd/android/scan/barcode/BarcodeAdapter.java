/*
 * Declares the contract each device-specific barcode scanner adapter meets: an activity and event
 * handler set before use, device preparation, lifecycle hooks forwarded from the activity, timed
 * ID scans, and results from a device-selection activity. The default scan duration is 3000
 * milliseconds.
 */
package omd.android.scan.barcode;

import android.app.Activity;
import android.content.Intent;

import java.util.Set;

import omd.android.scan.ScanAdapterEventHandler;
import omd.android.scan.ScanAdapterException;

public interface BarcodeAdapter {
    final int DEFAULT_DEVICE_SELECT_REQUEST_CODE = 42799;
    final long DEFAULT_SCAN_DURATION_MILLIS = 3_000;

    void setHandler(ScanAdapterEventHandler handler);
    ScanAdapterEventHandler getHandler();

    Set<String> getEpcs();

    void setActivity(Activity activity);
    Activity getActivity();

    int getLabelId();
    int getDeviceSelectRequestCode();

    void prepareDevice(boolean forceSetup) throws ScanAdapterException;
    String getScanProfileName();

    void onResume();
    void onPause();
    void onStop();
    void onDestroy();

    void pauseScanning();
    void startIdScan(long duration_millis);
    void stopScanning();

    void onActivityResult(int resultCode, Intent data) throws ScanAdapterException;
}
