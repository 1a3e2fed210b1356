/*
 * Opens the new-project screen for a result under request code 1, which is separate from code 10,
 * the only code the activity's result handler acts on.
 */
package se.branefen.mapnotes;

import android.content.Intent;
import android.view.View;

class NewProjectClickListener implements View.OnClickListener {
    
	final ProjectListActivity activity;
	
	NewProjectClickListener( ProjectListActivity activity ) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Intent i = new Intent( activity, CreateNewProjectActivity.class);
		activity.startActivityForResult(i, 1 /* MAGIC NUMBER*/);
	}
}
