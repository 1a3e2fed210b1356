/*
 * Asks for confirmation before a note is deleted. "No" only dismisses the dialog, while "Yes"
 * hands control to the editor's deleteConfirmedListener.
 */
package se.branefen.mapnotes;

import android.app.AlertDialog;
import android.view.View;

class DeleteNoteConfirmListener implements View.OnClickListener {

    final EditNoteActivity activity;
	
	DeleteNoteConfirmListener(EditNoteActivity act) {
		activity = act;
	}
	
    @Override
	public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.delete_control_point)+"?").setNegativeButton(activity.getString(R.string.no), null)
        	.setPositiveButton(activity.getString(R.string.yes), activity.deleteConfirmedListener).show();
	}
}
