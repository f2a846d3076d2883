package omd.android.ui;

/**
 * Progress of a running job as a percentage from 0 to 100; set from background threads.
 */
public interface Progress {
	/**
	 * Takes 0 to 100. Implementations must accept calls from any thread.
	 */
	void setProgress(int progress);
	int getProgress();
}
