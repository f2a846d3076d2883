package omd.android.ui;

/**
 * Receives the service object id of a task on the main thread; null or empty when it has none.
 */
public interface ServiceObjectCallback {
	/**
	 * Runs on the main thread, so views may be touched here.
	 */
	void onResult(String serviceObjectId);
}
