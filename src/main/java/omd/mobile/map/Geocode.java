/*
 * Holds a position as an integer x/y pair, optional latitude/longitude in degrees, a timestamp and
 * a match level. It converts between a text form, Android Location objects and
 * degree-minute-second strings. The String constructor reads the form that toString writes.
 * getLocation builds and caches a Location whose accuracy comes from the match level and whose
 * extras carry the text form. location is transient, so after deserialization getLocation builds a
 * new one.
 */
package omd.mobile.map;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.io.Serializable;

import omd.android.util.Common;

public class Geocode implements Serializable {

  private static final long serialVersionUID = 1L;
  
  /**
   * Bundle key under which getLocation stores the text form in the Location extras.
   */
  public final static String
    LOCATION_GEOCODE = "GEOCODE";

  /**
   * Factor between coordinates in degrees and integer geocode values.
   * Note: If accuracy is better than 1e-6,
   * coordinates will be rounded
   */
  public final static int
    GEOCODE_FACTOR = 1000000;

  /**
   * Used for coordinates already given
   * as double value in degrees
   */
  private static final int
    NO_GEOCODE_FACTOR = 1;

  /**
   * getApproximateAccuracy maps level 1 to 20, level 2 to 100, level 4 to 0, and every other
   * level, including 0 and 3, to Float.MAX_VALUE.
   */
  public static final int 
    MATCH_UNKNOWN = 0;
  
  public static final int
    MATCH_HOUSE_NUMBER = 1;
  
  public static final int
    MATCH_STREET = 2;
  
  public static final int 
    MATCH_POSTAL_CODE_OR_CITY = MATCH_STREET + 1;

  public static final int
    MATCH_MANUALLY_GEOCODED = 4;
  
  /**
   * Read from the second space-separated token of the text form.
   */
  private int
    matchLevel;
  
  /**
   * Compared by equals and written first in the text form; nothing here derives them from latitude
   * or longitude.
   */
  private int
    x,
    y;

  private long
    time;
  
  /**
   * Stay null until set; the no-argument toString writes them only when both are non-null.
   */
  private Double
    latitude = null,
    longitude = null;

  public final static String
    PROVIDER_GPS = LocationManager.GPS_PROVIDER,
    PROVIDER_NETWORK = LocationManager.NETWORK_PROVIDER,
    PROVIDER_FUSED = "fused";
  
  /**
   * Provider name used by getLocation() when called with no argument.
   */
  private static final String
    PROVIDER_UNKNOWN = "";

  /**
   * Accuracy when only the street was found
   */
  public static final float
  	ACCURACY_NETWORK = 100;
  
  /**
   * The limits below sit 10% above these values, giving 22 and 110.
   */
  public static final float
  	ACCURACY_GPS = 20,
  	ACCURACY_MANUALLY_GEOCODED = 0,
  	ACCURACY_LOWEST = Float.MAX_VALUE;
  /**
   * Thresholds for telling the provider apart by accuracy
   */
  public static final float
  	ACCURACY_LIMIT_GPS = ACCURACY_GPS * 1.1f,
  	ACCURACY_LIMIT_NETWORK = ACCURACY_NETWORK * 1.1f;
  
  /**
   * Not serialized; getLocation builds it lazily when it is null.
   */
  private transient Location
    location;
  
  /**
   * matchLevel stays 0, which is MATCH_UNKNOWN.
   */
  public Geocode(int x, int y, Double latitude, Double longitude, long time) {
    this.x = x;
    this.y = y;
    this.latitude = latitude;
    this.longitude = longitude;
    this.time = time;
  }

  /**
   * Example "100_200_8123456_52123456 2" gives level 2, x=100 and y=200. Because 8123456 lies
   * outside ±90, factor 1e6 applies, giving latitude 52.123456 from the fourth field and longitude
   * 8.123456 from the third. "0_0_8.5_52.1" contains dots, so it is read directly as degrees.
   */
  public Geocode(String geocode) {
	if(Common.isEmpty(geocode))
		throw new RuntimeException("Geocode.attemptToSetEmptyGeocode");
	
	String[]
	  items = geocode.split(" ");
	
	// A non-numeric level throws NumberFormatException.
	if(items.length > 1)
		matchLevel = Integer.valueOf(items[1]);
		
    String[]
      coordinates = items[0].split("_");
    
    // With fewer than two fields, x and y keep 0; a non-integer field throws.
    if(coordinates.length >= 2){
      setX(Integer.parseInt(coordinates[0]));
      setY(Integer.parseInt(coordinates[1]));
    }
    
    // In case coordinates are included
    if(coordinates.length >= 4){
    	double
	      x = Double.valueOf(coordinates[2]),
	      y = Double.valueOf(coordinates[3]);
    	
    	// Integer values outside the checked ranges are taken as
    	// geocode values, everything else as degrees
    	double
    	  factor;
    	if (!coordinates[2].contains(".") && !coordinates[3].contains(".")
    			&& !(y >= -180 && y <= 180 && x >= -90 && x <= 90))
    		factor = GEOCODE_FACTOR;
    	else factor = NO_GEOCODE_FACTOR;
	    
	    setLatitude(y / factor);
	    setLongitude(x / factor);
    }
    
    // Parsed geocodes carry the current time
    setTime(System.currentTimeMillis());
  }
  
