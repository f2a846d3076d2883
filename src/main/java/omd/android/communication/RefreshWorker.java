package omd.android.communication;

import android.content.Context;

import omd.android.events.RefreshEvent;
import omd.android.events.RefreshListener;

/**
 * Runs refreshes and notifies subscribed listeners of success or failure.
 */
public interface RefreshWorker {

    void fireRefreshed(RefreshEvent event);

    void fireRefreshFailed();

    void startRefresh(boolean tokenIsFresh);

    void startRefresh(boolean tokenIsFresh, boolean neverCheckMobileData, boolean uploadAttachments);

    /**
     * Returns a boolean result; what it signals is left to the implementation.
     */
    boolean startRefreshNoWait(boolean tokenIsFresh, boolean neverCheckMobileData,
                               boolean uploadAttachments, boolean irrelevantTask);

    void subscribe(RefreshListener refreshListener);

    void unsubscribe(RefreshListener refreshListener);

    void release();

    Context getContext();
}
