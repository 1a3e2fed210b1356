/*
 * Handles the confirm button of the world file import: it applies the fixpoints, saves the
 * calibration, then removes the world file and closes the activity.
 */
package se.branefen.mapnotes;

import android.view.View;
import android.widget.Toast;

class ConfirmClickListener implements View.OnClickListener {

	final CalibrationWorldFileImportActivity activity;

	ConfirmClickListener(CalibrationWorldFileImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// A fixpoint at 0,0 means that no zone is chosen, and is refused.
		if (activity.lat1 != 0.0 || activity.lon1 != 0.0) {
			// Save calibration
			if (CalibrationWorldFileImportActivity.applyFixPoints(activity) && activity.calibration.save()) {
				// Reached only when both calls return true; save is skipped when applyFixPoints
				// returns false, and the activity then stays open with the world file kept.
				CalibrationWorldFileImportActivity.deleteWorldFile(activity);
				activity.finish();
			}
		} else {
			Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_worldfile_import_not_complete), Toast.LENGTH_LONG).show();
		}
	}
}
