/*
 * Opens the tapped project in the map screen under request code 3, passing its folder name in the
 * extras under the key projectID.
 */
package se.branefen.mapnotes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

class ProjectClickListener implements AdapterView.OnItemClickListener {
    
	final ProjectListActivity activity;
	
	ProjectClickListener( ProjectListActivity activity ) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView a, View v, int position, long id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( activity );
		SharedPreferences.Editor editPrefs = prefs.edit();
		
		// Both flags are cleared on every tap, including a tap on the placeholder row shown when
		// no project exists.
		editPrefs.putBoolean("matrixvalid", false);
		editPrefs.putBoolean("gps_alert_done", false);
		editPrefs.commit();
		
		// Without projects the only row is the placeholder message, so nothing opens; otherwise
		// the position indexes projectNames, which matches the adapter's rows.
		if ( activity.hasProjects ) {
			String projectId = activity.projectNames[position];
		
			Intent i = new Intent( activity, MapNotesActivity.class);
			Bundle b = new Bundle();
			b.putString("projectID", projectId);
        
			i.putExtras(b);
			activity.startActivityForResult(i, 3);
		}
	}
}
