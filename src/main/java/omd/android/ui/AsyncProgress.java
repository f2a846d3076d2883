/*
 * Shows a non-cancelable horizontal dialog with range 0 to 100 and runs callback.execute on
 * AsyncTask's shared thread pool. The result or exception is posted to the main looper, which
 * closes the dialog and re-enables the view before calling onSuccess or onFailure. setProgress may
 * be called from the worker: it records the value and posts the dialog update.
 */
package omd.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Runs an AsyncProgressCallback in the background behind a progress dialog. The view passed in is
 * disabled while the job runs, so a second press cannot start it twice.
 */
public class AsyncProgress implements Progress {

	private final AsyncProgressCallback callback;
	private final View view;
	private final ProgressDialog dialog;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile, so getProgress on any thread sees the worker's latest setProgress.
	 */
	private volatile int progress;

	public AsyncProgress(Context context, AsyncProgressCallback callback, View view) {
		this.callback = callback;
		this.view = view;
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
	}

	/**
	 * Must be called on the main thread, because it disables the view and shows the dialog
	 * directly.
	 */
	public AsyncProgress go() {
		if (view != null) {
			view.setEnabled(false);
		}
		dialog.show();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final int result = callback.execute(AsyncProgress.this);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// finished runs first, so onSuccess sees the view enabled again and
							// may start another job.
							finished();
							callback.onSuccess(result);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							finished();
							callback.onFailure(e);
						}
					});
				}
			}
		});
		return this;
	}

	private void finished() {
		dismiss();
		if (view != null) {
			view.setEnabled(true);
		}
	}

	public void dismiss() {
		// The check lets a caller's dismiss() and the later finished() both run without dismissing
		// twice.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void setProgress(final int progress) {
		this.progress = progress;
		handler.post(new Runnable() {
			@Override
			public void run() {
				dialog.setProgress(progress);
			}
		});
	}

	@Override
	public int getProgress() {
		return progress;
	}
}
