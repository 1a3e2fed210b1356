package se.branefen.mapnotes;

/**
 * Holds a geographic point (latitude, longitude).
 */

public class GeoPoint {

	/** Latitude of point. */
	public double latitude = 0.0;

	/** Longitude of point. */
	public double longitude = 0.0;

	
	/**
	 * Creates a Geopoint.
	 * 
	 * @param latitude The latitude of the point.
	 * @param longitude The longitude of the point.
	 */
	public GeoPoint(double latitude, double longitude) {
		super();
		
		// Stored as given. No range check is made on latitude or longitude.
		this.latitude = latitude;
		this.longitude = longitude;
	}


}
