package se.branefen.mapnotes;

/**
 * Holds a latitude-longitude coordinate.
  */

public class MapCoordinate {

	/** Latitude of point. */
	public double latitude = 0.0;

	/** Longitude of point. */
	public double longitude = 0.0;

	
	/**
	 * Creates a Coordinate.
	 * 
	 * @param latitude The latitude of the point.
	 * @param longitude The longitude of the point.
	 */
	public MapCoordinate(double latitude, double longitude) {
		super();
		
		// Values are stored unchanged. Nothing limits latitude to ±90 or longitude to ±180.
		this.latitude = latitude;
		this.longitude = longitude;
	}


}
