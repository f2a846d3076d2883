package omd.android.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by CommunicationService for connectivity changes; tells it when a network is
 * connected again.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!isNetworkConnected(context)) {
			return;
		}
		final NetworkStateClient client = CommunicationService.getInstance(context, this);
		try {
			client.notifyNetworkAvailable(true);
		} finally {
			client.release();
		}
	}
}
