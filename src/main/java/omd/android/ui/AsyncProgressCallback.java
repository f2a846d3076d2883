package omd.android.ui;

/**
 * The job run by AsyncProgress: execute runs off the main thread, and its result or exception is
 * handed to onSuccess or onFailure on the main thread.
 */
public interface AsyncProgressCallback {
	/**
	 * The returned int is passed unchanged to onSuccess.
	 */
	int execute(Progress progress) throws Exception;
	void onSuccess(int result);
	void onFailure(Exception e);
}
