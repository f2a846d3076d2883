/*
 * Shows a wait screen while calling the server function named by the intent's "call" extra, then
 * finishes with RESULT_OK on success or RESULT_CANCELED on any failure. The call runs in
 * doInBackground of an AsyncTask handed to Common.asyncExecute, and onPostExecute sets the result.
 * call reads connection settings from the default shared preferences and sends an authenticated
 * GET. It treats an empty body, or one containing success="false", as a failure.
 */
package omd.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import omd.android.db.RefreshManager;
import omd.android.util.Base64;
import omd.android.util.Common;

public class WebServiceCallActivity extends Activity {

    static final String TAG = WebServiceCallActivity.class.getName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wait);
        TextView textView = (TextView) findViewById(R.id.waitText);
        // The "text" extra holds a string resource id and defaults to waitSend.
        textView.setText(getIntent().getIntExtra("text", R.string.waitSend));
        try {
            Common.asyncExecute(new AsyncTask<Void, Void, Boolean>() {
                
                protected Boolean doInBackground(Void... arg0) {
                    try {
                        return call(getIntent().getStringExtra("call"));
                    } catch (Exception e) {
                        Log.d(TAG, String.valueOf(e.getMessage()));
                        // The failure message is stored in this activity's intent under
                        // "exception"; returning false leads to RESULT_CANCELED.
                        getIntent().putExtra("exception", e.getMessage());
                        return false;
                    }
                }
                
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        WebServiceCallActivity.this.setResult(RESULT_OK);
                        WebServiceCallActivity.this.finish();
                    } else {
                        WebServiceCallActivity.this.setResult(RESULT_CANCELED);
                        WebServiceCallActivity.this.finish();
                    }
                }
            });            
        } catch (Throwable t) {
            // A throwable raised while scheduling the task is only logged, and nothing finishes
            // the activity in that case.
            Log.w(TAG, Common.getStackTrace(t));            
        }
    }
    
    public boolean call(String call) throws Exception {
        InputStream inputStream = null;        
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String username = preferences.getString("username", null);
            String password = preferences.getString("password", null);
            // config defaults to "-1", which parses to the sentinel and is rejected below.
            String config = preferences.getString("config", "-1");
            String host = preferences.getString("host", null);
            
            if (Common.isEmpty(username)  || Common.isEmpty(config)  || Common.isEmpty(host)) {
                throw new Exception("Incomplete configuration");
            }
            // Non-numeric config also leaves -1, so both cases end in "Unknown configuration".
            int config_int = -1;
            try {
                config_int = Integer.parseInt(config);
            } catch (Exception e) {
                // ignore exceptions
            }
            if (config_int == -1) {
                throw new Exception("Unknown configuration");
            }

            // The function name from the intent is appended to the /Function/ path.
            URL url = RefreshManager.createURL(host, config_int, "/Function/" + call);
            Log.d(TAG, "Calling " + url.toExternalForm());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", 
                    "Basic " + Base64.encodeString(config_int + "." + username + ":" + password));
            // A request id is attached before sending and checked against the response once the
            // input stream has been opened.
            String requestId = Common.addRequestId(connection, "/Function");
            inputStream  = connection.getInputStream();
            Common.checkRequestResponseIds(connection, requestId);
            String result = Common.readString(inputStream, false);

            // The body text becomes the exception message, which doInBackground copies into the
            // "exception" extra.
            if  (Common.isEmpty(result) || result.contains("success=\"false\"")) {
                throw new Exception(result);
            } else {
                return true;                
            }
            
        } catch (Exception e) {
            Log.d(TAG, Common.getStackTrace(e));
            // Rethrown after logging so that doInBackground can record the message.
            throw e;
        } finally {
            // The stream is closed on every path, and errors from closing are ignored so they
            // cannot replace the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {                  
                }
            }
        }
    }
}
