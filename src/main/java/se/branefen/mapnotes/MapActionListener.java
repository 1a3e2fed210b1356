/*
 * Dialog button handler that only clears the current selection on the map notes screen, whichever
 * button was pressed.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;

class MapActionListener implements DialogInterface.OnClickListener {

    final MapNotesActivity activity;
	
	MapActionListener(MapNotesActivity act) {
		activity = act;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which) {
		activity.clearSelection();	  
	}
}
