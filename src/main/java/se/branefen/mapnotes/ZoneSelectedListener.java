/*
 * Keeps the two calibration fixpoints in step with the UTM zone chosen in the spinner. With a zone
 * and world file data, the upper left and bottom right pixel positions are turned from UTM into
 * latitude and longitude through fromUtm and pinned to the image corners; otherwise all fixpoints
 * are cleared. The results stay in activity fields that the confirm and map link listeners read.
 */
package se.branefen.mapnotes;

import android.view.View;
import android.widget.AdapterView;

class ZoneSelectedListener implements AdapterView.OnItemSelectedListener {
	final CalibrationWorldFileImportActivity activity;

	ZoneSelectedListener(CalibrationWorldFileImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long id) {
		String zoneSelection = activity.zoneSpinner.getSelectedItem().toString();
		// No zone chosen or no world file data: clear the fixpoints
		if (zoneSelection.equals("-") || activity.pixelSize == 0.0) {
			activity.lat1 = 0.0;
			activity.lon1 = 0.0;
			activity.lat2 = 0.0;
			activity.lon2 = 0.0;

			activity.googleMapsButton.setVisibility(View.GONE);

			activity.calibration.geoPoint1.latitude = 0.0;
			activity.calibration.geoPoint1.longitude = 0.0;
			activity.calibration.coordSet1 = false;
			activity.calibration.setMapPoint1(0, 0);
			activity.calibration.mapSet1 = false;
			activity.calibration.geoPoint2.latitude = 0.0;
			activity.calibration.geoPoint2.longitude = 0.0;
			activity.calibration.coordSet2 = false;
			// The second map point still goes to the bottom right corner, as in the filled case,
			// while mapSet2 marks it unset.
			activity.calibration.setMapPoint2(activity.imageWidth / activity.calibration.getZoom() - 1, activity.imageHeight / activity.calibration.getZoom() - 1);
			activity.calibration.mapSet2 = false;

			activity.scaleBar = null;
			activity.mapView.invalidate();
			return;
		}

		// Extract user choices
		activity.selectedZone = zoneSelection.substring(0, zoneSelection.indexOf(' ')) + " ";
		// The letter H is in fromUtm's southern band set and N is not, so it only picks the
		// hemisphere. Example: a selection starting "33" and containing South gives "33 H".
		if (zoneSelection.contains("South")) activity.selectedZone += "H";
		else activity.selectedZone += "N";

		// Extract File Data
		double easting = activity.upperLeftEasting;
		double northing = activity.upperLeftNorthing;
		String currentZone = activity.selectedZone.split(" ")[0];

		// Validates the zone number
		Integer.parseInt(currentZone);
		// fromUtm expects "zone band easting northing" separated by single spaces, and
		// selectedZone supplies the first two fields.
		double[] xy1 = {easting, northing};
		String toCalc = activity.selectedZone + " " + Double.toString(xy1[0]) + " " + Double.toString(xy1[1]);
		xy1 = activity.utmConverter.fromUtm(toCalc);
		activity.lat1 = xy1[0];
		activity.lon1 = xy1[1];

		// Coordinates of the bottom right pixel
		double aX = activity.pixelSize;
		double bX = activity.upperLeftEasting;
		double aY = activity.rotationTerm;
		double bY = activity.upperLeftNorthing;

		// Affine world file form, with rotationTerm as both rotation terms and pixelSize negated
		// for rows. Example: pixelSize 2, rotationTerm 0, upper left 500000, 6600000 and an image
		// 1001 by 801 give easting 500000 + 2 * 1000 = 502000 and northing 6600000 - 2 * 800 =
		// 6598400.
		easting = aX * (activity.imageWidth - 1) + aY * (activity.imageHeight - 1) + bX;
		northing = aY * (activity.imageWidth - 1) - aX * (activity.imageHeight - 1) + bY;

		double[] xy2 = {easting, northing};
		currentZone = activity.selectedZone.split(" ")[0];
		Integer.parseInt(currentZone);
		toCalc = activity.selectedZone + " " + Double.toString(xy2[0]) + " " + Double.toString(xy2[1]);
		xy2 = activity.utmConverter.fromUtm(toCalc);
		activity.lat2 = xy2[0];
		activity.lon2 = xy2[1];

		// The midpoint of the two corners is the place the map link opens.
		activity.selectedPoint = new GeoPoint((activity.lat1 + activity.lat2) / 2, (activity.lon1 + activity.lon2) / 2);

		// Show the map button as the coordinate is valid
		activity.googleMapsButton.setVisibility(View.VISIBLE);

		// Do first fixpoint settings
		activity.calibration.geoPoint1.latitude = activity.lat1;
		activity.calibration.geoPoint1.longitude = activity.lon1;
		// Only a point at 0,0 leaves coordSet1 as it was.
		if (activity.lat1 != 0.0 || activity.lon1 != 0.0) activity.calibration.coordSet1 = true;
		// Map point 1 is the top left pixel, matching the upper left position converted into lat1
		// and lon1.
		activity.calibration.setMapPoint1(0, 0);
		activity.calibration.mapSet1 = true;
		// Do second fixpoint settings
		activity.calibration.geoPoint2.latitude = activity.lat2;
		activity.calibration.geoPoint2.longitude = activity.lon2;
		if (activity.lat2 != 0.0 || activity.lon2 != 0.0) activity.calibration.coordSet2 = true;
		activity.calibration.setMapPoint2(activity.imageWidth / activity.calibration.getZoom() - 1, activity.imageHeight / activity.calibration.getZoom() - 1);
		activity.calibration.mapSet2 = true;
		activity.scaleBar = new ScaleBar(activity.mapView, activity.calibration);
		activity.mapView.invalidate();
	}

	/**
	 * Nothing selected leaves the fixpoints as they were.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
