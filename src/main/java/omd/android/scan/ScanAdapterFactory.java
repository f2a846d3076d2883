package omd.android.scan;

public class ScanAdapterFactory {

	/** Shared preference key for the scan adapter. */
	public static final String PREF_SCAN_ADAPTER = ScanAdapterFactory.class.getName() + ".scanAdapter";
}
