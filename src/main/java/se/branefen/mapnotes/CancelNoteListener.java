/*
 * Ends the note editor with a canceled result when the view is clicked, so the caller receives no
 * note data.
 */
package se.branefen.mapnotes;

import android.app.Activity;
import android.view.View;

class CancelNoteListener implements View.OnClickListener {

    final EditNoteActivity activity;
	
	CancelNoteListener(EditNoteActivity act) {
		activity = act;
	}
	
    @Override
	public void onClick(View v) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
