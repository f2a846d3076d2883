/*
 * Constants the catalogue uses to recognise a NordicId reader and to load its implementation class
 * by name.
 */
package omd.android.scan.uhf;

import omd.android.scan.R;

public interface NordicIdUHFScanAdapter extends UHFScanAdapter {
    /**
     * Matches any model without line breaks, so this entry wins whenever earlier catalogue entries
     * do not.
     */
    public static final String MODEL_PATTERN = ".*";

    public static final String MANUFACTURER_PATTERN = ".*";

    public static final String IMPLEMENTATION_NAME =
                    NordicIdUHFScanAdapter.class.getName() + "Impl";

    public static final String SCAN_PROFILE_NAME = "scanProfileNordicId";

    public static final int SCAN_ADAPTER_LABEL_ID = R.string.RFID_NordicId;

}
