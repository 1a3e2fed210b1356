/*
 * Turns a tap on a row of the notes list into an edit. The row's note becomes the activity's
 * selected segment, and its texts, its number and the project language go to EditNoteActivity as
 * extras. The editor's answer returns to the map activity.
 */
package se.branefen.mapnotes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {

    final MapNotesActivity activity;
	
	ItemClickListener(MapNotesActivity act) {
		activity = act;
	}
	
    @Override
	public void onItemClick(AdapterView a, View v, int position, long id) {
		// The list rows are in the order of the project's notes. The editor is opened as in edit
		// mode on the map, with request code 4.
		activity.clearSelection();
		// The cast assumes the item at this position is a PointList; a position outside the items
		// throws.
		activity.selectedSegment = (PointList) activity.projectData.getItems().elementAt(position);
		Intent editNoteIntent = new Intent(activity, EditNoteActivity.class);
		Bundle extras = new Bundle();
		extras.putString("note_verb", activity.selectedSegment.verb);
		extras.putString("note_object", activity.selectedSegment.object);
		extras.putString("note_extra", activity.selectedSegment.extra);
		// The number travels as a string, which is the form the editor reads, so 3 becomes "3".
		extras.putString("note_number", Integer.toString(activity.selectedSegment.number));
		extras.putInt("language", activity.projectData.getLanguage());
		editNoteIntent.putExtras(extras);
		activity.startActivityForResult(editNoteIntent, 4);
	}
}
