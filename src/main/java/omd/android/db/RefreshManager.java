/*
 * Runs one background synchronization pass against an HTTP service. run reads the credentials,
 * host and configuration number from the default shared preferences. It can then upload this
 * device's unsent task attachments as a zipped XML document, and it downloads zipped XML mobile
 * data that DownloadProcessor applies for each name in classNames. The root date returned by the
 * server is stored as the lastUpdate parameter, which drives the next incremental request and a
 * clock-deviation check. Database work runs inside DBHelper.lock blocks, network I/O outside them,
 * and the outcome is reported to the CommunicationProvider and kept in runSuccess.
 */
package omd.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import omd.android.communication.CommunicationProvider;
import omd.android.communication.client.PushClientState;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.events.RefreshEvent;
import omd.android.util.Base64;
import omd.android.util.Common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Thread whose behaviour is fixed by the constructor flags, so each pass is set up before start
 * is called.
 */
public class RefreshManager extends Thread {
	/**
	 * Passed to DownloadProcessor.process in this array order, so DeletedObject is handled first
	 * and TripAttachment last.
	 */
	public static final String[] classNames = { "DeletedObject","FlowPreference",
		"Status","Transition","ReasonForDisruption","NoteCategory","NoteSubCategory","MobileUI",
		"Rule","Widget","WidgetOption","Task","TaskAttachment","ProductCategory",
		"ProductUnit","Product","InventoryItem","Symptom","Cause","Action","ProductTaskType","SparePart",
		"ProductCategoryTranslation","ProductUnitTranslation","ProductTranslation","MobileUITranslation",
		"NoteCategoryTranslation","NoteSubCategoryTranslation","ReasonForDisruptionTranslation","RuleTranslation",
		"WidgetTranslation","WidgetOptionTranslation","TaskTypeTransition","ResourceFlowPreference",
	    "Customer","Contact","Contract","ContractLine","BreakType","BreakTypeTranslation","BaseResource","WorkPattern","WorkingHours","ResourceWorkPattern",
	    "Trip","TripAttachment" };
	public static final String TAG = RefreshManager.class.getName();
	private CommunicationProvider service;
	/**
	 * When true, the sync ignores the stored lastUpdate and downloads everything, excluding the
	 * device id with an _all suffix.
	 */
	boolean all;
	/**
	 * When false, mobile data is synced on every run; when true, only if all is set or the maximum
	 * refresh gap has passed.
	 */
	boolean neverCheckMobileData;
	boolean uploadAttachments;
	/**
	 * When true, the upload request is posted even when no attachment is pending.
	 */
	boolean checkConnection;
	/**
	 * Start time in milliseconds, reset by both uploadAttachments and syncMobileData for their own
	 * duration logs.
	 */
	long before;
	/**
	 * Cleared at the start of each sync and set only after a non-empty server date has been
	 * written to Parameter.
	 */
	boolean lastUpdateChanged = false;
	/**
	 * Outcome of the last run, read through wasRunSuccessful; it stays false until a run
	 * completes.
	 */
	boolean runSuccess = false;
	
	public RefreshManager(CommunicationProvider service, boolean all, boolean neverCheckMobileData, boolean uploadAttachments, boolean checkConnection) {
		this.service = service;
		this.all = all;
		this.neverCheckMobileData = neverCheckMobileData;
		this.uploadAttachments = uploadAttachments;
		this.checkConnection = checkConnection;
	}

