package se.branefen.mapnotes;

import android.graphics.PointF;
import android.location.Location;

public class ScaleBar {
	
	private ZoomImageView mapView = null;
	
	private MapCalibration projection = null;
	
	private float barStartX = 0;

	private float barEndX = 0;

	private float barY = 0;
	
	private int scaleLength = 1;

	public ScaleBar(ZoomImageView mapView, MapCalibration projection) {
		super();
		this.mapView = mapView;
		this.projection = projection;
	}

	public int getScaleLength() {
		return scaleLength;
	}

	public float getBarEndX() {
		return barEndX;
	}

	public float getBarStartX() {
		return barStartX;
	}

	public float getBarY() {
		return barY;
	}
	
	/**
	 * Places a bar from 5% to 23% of the view width, 50 scaled units above the bottom. Its length
	 * is then fitted to a round distance in metres.
	 */
	public void computeScale() {
		// Compute length of 5-23% of screen width scale bar
		barStartX = 0.05f * mapView.getWidth();
		barEndX = 0.23f * mapView.getWidth();

		barY = mapView.getHeight() - mapView.scaleForScreen(50);

		PointF start = new PointF(barStartX, barY);
		start = mapView.viewToImage(start);
		PointF end = new PointF(barEndX, barY);
		end = mapView.viewToImage(end);

		GeoPoint startGeo = projection.pixelToGeo(start);
		GeoPoint endGeo = projection.pixelToGeo(end);

		float results[] = new float[1];

		Location.distanceBetween(startGeo.latitude, startGeo.longitude,
				endGeo.latitude, endGeo.longitude, results);
		float distance = results[0];

		// ~Should now know the scale for the displayed map
		// Now, try to set scale length to next "even" number (1,2,5,10,20,50 m
		// etc)
		int barScaleLimits[] = new int[] { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 10000000 };

		scaleLength = 1;
		int i = 0;
		// Picks the smallest limit not below the measured distance, e.g. 137 m gives 200.
		while (scaleLength < distance && i < barScaleLimits.length) {
			scaleLength = barScaleLimits[i];
			i++;
		}

		// Calculate end coordinates of bar corresponding to new scale limit
		barEndX = barStartX + (scaleLength * (barEndX - barStartX)) / distance;
	}
}
