/*
 * Combines the refresh, cache, notification, network-state and push-client contracts into one
 * provider type.
 */
package omd.android.communication;

import omd.android.communication.client.PushClientManager;

public interface CommunicationProvider extends RefreshWorker, CacheManager, OmdNotificationManager, NetworkStateClient, PushClientManager {

	@Override
	void release();
	
}
