package se.branefen.mapnotes;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

	final CalibrationWorldFileImportActivity activity;

	CancelClickListener(CalibrationWorldFileImportActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The world file is removed before finish, the same order as after a confirmed save.
		CalibrationWorldFileImportActivity.deleteWorldFile(activity);
		activity.finish();
	}
}
