/*
 * Opens the centre of the imported map as a Google Maps web link, using the selectedPoint that
 * ZoneSelectedListener stores in the activity.
 */
package se.branefen.mapnotes;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class MapLinkClickListener implements View.OnClickListener {

	final CalibrationWorldFileImportActivity activity;

	MapLinkClickListener(CalibrationWorldFileImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Both lat1 and lon1 must be nonzero here. Example: selectedPoint 59.5, 18.0 gives the
		// query loc:59.5+18.0.
		if (activity.lat1 != 0.0 && activity.lon1 != 0.0) {
			String url = "http://maps.google.com/maps?z=8&t=h&q=loc:" + new StringBuilder(Double.toString(activity.selectedPoint.latitude)).append("+").append(Double.toString(activity.selectedPoint.longitude)).toString();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				// With no app able to handle the link, the click does nothing.
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		}
	}
}
