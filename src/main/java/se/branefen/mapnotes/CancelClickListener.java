package se.branefen.mapnotes;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

	final CalibrationWorldFileImportActivity activity;

	CancelClickListener(CalibrationWorldFileImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// cleanUp runs before finish, the same order as after a confirmed save.
		activity.cleanUp();
		activity.finish();
	}
}
