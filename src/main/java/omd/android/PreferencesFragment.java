/*
 * Fragment form of the settings screen: it loads the same preferences XML inside its own layout,
 * requests runtime permissions on start and snapshots the four connection settings.
 * checkForChanges runs from onStop, hasUnsavedChanges and onBackPressed, the last two being public
 * for the host to call. Each run compares the stored values with the snapshot, and any difference
 * launches ChangeUserActivity with the old values and finishes the host activity.
 */
package omd.android;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import omd.android.util.Common;
import omd.android.util.PermissionManager;

public class PreferencesFragment extends PreferenceFragment {

    static final String TAG = PreferencesFragment.class.getName();

    private String username;
    private String password;
    private String config;
    private String host;

    /**
     * Once set to true it is never cleared for this fragment instance.
     */
    private boolean hasChanges = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_preferences, container, false);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // API level 33 and above requests the Tiramisu permission set; older levels request
        // ALL_PERMISSIONS.
        if (Build.VERSION.SDK_INT >= 33) {
            PermissionManager.getInstance().requestPermissions(getActivity(), PermissionManager.ALL_TIRAMISU_PERMISSIONS);
        } else {
            PermissionManager.getInstance().requestPermissions(getActivity(), PermissionManager.ALL_PERMISSIONS);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Snapshot retaken on every start, so changes are measured against the values present when
        // the fragment last became visible.
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        config = prefs.getString("config", "0");
        host = prefs.getString("host", "");
        
        Log.d(TAG, "PreferencesFragment started, saved initial state");
    }
    
    @Override
    public void onStop() {
        // Leaving the screen by any route runs the check, not only a back press.
        super.onStop();
        // Check for changes when the fragment is stopped
        checkForChanges();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int result = PermissionManager.getInstance().onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults);
        if(result == 1) {
            PermissionManager.getInstance().announceTermination(getActivity(), 
                new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION});
        }
    }

    private void checkForChanges() {
        // Same defaults as the snapshot, so an unset key compares equal; any one of the four
        // values differing counts as a change.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String currentUsername = prefs.getString("username", "");
        String currentPassword = prefs.getString("password", "");
        String currentConfig = prefs.getString("config", "0");
        String currentHost = prefs.getString("host", "");

        // Check if any values changed
        if (!Common.equalString(currentUsername, username) ||
            !Common.equalString(currentPassword, password) ||
            !Common.equalString(currentConfig, config) ||
            !Common.equalString(currentHost, host)) {
            
            hasChanges = true;
            handlePreferenceChanges();
        }
    }

    private void handlePreferenceChanges() {
        Log.d(TAG, "Preferences have changed, launching ChangeUserActivity");
        
        // The extras carry the snapshot values, that is the settings from before the edit.
        Intent intent = new Intent(getActivity(), ChangeUserActivity.class);
        Bundle b = new Bundle();
        b.putString("username", username);
        b.putString("password", password);
        b.putString("config", config);
        b.putString("host", host);
        intent.putExtras(b);
        
        getActivity().startActivity(intent);
        // Finishing the host activity closes the settings screen after the hand-off.
        getActivity().finish();
    }

    // Checks for unsaved changes
    public boolean hasUnsavedChanges() {
        checkForChanges();
        // With changes present this also launches ChangeUserActivity as a side effect, not only
        // reports them.
        return hasChanges;
    }
    
    // Handles back button presses
    public void onBackPressed() {
        // A change found here likewise starts ChangeUserActivity and finishes the host.
        checkForChanges();
    }
}
