/*
 * Shows the resources that report availability for one product passed in the launching intent, and
 * lets the user pick one. onCreate checks connectivity and the productId extra, then starts
 * ProductAvailability. Its background step calls resourceMaterialRequest, which POSTs credentials,
 * the product and, when known, last-known coordinates to the server. The returned XML goes to
 * displayList on the UI thread, which parses it into entries bound through
 * ResourceMaterialArrayAdapter. A row's confirm button returns that entry's externalId with
 * RESULT_OK. A missing network or a failed request ends the activity with RESULT_CANCELED.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import omd.android.R;
import omd.android.communication.NetworkStateReceiver;
import omd.android.db.RefreshManager;
import omd.android.db.tasks.ProductAvailabilityEntry;
import omd.android.util.Base64;
import omd.android.util.Common;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResourceMaterialListActivity extends Activity {
	static final String TAG = ResourceMaterialListActivity.class.getName();

	ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String,String>>();
    ListView list;
    ProgressBar progress;
    TextView emptyMessage;

	/**
	 * Intent extra key under which the chosen row's externalId is returned to the caller.
	 */
	public static final String SELECTED_RESOURCE_FOR_PRODUCT = "selectedResourceForProduct";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resource_material_list);

		// Without a network the activity cancels before any request, so the caller receives
		// RESULT_CANCELED and the layout is never filled.
		if (!NetworkStateReceiver.isNetworkConnected(this)) {
			Common.vibrate(this);
			Toast.makeText(this, getResources().getString(R.string.noService), Toast.LENGTH_SHORT).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		
		Bundle extras = getIntent().getExtras();
		String productId = extras.getString("productId");
		String productDescription = extras.getString("productDescription");
		
		// No result is set here, so the caller gets Android's default RESULT_CANCELED.
		if (productId == null) {
			finish();
			return;
		}
		setTitle(productDescription);
		
		list = (ListView) findViewById(R.id.materialResourceList);
		progress = (ProgressBar) findViewById(R.id.materialResourceListProgress);
		emptyMessage = (TextView) findViewById(R.id.list_empty);
		// The empty message stays hidden until displayList knows whether any entries came back.
		emptyMessage.setVisibility(View.GONE);			
		
		new ProductAvailability().execute(new String[] {productId});
	}

	protected void displayList(String xml){
		// getAttribute yields an empty string for a missing attribute, so quantity must be present
		// and numeric or parseDouble throws. Any exception, including a bad date or distance,
		// stops parsing and is logged, and no adapter is set.
		try {
			Document doc = Common.parseXML(xml);
			NodeList nl = Common.selectNodes(doc, "//ProductAvailability");
			List<ProductAvailabilityEntry> paeList = new ArrayList<ProductAvailabilityEntry>();
			for(int i=0;i<nl.getLength();i++){
				Element e = (Element)nl.item(i);
				ProductAvailabilityEntry pae = new ProductAvailabilityEntry();
				
				pae.setExternalId(e.getAttribute("externalId"));
				pae.setName(e.getAttribute("name"));
				pae.setPhone(e.getAttribute("phone"));
				pae.setEmail(e.getAttribute("email"));
				pae.setQuantity(Double.parseDouble(e.getAttribute("quantity")));
				
				String dateStr = e.getAttribute("date");
				if (Common.isNotEmpty(dateStr)) {
					// Expects year-month-day hour:minute:second text and parses it in the device's
					// default time zone.
					SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
					Date dt = formatter.parse(dateStr);
					pae.setDate(dt);
				}
				
				// The variable is reused for distance, an integer string; for example "1500" is
				// stored as 1500.
				dateStr = e.getAttribute("distance");
				if (Common.isNotEmpty(dateStr)) {
					pae.setDistance(Integer.parseInt(dateStr));
				}
				paeList.add(pae);
			}
			ListAdapter adapter=new ResourceMaterialArrayAdapter(this,paeList);
			// Both visibilities come from adapter.isEmpty, so zero parsed entries show
			// emptyMessage instead of an empty list.
			list.setVisibility(adapter.isEmpty()?View.GONE:View.VISIBLE);
	        emptyMessage.setVisibility(adapter.isEmpty()?View.VISIBLE:View.GONE);
			list.setAdapter(adapter);
		} catch (Exception e) {
			Log.w(TAG, e.getMessage());
		}
	}	
	/**
	 * Runs on the background thread. It throws on missing preferences, on a config that is
	 * non-numeric or -1, and on an empty reply or one containing success="false". Each exception
	 * is logged and rethrown, and doInBackground turns it into null.
	 */
	protected String resourceMaterialRequest(String productId) throws Exception {
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String resourceId = sp.getString("username", null);
			String password = sp.getString("password", null);
			// The "-1" default passes the isEmpty check but is rejected as an unknown
			// configuration below.
			String configId = sp.getString("config", "-1");
			String host = sp.getString("host", null);
			
			if (Common.isEmpty(resourceId) || Common.isEmpty(configId) || Common.isEmpty(host)) {
				throw new Exception("Incomplete configuration");
			}
	
			int configuration;
			try {
			    // A parse failure maps to -1, so a non-numeric config and a missing one end in the
			    // same error.
			    configuration = Integer.parseInt(configId);
			} catch (Exception e) {
				configuration = -1;
			}
			
			if (configuration == -1) {
				throw new Exception("Unknown configuration");
			}
	
			URL url = createURL(host);
			
			Log.d(TAG, "Calling " + url.toExternalForm());
	
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			String postData = null;
			// With configuration 3, user "abc" and password "pw", this gives "3.abc:pw" before
			// Base64 encoding.
			String userPassword = configuration + "." + resourceId + ":" + password;
			con.setRequestProperty("Authorization", "Basic " + Base64.encodeString(userPassword));
			
			// The token returned here is checked against the response by checkRequestResponseIds
			// once the input stream is open.
			String requestToken = Common.addRequestId(con, "/");
			{
				// getEncodedQuery yields the URL-encoded form body, for example
				// "configId=3&productId=42&resourceId=abc", plus latitude and longitude when a fix
				// exists.
				Uri.Builder builder = new Uri.Builder().appendQueryParameter("configId", configId).appendQueryParameter("productId", productId).appendQueryParameter("resourceId", resourceId);
				
				setGeocodeParameters(builder);
				
				postData = builder.build().getEncodedQuery();
			}
	
			// The body must be written and the stream closed before getInputStream, which sends
			// the request and reads the response.
			OutputStream os = con.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	
			writer.write(postData);
			writer.flush();
			writer.close();
			os.close();
			
			is = con.getInputStream();
			
			Common.checkRequestResponseIds(con, requestToken);
	
			String value = Common.readString(is, false);
			if (Common.isEmpty(value) || value.contains("success=\"false\""))
				throw new Exception(value);
			
			return value;
		} catch (Exception e) {
			Log.d(TAG, Common.getStackTrace(e));
			throw e;
		} finally {
			// Only the input stream is closed here, and errors while closing are ignored.
			if (is != null) {
			    try {
				  is.close();
			    } catch (Exception e1) {
			    }
			}
		}
	}

	/**
	 * The one named host and bare IP addresses use http. Every other host uses https with the same
	 * path.
	 */
	private URL createURL(String host) throws MalformedURLException {
		if ("legacy-server.example".equals(host) || RefreshManager.isIPAddress(host)) {
            return new URL("http://" + host + "/omdservices/rest/v1/services/data/askMaterial");
        }
		return new URL("https://" + host + "/omdservices/rest/v1/services/data/askMaterial");
	}
	
	/**
	 * enabledOnly is false, so a disabled provider may be chosen. Only its cached last fix is read
	 * and no new fix is requested. Coordinates are omitted when there is no fix or either value is
	 * exactly 0.
	 */
	private void setGeocodeParameters(Uri.Builder builder) {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_COARSE);
		c.setCostAllowed(false);
		String bestProvider = lm.getBestProvider(c, false);
		if (Common.isEmpty(bestProvider) == false) {
			Location geoloc = lm.getLastKnownLocation(bestProvider);
			
			if (geoloc != null && geoloc.getLatitude() != 0 && geoloc.getLongitude() != 0) {
				builder.appendQueryParameter("latitude", Double.toString(geoloc.getLatitude()));
				builder.appendQueryParameter("longitude", Double.toString(geoloc.getLongitude()));
			}
		}
	}
	
	/**
	 * args[0] carries the productId. onPreExecute and onPostExecute run on the UI thread, and
	 * doInBackground runs off it.
	 */
	class ProductAvailability extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}

		protected String doInBackground(String... args) {
			String productId = args[0];

			try {
				return resourceMaterialRequest(productId);
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
				return null;
			}
		}

		protected void onPostExecute(String result) {
			// Null stands for any failure in the request, so the activity shows an error, cancels
			// and closes instead of listing.
			if (result == null) {
				Toast.makeText(ResourceMaterialListActivity.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				ResourceMaterialListActivity.this.finish();
			} else {
				displayList(result);
			}
			// The progress bar is hidden on both paths.
			progress.setVisibility(View.GONE);
			if (result!=null) Log.i("INFO",result);
		}

	}
	
	// Adapter to draw a list element
	class ResourceMaterialArrayAdapter extends ArrayAdapter{
	  /**
	   * Used for string resources while binding rows.
	   */
	  Context context;
	  LayoutInflater mInflater;
	  List<ProductAvailabilityEntry>paeList;

	  public ResourceMaterialArrayAdapter(Context c,List<ProductAvailabilityEntry> paeList) {
		// Resource id 0 is passed because getView inflates each row itself.
		super(c,0,paeList);
	    mInflater = (LayoutInflater)c.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    context = c;
	    this.paeList = paeList;
	  }

	  @Override
	  public View getView(int position, View view, ViewGroup parent) {
	    final ViewHolder holder;
	    // Recycled rows reuse the ViewHolder stored in the tag to avoid findViewById. Every field
	    // is therefore reset on each bind, which is why empty name, distance and date set ""
	    // rather than keeping a previous row's text.
	    if (view == null) {
	      holder = new ViewHolder();
    	  view = mInflater.inflate(R.layout.product_availability_row, parent, false);
    	  holder.externalId = (TextView) view.findViewById(R.id.pa_externalId);
    	  holder.name = (TextView) view.findViewById(R.id.pa_name);
    	  holder.quantity = (TextView) view.findViewById(R.id.pa_quantity);
    	  holder.distance = (TextView) view.findViewById(R.id.pa_distance);
    	  holder.lastUpdate = (TextView) view.findViewById(R.id.pa_lastUpdate);
    	  holder.callButton = (Button) view.findViewById(R.id.pa_callButton);
    	  holder.confirmButton = (Button) view.findViewById(R.id.pa_confirmButton);
	      view.setTag(holder);
	    } else {
	      holder = (ViewHolder) view.getTag();
	    }
	    

	        ProductAvailabilityEntry pae =  paeList.get(position);
	        final String externalId = pae.getExternalId();
	        final String phone = pae.getPhone();
	        
	        holder.externalId.setText(externalId);
	        if (Common.isNotEmpty(pae.getName()))
	        	holder.name.setText(pae.getName());
	        else
	        	holder.name.setText("");
	        holder.quantity.setText(context.getResources().getString(R.string.quantity) + " : " + pae.getQuantity());
	        
	        if(pae.getDistance()!=null){
	        	holder.distance.setText(Common.getStringDistance(pae.getDistance()));
	        } else {
	        	holder.distance.setText("");
	        }
	        if(pae.getDate()!=null){
	        	holder.lastUpdate.setText(Common.getStringTimeAgo(context, pae.getDate()));
	        } else {
	        	holder.lastUpdate.setText("");
	        }
	        
	        // The click listener is replaced on each bind, so a recycled row dials the current
	        // entry's number rather than the last one shown.
	        if (Common.isNotEmpty(phone)) {
	      	  holder.callButton.setVisibility(View.VISIBLE);
	      	  holder.callButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL, null);
					// The greedy pattern strips everything from the first "<" to the last ">", so
					// "555 123 <office>" becomes "555 123 ". ACTION_DIAL only opens the dialer and
					// does not place the call.
					callIntent.setData(Uri.parse("tel:" + phone.replaceAll("<.*>", "")));  
					startActivity(callIntent);
				}
	      	  });
	        } else {
	      	  holder.callButton.setVisibility(View.GONE);
	        }

	      	// Confirming hands this row's externalId back to the caller and closes the list.
	      	holder.confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent data = new Intent();
	    			data.putExtra(SELECTED_RESOURCE_FOR_PRODUCT, externalId);
	    			setResult(Activity.RESULT_OK, data);
	    			ResourceMaterialListActivity.this.finish();
				}
	      	  });
	        
	    return view;

	  }
	  
	  /**
	   * Caches one row's child views so they are looked up only when the row is inflated.
	   */
	  class ViewHolder {
		  TextView externalId;
		  TextView name;
		  TextView quantity;
		  TextView distance;
		  TextView lastUpdate;
		  Button callButton;
		  Button confirmButton;
	  }
	}	
}
