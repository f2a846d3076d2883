/*
 * Contract between a scanning screen and a UHF reader: the screen supplies its Activity and event
 * handler, forwards its lifecycle calls and activity results, and asks the reader to set up the
 * device and to run timed id scans.
 */
package omd.android.scan.uhf;

import android.app.Activity;
import android.content.Intent;

import omd.android.scan.ScanAdapterEventHandler;
import omd.android.scan.ScanAdapterException;

/**
 * A UHF RFID reader as ScanActivity drives it; the device-specific implementations are found by
 * UHFScanAdapterFactory.
 */
public interface UHFScanAdapter {
    void setHandler(ScanAdapterEventHandler handler);
    ScanAdapterEventHandler getHandler();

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

    void startIdScan(long durationMillis);

    void onActivityResult(int resultCode, Intent data) throws ScanAdapterException;
}
