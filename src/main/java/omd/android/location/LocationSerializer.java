/*
 * Writes a Location as a flat JSON object with seven properties under m-prefixed keys: provider,
 * accuracy, latitude, longitude, altitude, speed and time. Bearing and extras are not written, so
 * extras such as the location name or geocode set elsewhere are lost.
 */
package omd.android.location;

import android.location.Location;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LocationSerializer implements JsonSerializer<Location> {
	@Override
	public JsonElement serialize(Location src, Type type, JsonSerializationContext context) {
		JsonObject obj = new JsonObject();
		obj.addProperty("mProvider", src.getProvider());
		obj.addProperty("mAccuracy", src.getAccuracy());
		obj.addProperty("mLatitude", src.getLatitude());
		obj.addProperty("mLongitude", src.getLongitude());
		obj.addProperty("mAltitude", src.getAltitude());
		obj.addProperty("mSpeed", src.getSpeed());
		obj.addProperty("mTime", src.getTime());
		return obj;
	}
}
