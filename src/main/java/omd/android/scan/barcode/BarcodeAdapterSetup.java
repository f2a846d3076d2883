package omd.android.scan.barcode;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects named profile settings and applies them to the adapter in a subclass-defined way.
 */
public abstract class BarcodeAdapterSetup {
    private static final String TAG = BarcodeAdapterSetup.class.getName();

    protected BarcodeAdapter barcodeAdapter;
    protected Map<String, Object> profile = new HashMap<>();

    BarcodeAdapterSetup(BarcodeAdapter barcodeAdapter) throws Exception {
        this.barcodeAdapter = barcodeAdapter;
    }

    /**
     * Maps boxed Java objects to their primitive types, e.g. an Integer value to int.class.
     * Other objects yield their own class.
     */
    protected Class<?> primitiveClassOf(Object param) {
        // Lets reflective method lookups match primitive parameters; null input throws
        // NullPointerException at getClass.
        if (param instanceof Integer) return int.class;
        if (param instanceof Long) return long.class;
        if (param instanceof Double) return double.class;
        if (param instanceof Boolean) return boolean.class;
        // Other types are returned as they are.
        return param.getClass();
    }

    public boolean hasProfile() {
        return !this.profile.isEmpty();
    }

    public void put(String tag, Object value) {
        this.profile.put(tag, value);
    }

    public abstract void putDefault();

    public void clear() {
        this.profile.clear();
    }

    public abstract void apply() throws Exception;
}
