/*
 * Drives the new-project screen the way a user does: each test opens it from the project list,
 * picks a map image and sometimes a calibration through the document picker, then checks the temp
 * folder, the labels, the dialogs and the toasts. start() and pick() share the activity field, so
 * start() must run before any pick(). Each pick() first presses the positive button of whatever
 * dialog is showing, so the tests depend on the order in which the screen asks its questions.
 * Calibrations made from KML or KMZ are read back with MapCalibration and checked by turning
 * pixels into coordinates.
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
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The new-project screen's jobs N1 to N6, with calibrations picked as files (N2, N3, N4). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewProjectTest {

    /** 1 degree of longitude and 0.25 of latitude: about 56 by 28 km, the shape of a 200 x 100 image. */
    private static final String BOX = "<LatLonBox><north>59.625</north><south>59.375</south><east>18</east><west>17</west>"
            + "<rotation>0</rotation></LatLonBox>";
    /**
     * Corners as lon,lat pairs covering one full degree each way, so on a 200 x 100 image the
     * bottom-left pixel (0, 100) should map to 59, 17 and the centre to 59.5, 17.5.
     */
    private static final String QUAD = "<gx:LatLonQuad><coordinates>17,59 18,59 18,60 17,60</coordinates></gx:LatLonQuad>";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every start(), so a test that calls start() twice works on the second screen
     * from then on.
     */
    private CreateNewProjectActivity activity;

    /** From the project list's new-project button, as a user comes to this screen. */
    private void start() {
        ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
        // The click records the intent instead of opening the screen, and that intent builds the
        // activity on the next line, so any extras the list adds reach the new screen.
        list.findViewById(R.id.new_project).performClick();
        activity = Robolectric.buildActivity(CreateNewProjectActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        Fixtures.idle();
    }

    /** Presses "select file" of the dialog shown and hands back the file as the picker does. */
    private void pick(int requestCode, File file) {
        Fixtures.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The press must have launched ACTION_OPEN_DOCUMENT; request code 6 is used for map images
        // and 7 for calibration files throughout these tests.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(requestCode, picker.requestCode);
        // Clears the recorded dialogs so that getLatestAlertDialog afterwards sees only a dialog
        // opened while handling this result, such as the calibration offer.
        ShadowAlertDialog.reset();
        // Hands back RESULT_OK with the file's Uri as data, which is what the picker returns.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Fixtures.uri(file)));
        Fixtures.idle();
    }

    private File picked(String name) {
        // Picked files sit in the cache folder, apart from the project folders, so a file found
        // under temp shows that the screen copied it.
        return new File(app.getCacheDir(), name);
    }

    private static String kml(String overlay) {
        // The Icon href is files/map.png, the entry name the KMZ tests zip the image under.
        return "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">"
                + "<GroundOverlay><Icon><href>files/map.png</href></Icon>" + overlay + "</GroundOverlay></kml>";
    }

    /**
     * A tolerance of 0.01 degrees is about a kilometre of latitude, which is enough to tell
     * corners and centre apart on these one-degree maps.
     */
    private static void assertMapsTo(MapCalibration calibration, float x, float y, double lat, double lon) {
        GeoPoint geo = calibration.pixelToGeo(new PointF(x, y));
        assertEquals(lat, geo.latitude, 0.01);
        assertEquals(lon, geo.longitude, 0.01);
    }

    private static MapCalibration tempCalibration(String mapName) {
        MapCalibration calibration = new MapCalibration(RuntimeEnvironment.getApplication(), "/temp");
        // Both checks must pass: the file has to load and it has to hold a usable calibration.
        assertTrue(calibration.load(mapName + ".xml"));
        assertTrue(calibration.isCalibrated());
        return calibration;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedMapIsCopiedLabelledNamedAndCalibrationOffered() throws Exception {
        start();
        // A 120 x 80 Forest.png is expected to give the map label Forest and a project name made
        // of that label and today's date.
        pick(6, Fixtures.writeImage(picked("Forest.png"), 120, 80));
        assertTrue(Fixtures.files("temp/Forest.png").isFile());
        assertEquals("Forest", text(R.id.courseMap));
        assertEquals("Forest " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(R.id.courseName));
        // After the map is taken, the screen goes on to ask whether a calibration file should be
        // used.
        assertEquals(app.getString(R.string.calib_file_use),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void kmzOverlayBoxBecomesCalibration() throws Exception {
        start();
        File png = Fixtures.writeImage(picked("map.png"), 200, 100);
        // The KMZ holds doc.kml and the image under the name the KML refers to; the copied map is
        // named after the KMZ (park.png), not after the entry inside it.
        pick(6, Fixtures.zip(picked("park.kmz"), "doc.kml", kml(BOX), "files/map.png", png.getPath()));
        assertTrue(Fixtures.files("temp/park.png").isFile());
        assertEquals("park", text(R.id.courseMap));
        MapCalibration calibration = tempCalibration("park");
        // Centre pixel (100, 50) gives the box midpoints 59.5, 17.5; (100, 0) lies on the north
        // edge 59.625; (0, 0) is the north-west corner, 59.625, 17.
        assertMapsTo(calibration, 100, 50, 59.5, 17.5);
        assertMapsTo(calibration, 100, 0, 59.625, 17.5);
        assertMapsTo(calibration, 0, 0, 59.625, 17);
    }

    @Test
    public void kmzBoxWithoutRotationGivesTheCalibrationOfRotationZero() throws Exception {
        String[] calibrations = new String[2];
        // The second box is the first with its rotation element removed, so any difference between
        // the saved files comes from the missing rotation.
        String[] boxes = {BOX, BOX.replace("<rotation>0</rotation>", "")};
        for (int i = 0; i < 2; i++) {
            // A fresh screen for each run; the same file names are reused, and the calibration is
            // read at once, before the next run overwrites it.
            start();
            File png = Fixtures.writeImage(picked("map.png"), 200, 100);
            pick(6, Fixtures.zip(picked("park.kmz"), "doc.kml", kml(boxes[i]), "files/map.png", png.getPath()));
            // The saved XML text is compared directly, so the two runs must produce identical
            // files, not merely equivalent ones.
            calibrations[i] = Fixtures.read(Fixtures.files("temp/park.xml"));
        }
        assertEquals(calibrations[0], calibrations[1]);
    }

    @Test
    public void pickedKmlQuadBecomesCalibrationAndUnsupportedKmlIsReported() throws Exception {
        start();
        pick(6, Fixtures.writeImage(picked("quad.png"), 200, 100));
        // A separate KML picked as the calibration (code 7) is saved under the map's name, quad,
        // not the KML's name.
        pick(7, Fixtures.writeText(picked("overlay.kml"), kml(QUAD)));
        MapCalibration calibration = tempCalibration("quad");
        assertMapsTo(calibration, 100, 50, 59.5, 17.5);
        assertMapsTo(calibration, 0, 100, 59, 17);

        start();
        pick(6, Fixtures.writeImage(picked("bare.png"), 200, 100));
        // This KML has no overlay at all, so the screen can only report it and must not leave a
        // calibration behind.
        pick(7, Fixtures.writeText(picked("bare.kml"), kml("<name>no overlay</name>")));
        assertEquals(app.getString(R.string.msg_kml_file_format_not_supported), ShadowToast.getTextOfLatestToast());
        assertFalse(Fixtures.files("temp/bare.xml").exists());
    }

    @Test
    public void otherXmlIsRefusedAndWorldFileOpensWorldFileScreen() throws Exception {
        start();
        pick(6, Fixtures.writeImage(picked("trail.png"), 120, 80));
        // An XML file that is not a KML is refused with a toast and is not copied into temp.
        pick(7, Fixtures.writeText(picked("other.xml"), "<calibration/>"));
        assertEquals(app.getString(R.string.msg_worldfile_import_not_complete), ShadowToast.getTextOfLatestToast());
        assertFalse(Fixtures.files("temp/other.xml").exists());

        // A world file is not converted here; it is copied as trail.wdf and passed on to the
        // world-file screen together with the map's names.
        pick(7, Fixtures.writeText(picked("trail.jgw"), "2\n0\n0\n-2\n500000\n6000000\n"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CalibrationWorldFileImportActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("trail", started.intent.getStringExtra("mapname"));
        assertEquals("trail.png", started.intent.getStringExtra("mapfilename"));
        assertEquals("trail.wdf", started.intent.getStringExtra("worldfilename"));
        assertTrue(Fixtures.files("temp/trail.wdf").isFile());
    }

    @Test
    public void createRefusesMissingMapEmptyOrBadNameAndNameInUse() throws Exception {
        // Creates a project folder beforehand so that the name Used already exists.
        Fixtures.files("mapnotes/Used").mkdirs();
        start();
        // Pressing create before any map has been picked must be refused.
        activity.findViewById(R.id.createNewProject).performClick();
        assertEquals(app.getString(R.string.msg_no_map), ShadowToast.getTextOfLatestToast());

        pick(6, Fixtures.writeImage(picked("trail.png"), 120, 80));
        // Turns down the calibration offer so the test continues without one.
        Fixtures.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        EditText name = activity.findViewById(R.id.courseName);
        // A single space counts as a missing name; "a/b" is refused with a message that lists
        // every forbidden character; Used clashes with the existing folder.
        String[][] refusals = {{" ", app.getString(R.string.msg_course_name_missing)},
                {"a/b", app.getString(R.string.msg_course_name_invalid_chars) + ":\n / \\ ? % * : | \" < >"},
                {"Used", app.getString(R.string.msg_course_name_used)}};
        for (String[] refusal : refusals) {
            name.setText(refusal[0]);
            activity.findViewById(R.id.createNewProject).performClick();
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused attempts created a folder, and the screen stayed open.
        assertEquals(Arrays.asList("Used"), Arrays.asList(Fixtures.files("mapnotes").list()));
        assertFalse(activity.isFinishing());

        // Deleting the temp copy of the map makes the copy step fail, so a valid name still ends
        // with the not-created toast and the screen does not close.
        assertTrue(Fixtures.files("temp/trail.png").delete());
        name.setText("Fresh");
        activity.findViewById(R.id.createNewProject).performClick();
        assertEquals(app.getString(R.string.msg_project_not_created), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void createWritesProjectWithJpegMapCalibrationAndLanguage() throws Exception {
        start();
        // Trail.JPEG is expected to be stored in the project as Trail.jpg, so the differing
        // extension and case are normalised.
        pick(6, Fixtures.writeImage(picked("Trail.JPEG"), 400, 300));
        assertEquals("Trail", text(R.id.courseMap));
        // Writes a finished calibration for Trail and picks it directly, so it is taken as it
        // stands rather than built from KML.
        Fixtures.writeCalibration("/picked", "Trail");
        pick(7, Fixtures.files("picked/Trail.xml"));
        ((Spinner) activity.findViewById(R.id.languageSpinner)).setSelection(1);
        Fixtures.idle();
        ((EditText) activity.findViewById(R.id.courseName)).setText("Loop");
        activity.findViewById(R.id.createNewProject).performClick();

        String gpx = Fixtures.read(Fixtures.files("mapnotes/Loop/Loop.gpx"));
        // The time is checked for its format only, a UTC timestamp ending in Z, because its value
        // changes on every run.
        assertTrue(gpx, gpx.matches("(?s).*<time>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ</time>.*"));
        assertTrue(gpx.contains("<map>Trail</map>"));
        // Spinner position 1 is written both into the gpx and into the default preferences under
        // language.
        assertTrue(gpx.contains("<language>1</language>"));
        assertTrue(Fixtures.files("mapnotes/Loop/Trail.jpg").isFile());
        assertTrue(Fixtures.files("mapnotes/Loop/Trail.xml").isFile());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapNotesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Loop", started.getStringExtra("projectID"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("language", 0));
        assertTrue(activity.isFinishing());

        // Opening the map screen with the started intent shows that the new project loads: the
        // screen stays open and its bitmap is the 400-pixel-wide copied image.
        MapNotesActivity map = Robolectric.buildActivity(MapNotesActivity.class, started).setup().get();
        assertFalse(map.isFinishing());
        assertEquals(400, map.mapBitmap.getWidth());
    }
}