  /**
   * The cached Location is not copied, so the copy builds its own.
   */
  public Geocode(Geocode geocode) {
    this(geocode.getX(), geocode.getY(), geocode.getLatitude(), geocode.getLongitude(), geocode.getTime(), geocode.getMatchLevel());
  }
  
  public Geocode() {
    this(0, 0, null, null, System.currentTimeMillis());
  }

  public Geocode(int x, int y) {
    this(x, y, null, null, System.currentTimeMillis());
  }
  
  /**
   * Keeps the given Location, so getLocation returns it as is; x and y stay 0.
   */
  public Geocode(Location location) {
    this(location.getLatitude(), location.getLongitude(), location.getTime(), MATCH_UNKNOWN);
    this.location = location;
  }
  
  public Geocode(Double latitude, Double longitude, long time, int matchLevel) {
    this(0, 0, latitude, longitude, time, matchLevel);
  }
  

  public Geocode(int x, int y, Double latitude, Double longitude) {
    this(x, y, latitude, longitude, System.currentTimeMillis());
  }

  public Geocode(int x, int y, Double latitude, Double longitude, long time, int matchLevel) {
    this(x, y, latitude, longitude, time);
    this.matchLevel = matchLevel;
  }

  public void setLatitude(Double latitude) {
    this.latitude = latitude;
  }

  public Double getLatitude() {
    return latitude;
  }

  public void setLongitude(Double longitude) {
    this.longitude = longitude;
  }

  public Double getLongitude() {
    return longitude;
  }

  public void setX(int x) {
    this.x = x;
  }

  public int getX() {
    return x;
  }

  public void setY(int y) {
    this.y = y;
  }

  public int getY() {
    return y;
  }

  /**
   * Overloads rather than overrides Object.equals, so it is used only when the argument's static
   * type is Geocode. It compares x and y alone.
   */
  public boolean equals(Geocode geocode) {
    return geocode != null
      && x == geocode.x
      && y == geocode.y;
  }
  
  /**
   * Holds x and y, not the degree coordinates.
   */
  public double[] toArray() {
    return new double[] { x, y };
  }

  public String getGPS() {
    return latitude + ", " + longitude;
  }
  
  @Override
  public String toString() {
    // With both coordinates set, example x=100, y=200, lat 52.123456, lon 8.123456, level 2 gives
    // "100_200_8123456_52123456 2". Without them it writes "100_200_0_0 2", which parses back to
    // 0.0/0.0 rather than null.
    return toString(latitude != null && longitude != null, true, true);
  }
  
  public String toString(boolean maintainCoordinates) {
	  return toString(maintainCoordinates, false, false);
  }

  /**
   * When maintainCoordinates and roundGeocode are both true, latitude and longitude must be
   * non-null, or unboxing throws.
   */
  public String toString(boolean maintainCoordinates, boolean roundGeocode, boolean addMatchLevel) {
    StringBuilder
      sb = new StringBuilder();
    
    sb.append(x);
    sb.append('_');
    sb.append(y);
    sb.append('_');
    // Longitude is written before latitude, matching the field order the String constructor reads.
    if(maintainCoordinates)
    	if(roundGeocode)
    		sb.append(Math.round(longitude * GEOCODE_FACTOR));
    	else sb.append(longitude);
    else sb.append("0");
    sb.append('_');
    if(maintainCoordinates)
    	if(roundGeocode)
    		sb.append(Math.round(latitude * GEOCODE_FACTOR));
    	else sb.append(latitude);
    else sb.append("0");
    
    if(addMatchLevel){
    	sb.append(" ");
    	sb.append(String.valueOf(matchLevel));
    }

    return sb.toString();
  }
  
