/*
 * On any received broadcast, deletes the task detail text through the notification manager from
 * CommunicationService, and releases that manager in a finally block even if the deletion throws.
 */
package omd.android.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import omd.android.communication.CommunicationService;
import omd.android.communication.OmdNotificationManager;

public class NotificationWipeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final OmdNotificationManager notificationManager = CommunicationService.getInstance(context, this);
		try {
			notificationManager.deleteTaskDetailText();
		} finally {
			notificationManager.release();
		}
	}
}
