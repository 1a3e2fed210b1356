/*
 * Deletes the project the activity last stored as selected once the confirm dialog's button is
 * pressed, then rebuilds the list so it disappears.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    
	final ProjectListActivity activity;
	
	DeleteConfirmListener( ProjectListActivity activity ) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.deleteProject( activity.selectedProject );
		activity.refreshProjectList();
	}
}
