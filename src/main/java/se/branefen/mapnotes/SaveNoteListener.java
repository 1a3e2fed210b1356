/*
 * Returns the edited note to the caller as RESULT_OK with three string extras: the texts of the
 * selected verb and object spinner items and the free extra text. Both spinners must have a
 * selected item, because getSelectedItem is dereferenced directly.
 */
package se.branefen.mapnotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class SaveNoteListener implements View.OnClickListener {

    final EditNoteActivity activity;
	
	SaveNoteListener(EditNoteActivity act) {
		activity = act;
	}
	
    @Override
	public void onClick(View v) {
        Intent result = new Intent();
        Bundle extras = new Bundle();
        extras.putString("note_verb", activity.verbSpinner.getSelectedItem().toString());
        extras.putString("note_object", activity.objectSpinner.getSelectedItem().toString());
        extras.putString("note_extra", activity.extraTextField.getText().toString());
        result.putExtras(extras);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
