/*
 * Pairs each supported scanner implementation class with a label resource and regexes for the
 * device model and manufacturer, and resolves which class fits the running device. guessDevice
 * tries the model, then the manufacturer, then the NordicId entry. Each lookup walks the entries
 * in declaration order and returns the first whose pattern matches the whole string. Because the
 * NordicId model pattern is .*, any non-null model without line breaks resolves at the model step,
 * and IdTronic wins only by being declared first.
 */
package omd.android.scan.barcode;

import android.os.Build;

/**
 * Enum holding tuples for different barcode adapter implementations. Used to find
 * a corresponding implementation for a given Device.
 */
public enum BarcodeAdapterCatalogue {
    IdTronicC4Red(
            IdTronicBarcodeScanAdapter.IMPLEMENTATION_NAME,
            IdTronicBarcodeScanAdapter.SCAN_ADAPTER_LABEL,
            IdTronicBarcodeScanAdapter.MODEL_PATTERN,
            IdTronicBarcodeScanAdapter.MANUFACTURER_PATTERN),
    NordicIdEXA51(
            NordicIdBarcodeScanAdapter.IMPLEMENTATION_NAME,
            NordicIdBarcodeScanAdapter.SCAN_ADAPTER_LABEL_ID,
            NordicIdBarcodeScanAdapter.MODEL_PATTERN,
            NordicIdBarcodeScanAdapter.MANUFACTURER_PATTERN);


    private final int labelId;
    private final Class<? extends BarcodeAdapter> implementation;
    private final String manufacturerPattern;
    private final String modelPattern;

    BarcodeAdapterCatalogue(String implementation, int scanAdapterLabel, String modelPattern, String manufacturerPattern) {
        Class<? extends BarcodeAdapter> c;
        try {
            c = (Class<? extends BarcodeAdapter>) Class.forName(implementation);
        } catch (ClassNotFoundException e) {
            // With no class of that name, the entry holds the BarcodeAdapter interface itself, so
            // the factory's constructor lookup fails and reports an init error.
            c = BarcodeAdapter.class;
        }
        this.implementation = c;
        this.labelId = scanAdapterLabel;
        this.manufacturerPattern = manufacturerPattern;
        this.modelPattern = modelPattern;
    }

    public static Class<? extends BarcodeAdapter> guessDevice() {
        Class<? extends BarcodeAdapter> adapter;
        adapter = getImplementationForModel(Build.MODEL);
        if (adapter != null) return adapter;

        adapter = getImplementationForManufacturer(Build.MANUFACTURER);
        if ( adapter != null) return adapter;

        return getDefaultImplementation();
    }

    public static Class<? extends BarcodeAdapter> getImplementationForManufacturer(String manufacturer) {
        if (manufacturer == null) return null;
        for (BarcodeAdapterCatalogue sa : BarcodeAdapterCatalogue.values()) {
            if (manufacturer.matches(sa.getManufacturerPattern())) {
                return sa.getImplementation();
            }
        }
        return null;
    }

    public static Class<? extends BarcodeAdapter> getImplementationForModel(String model) {
        if (model == null) return null;
        for (BarcodeAdapterCatalogue sa : BarcodeAdapterCatalogue.values()) {
            // Whole-string match: model rlk6735m matches the IdTronic pattern
            // .*(rlk6735m|ax6737_65_n).*, so the IdTronic class is returned before NordicId is
            // checked.
            if (model.matches(sa.getModelPattern())) {
                return sa.getImplementation();
            }
        }
        return null;
    }

    public static int getLabelIdForImplementation(Class<? extends BarcodeAdapter> impl) {
        // Returns 0 for null or for a class that no entry holds; otherwise it returns the label of
        // the first entry whose class matches.
        if (impl == null) return 0;
        for (BarcodeAdapterCatalogue sa : BarcodeAdapterCatalogue.values()) {
            if (impl.equals(sa.getImplementation())) {
                return sa.getLabel();
            }
        }
        return 0;
    }

    public static Class<? extends BarcodeAdapter> getDefaultImplementation() {
        // Never null: the NordicId entry always holds some class, at worst the interface.
        return BarcodeAdapterCatalogue.NordicIdEXA51.getImplementation();
    }

    /**
     * Returns the android string resource id for this barcode adapter implementation.
     */
    public int getLabel() {
        return labelId;
    }

    /**
     * Returns the java class implementing this barcode adapter.
     */
    public Class<? extends BarcodeAdapter> getImplementation() {
        return implementation;
    }

    public String getManufacturerPattern() {
        return manufacturerPattern;
    }

    public String getModelPattern() {
        return modelPattern;
    }
}
