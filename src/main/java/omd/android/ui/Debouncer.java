package omd.android.ui;

import android.os.SystemClock;

/**
 * One instance shared by all buttons: start() answers false for a tap that follows the last
 * accepted one within INTERVAL ms, so a repeated tap is handled only once.
 */
public class Debouncer {

	private static final long INTERVAL = 1000;

	private static final Debouncer singleDebouncer = new Debouncer();

	/**
	 * Starts one interval back, so the first tap is accepted even when elapsedRealtime is 0.
	 */
	private long last = -INTERVAL;

	public static Debouncer getSingleDebouncer() {
		return singleDebouncer;
	}

	public synchronized boolean start() {
		// elapsedRealtime keeps counting in sleep and ignores wall-clock changes.
		long now = SystemClock.elapsedRealtime();
		// A clock behind the last tap (a reset clock) counts as a new tap.
		if (now >= last && now - last < INTERVAL) {
			// For example, with last at 5000, a tap at 5999 is refused and one at 6000 is
			// accepted.
			return false;
		}
		last = now;
		return true;
	}
}
