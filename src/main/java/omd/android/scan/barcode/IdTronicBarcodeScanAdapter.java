/*
 * Holds the constants the catalogue uses to recognize IdTronic devices and to load the
 * implementation class named after this interface plus an Impl suffix.
 */
package omd.android.scan.barcode;

import omd.android.scan.R;

public interface IdTronicBarcodeScanAdapter extends BarcodeAdapter {
    // Matches devices made by Alps
    String MANUFACTURER_PATTERN = ".*alps*";
    String MODEL_PATTERN = ".*(rlk6735m|ax6737_65_n).*";
    String SCAN_PROFILE_NAME = "barcodeProfileIdTronicC4Red";
    String IMPLEMENTATION_NAME = IdTronicBarcodeScanAdapter.class.getName().concat("Impl");
    int SCAN_ADAPTER_LABEL = R.string.RFID_IdTronic;
}
