/*
 * Constants the catalogue uses to recognise an IdTronic reader from the device model or
 * manufacturer, and to load its implementation class by name.
 */
package omd.android.scan.uhf;

import omd.android.scan.R;

public interface IdTronicUHFScanAdapter extends UHFScanAdapter {
    public static final String MODEL_PATTERN = ".*(rlk6735m|ax6737_65_n).*";

    public static final String MANUFACTURER_PATTERN = ".*alps*";

    /**
     * Resolved with Class.forName, so a class with exactly this name must exist.
     */
    public static final String IMPLEMENTATION_NAME =
                    IdTronicUHFScanAdapter.class.getName() + "Impl";

    public static final String SCAN_PROFILE_NAME = "scanProfileIdTronicC4Red";

    public static final int SCAN_ADAPTER_LABEL = R.string.RFID_IdTronic;
}
