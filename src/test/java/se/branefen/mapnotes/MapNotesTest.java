/*
 * Runs MapNotesActivity on projects made by Fixtures and operates it as a user would, through
 * touches on the map view, its notes list, menu items and simulated GPS positions. It then checks
 * the project's items, the saved P.gpx and P.txt, the activities started and the dialogs shown.
 * open builds the activity and drains the intents it started. onScreen and pinHead turn geographic
 * points into view coordinates through the activity's own mapTransform and mapView. editorStarted
 * and answerEditor stand in for the note editor: the first checks the editor's start request and
 * the second delivers its result. Each mode begins with a tap on a top-row button, followed by a
 * tap or drag on the map.
 */
package se.branefen.mapnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The map screen's jobs M1 to M10, run by touching its buttons and map as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapNotesTest {

    /** Centres of the on-map buttons: add note, edit, add segment, move, delete (44 px wide, 10 apart). */
    private static final float ADD = 27, EDIT = 81, SEGMENT = 135, MOVE = 189, DELETE = 243, ROW = 27;

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * FileProvider roots are forgotten because each test has a new files folder.
     */
    private MapNotesActivity open(String project) throws Exception {
        Fixtures.forgetFileProviderRoots();
        Intent intent = new Intent(app, MapNotesActivity.class).putExtra("projectID", project);
        MapNotesActivity activity = Robolectric.buildActivity(MapNotesActivity.class, intent).setup().get();
        // When the project cannot be shown, the activity finishes at once and is not drawn.
        if (!activity.isFinishing()) {
            Fixtures.draw(activity);
            // Drains every started intent, so a later getNextStartedActivity sees only what the
            // test itself caused.
            while (shadowOf(activity).getNextStartedActivity() != null) {
                // the location permission request
            }
        }
        return activity;
    }

    private static PointF onScreen(MapNotesActivity activity, double lat, double lon) {
        // Converts a geographic point to a map image pixel, then to view coordinates under the
        // current zoom and pan.
        return activity.mapView.imageToView(activity.mapTransform.geoToPixel(lat, lon));
    }

    private static PointF pinHead(MapNotesActivity activity, double lat, double lon) {
        PointF p = onScreen(activity, lat, lon);
        // The tap lands 52 view pixels above the point, on the pin's head, which is where a tap
        // selects a note.
        return new PointF(p.x, p.y - 52);
    }

    /**
     * Request code 5 comes from adding a note; code 4 comes from editing one.
     */
    private static ShadowActivity.IntentForResult editorStarted(MapNotesActivity activity, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditNoteActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private static void answerEditor(MapNotesActivity activity, ShadowActivity.IntentForResult started,
                                     int result, String verb, String object, String text) {
        Intent data = new Intent().putExtra("note_verb", verb).putExtra("note_object", object).putExtra("note_extra", text);
        // Delivers the result to the activity as the editor returning would; idling lets the
        // saving run.
        shadowOf(activity).receiveResult(started.intent, result, data);
        Fixtures.idle();
    }

    private static String gpx() throws Exception {
        return Fixtures.read(Fixtures.files("mapnotes/P/P.gpx"));
    }

    @Test
    public void openTakesOverImportedFilesAndShowsNotes() throws Exception {
        // Renaming the files away from the project and map names checks that opening takes them
        // over under those names again.
        Fixtures.makeProject("Q", 59.005, 18.0);
        File dir = Fixtures.files("mapnotes/Q");
        assertTrue(new File(dir, "Q.gpx").renameTo(new File(dir, "old.gpx")));
        assertTrue(new File(dir, "Q.txt").renameTo(new File(dir, "old.txt")));
        assertTrue(new File(dir, "trail.jpg").renameTo(new File(dir, "scan.jpg")));
        assertTrue(new File(dir, "trail.xml").renameTo(new File(dir, "scan.xml")));

        MapNotesActivity activity = open("Q");

        assertFalse(activity.isFinishing());
        // After opening, the gpx, the notes file, the image and the calibration carry the project
        // and map names again.
        assertEquals(Arrays.asList("Q.gpx", "Q.txt", "trail.jpg", "trail.xml"), Arrays.asList(sorted(dir.list())));
        assertEquals(400, activity.mapBitmap.getWidth());
        assertEquals(1, activity.noteRows.size());
        // A list row's text joins the verb, the object and the extra.
        assertEquals("Add knoll n1", ((java.util.Map) activity.noteRows.get(0)).get("text"));
    }

    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    public void openWithoutCalibrationStartsCalibrationAndWithoutGpxCloses() throws Exception {
        Fixtures.makeProject("P");
        // Without a calibration, the map screen closes and starts the calibration screen, passing
        // the map name and the image file name.
        assertTrue(Fixtures.files("mapnotes/P/trail.xml").delete());
        MapNotesActivity activity = open("P");
        assertTrue(activity.isFinishing());
        Intent calibrate = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalibrateMapActivity.class.getName(), calibrate.getComponent().getClassName());
        assertEquals("trail", calibrate.getStringExtra("mapname"));
        assertEquals("trail.jpg", calibrate.getStringExtra("filename"));

        // Without the gpx the project cannot open, so the screen closes with the missing-file
        // toast.
        assertTrue(Fixtures.files("mapnotes/P/P.gpx").delete());
        assertTrue(open("P").isFinishing());
        assertEquals(app.getString(R.string.msg_course_file_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addNoteByTouchSavesAfterEditorAndCancelRemovesIt() throws Exception {
        Fixtures.makeProject("P", 59.008, 17.995);
        MapNotesActivity activity = open("P");
        PointF at = onScreen(activity, 59.005, 18.0);

        // The first tap enters add mode. The drag then ends on the target, and the note lands
        // where the finger lifts, not 10 px to the left where it went down.
        Fixtures.tap(activity.mapView, ADD, ROW);
        Fixtures.touch(activity.mapView, MotionEvent.ACTION_DOWN, at.x - 10, at.y);
        Fixtures.touch(activity.mapView, MotionEvent.ACTION_MOVE, at.x, at.y);
        Fixtures.touch(activity.mapView, MotionEvent.ACTION_UP, at.x, at.y);
        // Code 5 shows that a new note goes through the editor before it counts.
        answerEditor(activity, editorStarted(activity, 5), Activity.RESULT_OK, "Move", "boulder", "two metres");

        assertEquals(2, activity.projectData.getItems().size());
        GeoPoint added = (GeoPoint) ((PointList) activity.projectData.getItems().get(1)).getPoints().get(0);
        // The 0.0002-degree tolerance allows for the pixel rounding of the touch position.
        assertEquals(59.005, added.latitude, 0.0002);
        assertEquals(18.0, added.longitude, 0.0002);
        assertTrue(gpx().contains("<note_object>boulder</note_object>"));
        // The notes file numbers notes by position, so the new note is 2.
        assertTrue(Fixtures.read(Fixtures.files("mapnotes/P/P.txt")).contains("2. Move boulder two metres"));
        // editMode returns to 0 once the note is placed.
        assertEquals(0, activity.editMode);

        Fixtures.tap(activity.mapView, ADD, ROW);
        Fixtures.tap(activity.mapView, at.x, at.y + 30);
        // Cancelling the editor removes the new note, so the count stays at 2.
        answerEditor(activity, editorStarted(activity, 5), Activity.RESULT_CANCELED, null, null, null);
        assertEquals(2, activity.projectData.getItems().size());
    }

    @Test
    public void gpsFixAddsNoteAtPositionAndSwitchedOffProviderOffersSettingsOnce() throws Exception {
        // Granting the permission lets the activity listen to GPS on opening.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Fixtures.makeProject("P");
        MapNotesActivity activity = open("P");
        // gpsState is 1 before any position arrives and 2 once one has been received.
        assertEquals(1, activity.gpsState);
        LocationManager locations = gpsFix();
        assertEquals(2, activity.gpsState);

        Fixtures.tap(activity.mapView, ADD, ROW);
        // The second-row add button places the note exactly at the last GPS position, 59.004 N
        // 18.003 E.
        Fixtures.tap(activity.mapView, ADD, 44 + 10 + 22);
        answerEditor(activity, editorStarted(activity, 5), Activity.RESULT_OK, "Add", "well", "");
        GeoPoint atGps = (GeoPoint) ((PointList) activity.projectData.getItems().get(0)).getPoints().get(0);
        assertEquals(59.004, atGps.latitude, 1e-9);
        assertEquals(18.003, atGps.longitude, 1e-9);
        assertTrue(gpx().contains("lat=\"59.004\""));

        // Switching the provider off raises the enable-GPS prompt, and its positive button opens
        // the location settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Fixtures.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_enable_gps), shadowOf(dialog).getMessage());
        Fixtures.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowAlertDialog.reset();
        // A second provider-off report shows no new dialog, so the prompt is offered only once.
        activity.onProviderDisabled(LocationManager.GPS_PROVIDER);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A fix at 59.004 N 18.003 E from the GPS provider. */
    private LocationManager gpsFix() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.004);
        fix.setLongitude(18.003);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the position to the registered listeners, and idling runs them.
        shadowOf(locations).simulateLocation(fix);
        Fixtures.idle();
        return locations;
    }

    @Test
    public void switchedOffProviderTakesAwayTheAtGpsButton() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Fixtures.makeProject("P", 59.005, 18.0);
        MapNotesActivity activity = open("P");
        LocationManager locations = gpsFix();
        // Enters segment mode, then a tap on the note's pin head selects the note.
        Fixtures.tap(activity.mapView, SEGMENT, ROW);
        PointF head = pinHead(activity, 59.005, 18.0);
        Fixtures.tap(activity.mapView, head.x, head.y);

        // With the provider off, the second-row segment button no longer adds a point.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Fixtures.idle();
        Fixtures.tap(activity.mapView, SEGMENT, 44 + 10 + 22);
        assertEquals(1, ((PointList) activity.projectData.getItems().get(0)).getPoints().size());
        // Splitting on "<rtept" gives one part more than there are points, so one point gives two
        // parts.
        assertEquals(1, gpx().split("<rtept").length - 1);
    }

    @Test
    public void editNoteTextsAndDeleteFromEditor() throws Exception {
        // Two notes, with extras n1 and n2.
        Fixtures.makeProject("P", 59.005, 18.0, 59.008, 17.995);
        MapNotesActivity activity = open("P");
        // Edit mode plus a tap on the first pin head opens the editor with code 4, passing the
        // note's number and extra.
        Fixtures.tap(activity.mapView, EDIT, ROW);
        PointF head = pinHead(activity, 59.005, 18.0);
        Fixtures.tap(activity.mapView, head.x, head.y);
        ShadowActivity.IntentForResult started = editorStarted(activity, 4);
        assertEquals("1", started.intent.getStringExtra("note_number"));
        assertEquals("n1", started.intent.getStringExtra("note_extra"));
        answerEditor(activity, started, Activity.RESULT_OK, "Change", "fence", "now gone");
        assertTrue(gpx().contains("<note_extra>now gone</note_extra>"));

        Fixtures.tap(activity.mapView, head.x, head.y);
        // Result code 1 from the editor deletes the note from the items, the gpx and the list.
        answerEditor(activity, editorStarted(activity, 4), 1, null, null, null);
        assertEquals(1, activity.projectData.getItems().size());
        assertFalse(gpx().contains("now gone"));
        assertEquals(1, activity.noteRows.size());
    }

    @Test
    public void addSegmentPointAtEndMarker() throws Exception {
        Fixtures.makeProject("P", 59.005, 18.0);
        MapNotesActivity activity = open("P");
        // Entering segment mode shows a help dialog first.
        Fixtures.tap(activity.mapView, SEGMENT, ROW);
        assertEquals(app.getString(R.string.msg_add_segment_help),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        PointF head = pinHead(activity, 59.005, 18.0);
        Fixtures.tap(activity.mapView, head.x, head.y);
        PointF pin = activity.mapTransform.geoToPixel(59.005, 18.0);
        // The add-point marker sits scaleDistance(30) image pixels to the right of the note's
        // point. Tapping it appends a second point, which is saved at once.
        float step = (float) activity.mapTransform.scaleDistance(30);
        PointF marker = activity.mapView.imageToView(new PointF(pin.x + step, pin.y));
        Fixtures.tap(activity.mapView, marker.x, marker.y);

        PointList note = (PointList) activity.projectData.getItems().get(0);
        assertEquals(2, note.getPoints().size());
        assertEquals(2, gpx().split("<rtept").length - 1);
    }

    @Test
    public void movePointIsSavedOnRelease() throws Exception {
        Fixtures.makeProject("P", 59.005, 18.0);
        MapNotesActivity activity = open("P");
        // Enters move mode, then drags 40 by 20 view pixels from the point.
        Fixtures.tap(activity.mapView, MOVE, ROW);
        PointF p = onScreen(activity, 59.005, 18.0);
        Fixtures.touch(activity.mapView, MotionEvent.ACTION_DOWN, p.x, p.y);
        Fixtures.touch(activity.mapView, MotionEvent.ACTION_MOVE, p.x + 40, p.y + 20);
        // In the middle of the drag, the gpx still holds the old position; it is written only on
        // release.
        assertTrue(gpx().contains("lat=\"59.005\""));
        Fixtures.touch(activity.mapView, MotionEvent.ACTION_UP, p.x + 40, p.y + 20);

        // The expected latitude comes from the release point through viewToImage and pixelToGeo,
        // and must print the same way the app writes it.
        GeoPoint moved = activity.mapTransform.pixelToGeo(activity.mapView.viewToImage(new PointF(p.x + 40, p.y + 20)));
        assertTrue(gpx().contains("lat=\"" + moved.latitude + "\""));
        assertFalse(gpx().contains("lat=\"59.005\""));
    }

    @Test
    public void deletePointThenLastPointAsksAndRemovesNote() throws Exception {
        Fixtures.makeProject("P", 59.005, 18.0);
        MapNotesActivity activity = open("P");
        PointList note = (PointList) activity.projectData.getItems().get(0);
        // The second point is added straight into the list, unsaved, to set up a two-point note.
        note.getPoints().add(new GeoPoint(59.003, 18.004));
        Fixtures.tap(activity.mapView, DELETE, ROW);
        PointF second = onScreen(activity, 59.003, 18.004);
        // In delete mode, a tap on a point of a note with more than one point removes only that
        // point and saves.
        Fixtures.tap(activity.mapView, second.x, second.y);
        assertEquals(1, note.getPoints().size());
        assertEquals(1, gpx().split("<rtept").length - 1);

        PointF first = onScreen(activity, 59.005, 18.0);
        // Tapping the last point asks before removing the whole note; answering Yes leaves no
        // route in the gpx.
        Fixtures.tap(activity.mapView, first.x, first.y);
        assertEquals(app.getString(R.string.delete_control_point) + " 1?",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Fixtures.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, activity.projectData.getItems().size());
        assertFalse(gpx().contains("<rte>"));
    }

    @Test
    public void notesListTapOpensEditorAndLongPressDeletes() throws Exception {
        Fixtures.makeProject("P", 59.005, 18.0, 59.008, 17.995);
        MapNotesActivity activity = open("P");
        // The notes list is the first child of the map view's parent.
        ListView list = (ListView) ((ViewGroup) activity.mapView.getParent()).getChildAt(0);
        // Tapping row 1 edits note 2, through ItemClickListener.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult started = editorStarted(activity, 4);
        assertEquals("2", started.intent.getStringExtra("note_number"));
        answerEditor(activity, started, Activity.RESULT_OK, "Delete", "pit", "");
        assertTrue(gpx().contains("<note_object>pit</note_object>"));

        // A long press on row 0 asks whether to delete note 1; answering Yes removes it from the
        // items, the gpx and the list.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertEquals(app.getString(R.string.delete_control_point) + " 1?",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Fixtures.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, activity.projectData.getItems().size());
        assertFalse(gpx().contains("<name>1</name>"));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void georeferenceFromMenuIsDrawnWithOnReturn() throws Exception {
        Fixtures.makeProject("P", 59.005, 18.0);
        MapNotesActivity activity = open("P");
        // Menu item 5 starts the calibration screen with code 9.
        shadowOf(activity).clickMenuItem(5);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9, started.requestCode);
        CalibrateMapActivity calibrate = Robolectric.buildActivity(CalibrateMapActivity.class, started.intent).setup().get();
        // Moving geo point 1 to 59.02 N and saving writes the new calibration.
        calibrate.lat1Field.setText("59.02");
        calibrate.findViewById(R.id.save_calib).performClick();
        // Even a cancelled result makes the map reload the calibration. As a result, 59.02 N 17.99
        // E now maps onto pin 1's pixel within half a pixel.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Fixtures.idle();

        PointF pin1 = activity.mapTransform.geoToPixel(59.02, 17.99);
        assertEquals(calibrate.calibration.getPixelX1(), pin1.x, 0.5);
        assertEquals(calibrate.calibration.getPixelY1(), pin1.y, 0.5);
    }

    @Test
    public void exportMapZipsDrawnMapAndNotesAndOffersThemToMail() throws Exception {
        Fixtures.makeProject("P", 59.005, 18.0);
        MapNotesActivity activity = open("P");
        // Menu item 2 exports the map, and the dialog's positive button confirms it.
        shadowOf(activity).clickMenuItem(2);
        Fixtures.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // temp/P.zip holds the drawn map as "P map.jpg" and then the notes file, in that order.
        assertEquals(Arrays.asList("P map.jpg", "P.txt"), Fixtures.entries(Fixtures.files("temp/P.zip")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a mail intent. Its stream is a content uri from the app's FileProvider
        // authority, ending in P.zip.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("se.branefen.mapnotes.MyFileProvider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("P.zip"));
    }

    @Test
    public void exportMapWithoutNotesOnlyTellsSo() throws Exception {
        Fixtures.makeProject("P");
        MapNotesActivity activity = open("P");
        // With no notes, the export stops at a toast and writes no zip.
        shadowOf(activity).clickMenuItem(2);
        Fixtures.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.msg_export_too_few_notes), ShadowToast.getTextOfLatestToast());
        assertFalse(Fixtures.files("temp/P.zip").exists());
    }

    @Test
    public void exportProjectZipsGpxMapCalibrationAndNotesFileIfThereIsOne() throws Exception {
        Fixtures.makeProject("P", 59.005, 18.0);
        MapNotesActivity activity = open("P");
        // Menu item 1 exports the project.
        shadowOf(activity).clickMenuItem(1);
        Fixtures.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The entries come in order: gpx, map image, calibration, then the notes file.
        assertEquals(Arrays.asList("P.gpx", "trail.jpg", "trail.xml", "P.txt"), Fixtures.entries(Fixtures.files("temp/P.zip")));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // A project before its first note, or just imported, has no notes file yet.
        assertTrue(Fixtures.files("mapnotes/P/P.txt").delete());
        shadowOf(activity).clickMenuItem(1);
        Fixtures.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The second export replaces temp/P.zip, which now has only three entries.
        assertEquals(Arrays.asList("P.gpx", "trail.jpg", "trail.xml"), Fixtures.entries(Fixtures.files("temp/P.zip")));
    }
}
