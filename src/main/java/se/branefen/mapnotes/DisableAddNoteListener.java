/*
 * Dialog button handler that stores false for show_add_note_atgps in the default shared
 * preferences. commit writes synchronously, so any read that follows sees false.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class DisableAddNoteListener implements DialogInterface.OnClickListener {
    final MapNotesActivity activity;
    
	DisableAddNoteListener(MapNotesActivity act) {
		activity = act;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int which) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean("show_add_note_atgps", false);
		editor.commit();
    }
}
