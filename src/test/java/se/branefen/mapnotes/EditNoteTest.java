/*
 * Opens EditNoteActivity with the same extras the map screen sends. It then checks how the
 * activity fills the verb and object spinners and the free text in English (0) and Swedish (1). It
 * also checks what apply and cancel return, and that delete asks first before returning its own
 * result code.
 */
package se.branefen.mapnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The note editor, job E1. */
@RunWith(RobolectricTestRunner.class)
public class EditNoteTest {

    /**
     * The note number is always "3"; the texts are passed in as given.
     */
    private static EditNoteActivity open(int language, String verb, String object, String text) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditNoteActivity.class)
                .putExtra("note_verb", verb).putExtra("note_object", object).putExtra("note_extra", text)
                .putExtra("note_number", "3").putExtra("language", language);
        return Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
    }

    private static String selected(EditNoteActivity activity, int id) {
        return ((Spinner) activity.findViewById(id)).getSelectedItem().toString();
    }

    private static String text(EditNoteActivity activity) {
        return ((EditText) activity.findViewById(R.id.extra_text)).getText().toString();
    }

    @Test
    public void swedishListsAndSaveReturnsChoice() {
        EditNoteActivity activity = open(1, "Lägg till", "sten", "vid stigen");
        // The title comes from the note number and stays in English even when the lists are
        // Swedish.
        assertEquals("Revision note 3", activity.getTitle().toString());
        assertEquals("Lägg till", selected(activity, R.id.verb));
        assertEquals("sten", selected(activity, R.id.object));
        assertEquals("vid stigen", text(activity));
        // The English and Swedish symbol lists run in parallel, so the index of an English symbol
        // finds its Swedish counterpart.
        int withBridge = Arrays.asList(new NoteStrings(0).getSymbols()).indexOf("crossing with bridge");
        assertEquals("övergång med bro", ((Spinner) activity.findViewById(R.id.object)).getItemAtPosition(withBridge));
        ((Spinner) activity.findViewById(R.id.verb)).setSelection(2);
        activity.findViewById(R.id.apply).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Ta bort", result.getStringExtra("note_verb"));
        assertEquals("sten", result.getStringExtra("note_object"));
        assertEquals("vid stigen", result.getStringExtra("note_extra"));
    }

    @Test
    public void englishListsTakeValuesNotInListsIntoText() {
        // Neither "mow" nor "lawn" is in the English lists. Both spinners stay at their blank
        // first entry, and the words move into the text, verb first.
        EditNoteActivity activity = open(0, "mow", "lawn", "");
        assertEquals("mow lawn", text(activity));
        assertEquals("", selected(activity, R.id.verb));
        assertEquals("Add", ((Spinner) activity.findViewById(R.id.verb)).getItemAtPosition(1));

        // A known verb is selected, while the unknown object "shed" goes in front of the existing
        // text "red".
        activity = open(0, "Add", "shed", "red");
        assertEquals("Add", selected(activity, R.id.verb));
        assertEquals("", selected(activity, R.id.object));
        assertEquals("shed red", text(activity));
    }

    @Test
    public void cancelReturnsNothingAndDeleteAsksFirst() {
        EditNoteActivity activity = open(0, "Add", "knoll", "");
        // Cancel returns RESULT_CANCELED with no intent.
        activity.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        activity = open(0, "Add", "knoll", "");
        activity.findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete note?", shadowOf(dialog).getMessage());
        // Confirming the delete question returns result code 1, which the map screen takes as an
        // instruction to remove the note.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals(1, shadowOf(activity).getResultCode());
    }
}
