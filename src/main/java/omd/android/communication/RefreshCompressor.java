/*
 * Holds at most one pending refresh in a static slot guarded by TIMER_LOCK. add either creates a
 * task that starts its own Timer, or has the pending task build its replacement with merged flags
 * and the new delay. When a task's timer fires, run passes the flags to the callback under the
 * same lock and empties the slot if that task is still current.
 */
package omd.android.communication;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Coalesces refresh requests: a new request replaces the pending one,
 * merging its parameters and restarting the delay.
 */
class RefreshCompressor extends TimerTask {

    /**
     * Receives the merged flags once the delay passes without a newer request.
     */
    public static interface Callback {
        void onRefreshCompressorExpired(boolean all, boolean neverCheckMobileData, boolean uploadAttachments);
    }

    private static final String TAG = RefreshCompressor.class.getName();

    private static final Object TIMER_LOCK = new Object();
    /**
     * The currently pending task, or null once it has run.
     */
    private static RefreshCompressor timerTask;

    private boolean all;
    private boolean neverCheckMobileData;
    private boolean uploadAttachments;

    private Callback callback;
    private Timer timer;

    /**
     * The delay counts from the latest call, so requests arriving less than synchronizationDelay
     * apart keep postponing the callback.
     */
    public static void add(boolean all, boolean neverCheckMobileData, boolean uploadAttachments,
                           long synchronizationDelay, Callback callback) {
        // all refresh types reset all timeouts
        synchronized (TIMER_LOCK) {
            if (timerTask == null) {
                Log.d(TAG, String.format("Creating new RefreshCompressor with all=%s, neverCheckMobileData=%s, uploadAttachments=%s, delay=%s",
                        all, neverCheckMobileData, uploadAttachments, synchronizationDelay));
                timerTask = new RefreshCompressor(all, neverCheckMobileData, uploadAttachments, synchronizationDelay, callback);
            } else {
                timerTask = timerTask.replace(all, neverCheckMobileData, uploadAttachments, synchronizationDelay, callback);
            }
        }
    }

    private RefreshCompressor(boolean all, boolean neverCheckMobileData, boolean uploadAttachments,
                              long synchronizationDelay, Callback callback) {
        this.all = all;
        this.neverCheckMobileData = neverCheckMobileData;
        this.uploadAttachments = uploadAttachments;
        this.callback = callback;
        this.timer = new Timer();
        // Each task owns its Timer, so replacing a task cancels both the task and that timer.
        this.timer.schedule(this, synchronizationDelay);
    }

    /**
     * The new request's callback replaces the old one.
     */
    private RefreshCompressor replace(boolean all, boolean neverCheckMobileData, boolean uploadAttachments,
                                      long delay, Callback callback) {
        // cancel current task
        this.cancel();
        this.timer.cancel();
        this.timer.purge();

        // merge parameters but always the value which is higher in terms of processing effort
        boolean all_ = all || this.all;
        // Example: pending (all=false, neverCheckMobileData=true, uploadAttachments=true) merged
        // with (true, false, false) gives (true, false, true); neverCheckMobileData stays true
        // only when both requests set it.
        boolean neverCheckMobileData_ = neverCheckMobileData && this.neverCheckMobileData;
        boolean uploadAttachments_ = uploadAttachments || this.uploadAttachments;

        Log.d(TAG, String.format("Replacing existing RefreshCompressor with all=%s->%s, neverCheckMobileData=%s->%s, uploadAttachments=%s->%s, delay=%s",
                this.all, all_, this.neverCheckMobileData, neverCheckMobileData_, this.uploadAttachments, uploadAttachments_, delay));

        // and start over with the effective parameters
        return new RefreshCompressor(all_, neverCheckMobileData_, uploadAttachments_, delay, callback);
    }

    @Override
    public void run() {
        synchronized (TIMER_LOCK) {
            boolean all = this.all;
            boolean neverCheckMobileData = this.neverCheckMobileData;
            boolean uploadAttachments = this.uploadAttachments;

            callback.onRefreshCompressorExpired(all, neverCheckMobileData, uploadAttachments);

            // A task can reach this point after add has already swapped in a successor, and this
            // check keeps that successor in the slot.
            if (timerTask == this) {
                timerTask = null;
            }
        }
    }
}
