/*
 * Builds a Gson that has both LocationDeserializer and LocationSerializer registered for Location,
 * so Location JSON goes through them.
 */
package omd.android.location;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class LocationGsonBuilder {
	public LocationGsonBuilder() {}
	public Gson build() {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Location.class, new LocationDeserializer());
		builder.registerTypeAdapter(Location.class, new LocationSerializer());
		return builder.create();
	}
}
