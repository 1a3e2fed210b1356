/*
 * Dialog button handler that opens the system location settings through the map activity it holds.
 * It ignores which button fired, so it acts for whatever button it is set on.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class GpsAlertListener implements DialogInterface.OnClickListener {

    final MapNotesActivity activity;
	
	GpsAlertListener(MapNotesActivity act) {
		activity = act;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which) {
		// Opens the system's location settings so the user can switch the GPS on.
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
