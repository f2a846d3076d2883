/*
 * Collects support data in the background while a wait screen is shown, then finishes with
 * RESULT_OK or RESULT_CANCELED. sendSupportInfo reads the connection settings, gets the logcat
 * output, compacts the app database and reads the database file. streamSupportInfo wraps both as
 * attachment elements in an XML Upload document inside a zip entry named "content", each
 * attachment's bytes being zipped again. The zip is posted to the server's /Upload path with basic
 * authentication, and the upload counts as successful only if the server's reply is non-empty and
 * does not contain success="false".
 */
package omd.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import omd.android.db.DBHelper;
import omd.android.db.RefreshManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.util.Base64;
import omd.android.util.Common;

/**
 * Sends logcat output and the mobile app database to the server as support info.
 */
public class SendSupportInfoActivity extends Activity {
    static final String TAG = SendSupportInfoActivity.class.getName();

	public static final int SEND_REQUEST_CODE = 0xd006;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wait);
        TextView waitText = (TextView) findViewById(R.id.waitText);
        // The caller can pass a string resource id as "text"; without it the default sending
        // message is shown.
        waitText.setText(getIntent().getIntExtra("text", R.string.waitSend));

        try {
	        // The upload runs off the UI thread; onPostExecute then ends the activity on the UI
	        // thread.
	        Common.asyncExecute(new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... args) {
					try {
						PackageManager packageManager = getPackageManager();
						return sendSupportInfo(getBaseContext(), packageManager);

					} catch (Exception e) {
						Common.log(getBaseContext(), Level.SEVERE, TAG, String.format( 
								"%s (%s) occurred while sending support-info: %s", e.getClass().getName(), e.getMessage(), Common.getStackTrace(e)));
						// The failure message is stored in this activity's own intent under
						// "exception", and the background task then returns false.
						getIntent().putExtra("exception", e.getMessage());
					}
					return false;
				}
				
				@Override
	            protected void onPostExecute(Boolean transferSuccessful) {
					// Both branches finish the screen; only the result code tells the caller
					// whether the upload succeeded.
					if (transferSuccessful) {
			            setResult(RESULT_OK);
			            finish();
		            }
		            else {
		            	setResult(RESULT_CANCELED);
			            finish();
		            }
				}
			});
        } catch (Throwable t) {
        	Common.log(getBaseContext(), Level.SEVERE, TAG, String.format( 
					"%s (%s) occurred while initializing async sending of support-info: %s", t.getClass().getName(), t.getMessage(), Common.getStackTrace(t)));
        }
	}

	/**
	 * Returns the output of "logcat -d". 
	 */
	private static byte[] getLogcat(Context context, PackageManager packageManager) {
        try {
        	// "logcat -d" dumps the current log buffer and exits, so the stream ends and can be
        	// read fully.
        	Process process = Runtime.getRuntime().exec("logcat -d");
			ByteArrayOutputStream out = Common.readStream(process.getInputStream());
			return out.toByteArray();
			
        } catch (Exception e) 
        { throw new RuntimeException("can't get logcat", e); }
	}
	
	/**
	 * Collects content of logcat and mobile app database and sends this 
	 * to the server. 
	 * @throws Exception
	 */
	public static boolean sendSupportInfo(Context context, PackageManager packageManager) throws Exception {
		InputStream inputStream = null;
		try {
			// Username and host must be set; the password may be null and then goes into the auth
			// header as text.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String username = sharedPreferences.getString("username", null);
			String password = sharedPreferences.getString("password", null);
			String host = sharedPreferences.getString("host", null);
	        if (Common.isEmpty(username) || Common.isEmpty(host)) 
	        	throw new Exception("incomplete connection settings");
			int configuration = Common.getConfiguration(context);

			byte[] logcat;
			// If logcat cannot be read, the error text is uploaded in its place, so the database
			// is still sent.
			try 
			{ logcat = getLogcat(context, packageManager); }
			
			catch (Exception e) {
				String message = String.format("%s (%s) occurred while getting logcat: %s", e.getClass().getName(), e.getMessage(), Common.getStackTrace(e));
				Common.log(context, Level.SEVERE, TAG, message);
				logcat = message.getBytes();
			}
			
			// The database is compacted before its file is read, so the upload uses the compacted
			// file.
			DBHelper.compress(context);
			
			byte[] databaseBytes;
	        // The file bytes are read while holding DBHelper.lock, the lock other code using
	        // DBHelper can synchronize on.
	        synchronized (DBHelper.lock) {
				databaseBytes = Common.getFileBytes(context.getDatabasePath("omd-mobile.db").getParent(), "omd-mobile.db"); 
	        }
			
			ByteArrayOutputStream byteArrayOutputStream = streamSupportInfo(context, packageManager, logcat, databaseBytes);

			// upload to the server
	    	URL url = RefreshManager.createURL(host, configuration, "/Upload/identity.xsl?zipped=true"); 
			Log.i(TAG, "Sending database for user " + username + ": " + url.toExternalForm() + " (" + byteArrayOutputStream.size() + " bytes)");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		    conn.setRequestMethod("POST");
		    // The user name is prefixed with the configuration, so configuration 3 and user "u"
		    // give "3.u:" followed by the password before Base64 encoding.
		    conn.setRequestProperty("Authorization", "Basic " + Base64.encodeString(configuration + "." + username + ":" + password));
		    conn.setDoOutput(true);
		    conn.setRequestProperty("Content-Type", "application/zip");
		    
		    // The request id added here is later checked against the response headers by
		    // checkRequestResponseIds.
		    String csid = Common.addRequestId(conn, "/Upload");

		    // transfer data from byteArrayOutputStream to url connection
		    OutputStream out = conn.getOutputStream();
			Common.copy(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), out);
			// The request body is closed before the response is read, which completes the POST.
			out.close();
			inputStream = conn.getInputStream();

			// check response
			Common.checkRequestResponseIds(conn, csid);
			String response = Common.readString(inputStream, false);
	        // An empty reply or one containing success="false" fails the upload, with the reply
	        // text as the exception message.
	        if (Common.isEmpty(response) || response.contains("success=\"false\"")) 
	        	throw new Exception(response);
	        
	        return true;

		} catch (Exception e) 
		{ throw new Exception("can't create and send support-info", e); }
        finally {
            // The response stream is closed on every path, and errors while closing are ignored.
            if (inputStream != null) {
		        try { inputStream.close(); }
		        catch (Exception e) {}
            }
        }
	}
	
	/**
	 * Returns a zipped XML upload with the content of the logfile and the mobile app database.
	 * java.util.zip.ZipOutputStream is used to get a compressed output.
	 */
	private static ByteArrayOutputStream streamSupportInfo(Context context, PackageManager packageManager, byte[] logcat, byte[] database) throws Exception {
        // Builds the zip in memory; the build label is the app's versionCode, or "Unknown build"
        // if the package is not found.
        ComponentName comp = new ComponentName(context, AppDetails.class);
    	String build = "Unknown build";
		try 
		{ build = "Build " + packageManager.getPackageInfo(comp.getPackageName(), 0).versionCode; }
		catch (PackageManager.NameNotFoundException nnfe) {}
    	
		int configuration = Common.getConfiguration(context);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// The whole XML document goes into one zip entry named "content", which matches the
		// zipped=true upload parameter.
		ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
		zipOutputStream.putNextEntry(new ZipEntry("content"));
		PrintStream printStream = new PrintStream(zipOutputStream);
		
        printStream.append("<?xml version=\"1.0\" encoding=\"" + "UTF-8" + "\"?>\n");
        printStream.append("<" + "Upload" + ">");
        printStream.append("<" + "omd.domain.Configuration" + " id=\"" + configuration + "\">");
		String taskAttachmentId;
		taskAttachmentId = createSupportInfoAttachment(context, "logcat.txt", logcat, build, "UTF-8", null, printStream);
		// The database attachment takes the logcat attachment's id as its reference, linking the
		// two uploads; the logcat one has a null reference.
		taskAttachmentId = createSupportInfoAttachment(context, "omd-mobile.db", database, build, "UTF-8", taskAttachmentId, printStream);
        printStream.append("</" + "omd.domain.Configuration" + ">");
        printStream.append("</" + "Upload" + ">");
		// Closing the PrintStream also closes the zip stream under it, which writes the end of the
		// zip into the byte array.
		printStream.close();
		zipOutputStream.close();
		
		return byteArrayOutputStream;
	}
	
	
	private static String createSupportInfoAttachment(Context context, String filename, byte[] content, String build, String encoding, String taskAttachmentId, PrintStream printStream) throws Exception {
    	ContentValues values = new ContentValues();
    	// A fresh random UUID identifies each attachment and is returned so the next one can
    	// reference it.
    	String newTaskAttachmentId = UUID.randomUUID().toString();
    	
		values.put("id", newTaskAttachmentId);
		values.put("attachmentType", Integer.valueOf(5));
		values.put("subType", "document");
		values.put("format", "application/zip");
		// Only the last extension is replaced, so "logcat.txt" becomes "logcat.zip" and
		// "omd-mobile.db" becomes "omd-mobile.zip"; a name without a dot stays unchanged.
		values.put("content", filename.replaceAll("(\\.[^.]+)$", ".zip"));
		values.put("binaryContent", Common.zip(content, filename));
		values.put("reference", taskAttachmentId);
		values.put("extra", build);
        // The size recorded is that of the raw content before zipping.
        values.put("size", Integer.valueOf(content.length));
		AttachmentDataManager.enrichValues(context, values, new Date(), false);
		AttachmentDataManager.printTaskAttachmentElement(printStream, encoding, values, false);
		return newTaskAttachmentId;
	}
}
