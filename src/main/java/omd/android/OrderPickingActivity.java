/*
 * Lets the user pick an order from candidates fetched from a remote service and hands the choice
 * to a planning screen. onCreate leaves at once when there is no network. Otherwise it loads the
 * list with an empty search value and debounces typed searches by 300 ms. Each load runs an
 * OrderCandidates task: getOrderCandidates performs an authenticated GET, doInBackground parses
 * the JSON into OrderPickingEntry objects, and onPostExecute shows them through displayList or
 * closes the screen when the call failed. A row tap starts OrderPickingPlanActivity for a result,
 * and a RESULT_OK result reloads the list.
 */
package omd.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import omd.android.communication.NetworkStateReceiver;
import omd.android.db.RefreshManager;
import omd.android.db.StatusManager;
import omd.android.util.Base64;
import omd.android.util.Common;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderPickingActivity extends Activity implements OrderPickingAdapter.ItemClickListener {

    static final String TAG = OrderPickingActivity.class.getName();

    private final Handler searchHandler = new Handler();
    /**
     * Holds the last scheduled search so the next keystroke can cancel it before it runs.
     */
    private Runnable searchRunnable;

    OrderPickingAdapter adapter;
    RecyclerView recyclerView;
    ProgressBar progress;
    TextView emptyMessage;
    EditText searchField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_picking_list);
        setTitle(R.string.orderPicking);

        if (!NetworkStateReceiver
                .isNetworkConnected(OrderPickingActivity.this)) {
            Common.vibrate(OrderPickingActivity.this);
            Toast.makeText(
                    OrderPickingActivity.this,
                    OrderPickingActivity.this.getResources().getString(
                            R.string.noService), Toast.LENGTH_SHORT).show();
            // RESULT_CANCELED tells the caller that no order was picked.
            setResult(RESULT_CANCELED);
            finish();
        } else {
            recyclerView = findViewById(R.id.orderPickingList);
            progress = findViewById(R.id.orderPickingListProgress);
            emptyMessage = findViewById(R.id.orderPickingList_empty);
            emptyMessage.setVisibility(View.GONE);
            searchField = findViewById(R.id.searchEditText);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Cancelling the pending search first means only the text left after a 300 ms
                    // pause in typing is sent, e.g. typing "abc" quickly sends one request, not
                    // three.
                    searchHandler.removeCallbacks(searchRunnable);
                    // The network is checked again when the delayed search runs, since it may have
                    // dropped after the screen opened.
                    searchRunnable = () -> {
                        if (NetworkStateReceiver
                                .isNetworkConnected(OrderPickingActivity.this)) {
                            new OrderCandidates().execute(editable.toString());
                        } else {
                            runOnUiThread(() -> {
                                Common.vibrate(OrderPickingActivity.this);
                                Toast.makeText(
                                        OrderPickingActivity.this,
                                        OrderPickingActivity.this.getResources().getString(
                                                R.string.noService), Toast.LENGTH_SHORT).show();
                            });
                        }
                    };
                    searchHandler.postDelayed(searchRunnable, 300L);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
            // The first load sends an empty search value.
            new OrderCandidates().execute("");
        }
    }

    private URL createURL(String host) throws MalformedURLException {
        URL url = null;
        if ("plainhttp.example".equals(host)
                || RefreshManager.isIPAddress(host)) {
            url = new URL("http://" + host
                    + "/omdservices/rs/v1/order/candidates");
        } else {
            url = new URL("https://" + host
                    + "/omdservices/rs/v1/order/candidates");
        }
        return url;
    }

    @Override
    public void onItemClick(View view, int position) {
        OrderPickingEntry entry = adapter.getItem(position);
        Intent intent = new Intent(this, OrderPickingPlanActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("externalId", entry.getExternalId());
        bundle.putString("name", entry.getName());
        bundle.putString("address", Common.formatAddress(entry.getStreet(), entry.getCity(), entry.getPostalCode(), entry.getCountry()));
        bundle.putString("taskType", entry.getTaskType());
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Dates are passed as "yyyy-MM-dd" strings, or as an empty string when the entry has none.
        bundle.putString("earliest", entry.getEarliest() == null ? "" : dateFormat.format(entry.getEarliest()));
        bundle.putString("latest", entry.getLatest() == null ? "" : dateFormat.format(entry.getLatest()));
        bundle.putString("phone", entry.getPhone());
        bundle.putString("remarks", entry.getRemarks());
        intent.putExtras(bundle);
        // The result arrives in onActivityResult under the same request code.
        startActivityForResult(intent, OrderPickingPlanActivity.ORDER_PICKING_PLAN_CODE);
    }

    class OrderCandidates extends AsyncTask<String, Void, List<OrderPickingEntry>> {

        @Override
        protected void onPreExecute() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<OrderPickingEntry> doInBackground(String... params) {
            try {
                String value = params[0];
                String data = getOrderCandidates(value);
                JSONArray jsonArr = new JSONArray(data);
                List<OrderPickingEntry> returnList = new ArrayList<OrderPickingEntry>();
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (int i = 0; i < jsonArr.length(); i++) {
                    OrderPickingEntry orderEntry = new OrderPickingEntry();
                    JSONObject order = jsonArr.getJSONObject(i);
                    // externalId is required: when it is missing getString throws, and the whole
                    // load returns null rather than a partial list.
                    orderEntry.setExternalId(order.getString("externalId"));
                    if (order.has("name"))
                        orderEntry.setName(order.getString("name"));
                    if (order.has("taskType"))
                        orderEntry.setTaskType(order.getString("taskType"));
                    if (order.has("city"))
                        orderEntry.setCity(order.getString("city"));
                    if (order.has("street"))
                        orderEntry.setStreet(order.getString("street"));
                    if (order.has("postalCode"))
                        orderEntry.setPostalCode(order.getString("postalCode"));
                    if (order.has("country"))
                        orderEntry.setCountry(order.getString("country"));
                    if (order.has("earliest"))
                        orderEntry.setEarliest(isoFormat.parse(order.getString("earliest")));
                    if (order.has("latest"))
                        orderEntry.setLatest(isoFormat.parse(order.getString("latest")));
                    if (order.has("phone"))
                        orderEntry.setPhone(order.getString("phone"));
                    if (order.has("email"))
                        orderEntry.setEmail(order.getString("email"));
                    if (order.has("remarks"))
                        orderEntry.setRemarks(order.getString("remarks"));
                    if (order.has("skill"))
                        orderEntry.setSkill(order.getString("skill"));
                    if (order.has("status")) {
                        // The numeric status is also turned into a display color through
                        // StatusManager.
                        orderEntry.setStatus(order.getInt("status"));
                        int status = orderEntry.getStatus();
                        orderEntry.setColor(StatusManager.getColor(OrderPickingActivity.this, status));
                    }
                    if (order.has("distance"))
                        orderEntry.setDistance(String.format("%.1f km", ((double) order.getInt("distance")) / 1000));
                    returnList.add(orderEntry);
                }
                return returnList;
            } catch (Exception e) {
                Log.d(TAG, String.valueOf(e.getMessage()));
                // Any failure, whether network, bad JSON or an unparseable date, yields null,
                // which onPostExecute treats as the service being unavailable.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<OrderPickingEntry> data) {
            // A failed load closes the whole screen, including a failed search typed after a
            // successful first load.
            if (data == null) {
                Toast.makeText(
                        OrderPickingActivity.this,
                        OrderPickingActivity.this.getResources().getString(
                                R.string.serviceNotAvailable), Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            } else {
                displayList(data);
            }
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the candidates URL from saved settings plus the search value and the optional
     * location, sends it with Basic authentication, and returns the raw response body; every
     * failure is logged and rethrown.
     */
    protected String getOrderCandidates(String value) throws Exception {
        InputStream inputStream = null;
        try {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String username = settings.getString("username", null);
            String password = settings.getString("password", null);
            // The "-1" default makes a missing config setting fail with the "Unknown
            // configuration" check below.
            String stringConfId = settings.getString("config", "-1");
            String host = settings.getString("host", null);
            if (Common.isEmpty(username) || Common.isEmpty(stringConfId) || Common.isEmpty(host))
                throw new Exception("Incomplete configuration");
            int confId = -1;
            // A non-numeric setting leaves confId at -1, so it is rejected the same way as a
            // missing one.
            try {
                confId = Integer.parseInt(stringConfId);
            } catch (Exception e) {
                // ignore
            }
            if (confId == -1)
                throw new Exception("Unknown configuration");
            URL url = createURL(host);
            Uri.Builder uriBuilder = new Uri.Builder();
            // The full URL is given as the path and the query parameters are added after it,
            // giving e.g. ".../order/candidates?configId=3&resourceId=...&value=...".
            uriBuilder = uriBuilder.encodedPath(url.toExternalForm());
            uriBuilder = uriBuilder
                    .appendQueryParameter("configId", stringConfId);
            uriBuilder = uriBuilder.appendQueryParameter("resourceId", username);
            uriBuilder = uriBuilder.appendQueryParameter("value", value);
            setGeocodeParameters(uriBuilder);
            String u = uriBuilder.build().toString();
            url = new URL(u);
            Log.d(TAG, "Calling " + url.toExternalForm());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeString(confId + "." + username + ":" + password));
            // The request id set on the connection is checked against the response once the
            // response has been opened.
            String requestId = Common.addRequestId(conn, "/");
            inputStream = conn.getInputStream();
            Common.checkRequestResponseIds(conn, requestId);
            String result = Common.readString(inputStream, false);
            // An empty body or one flagged success="false" counts as failure, and the body becomes
            // the exception message.
            if (Common.isEmpty(result) || result.contains("success=\"false\"")) {
                throw new Exception(result);
            }
            return result;
        } catch (Exception e) {
            Log.d(TAG, Common.getStackTrace(e));
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Adds latitude and longitude when location permission and a last known fix exist; in every
     * other case it adds nothing and the request goes without a position.
     */
    private void setGeocodeParameters(Uri.Builder uriBuilder)
            throws MalformedURLException, SecurityException {
        // Either fine or coarse permission is enough; with neither, the request goes without a
        // position.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setCostAllowed(false);
        // Passing false lets the best matching provider be returned even when it is disabled; its
        // last known fix may then be old or null.
        String provider = locationManager.getBestProvider(criteria, false);
        if (Common.isEmpty(provider)) {
            return;
        }
        Location location = locationManager.getLastKnownLocation(provider);
        // A fix with a latitude or longitude of exactly 0.0 is treated as no fix.
        if (location == null || location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
            return;
        }
        uriBuilder.appendQueryParameter("latitude", Double.toString(location.getLatitude()));
        uriBuilder.appendQueryParameter("longitude", Double.toString(location.getLongitude()));
    }

    private void displayList(List<OrderPickingEntry> entries) {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.orderPickingList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Each load builds a new adapter that replaces the earlier rows rather than merging with
        // them.
        adapter = new OrderPickingAdapter(entries);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener(this);
        // The empty message shows only when the load succeeded with zero entries.
        emptyMessage
                .setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE
                        : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OrderPickingPlanActivity.ORDER_PICKING_PLAN_CODE) {
            // After a successful plan the list reloads with an empty search value, whatever text
            // is in the search field.
            if (resultCode == RESULT_OK) {
                // Refresh page
                new OrderCandidates().execute("");
            } else if (resultCode != RESULT_CANCELED) {
                // Results other than OK or CANCELED are shown as an error, and the list stays as
                // it was.
                Toast.makeText(OrderPickingActivity.this, R.string.error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
