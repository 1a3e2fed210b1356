/*
 * Runs when the delete prompt is accepted and ends the note editor with result code 1, which
 * differs from the OK (-1) and canceled (0) codes.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;

class DeleteConfirmedListener implements DialogInterface.OnClickListener {

    final EditNoteActivity activity;
	
	DeleteConfirmedListener(EditNoteActivity act) {
		activity = act;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which) {
    	activity.setResult(1);
    	activity.finish();
    	return;
    }
}
