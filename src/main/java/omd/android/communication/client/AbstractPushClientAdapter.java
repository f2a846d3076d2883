/*
 * Base for push client adapters. It keeps the manager and its context, turns incoming ping,
 * send-database and refresh requests into calls on that manager, and gives subclasses checks for
 * network and stored status before they connect.
 */
package omd.android.communication.client;

import android.content.Context;
import android.util.Log;

import omd.android.db.StatusManager;

public abstract class AbstractPushClientAdapter implements PushClientAdapter {

	private static final String TAG = AbstractPushClientAdapter.class.getName();
	private Context context;
	private PushClientManager clientManager;
	
	/**
	 * The context is read from the manager once here; a later setClientManager does not replace
	 * it.
	 */
	AbstractPushClientAdapter(PushClientManager manager)	{	
		this.context = manager.getContext();
		this.clientManager = manager;
	}
	
	public PushClientManager getClientManager()	{
		return this.clientManager;
	}

	public void setClientManager(PushClientManager manager) {
		this.clientManager = manager;
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void onPingRequest() {		
		getClientManager().sendLocation();
	}
	
	@Override
	public void onSendDbRequest() {		
		getClientManager().sendDb();
	}
	
	@Override
	public void onRefreshRequest() {		
		getClientManager().performRefresh();
	}
	
	/**
	 * Asks the manager and logs a warning only when it reports no network.
	 */
	protected boolean isNetworkAvailable()	{
		final boolean result = getClientManager().isNetworkAvailable();
		if(!result)	{
			Log.w(TAG, "Push Client found that network is not available.");
		}
		return result;
	}

	/**
	 * True once any status is stored for this context.
	 */
	protected boolean isSettingsAvailable()	{
		return StatusManager.hasAnyStatus(getContext());
	}
}
