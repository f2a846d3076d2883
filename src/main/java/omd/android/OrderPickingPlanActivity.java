/*
 * Shows one order passed in through the intent extras and lets the user pick a date, a time and a
 * fixed flag before sending a plan request to the planning web service. onCreate fills the
 * read-only fields and wires the date and time pickers, and choosing the menu item builds a
 * planTime string and starts the OrderPlan task. That task runs plan on a background thread, which
 * reads the connection settings from the default shared preferences, sends an authenticated GET
 * and judges the response body. The outcome goes back to the caller through setResult before the
 * activity finishes; back also finishes with RESULT_CANCELED.
 */
package omd.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import omd.android.db.RefreshManager;
import omd.android.util.Base64;
import omd.android.util.Common;
import omd.android.util.EncodingUtils;

public class OrderPickingPlanActivity extends Activity {

	static final String TAG = OrderPickingPlanActivity.class.getName();
	
	/**
	 * Request code offered to callers; the outcome arrives as RESULT_OK or RESULT_CANCELED.
	 */
	public static final int ORDER_PICKING_PLAN_CODE = 0xe001;
	
	/**
	 * Raw externalId extra, kept undecoded because it is sent to the service as taskId, while only
	 * the displayed copy is decoded.
	 */
	String externalId;
	
	TextView idTextView;
	TextView nameTextView;
	TextView addressTextView;
	TextView taskTypeTextView;
	TextView earliestLatestTextView;
	TextView phoneTextView;
	TextView remarksTextView;
	TextView dateTextView;
	TextView timeTextView;
	/**
	 * Captured once in onCreate; the pickers open at this moment rather than at the value last
	 * picked, because their listeners only update the text views.
	 */
	private Calendar calendar;
	Switch fixSwitch;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.order_picking_plan);
		setTitle(R.string.orderPicking);

		Bundle extras = getIntent().getExtras();
		// extras must be non-null here, and each extra is cast to String.
		String value = (String)extras.get("externalId");
		externalId = value;
		idTextView = findViewById(R.id.orderPlan_externalId);
		idTextView.setText(EncodingUtils.decode(value));
		
		value = (String)extras.get("name");
		nameTextView = findViewById(R.id.orderPlan_name);
		nameTextView.setText(EncodingUtils.decode(value));

		value = (String)extras.get("address");
		addressTextView = findViewById(R.id.orderPlan_address);
		addressTextView.setText(EncodingUtils.decode(value));

		value= (String)extras.get("taskType");
		taskTypeTextView = findViewById(R.id.orderPlan_taskType);
		taskTypeTextView.setText(EncodingUtils.decode(value));

		Object earliestLatestParms[] = new Object[2];
		earliestLatestParms[0] = ((String)extras.get("earliest"));
		earliestLatestParms[1] = ((String)extras.get("latest"));
		// The string resource takes earliest and latest as its two format arguments; unlike the
		// other fields they are not decoded.
		String earliestLatestString = getResources().getString(R.string.orderEarliestLatest, earliestLatestParms);
		earliestLatestTextView = findViewById(R.id.orderPlan_earliest_latest);
		earliestLatestTextView.setText(earliestLatestString);
		
		Object phoneParms[] = new Object[1];
		phoneParms[0] = ((String)extras.get("phone"));
		String phoneString = getResources().getString(R.string.orderPhone, phoneParms);
		phoneTextView = findViewById(R.id.orderPlan_phone);
		phoneTextView.setText(phoneString);
		
		value = (String)extras.get("remarks");
		remarksTextView = findViewById(R.id.orderPlan_remarks);
		remarksTextView.setText(EncodingUtils.decode(value));
		
		//
		// date
		//
		calendar = Calendar.getInstance();
		// current date
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd");
		// Today's date in the same yyyy-MM-dd form the date picker writes, so planTime has one
		// format whether or not the user picks a date.
		String formattedTime = timeFormat.format(new Date());
		// set current date
		dateTextView = findViewById(R.id.orderPlan_date);
		dateTextView.setText(formattedTime);
		// set on click for date picker
		dateTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				// The picker's month is zero-based, so one is added, and month and day are
				// zero-padded: month1 = 2 and dayOfMonth = 5 give text ending in -03-05.
				DatePickerDialog dialog = new DatePickerDialog(OrderPickingPlanActivity.this, (view, year1, month1, dayOfMonth) -> {
                    // Display Selected date in textbox
                    String dateText = year1 +
                            "-" +
                            ((month1 + 1 < 10) ? "0": "") + (month1 + 1) +
                            "-" +
                            ((dayOfMonth < 10) ? "0": "") + dayOfMonth;

                    dateTextView.setText(dateText);
                }, year, month, day);
				dialog.show();
				
			}
		});
		
		//
		// time
		// 
		SimpleDateFormat timeFormat1 = new SimpleDateFormat("HH:mm");
		String formattedTime1 = timeFormat1.format(new Date()); 
		timeTextView = findViewById(R.id.orderPlan_time);
		timeTextView.setText(formattedTime1);
		timeTextView.setOnClickListener(view -> {
            int hr = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);

            // 24-hour mode (last argument true); hour 9 and minute 5 are padded to 09:05.
            TimePickerDialog dialog = new TimePickerDialog(OrderPickingPlanActivity.this, (view2, hour, minute) -> {
                // Display selected time in textbox
                String dateText = String.format("%02d", hour) +
                        ":" +
                        String.format("%02d", minute);
                timeTextView.setText(dateText);
            }, hr, min, true);
            dialog.show();
        });
		
		// Its state is read only when the order is submitted.
		fixSwitch = findViewById(R.id.orderPlan_fix);
		
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The item gets no id, so onOptionsItemSelected recognizes it by comparing its title with
		// the same string resource.
		MenuItem item = menu.add(getResources().getString(R.string.order));
		item.setIcon(R.drawable.check36);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (getResources().getString(R.string.order).equals(item.getTitle().toString())) {
			// Joins the two text fields and appends seconds, e.g. a date ending in -03-05 and time
			// 09:05 give a value ending in -03-05 09:05:00.
			String planTime = (String)dateTextView.getText() + " " + (String)timeTextView.getText() + ":00";
			boolean fixPlan = fixSwitch.isChecked();
			// The network call runs off the main thread in this task; the activity finishes only
			// when the task completes.
			new OrderPlan(externalId, planTime, fixPlan).execute();
		}
		return true;
	}
	

	class OrderPlan extends AsyncTask<Void, Void, Boolean> {

		String externalId;
		String planTime;
		boolean fixed;
		
		public OrderPlan(String externalId, String planTime, boolean fixed) {
			this.externalId = externalId;
			this.planTime = planTime;
			this.fixed = fixed;
		}
		
		protected Boolean doInBackground(Void... params) {
			try {
				return plan(externalId, planTime, fixed);
			} catch (Exception e) {
				// Any failure, including the exceptions plan rethrows, becomes false, which ends
				// the activity with RESULT_CANCELED.
				Log.d(TAG, e.getMessage());
				return false;
			}
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				OrderPickingPlanActivity.this.setResult(RESULT_OK);
			} else {
				OrderPickingPlanActivity.this.setResult(RESULT_CANCELED);
			}
			OrderPickingPlanActivity.this.finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Call web service
	 */
	protected boolean plan(String externalId, String dateTime, boolean fixed) throws Exception {

		boolean result = false;
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;

		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String username = preferences.getString("username", null);
			String password = preferences.getString("password", null);
			// Config defaults to -1 when unset, which the parse step below turns into the Unknown
			// configuration error.
			String configString = preferences.getString("config", "-1");
			String hostName = preferences.getString("host", null);
			// Password is not checked; only username, config and host must be non-empty.
			if (Common.isEmpty(username) || Common.isEmpty(configString) || Common.isEmpty(hostName)) {
				throw new Exception("Incomplete configuration");
			}
			
			int configId = -1;
			// A non-numeric config leaves configId at -1, so it is rejected the same way as a
			// missing one.
			try {
				configId = Integer.parseInt(configString);
			} catch (Exception e) {};
			
			if(configId == -1) {
				throw new Exception("Unknown configuration");			
			}
			
			URL url = createURL(hostName);
			
			Uri.Builder builder = new Uri.Builder();
			// The base URL goes in as an already-encoded path and the parameters are appended
			// encoded, giving base?configId=…&resourceId=…&taskId=… and so on; the space inside
			// dateTime is percent-encoded too.
			Uri uri = builder.encodedPath(url.toExternalForm())
				.appendQueryParameter("configId", configString)
				.appendQueryParameter("resourceId", username)
				.appendQueryParameter("taskId", externalId)
				.appendQueryParameter("date", dateTime)
				.appendQueryParameter("fixed", Boolean.toString(fixed))
				.appendQueryParameter("persist", "true")
				.appendQueryParameter("abort", "false")
				.build();
			String uriString = uri.toString();
			url = new URL(uriString);

			Log.d(TAG, "Calling " + url.toExternalForm());

			urlConnection = (HttpURLConnection) url.openConnection();

			// Basic credentials use configId.username as the user part, e.g. config 3 and user
			// driver give 3.driver:password before Base64 encoding.
			String configAndUser = Integer.toString(configId) + "." + username;

			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Authorization",
					"Basic " + Base64.encodeString(configAndUser + ":" + password));

			// The request id must be attached before getInputStream, which sends the request; the
			// returned id is checked against the response right after.
			String requestId = Common.addRequestId(urlConnection, "/");

			inputStream = urlConnection.getInputStream();

			Common.checkRequestResponseIds(urlConnection, requestId);

			String resultString = Common.readString(inputStream, false);
			// Success means a non-empty body that does not contain success="false"; an empty body
			// counts as failure.
			result = !Common.isEmpty(resultString) && !resultString.contains("success=\"false\"") ;
			
		} catch (Exception e) {
			Log.d(TAG, Common.getStackTrace(e));
			// Logged with its stack trace and rethrown, so doInBackground decides the outcome.
			throw e;
		} finally {
			// Only the stream is closed here; a failure while closing is ignored so it cannot
			// replace the result or the original exception.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Exception e) {
				}
		}

		return result;
	}
	
	/**
	 * Return http or https, depending on host.
	 */
	private URL createURL(String host) throws MalformedURLException {
		// One named host and plain IP addresses are reached over http; any other host uses https,
		// both on the same service path.
		if ("planning-host.example".equals(host) || RefreshManager.isIPAddress(host)) {
			return new URL("http://" + host + "/omdservices/rest/v1/services/task/plan");
		} else {
			return new URL("https://" + host + "/omdservices/rest/v1/services/task/plan");
		}

	}
}
