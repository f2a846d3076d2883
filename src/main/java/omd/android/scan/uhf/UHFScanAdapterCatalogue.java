/*
 * Maps each supported UHF reader to its implementation class, a label resource, and regular
 * expressions for Build.MODEL and Build.MANUFACTURER. Implementation classes are loaded by name
 * when the enum initialises; if a class is missing, the entry falls back to the UHFScanAdapter
 * interface itself. guessDevice tries the model first, then the manufacturer, then the NordicId
 * default. Each lookup scans the constants in declaration order and returns the first match, so
 * IdTronic is tested before NordicId's catch-all patterns.
 */
package omd.android.scan.uhf;

import android.os.Build;

public enum UHFScanAdapterCatalogue {
    IdTronicC4Red(
                    IdTronicUHFScanAdapter.IMPLEMENTATION_NAME,
                    IdTronicUHFScanAdapter.SCAN_ADAPTER_LABEL,
                    IdTronicUHFScanAdapter.MODEL_PATTERN,
                    IdTronicUHFScanAdapter.MANUFACTURER_PATTERN),
    NordicIdEXA51(
                    NordicIdUHFScanAdapter.IMPLEMENTATION_NAME,
                    NordicIdUHFScanAdapter.SCAN_ADAPTER_LABEL_ID,
                    NordicIdUHFScanAdapter.MODEL_PATTERN,
                    NordicIdUHFScanAdapter.MANUFACTURER_PATTERN);

    private final Class<? extends UHFScanAdapter> implementation;

    private final int labelId;

    private final String manufacturerPattern;

    private final String modelPattern;

    private UHFScanAdapterCatalogue(
                    String implementationClassName,
                    int labelId,
                    String modelPattern,
                    String manufacturerPattern) {
        Class<? extends UHFScanAdapter> impl;
        try {
            impl = (Class<? extends UHFScanAdapter>) Class.forName(implementationClassName);
        } catch (ClassNotFoundException e) {
            // The interface has no constructor, so the factory's getConstructor call fails later
            // and reports an adapter-init error.
            impl = UHFScanAdapter.class;
        }
        this.implementation = impl;
        this.labelId = labelId;
        this.manufacturerPattern = manufacturerPattern;
        this.modelPattern = modelPattern;
    }

    public int getLabel() {
        return labelId;
    }

    public Class<? extends UHFScanAdapter> getImplementation() {
        return implementation;
    }

    public String getManufacturerPattern() {
        return manufacturerPattern;
    }

    public String getModelPattern() {
        return modelPattern;
    }

    public static Class<? extends UHFScanAdapter> guessDevice() {
        // Example: model "ax6737_65_n" matches the IdTronic pattern, so the IdTronic
        // implementation is returned without consulting the manufacturer.
        Class<? extends UHFScanAdapter> scanAdapter = getImplementationForModel(Build.MODEL);
        if (scanAdapter == null) {
            scanAdapter = getImplementationForManufacturer(Build.MANUFACTURER);
        }
        return scanAdapter != null ? scanAdapter : getDefaultImplementation();
    }

    public static Class<? extends UHFScanAdapter> getImplementationForManufacturer(
                    String manufacturer) {
        if (manufacturer != null) {
            for (UHFScanAdapterCatalogue type : values()) {
                // String.matches requires the whole string to match, which is why the patterns
                // begin with .*.
                if (manufacturer.matches(type.getManufacturerPattern())) {
                    return type.getImplementation();
                }
            }
        }
        return null;
    }

    public static Class<? extends UHFScanAdapter> getImplementationForModel(String model) {
        if (model != null) {
            for (UHFScanAdapterCatalogue type : values()) {
                if (model.matches(type.getModelPattern())) {
                    return type.getImplementation();
                }
            }
        }
        return null;
    }

    public static int getLabelIdForImplementation(
                    Class<? extends UHFScanAdapter> implementation) {
        if (implementation != null) {
            for (UHFScanAdapterCatalogue type : values()) {
                if (implementation.equals(type.getImplementation())) {
                    return type.getLabel();
                }
            }
        }
        // 0 is never a valid Android resource id; it signals a null or uncatalogued
        // implementation.
        return 0;
    }

    public static Class<? extends UHFScanAdapter> getDefaultImplementation() {
        // Never null, because each constructor stores either the loaded class or the interface.
        return NordicIdEXA51.getImplementation();
    }
}
