/*
 * Lets the user move the current task to a new position chosen on a map, and records the move.
 * showRelocationUI gathers the device's last known location and the current task's location, tags
 * them with display extras, and starts LocationActivity for a result. relocate takes the intent
 * returned from it and reads the chosen "LOCATION" and any "OTHER_LOCATIONS". If the chosen
 * geocode differs from the task's, it stores a "relocate" attachment whose extra holds an XML list
 * of all locations built by getGeocodesXML, then updates the task's geocode. The class holds only
 * constants, so everything between the two steps travels in the intent.
 */
package omd.android.location;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;

import omd.android.R;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.util.Common;
import omd.mobile.map.Geocode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RelocateTaskManager
{
	private static final String TAG = RelocateTaskManager.class.getName();
	/**
	 * Request code under which showRelocationUI starts LocationActivity, so its result can be told
	 * apart from other activity results.
	 */
	public static final int REQUEST_CODE = 61446;

	/**
	 * Either location may be missing; each failure only logs and shows a toast, and the map still
	 * opens with whatever locations were found, possibly none.
	 */
	public void showRelocationUI(Activity activity)
	{
		Location lastLocation = LocationUpdateManager.getLastLocation(activity);
		if(lastLocation==null)
		{
			Common.log(activity, Level.SEVERE, TAG, "Failed to get device location.");
			Toast.makeText(activity, R.string.get_location_failed, Toast.LENGTH_LONG).show();
		}
		else
		{
			Bundle bundle = lastLocation.getExtras();
			// A location may carry no extras bundle, so one is created and attached before the
			// title, marker flag and geocode are stored in it.
			if(bundle==null)
			{
				bundle = new Bundle();
				lastLocation.setExtras(bundle);
			}
			bundle.putString("OMD_TITLE", Common.getDeviceId(activity));
			bundle.putBoolean("OMD_MARKER_VISIBLE", false);
			Geocode geocode = new Geocode(0, 0, Double.valueOf(lastLocation.getLatitude()), Double.valueOf(lastLocation.getLongitude()), 0L);
			// getGeocodesXML reads this key back if the location is returned among
			// OTHER_LOCATIONS.
			bundle.putString("GEOCODE", geocode.toString());
		}

		Location taskLocation = TaskDataManager.getCurrentTaskLocation(activity);
		if(taskLocation==null)
		{
			Common.log(activity, Level.SEVERE, TAG, "Failed to get task location.");
			Toast.makeText(activity, R.string.locate_task_failed, Toast.LENGTH_LONG).show();
		}
		else
		{
			taskLocation.getExtras().putBoolean("OMD_MARKER_CENTER", true);
		}

		// The device location comes first, then the task location; missing ones are skipped.
		ArrayList<Location> otherLocations = new ArrayList<Location>();
		if(lastLocation!=null)
			otherLocations.add(lastLocation);
		if(taskLocation!=null)
			otherLocations.add(taskLocation);

		Bundle bundle = new Bundle();
		bundle.putBoolean("MY_LOCATION_LAYER", true);
		// Falls back to "user" when no username preference is set.
		bundle.putString("OMD_TITLE", PreferenceManager.getDefaultSharedPreferences(activity).getString("username", "user"));
		bundle.putParcelableArrayList("OTHER_LOCATIONS", otherLocations);
		Intent intent = new Intent(activity, LocationActivity.class);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * A missing intent, extras bundle, location or geocode only logs a warning and returns without
	 * touching the task.
	 */
	public void relocate(Activity activity, Intent intent)
	{
		if(intent==null)
		{
			Log.w(TAG, "Could not create relocate attachment, because intent is null.");
			return;
		}
		Bundle bundle = intent.getExtras();
		if(bundle==null)
		{
			Log.w(TAG, "Could not create relocate attachment, because intent has no extras.");
			return;
		}

		Location newLocation = bundle.getParcelable("LOCATION");
		if(newLocation==null)
		{
			Log.w(TAG, "Could not create relocate attachment, because extras contain no location.");
			return;
		}
		TaskEntry task = TaskDataManager.getCurrentTask(activity);
		String newGeocode = newLocation.getExtras().getString("GEOCODE");
		if(newGeocode==null)
		{
			Log.w(TAG, "Could not create relocate attachment, because location contained no geocode.");
			return;
		}
		String currentGeocode = task.getGeocode();

		// Choosing the task's current geocode counts as no move, so only a toast is shown. The
		// comparison is on strings, so the same spot written differently counts as a move.
		if(newGeocode.equals(currentGeocode))
		{
			Toast.makeText(activity, R.string.same_position, Toast.LENGTH_LONG).show();
			return;
		}
		// The chosen location goes first, followed by the other locations passed back, so the XML
		// lists it first.
		List<Location> locations = new ArrayList<Location>();
		locations.add(newLocation);

		ArrayList<Location> otherLocations = bundle.getParcelableArrayList("OTHER_LOCATIONS");
		if(otherLocations!=null && otherLocations.size()>0)
			locations.addAll(otherLocations);

		ContentValues values = new ContentValues();
		values.put("task", TaskDataManager.getCurrentTaskId(activity));
		values.put("attachmentType", Integer.valueOf(1));
		values.put("subType", "relocate");
		values.put("geocode", new Geocode(newGeocode).toString(true));
		// getGeocodesXML returns null if the parser cannot be configured; the attachment is then
		// created without an extra.
		String data = getGeocodesXML(locations);
		if(Common.isNotEmpty(data))
			values.put("extra", data);
		try
		{
			// The attachment is created before the task changes, so if createAttachment throws,
			// the task keeps its old geocode.
			AttachmentDataManager.createAttachment(activity, values, true);
			task.setGeocode(newGeocode);
			TaskDataManager.updateGeocode(activity, task, newGeocode);
			Toast.makeText(activity, R.string.create_relocate_success, Toast.LENGTH_SHORT).show();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Could not create relocate attachment!", ex);
			Toast.makeText(activity, R.string.create_relocate_failure, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a Data root with one Location element per location, in list order, and returns it
	 * serialized.
	 */
	private String getGeocodesXML(List<Location> locations)
	{
		try
		{
			Document doc = Common.createDocument();
			Element e = doc.createElement("Data");
			doc.appendChild(e);
			for(Location location : locations)
			{
				e = doc.createElement("Location");
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				Bundle bundle = location.getExtras();
				String provider = location.getProvider();
				String geocode = bundle!=null ? bundle.getString("GEOCODE") : null;
				// A location without a stored geocode gets one built from its latitude and
				// longitude, so every element has a geocode attribute.
				if(Common.isEmpty(geocode))
				{
					Geocode g = new Geocode(0, 0, Double.valueOf(latitude), Double.valueOf(longitude), 0L);
					geocode = g.toString();
				}

				// match is the second space-separated token of the geocode, or "0" when there is
				// none; for "a b c" it is "b".
				String[] geocodeTokens = geocode.split(" ");
				String match = geocodeTokens.length>1 ? geocodeTokens[1] : Integer.toString(0);

				String name = bundle!=null ? bundle.getString("OMD_TITLE") : null;

				// provider and name are written only when non-empty; latitude, longitude, match
				// and geocode are always written.
				if(Common.isNotEmpty(provider))
					e.setAttribute("provider", provider);
				e.setAttribute("latitude", Double.toString(latitude));
				e.setAttribute("longitude", Double.toString(longitude));
				e.setAttribute("match", match);
				if(Common.isNotEmpty(name))
					e.setAttribute("name", name);
				e.setAttribute("geocode", geocode);
				// e now holds the Location element, so the root is fetched again through
				// getDocumentElement.
				doc.getDocumentElement().appendChild(e);
			}
			return Common.documentToString(doc);
		}
		catch(ParserConfigurationException ex)
		{
			Log.e(TAG, "Could not create XML document.", ex);
			return null;
		}
	}
}
