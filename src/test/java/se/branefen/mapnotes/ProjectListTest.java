/*
 * Checks the project list against one prepared project, P, which is created again before every
 * test. Tapping a row opens the map screen, a long press deletes the project after confirmation,
 * and options menu items 1 to 4 open help, set landscape, set portrait and start a zip import.
 * importZip() follows the whole import path: menu item 4, the confirmation dialog, the document
 * picker launched with request code 10, and then the picked zip handed back as the picker would.
 * The import tests rebuild their zips from P's own files and then check the project folder and the
 * list adapter.
 */
package se.branefen.mapnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The project list's jobs L2 to L6. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectListTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ProjectListActivity activity;
    private ListView list;

    @Before
    public void start() throws Exception {
        // Written before the activity is built, so the list already shows P when it first loads.
        Fixtures.makeProject("P", 59.005, 18.0);
        activity = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        list = activity.findViewById(R.id.projectlist);
        Fixtures.idle();
    }

    @Test
    public void tapOpensMapScreenOfThatProject() {
        // Row 0 is P, the only project.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapNotesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("P", started.getStringExtra("projectID"));
    }

    @Test
    public void longPressAndYesDeletesProject() {
        // Calls the listener directly because the test needs the long-press handler's own result.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // The confirmation names the project: the delete string followed by " P?".
        assertEquals(app.getString(R.string.delete) + " P?",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Fixtures.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Fixtures.files("mapnotes/P").exists());
        // When no projects are left, the list shows the no-project message as its only item.
        assertEquals(app.getString(R.string.msg_no_project), list.getAdapter().getItem(0));
    }

    private void importZip(File zip) {
        shadowOf(activity).clickMenuItem(4);
        Fixtures.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The confirmation must launch the document picker with request code 10, the code the list
        // uses for zip imports.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals(10, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Fixtures.uri(zip)));
        Fixtures.idle();
    }

    @Test
    public void importZipBecomesProject() throws Exception {
        File dir = Fixtures.files("mapnotes/P");
        // Entries are in a subfolder and at the root, plus a readme.doc, which covers both folder
        // flattening and skipping files that are not part of a project.
        importZip(Fixtures.zip(new File(app.getCacheDir(), "Lake.zip"), "P/P.gpx", new File(dir, "P.gpx").getPath(),
                "P/trail.jpg", new File(dir, "trail.jpg").getPath(), "trail.xml", new File(dir, "trail.xml").getPath(),
                "readme.doc", "not taken"));
        // The new project is named after the zip, Lake; the gpx keeps its own name, P.gpx, and
        // only the three project files are taken.
        String[] files = Fixtures.files("mapnotes/Lake").list();
        Arrays.sort(files);
        assertEquals(Arrays.asList("P.gpx", "trail.jpg", "trail.xml"), Arrays.asList(files));
        assertEquals("Lake", list.getAdapter().getItem(0));
    }

    @Test
    public void importZipWithoutImageOrGpxIsRefused() throws Exception {
        File gpx = Fixtures.files("mapnotes/P/P.gpx");
        // This zip has a gpx and a calibration but no image, so the import is refused with a
        // dialog and no folder is made.
        importZip(Fixtures.zip(new File(app.getCacheDir(), "NoMap.zip"), "P.gpx", gpx.getPath(), "P.xml", "<calibration/>"));
        assertEquals(app.getString(R.string.msg_project_not_complete),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(Fixtures.files("mapnotes/NoMap").exists());

        // An image with no gpx is refused as well, and the list still holds only P.
        importZip(Fixtures.zip(new File(app.getCacheDir(), "NoGpx.zip"), "map.jpg", Fixtures.files("mapnotes/P/trail.jpg").getPath()));
        assertFalse(Fixtures.files("mapnotes/NoGpx").exists());
        assertEquals(1, list.getAdapter().getCount());

        // A zip named like the existing project, holding a single entry, must leave P's files
        // untouched.
        importZip(Fixtures.zip(new File(app.getCacheDir(), "P.zip"), "ab", "short name"));
        assertTrue("the project of the same name is kept", Fixtures.files("mapnotes/P/trail.jpg").exists());
    }

    @Test
    public void helpScreenShowsAppNameAndVersion() {
        shadowOf(activity).clickMenuItem(1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        // The title is the app name followed by its version.
        assertEquals("MapNotes v. 1.0", help.getTitle().toString());
    }

    @Test
    public void orientationChoiceIsRememberedForNextScreen() {
        shadowOf(activity).clickMenuItem(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The default passed here is the opposite of the expected value, so the check can only
        // pass if the key was actually written; the same holds at the portrait check below.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefer_portrait_orientation", true));
        // A help screen built without an intent still starts in landscape, so the choice is read
        // back from the preferences and not passed along in the intent.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, help.getRequestedOrientation());

        shadowOf(activity).clickMenuItem(3);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefer_portrait_orientation", false));
    }
}
