/*
 * Saves the activity's fix points, then opens the notes view when calibration is complete or warns
 * with a dialog when it is not.
 */
package se.branefen.mapnotes;

import android.app.AlertDialog;
import android.view.View;

class CalibrateButtonListener implements View.OnClickListener
{
	final CalibrateMapActivity activity;
	
	CalibrateButtonListener(CalibrateMapActivity pActivity)
	{
		activity = pActivity;
	}
	
	@Override
	public void onClick(View v)
	{
		CalibrateMapActivity.saveFixPoints(activity);										
		if (activity.calibration.isCalibrated())
		{
			activity.openMapNotes();
		}
		else
		{
		    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(activity);
		    dlgAlert.setMessage(activity.getString(R.string.calib_not_complete));
		    // Continue has no listener, so it just dismisses the dialog and calibration goes on.
		    dlgAlert.setNegativeButton(activity.getString(R.string.continue_do),null);
		    dlgAlert.setPositiveButton(activity.getString(R.string.cancel),activity.cancelClickListener);
		    dlgAlert.show();
		}
	}
}
