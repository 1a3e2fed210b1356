/*
 * Deletes the selected note from the project, clears the selection, saves the project and then
 * refreshes the note list, its adapter and the map. selectedSegment is read before clearSelection
 * runs.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;

class RemoveNoteListener implements DialogInterface.OnClickListener {

    final MapNotesActivity activity;
	
	RemoveNoteListener(MapNotesActivity mapNotesActivity) {
		activity = mapNotesActivity;
	}
	
    @Override
	public void onClick(DialogInterface dialog, int which) {
		activity.projectData.getItems().remove(activity.selectedSegment);
		activity.clearSelection();	  
		activity.projectData.save(activity);
		activity.refreshNoteList();
		activity.notesAdapter.notifyDataSetChanged();
		activity.mapView.invalidate();
	}
}
