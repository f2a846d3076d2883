package omd.android.scan.barcode;

import omd.android.scan.R;

public interface NordicIdBarcodeScanAdapter extends BarcodeAdapter {
    // Matches all devices
    String MANUFACTURER_PATTERN = ".*";
    String MODEL_PATTERN = ".*";
    String SCAN_PROFILE_NAME = "barcodeProfileNordicId";
    String IMPLEMENTATION_NAME = NordicIdBarcodeScanAdapter.class.getName().concat("Impl"); // Find the implementation under the same name
    int SCAN_ADAPTER_LABEL_ID = R.string.RFID_NordicId;
}