	/**
	 * Uploads first and then downloads; an exception from either step skips the rest and ends in
	 * the catch below.
	 */
	public void run() {
		try {
			android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service.getContext());
			String username = preferences.getString("username", null);
			String password = preferences.getString("password", null);
			String configString = preferences.getString("config","-1");
			String host = preferences.getString("host", null);
			// A missing username, config string or host ends the run as unsuccessful with no
			// network call and no push state notification.
			if(Common.isEmpty(username) || Common.isEmpty(configString) || Common.isEmpty(host)) {
				runSuccess = false;
				return;
			}
			// Both the default "-1" and any non-numeric value leave config at -1, which aborts the
			// run below.
			int config = -1;
			try {
				config = Integer.parseInt(configString);
			}catch(Exception e2){
			}
			if(config==-1) { //invalid config
				runSuccess = false;
				return;
			}
			if(uploadAttachments) 
				uploadAttachments(username, password, host, config, checkConnection);
			
			// Example: with neverCheckMobileData true and all false, the sync runs only when
			// isLongTimeSinceLastUpdate returns true.
			if(!neverCheckMobileData || all || isLongTimeSinceLastUpdate())
				syncMobileData(username, password, host, config, all);
			
			// lastUpdateChanged is set only by syncMobileData, so a run without a successful sync
			// never reports a date mismatch.
			if(isLastUpdateChanged() && isMismatchingDate()) //Only alert if operation was successful and we don't have false positives
				service.notifyPushClientState(PushClientState.mismatchDate, null, null);
			else
				service.notifyPushClientState(PushClientState.available, null, null);
			runSuccess = true;
		} catch(Throwable e) {
			service.notifyPushClientState(PushClientState.notAvailable, null, null);
			DBHelper.log(service.getContext(), Common.getStackTrace(e));
			runSuccess = false;
		}
	}

	private boolean isLongTimeSinceLastUpdate() {
		Date value = ParameterManager.getDateTimeValue(service.getContext(), "lastUpdate", null);
		if(value==null) return true;
		// Integer division gives whole minutes, so a gap of 29 min 59 s counts as 29; a missing
		// lastUpdate above always counts as long ago.
		long minutesElapsed = (System.currentTimeMillis() - value.getTime()) / 60000;
		if(minutesElapsed>=Common.getMaxRefreshGap(service.getContext())) return true;
		return false;
	}

	/**
	 * Returns how many attachment rows were sent. It throws on any database or HTTP failure, and
	 * in that case no row is marked sent.
	 */
	protected int uploadAttachments(String username, String password,
			String host, int config, boolean checkConnection) throws Exception{
		// While geocode data is pending, nothing is uploaded and 0 is returned.
		if(isAnyDataPending(service.getContext())) return 0;
		// The class-level lock lets only one upload run at a time across all RefreshManager
		// instances in the process.
		synchronized(RefreshManager.class) {
			HttpURLConnection connection = null;
			InputStream input = null;
			before = System.currentTimeMillis();
			int attachmentsToUpload = 0;
			Cursor cursor = null;
			DBHelper dbHelper = null;
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			PrintStream out;
			ZipOutputStream zipOut;
			// The XML is written through a PrintStream into the ZipOutputStream and held in memory
			// as a single entry named content.
			zipOut = new ZipOutputStream(stream);
			zipOut.putNextEntry(new ZipEntry("content"));
			Vector<String> pendingAttachments = new Vector<String>();
			out = new PrintStream(zipOut);
					
			synchronized(DBHelper.lock) {
				try {
					dbHelper = DBHelper.getInstance(service.getContext());
					cursor = dbHelper.getReadableDatabase().query("TaskAttachment", new String [] {"id","task","subType","attachmentType","content","binaryContent","format","createdOn","createdBy","device","extra","reference","unitOfMeasure","quantity","geocode","size","processFlow"},
							"sent is null and device = ?", new String [] {Common.getDeviceId(service.getContext())}, null, null, "createdOn");
					attachmentsToUpload = cursor.getCount();
					// With no rows and checkConnection false, nothing is sent; with
					// checkConnection true, an empty Upload envelope is still posted.
					if(attachmentsToUpload<=0 && !checkConnection)  return 0;
					out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
					out.print("<Upload>");
					out.print("<omd.domain.Configuration id=\""+config+"\">");
						while(cursor.moveToNext()) {
							ContentValues value = new ContentValues();
							value.put("id", cursor.getString(0));
							value.put("task", cursor.getString(1));
							value.put("subType", cursor.getString(2));
							value.put("attachmentType", Integer.toString(cursor.getInt(3)));
							if(Common.isNotEmpty(cursor.getString(4)))
								value.put("content", cursor.getString(4));
							if(cursor.getBlob(5)!=null)
								value.put("binaryContent", cursor.getBlob(5));
							if(Common.isNotEmpty(cursor.getString(6)))
								value.put("format", cursor.getString(6));
							value.put("createdOn", cursor.getString(7));
							value.put("createdBy", cursor.getString(8));
							value.put("device", cursor.getString(9));
							if(Common.isNotEmpty(cursor.getString(10)))
								value.put("extra", cursor.getString(10));
							if(Common.isNotEmpty(cursor.getString(11)))
								value.put("reference", cursor.getString(11));
							if(Common.isNotEmpty(cursor.getString(12)))
								value.put("unitOfMeasure", cursor.getString(12));
							if(Common.isNotEmpty(cursor.getString(13)))
								value.put("quantity", cursor.getString(13));
							if(Common.isNotEmpty(cursor.getString(14)))
								value.put("geocode", cursor.getString(14));
							// Integer.valueOf throws NumberFormatException for both null and
							// non-numeric text, so either case falls back to the derived size.
							Integer size = null;
							try {
								size = Integer.valueOf(cursor.getString(15));
							}catch(NumberFormatException ignore) {}
							// Example: no stored size and a 2048-byte blob gives size "2048"; with
							// no blob, a 12-character content gives "12"; with neither, no size is
							// written.
							if(size==null) {
								if(value.containsKey("binaryContent")) {
									size = value.getAsByteArray("binaryContent").length;
								} else if(value.containsKey("content"))
									size = value.getAsString("content").length();
							}
							if(size!=null)
								value.put("size", Integer.toString(size));
							if(Common.isNotEmpty(cursor.getString(16)))
								value.put("processFlow", cursor.getString(16));
							// Collects the ids so that after the server accepts the upload only
							// the rows read here are marked sent.
							pendingAttachments.add(value.getAsString("id"));
							AttachmentDataManager.printTaskAttachmentElement(out, "UTF-8", value, false);
						}
				
					out.print("</omd.domain.Configuration>");
					out.print("</Upload>");
					// Closing finishes the zip entry, so stream holds the complete archive before
					// it is posted.
					out.close(); zipOut.close();
				}catch(Exception e) {
					throw e;
				} finally {
					if(cursor!=null) try{cursor.close();}catch(Exception e2){};
					if(dbHelper!=null) try{dbHelper.close();}catch(Exception e2){};
				}
			}
			
			try {
				String id = null;
				URL url = createURL(host, config, "/Upload/identity.xsl?zipped=true");
				Log.d(TAG, "Sending "+attachmentsToUpload+" new attachments for user "+username+": "+url.toExternalForm()+" ("+stream.size()+" bytes)");
				connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("POST");
                // Basic credentials combine the config number, username and password as
                // config.username:password.
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeString(config + "." + username + ":" + password));
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/zip");
				// A request id is attached here and must match the one the server returns, which
				// checkRequestResponseIds verifies.
				id = Common.addRequestId(connection, "/Upload");
                OutputStream uploadStream = connection.getOutputStream();
				Common.copy(new ByteArrayInputStream(stream.toByteArray()), uploadStream);
				uploadStream.close();
				input = connection.getInputStream();
				Common.checkRequestResponseIds(connection, id);
				String response = Common.readString(input, false);
				// An empty response or one containing success="false" throws, so every collected
				// row stays unsent and is picked up by the next upload.
				if(Common.isEmpty(response) || response.contains("success=\"false\"")) throw new Exception(response);
			}catch(Exception e) {
				throw e;
			} finally {
				if(input!=null) try{input.close();}catch(IOException e){};
			}
			
			// The sent timestamp uses the device's default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ContentValues value = new ContentValues();
			value.put("sent", sdf.format(new Date()));
			synchronized(DBHelper.lock) {
				try {
					dbHelper = DBHelper.getInstance(service.getContext());
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					
					for(String rows : pendingAttachments) {
						// The "sent is null" condition keeps a row that is already marked sent
						// from getting a new timestamp.
						db.update("TaskAttachment", value, "sent is null and id = ?", new String [] { rows });
					}
					long duration = System.currentTimeMillis()-before;
					Log.w(TAG, attachmentsToUpload + " attachment(s) sent in "+duration+" ms");
				}catch(Exception e) {
					throw e;
				} finally {
					if(dbHelper!=null) try{dbHelper.close();}catch(Exception e2){};
				}
			}
			return attachmentsToUpload;
		}
	}
	
	private boolean isAnyDataPending(Context context) {
		return GeocodeDataManager.isAnyGeocodePending(context);
	}

	public static URL createURL(String host, int config, String path)
			throws MalformedURLException {
		if("service-host.example".equals(host) || isIPAddress(host))
			return new URL("http://"+host+"/omdservices/Configuration/"+config+path);
		
		return new URL("https://"+host+"/omdservices/Configuration/"+config+path);
	}

	public static boolean isIPAddress(String host) {
		String [] split = host.split("\\.");
		if(split.length!=4) return false;
		for(String str : split) {
			try {
				Integer.parseInt(str);
			}catch(Exception e) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * deleted is the all flag from run. When it is true, the whole data set is requested, with no
	 * lastUpdate and with the _all device exclusion.
	 */
	protected void syncMobileData(String username, String password, String host, int config, boolean deleted) throws Exception {
		setLastUpdateChanged(false);
		Log.i(TAG, "Entering syncMobileData on thread "+Thread.currentThread().getId()+" at "+new Date());
		HttpURLConnection connection = null;
		InputStream input = null;
		before = System.currentTimeMillis();
		String path = "/MobileData?zipped=true&mobileDatabaseVersion=85";
		if(!deleted) {
			synchronized(DBHelper.lock) {
				Cursor cursor = null;
				DBHelper dbHelper = null;
				
				Log.i(TAG, "Adding lastUpdate parameter");
				try {
					dbHelper = new DBHelper(service.getContext());
					cursor = dbHelper.getReadableDatabase().query("Parameter", new String [] {"value"}, "id = ?", new String [] {"lastUpdate"}, null, null, null);
					String lastUpdate = null;
					if(!deleted && cursor.getCount()>0) {
						cursor.moveToNext();
						lastUpdate = cursor.getString(0);
						if(Common.isEmpty(lastUpdate)) lastUpdate = null;
					}
					if(lastUpdate!=null) {
						// The stored text is parsed to milliseconds and shifted back 300000 ms, so
						// a stored time of 10:05:00 is requested as 10:00:00.
						long date = Common.getDateTimeInMillis(lastUpdate)-300000; //removing 5 minutes for sync
						path+="&lastUpdate="+URLEncoder.encode(Common.timeToString(date, "yyyy-MM-dd HH:mm:ss"));
					}
				}catch(Exception e) {
					throw e;
				} finally {
					if(cursor!=null) try{cursor.close();}catch(Exception e2){};
					if(dbHelper!=null) try{dbHelper.close();}catch(Exception e2){};
				}
			}
		}
		if(deleted) 
			path += "&excludeDevice="+Common.getDeviceId(service.getContext())+"_all";
		else
			path += "&excludeDevice="+Common.getDeviceId(service.getContext());
		String lastUpdate = null;
		
		URL url = createURL(host, config, path);
		Log.i(TAG, "Request for user "+username+": "+url.toExternalForm());
		Vector<String> classesAffected = new Vector<String>();
		String id = null;
		try {
			Log.i(TAG,"Sending request");
			connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeString(config + "." + username + ":" + password));
        	id = Common.addRequestId(connection, "/MobileData");
			input = connection.getInputStream();
			Common.checkRequestResponseIds(connection, id);
			
			// Only the first zip entry is read, fully into memory, before it is parsed.
			ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input));
			zip.getNextEntry();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Common.copy(zip, out);
			long elapsed = System.currentTimeMillis()-before;
			Log.i(TAG, "XML document loaded in "+elapsed+" ms");
				
			zip.close();
					
			input = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));
			lastUpdate = parse(input, classesAffected, deleted);
		}catch(Exception e) {
			throw e;
		} finally {
			if(input!=null) try{input.close();}catch(IOException e){};
		}
		
		// When the response has no date, lastUpdate is left as it was, lastUpdateChanged stays
		// false and the next sync reuses the old value.
		if(!Common.isEmpty(lastUpdate)) {
			synchronized(DBHelper.lock) {
				DBHelper dbHelper = null;
				Cursor cursor = null;
				try {
					dbHelper = DBHelper.getInstance(service.getContext());
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					cursor = db.query("Parameter", new String [] {"value"}, "id = ?", new String [] {"lastUpdate"}, null, null, null);
					// Updates the existing lastUpdate row if there is one, otherwise inserts it,
					// so Parameter holds at most one such row from this code.
					if(cursor.moveToNext())	 {
						db.execSQL("update Parameter set value = ? where id = ?", new String [] {lastUpdate, "lastUpdate"});
						Log.w(TAG, "Last update updated: "+lastUpdate);
					} else {
						db.execSQL("insert into Parameter (value, id) values(?, ?)", new String [] {lastUpdate, "lastUpdate"});
						Log.w(TAG, "Last update inserted: "+lastUpdate);
					}
					setLastUpdateChanged(true);
				}catch(Exception e) {
					throw e;
				} finally {
					if(cursor!=null) try{cursor.close();}catch(Exception e2){};
					if(dbHelper!=null) try{dbHelper.close();}catch(Exception e2){};
				}
			}
		}
			
		long duration = System.currentTimeMillis()-before;
		Log.w(TAG, "Refreshed in "+duration+" ms");
		// Listeners receive the class names that DownloadProcessor recorded as affected, along
		// with the total time since before.
		RefreshEvent event = new RefreshEvent(this, classesAffected, duration);
		service.fireRefreshed(event);
		Log.i(TAG, "Exiting syncMobileData on thread "+Thread.currentThread().getId()+" at "+new Date());
	}
	
	/**
	 * Parses the whole document into a DOM, validates it and then processes each class name in
	 * turn.
	 */
	public String parse(InputStream stream, List<String> classesAffected, boolean deleted) throws Exception {
		DocumentBuilderFactory docBuilderFactory= DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder(); 
		Document doc = docBuilder.parse(stream);
		Element elem = doc.getDocumentElement();
		DownloadProcessor downloadProcessor = new DownloadProcessor();
		downloadProcessor.validate(doc, elem, service.getContext());
		for(String className : classNames) {
			downloadProcessor.process(elem, className, "id", deleted, classesAffected, service.getContext());	
		}
		// Per the DOM API, getAttribute returns an empty string when the attribute is absent,
		// which the caller treats as no new date.
		return elem.getAttribute("date");
	}

	public static Date getLastSynchronization(Context context) {
		// When no lastUpdate is stored, the default is one millisecond before the epoch.
		return ParameterManager.getDateTimeValue(context, "lastUpdate", new Date(-1L));
	}

	public boolean isLastUpdateChanged() {
		return lastUpdateChanged;
	}

	public void setLastUpdateChanged(boolean lastUpdateChanged) {
		this.lastUpdateChanged = lastUpdateChanged;
	}
	
	/**
	 * Example: with mismatchDateDuration 10 and a lastUpdate 15.5 minutes away from now in either
	 * direction, toMinutes gives 15, which is more than 10, so the result is true. A duration of 0
	 * disables the check.
	 */
	private boolean isMismatchingDate() {
		boolean result = false;
		long difference = 0;
		int maxDifference = FlowPreferenceManager.getIntValue(service.getContext(), "mismatchDateDuration", 0);
		if(maxDifference!=0) { // if not 0, check of date deviation is enabled
			Date lastUpdateDate = getLastSynchronization(service.getContext());
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
			Date now = cal.getTime();
			difference = Math.abs(now.getTime() - lastUpdateDate.getTime());
			if(TimeUnit.MILLISECONDS.toMinutes(difference)>maxDifference)
				result = true;
		}
		return result;
	}

	public boolean wasRunSuccessful() {
		return runSuccess;
	}
}
