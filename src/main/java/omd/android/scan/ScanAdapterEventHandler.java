package omd.android.scan;

import java.util.Set;

/**
 * Callbacks a scan adapter uses to report device state and scan results back to its hosting
 * activity.
 */
public interface ScanAdapterEventHandler {

    /**
     * Handles preparation step complete callback from scan adapter.
     * This handler gives the activity the opportunity to update its UI and possibly
     * prompt the user about the next step, such as pressing the Scan trigger key
     * or button.
     */
    void onScanDeviceReady();

    /**
     * Handles scan complete callback from scan adapter. This handler gives the
     * activity the opportunity to decide which subset of IDs it wants to handle
     * at this time.
     *
     * @param codes Set of scan codes
     */
    void onScanComplete(Set<String> codes);

    /**
     * Handles calling exception from scan adapter. The scan adapter implementation
     * should catch and call this method when it encounters an exception in validation,
     * preparation or execution.
     *
     * @param ex Exception reference
     */
    void onScanAdapterException(Exception ex);

    /**
     * Handles cancelled scan device selection. Once the activity is notified, it
     * may take some action, such as disabling its scan button.
     */
    void onScanDevicePrepareCancelled();

    /**
     * Get the scan profile name from the scan adapter preferences.
     *
     * @return String value of scan profile preference.
     */
    String getScanProfilePreference();

    /**
     * When the scan hardware is pressed and the scan adapter trigger
     * preference is enabled, simulate user interaction with the app,
     * such as pressing a scan button.
     */
    void onScanTrigger();

    /**
     * Called when scan has been paused by the scan adapter. This
     * scenario is defined as "gone into the background." For example,
     * when the user presses the Home button, the activity should take
     * action to pause the scan preparation.
     */
    void onScanPaused();

    /*
     * Called when scan adapter has been successfully destroyed.
     */
    void onScanAdapterDestroyed();
}
