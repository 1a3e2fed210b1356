/*
 * Stores the spinner position as the new project's language index, and falls back to 0, the first
 * entry, when nothing is selected.
 */
package se.branefen.mapnotes;

import android.view.View;
import android.widget.AdapterView;

class LanguageSelectListener implements AdapterView.OnItemSelectedListener {

    final CreateNewProjectActivity activity;
	
	LanguageSelectListener(CreateNewProjectActivity act) {
		activity = act; 
	}
	
    @Override
	public void onItemSelected(AdapterView parent, View v, int position, long id) {
		// The position is stored unchanged, so the order of the spinner's entries defines the
		// saved language numbers.
		activity.language = position;
    }

    @Override
	public void onNothingSelected(AdapterView parent) {
    	activity.language = 0;
    }
}
