/*
 * Settings screen that loads the preferences XML, requests the app's runtime permissions each time
 * it starts, and detects credential changes. onStart records the stored username, password, config
 * and host. When back is pressed, these are compared with the stored values, and if any differs
 * ChangeUserActivity is started with the recorded values and this screen finishes.
 */
package omd.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import omd.android.util.Common;
import omd.android.util.PermissionManager;

public class PreferencesActivity extends PreferenceActivity {
	
	static final String TAG = PreferencesActivity.class.getName();

	/**
	 * Snapshot taken in onStart, so these hold the values from before the current editing session.
	 */
	String username;
	String password;	
	String config;	
	String host;	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// API level 33 and above requests the Tiramisu permission set; older levels request
		// ALL_PERMISSIONS.
		if (Build.VERSION.SDK_INT >= 33) {
			PermissionManager.getInstance().requestPermissions(PreferencesActivity.this, PermissionManager.ALL_TIRAMISU_PERMISSIONS);
		} else {
			PermissionManager.getInstance().requestPermissions(PreferencesActivity.this, PermissionManager.ALL_PERMISSIONS);
		}


		Context ctx = getBaseContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");
		// Defaults match those in onBackPressed, so a key that is still unset never counts as a
		// change.
		config = prefs.getString("config", "0");
		host = prefs.getString("host", "");

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		int result = PermissionManager.getInstance().onRequestPermissionsResult(PreferencesActivity.this, requestCode, permissions, grantResults);
		// When the manager returns 1, the user is told about the phone state and fine location
		// permissions.
		if(result == 1) {
			PermissionManager.getInstance().announceTermination(PreferencesActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION});
		}
	}

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    	Boolean changed = false;
    	
    	Context ctx = getBaseContext();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    	String currentUsername = prefs.getString("username", "");
    	String currentPassword = prefs.getString("password", "");
    	String currentConfig = prefs.getString("config", "0");
    	String currentHost = prefs.getString("host", "");
    
    	if(!Common.equalString(currentUsername,  username))
    		changed = true;
    	if(!Common.equalString(currentPassword, password))
    		changed = true;
    	if(!Common.equalString(currentConfig, config))
    		changed = true;
    	if(!Common.equalString(currentHost, host))
    		changed = true;

    	if(changed) {

    		Intent intent = new Intent(PreferencesActivity.this, ChangeUserActivity.class);
    		Bundle b = new Bundle();    
    		// The extras carry the snapshot values, that is the previous settings; the new ones
    		// are still in the shared preferences.
    		b.putString("username", username); 
    		b.putString("password", password); 
    		b.putString("config", config); 
    		b.putString("host", host); 
    		intent.putExtras(b);
    		PreferencesActivity.this.startActivity(intent);							
    		finish();
    	}
    }

}
