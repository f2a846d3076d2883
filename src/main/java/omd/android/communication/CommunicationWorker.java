/*
 * Runs as background work that starts CommunicationService as a foreground service, passing along
 * the "action" string from the work's input data.
 */
package omd.android.communication;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import omd.android.util.Common;

public class CommunicationWorker extends Worker {
	
	private static final String TAG = CommunicationWorker.class.getName();
	

	public CommunicationWorker(Context applicationContext, WorkerParameters parameters) {
		super(applicationContext, parameters);
	}

	@Override
	public Result doWork() {
		try {
			// This is null when the input has no "action" key, and the intent is then sent without
			// an action.
			String action = getInputData().getString("action");
			Context context = getApplicationContext();
			Intent service = new Intent(context, CommunicationService.class);
			service.setAction(action);
			ContextCompat.startForegroundService(context, service);
			return Result.success();
		} catch (Exception e) {
			// Any exception is logged and the work is marked failed, which WorkManager does not
			// retry.
			Log.w(TAG, Common.getStackTrace(e));
			return Result.failure();
		}
	}
}
