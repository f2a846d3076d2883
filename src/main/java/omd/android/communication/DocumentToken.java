/*
 * Fetches a configuration token in the background and delivers it on the main thread through
 * `TokenCallback`, either as the trimmed token or as a generic error string when the fetch yields
 * null. The username, password, host and config id are read from the default shared preferences.
 * They are sent as a Basic authorization header whose encoded part is "config.username:password",
 * for example "-1.user:pw" when no config is stored.
 */
package omd.android.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URL;

import omd.android.R;
import omd.android.db.DocumentService;
import omd.android.db.RefreshManager;
import omd.android.util.Base64;

public class DocumentToken extends AsyncTask<Void, Void, String>{

	private Context context;
	private TokenCallback callback;

	public DocumentToken(Context context, TokenCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... voids) {
		return getToken();
	}

	@Override
	protected void onPostExecute(String latestToken) {
		if (latestToken != null) {
			callback.onTokenReceived(latestToken);
		} else {
			callback.onTokenError(context.getString(R.string.error));
		}
	}

	private String getToken() {
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String username = sharedPreferences.getString("username", null);
			String password = sharedPreferences.getString("password", null);
			String config = sharedPreferences.getString("config", "-1");
			URL url = createTokenURL(sharedPreferences.getString("host", null), config);
			String latestToken = DocumentService.performGetRequest("Basic " + Base64.encodeString(config + "." + username + ":" + password), url);
			// Trimming removes surrounding whitespace or a trailing newline from the response
			// body.
			return latestToken == null ? null : latestToken.trim();
		} catch (MalformedURLException e) {
			// A host that cannot form a URL becomes a null token and so reaches `onTokenError`.
			e.printStackTrace();
			return null;
		}
	}

	private URL createTokenURL(String host, String config) throws MalformedURLException {
		URL url;
		// Plain http is used only for the one named host or for an address that
		// `RefreshManager.isIPAddress` accepts; every other host uses https.
		if ("devserver.example".equals(host) || RefreshManager.isIPAddress(host)) {
			url = new URL("http://" + host + "/omdservices/rs/v1/tokens/configuration?configId=" + config);
		} else {
			url = new URL("https://" + host + "/omdservices/rs/v1/tokens/configuration?configId=" + config);
		}
		return url;
	}
}
