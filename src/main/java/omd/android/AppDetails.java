/*
 * Shows an about screen with the app label, version name and code, a privacy text, the APK's
 * last-modified time and the last synchronization time. A button checks the size of the local
 * database file and asks the user to confirm sending it. On confirmation it starts
 * SendSupportInfoActivity for a result. onActivityResult matches that request code and either
 * reports success and closes the screen or shows an error dialog.
 */
package omd.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import omd.android.db.FlowPreferenceManager;
import omd.android.db.RefreshManager;
import omd.android.util.Common;

/**
 * Application details
 */
public class AppDetails extends Activity {

	final static String TAG = AppDetails.class.getName();

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTitle(R.string.appDetails);

		this.setContentView(R.layout.app_info);

		TextView appNameTextView = (TextView) findViewById(R.id.appNameTextView);
		TextView appVersionTextView = (TextView) findViewById(R.id.appInfoVersion);
		// Despite its name this is the installation-date view; it is hidden on both the success
		// and the failure path below.
		TextView done = (TextView) findViewById(R.id.appInfoInstallationDate);
		TextView appInfoUpdated = (TextView) findViewById(R.id.appInfoUpdateDate);
		// get PackageManager
		PackageManager packageManager = this.getPackageManager();
		try {
			ComponentName thisActivity = new ComponentName(this.getBaseContext(), AppDetails.class);
			PackageInfo appPackageInfo = packageManager.getPackageInfo(thisActivity.getPackageName(), 0);
			ApplicationInfo marketInfo = packageManager.getApplicationInfo(thisActivity.getPackageName(), 0);
			// labelRes is a resource id; if it cannot be resolved, the exception jumps to the
			// catch, and the version, privacy text and update date are left unset.
			String applicationName = this.getResources().getString(marketInfo.labelRes);
			if (Common.isNotEmpty(applicationName)) {
				appNameTextView.setText(applicationName);
			}

			appVersionTextView.setText(appPackageInfo.versionName + " " + "(Build " + appPackageInfo.versionCode + ")");

			// Reused below as the single format argument for the update date.
			Object[] arguments = new Object[1];

			// privacy statement
			Object[] arguments2 = new Object[1];
			Resources resources = this.getResources();
			{
				TextView t = (TextView) findViewById(R.id.textViewPrivacyText);
				// A stored privacyStatementUrl preference takes precedence; the bundled URL string
				// is only the fallback.
				arguments2[0] = FlowPreferenceManager.getStringValue(this, "privacyStatementUrl", resources
						.getString(R.string.appInfoPrivacyUrl));
				t.setText(String.format(resources.getString(R.string.appInfoPrivacyText), arguments2));
			}

			// updated
			done.setVisibility(View.GONE);
			String updateFormat = resources.getString(R.string.appInfoUpdated);

			// The time comes from the APK file's modification time via getLastUpdated.
			arguments[0] = Common.getDateTimeString(resources, new Date(getLastUpdated(marketInfo)), false);
			appInfoUpdated.setText(String.format(updateFormat, arguments));
		} catch (Throwable e) {
			// Any failure while reading package data hides both date rows rather than showing
			// partial values.
			done.setVisibility(View.GONE);
			appInfoUpdated.setVisibility(View.GONE);
		}

		TextView lastSynchronizationTimeDate = (TextView) this.findViewById(R.id.lastSynchronization);
		TextView lastSynchronizationTimeDateValue = (TextView) this.findViewById(R.id.lastSynchronizationTimeDate);
		if (lastSynchronizationTimeDate != null && lastSynchronizationTimeDateValue != null) {
			Date lastSynchronization = RefreshManager.getLastSynchronization(this);
            // A time of -1 is treated as never synchronized.
            if (lastSynchronization.getTime() != -1) {
				Object[] arguments = new Object[2];
				Resources resources = this.getResources();
                String format = resources.getString(R.string.lastSynchronizationTimeDate);
				// The format string takes the time first, then the date.
				arguments[0] = Common.getTimeString(resources, lastSynchronization);
				arguments[1] = Common.getDateString(resources, lastSynchronization, true, false);
                lastSynchronizationTimeDateValue.setText(String.format(format, arguments));
            } else {
                // if the user has not synchronized, hide the value text view
                lastSynchronizationTimeDateValue.setVisibility(View.GONE);
            }
        }

		Button sInfo = (Button) this.findViewById(R.id.sendSupportInfo);
		sInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Context ctx = AppDetails.this;
				final AlertDialog.Builder builder = new AlertDialog.Builder(AppDetails.this);

				try {
					// Only the database named omd-mobile.db is checked; its size is shown so the
					// user can judge the upload before confirming.
					final File file = ctx.getDatabasePath("omd-mobile.db");
					if (!file.exists()) {
						// The duration value 1 equals Toast.LENGTH_LONG.
						Toast.makeText(ctx, getResources().getString(R.string.errorAcessingDbFile), 1).show();
						return;
					}
					final String text;
					final float size = file.length();
					// Sizes above 1 MiB are shown in MB, others in KB with pattern 0.#. For
					// example, 3,145,728 bytes gives 3 MB and 512,000 bytes gives 500 KB. Exactly
					// 1,048,576 bytes is not above the limit, so it shows as 1024 KB.
					if (size > (1024 * 1024F)) {
						text = Common.format(size / (1024 * 1024F), "0.#") + " MB";
					} else {
						text = Common.format(size / (1024F), "0.#") + " KB";
					}

					builder.setMessage(getResources().getString(R.string.sendingLargeFile, text));
					builder.setPositiveButton(getResources().getString(R.string.okButton), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							Intent i = new Intent(AppDetails.this, SendSupportInfoActivity.class);
							// The extra carries the string resource id, not the text itself.
							i.putExtra("text",R.string.waitSend);
							// The outcome arrives in onActivityResult, matched by
							// SEND_REQUEST_CODE.
							startActivityForResult(i, SendSupportInfoActivity.SEND_REQUEST_CODE);
						}
					});

					builder.setNegativeButton(getResources().getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
						}
					});

					builder.show();
					return;

				} catch (Exception e1) {
					// Failures are only logged; no dialog or toast is shown.
					Log.e(TAG, e1.getMessage());
				}
			}
		});

	}

	/**
	 * Returns File.lastModified of the installed APK path; a path that cannot be read yields 0.
	 */
	public long getLastUpdated(ApplicationInfo apInfo) {
		String sourceDir = apInfo.sourceDir;
		File f = new File(sourceDir);

		return f.lastModified();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the low 16 bits are compared, so the code still matches if higher bits are set on
		// the returned request code; SEND_REQUEST_CODE fits in 16 bits.
		if ((requestCode & 0xFFFF) == SendSupportInfoActivity.SEND_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, this.getResources().getString(R.string.finished), 1).show();
				// On success the details screen closes right after the toast.
				finish();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getResources().getString(R.string.error));
				// Not cancelable, so the user must press OK to dismiss it.
				builder.setCancelable(false);
				builder.setPositiveButton(getResources().getString(R.string.okButton), null);
				builder.show();
			}
		}
	}
}
