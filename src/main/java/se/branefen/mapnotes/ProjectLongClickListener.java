/*
 * Asks before deleting the long-pressed project. It records the row's name as the activity's
 * selectedProject and shows a yes/no dialog whose yes button is the activity's delete listener.
 */
package se.branefen.mapnotes;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class ProjectLongClickListener implements AdapterView.OnItemLongClickListener {
    
	final ProjectListActivity activity;
	
	ProjectLongClickListener( ProjectListActivity activity ) {
		super();
		this.activity = activity;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
		if ( activity.hasProjects ) {
			// Stored before the dialog because the delete listener reads selectedProject, not a
			// position.
			activity.selectedProject = activity.projectNames[position];

			String alertText = (String)activity.projectList.getAdapter().getItem(position);
			AlertDialog.Builder ad = new AlertDialog.Builder( activity );
			ad.setMessage( activity.getString( R.string.delete ) + " " + alertText + "?" ).
			setNegativeButton( activity.getString( R.string.no ), null).
			setPositiveButton( activity.getString( R.string.yes ), activity.deleteClickListener).
			show();
		}
		// Always true, so the long press is consumed even on the placeholder row.
		return true;
	}
}
