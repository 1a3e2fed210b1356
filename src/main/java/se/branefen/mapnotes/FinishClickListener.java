/*
 * Dialog button handler that finishes the calibration activity, whichever button or dialog it is
 * attached to.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;

class FinishClickListener implements DialogInterface.OnClickListener
{
	final CalibrateMapActivity activity;
	
	FinishClickListener(CalibrateMapActivity activity)
	{
		this.activity=activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
	
}
