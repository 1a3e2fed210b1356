/*
 * Shows an editing form for one note whose free text, verb, object, language and number arrive as
 * intent extras. onCreate builds the verb and object spinners from the NoteStrings lists for that
 * language and preselects the stored values. Values not found in those lists are folded into the
 * free-text field instead. The apply, cancel and delete buttons are wired to listener objects
 * built with this activity. The spinners and the text field are package-private, so classes in the
 * package, such as those listeners, can read them.
 */
package se.branefen.mapnotes;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

public class EditNoteActivity extends AppCompatActivity {

	Spinner verbSpinner = null;

	Spinner objectSpinner = null;

	private Button applyButton = null;

	private Button cancelButton = null;

	private Button deleteButton = null;

	EditText extraTextField = null;


	View.OnClickListener applyListener = new SaveNoteListener(this);

	View.OnClickListener cancelListener = new CancelNoteListener(this);

	View.OnClickListener deleteListener = new DeleteNoteConfirmListener(this);

	DialogInterface.OnClickListener deleteConfirmedListener = new DeleteConfirmedListener(this);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Set up the action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.icon_action_bar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (preferences.getBoolean("prefer_portrait_orientation", true))
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.edit_note);

		// getExtras returns null when the starting intent carried no extras, and the getString
		// calls below would then throw, so the caller must always supply them.
		Bundle extras = getIntent().getExtras();
		String text = extras.getString("note_extra");
        String verb = extras.getString("note_verb");
        String object = extras.getString("note_object");
		// A missing "language" extra yields 0, which picks the first language's strings in
		// NoteStrings.
		int language = extras.getInt("language");

		NoteStrings ns = new NoteStrings(language);


		applyButton = (Button) this.findViewById(R.id.apply);
		applyButton.setOnClickListener(applyListener);

		cancelButton = (Button) this.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(cancelListener);
		deleteButton = (Button) this.findViewById(R.id.delete);
		deleteButton.setOnClickListener(deleteListener);

		extraTextField = (EditText) this.findViewById(R.id.extra_text);

		verbSpinner = (Spinner) findViewById(R.id.verb);
        String[] verblist = ns.getActions();
        ArrayAdapter<String> verbadapter = new ArrayAdapter<String>(this,
                                    android.R.layout.simple_spinner_item, verblist);
        verbadapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        verbSpinner.setAdapter(verbadapter);
		

		objectSpinner = (Spinner) findViewById(R.id.object);
        String[] objectlist = ns.getSymbols();
        ArrayAdapter<String> objectadapter = new ArrayAdapter<String>(this,
                                    android.R.layout.simple_spinner_item, objectlist);

        objectadapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        objectSpinner.setAdapter(objectadapter);

        // Set selected verb and object in dropdown boxes
        int verbIndex = Arrays.asList(verblist).indexOf(verb);
        int objectIndex = Arrays.asList(objectlist).indexOf(object);

        // With an unknown verb, nothing is preselected and all three parts go to the text field.
        // For example, verb "Move", object "path" and text "" give "Move path" once trim drops the
        // trailing space.
        if (verbIndex == -1) {
            // Verb not in predefined list
            extraTextField.setText((verb + " " + object + " " + text).trim());
        }
        else {
    	    verbSpinner.setSelection(verbIndex);
    	    // The stored free text is shown unchanged only when both the verb and the object
    	    // matched a list entry.
    	    if (objectIndex != -1) {
        	    objectSpinner.setSelection(objectIndex);
        	    extraTextField.setText(text);
    	    }
    	    else {
    	    	// Object not in predefined list
                extraTextField.setText((object + " " + text).trim());
    	    }
        }
		
		// The note number is read as a string extra and appended after the localized label.
		this.setTitle(this.getString(R.string.revision_note) + " "
				+ extras.getString("note_number"));
	}

}
