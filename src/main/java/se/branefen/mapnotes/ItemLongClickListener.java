/*
 * Handles a long press on a notes row. It selects the row's note and asks whether to delete it,
 * using the map activity's shared delete listeners so the answer is handled exactly as in delete
 * mode.
 */
package se.branefen.mapnotes;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final MapNotesActivity activity;
	
	ItemLongClickListener(MapNotesActivity act) {
		activity = act;
	}
	
    @Override
	public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
		// Asks with the same dialog as delete mode on the map: Yes removes the note, No clears
		// the selection.
		activity.clearSelection();
		activity.selectedSegment = (PointList) activity.projectData.getItems().elementAt(position);
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		// For note 1 the message is the delete_control_point text followed by " 1?".
		alert.setMessage(activity.getString(R.string.delete_control_point) + " " + Integer.toString(activity.selectedSegment.number) + "?");
		alert.setNegativeButton(activity.getString(R.string.no), activity.deleteCancelListener);
		alert.setPositiveButton(activity.getString(R.string.yes), activity.deleteConfirmListener);
		alert.show();
		// Returning true consumes the long press, so no item click follows it and the editor does
		// not open.
		return true;
	}
}
