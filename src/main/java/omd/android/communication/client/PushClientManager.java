/*
 * Services a push adapter needs from its host: the Android context, a network check, the actions
 * run on incoming requests (send location, send database, refresh), state notification and push
 * lifecycle control.
 */
package omd.android.communication.client;

import android.content.Context;

import java.util.Map;

public interface PushClientManager {

	PushClientState getPushClientState();

	void notifyPushClientState(PushClientState state, String message,
			Map<String, Object> properties);

	void sendMessage(String message);

	void sendKeepAlive();

	void sendDb();

	void sendLocation();

	void performRefresh();

	boolean isNetworkAvailable();
	
	void closePush();

	boolean openPush();
	
	void release();
		
	Context getContext();
	
	
    /**
     * connect PushClient
     */
	void connectPush();

    /**
     * close connection
     */
	void disconnectPush();
}