  public String getLatString() {
    boolean
      nord = getLatitude() >= 0;
    return Math.abs(getDegrees(true)) + "° " + getMinutes(true) + "' " +
      (int)getSeconds(true) + "\" " + (nord ? "N" : "S");
  }
  
  public String getLongString() {
    boolean
      east = getLongitude() >= 0;
    return Math.abs(getDegrees(false)) + "° " + getMinutes(false) + "' " +
      (int)getSeconds(false) + "\" " + (east ? "E" : "W");
  }
  
  /**
   * Truncates toward zero, e.g. -33.5 gives floor -34, rest 0.5, then -33. The coordinate must be
   * non-null.
   */
  public int getDegrees(boolean isLatitude) {
    double
      val = isLatitude ? getLatitude() : getLongitude(),
      rest = val - Math.floor(val);
    
    
    int
      result = (int) Math.floor(val);
    
    if(val < 0 && rest != 0)
      result++;
    
    return result;
  }
  
  public int getMinutes(boolean isLatitude) {
    double
      val = isLatitude ? getLatitude() : getLongitude(),
      rest = val - Math.floor(val);
    
    // For negative values the fraction is measured from the next integer up: -33.5 gives rest 0.5
    // and 30 minutes.
    if(val < 0 && rest != 0)
      rest = 1 - rest;
    
    return (int)Math.floor(rest * 60);
  }
  
  public double getSeconds(boolean isLatitude) {
    double
      val = isLatitude ? getLatitude() : getLongitude(),
      rest = val - Math.floor(val);
    
    if(val < 0 && rest != 0)
      rest = 1 - rest;
    rest *= 60;

    // Returns fractional seconds; getLatString and getLongString truncate them to int.
    return (rest - Math.floor(rest)) * 60;
  }
  
  /**
   * Example "1_2_8.5_52.25" gives "52° 15' 0" N, 8° 30' 0" E". Any failure, including text with no
   * coordinates, returns the input unchanged.
   */
  public static String format(String gps){
	  try {
		  Geocode geocode = new Geocode(gps);
		  return geocode.getLatString() + ", " + geocode.getLongString();
	  } catch(Exception e) {
		// Do nothing intentionally 
	  }
	   return gps;
  }
  
  public static Location getLocation(String gps, String provider) {
      Geocode geocode = new Geocode(gps);
      return geocode.getLocation(provider);
  }
  
  public Location getLocation() {
	  return getLocation(PROVIDER_UNKNOWN);
  }
  
  /**
   * After the first call the cached object is returned, ignoring the provider argument and any
   * later setter calls. Coordinates must be set, since Location takes primitive doubles.
   */
  public Location getLocation(String provider) {
	  
      if(location == null){
	      Location
	      	newLocation = new Location(provider);
	      newLocation.setLatitude(getLatitude());
	      newLocation.setLongitude(getLongitude());
	      newLocation.setTime(time);
	      newLocation.setAccuracy(getApproximateAccuracy());
	      Bundle
	      	bundle = new Bundle();
	      bundle.putString(LOCATION_GEOCODE, toString());
	      newLocation.setExtras(bundle);
	      location = newLocation;
      }
      
      return location;
  }
  
  public float getApproximateAccuracy(){
	  switch(getMatchLevel()){
	  case MATCH_HOUSE_NUMBER:
		  return ACCURACY_GPS;
	  case MATCH_STREET:
		  return ACCURACY_NETWORK;
	  case MATCH_MANUALLY_GEOCODED:
		  return ACCURACY_MANUALLY_GEOCODED;
	  default:
		  return Float.MAX_VALUE;
	  }
  }

public int getMatchLevel() {
	return matchLevel;
}

/**
 * Assigns matchLevel, which changes getApproximateAccuracy and the text form but not an already
 * cached Location.
 */
public void getMatchLevel(int quality) {
	this.matchLevel = quality;
}

public long getTime() {
	return time;
}

public void setTime(long time) {
	this.time = time;
}

public void setLocation(Location location) {
	this.location = location;
}

/**
 * Example: level 1 gives accuracy 20, which is ≤22, so "gps"; levels 2 and 0 give 100 and
 * MAX_VALUE, so "network"; level 4 gives 0, so "gps".
 */
public String getProvider() {
	return getProvider(getLocation());
}

public String getProvider(Location location) {
	return getProvider(location.getAccuracy());
}

public static String getProvider(float accuracy) {
	if(accuracy <= ACCURACY_LIMIT_GPS)
		return PROVIDER_GPS;
	
	return PROVIDER_NETWORK;
}
}
