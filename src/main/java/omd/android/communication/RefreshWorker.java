/*
 * Declares a refresh service. Callers start refreshes with force, mobile-data and attachment
 * flags, either queued or through startRefreshNoWait, which returns a boolean. Listeners subscribe
 * to receive the refreshed and failed events that the worker fires.
 */
package omd.android.communication;

import android.content.Context;

import omd.android.events.RefreshEvent;
import omd.android.events.RefreshListener;

public interface RefreshWorker {

    void fireRefreshed(RefreshEvent event);

    void fireRefreshFailed();

    void startRefresh(boolean forceRefresh);

    void startRefresh(boolean forceRefresh, boolean neverCheckMobileData, boolean uploadAttachments);

    boolean startRefreshNoWait(boolean forceRefresh, boolean unused,
                               boolean neverCheckMobileData, boolean uploadAttachments);

    void subscribe(RefreshListener refreshListener);

    void unsubscribe(RefreshListener refreshListener);

    void release();

    Context getContext();
}
