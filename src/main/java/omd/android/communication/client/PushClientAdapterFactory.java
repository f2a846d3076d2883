/*
 * Picks the push adapter for a manager: the asynchronous or the blocking MQTT adapter, chosen by
 * the mqttAsyncClient preference, which defaults to true.
 */
package omd.android.communication.client;

import android.content.Context;

import java.util.logging.Level;

import omd.android.db.FlowPreferenceManager;
import omd.android.db.ParameterManager;
import omd.android.db.StatusManager;
import omd.android.util.Common;

public class PushClientAdapterFactory {
	
	private static final String TAG = PushClientAdapterFactory.class.getName();
	
	public static PushClientAdapter getInstance(PushClientManager manager)
	{	
		final Context context = manager.getContext();
		final String lastUpdate = ParameterManager.getStringValue(context, "lastUpdate", null);

		// Until a lastUpdate value exists and some status is stored, this logs a warning and
		// returns null, so callers must handle a missing adapter.
		if (!Common.isEmpty(lastUpdate) && StatusManager.hasAnyStatus(context))	{
			final boolean async = FlowPreferenceManager.getBooleanValue(context, "mqttAsyncClient", true);
			if(async)
			{
				return new MQTTAsyncClientAdapter(manager);
			}
			else
			{
				return new MQTTClientAdapter(manager);
			}	
		}
		else	{
			Common.log(context, Level.WARNING, TAG,  "No download done yet. Push client adapter will not be initialized.");
			return null;
		}
	}
}
