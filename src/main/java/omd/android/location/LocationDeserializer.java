/*
 * Rebuilds an android Location from a JSON object, reading provider, accuracy, coordinates,
 * altitude, speed and time under their m-prefixed keys.
 */
package omd.android.location;

import android.location.Location;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads back the properties LocationSerializer writes.
 */
public class LocationDeserializer implements JsonDeserializer<Location> {
	@Override
	public Location deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
		JsonObject obj = json.getAsJsonObject();
		// Only the provider may be absent. For any other key, Gson's get returns null and the call
		// on it throws a NullPointerException.
		Location location = new Location(obj.has("mProvider") ? obj.get("mProvider").getAsString() : null);
		location.setAccuracy(obj.get("mAccuracy").getAsFloat());
		location.setLatitude(obj.get("mLatitude").getAsDouble());
		location.setLongitude(obj.get("mLongitude").getAsDouble());
		location.setAltitude(obj.get("mAltitude").getAsDouble());
		location.setSpeed(obj.get("mSpeed").getAsFloat());
		location.setTime(obj.get("mTime").getAsLong());
		return location;
	}
}
