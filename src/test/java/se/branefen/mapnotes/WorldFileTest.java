/*
 * Drives the world file import screen through Robolectric: open writes a 200 x 100 map and its
 * world file into the temp folder, then starts the screen with both names, and each test checks
 * what the screen shows and what apply or cancel leaves on disk. Both tests depend on open
 * recreating these files each time.
 */
package se.branefen.mapnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The world file screen, job W1: a 200 x 100 map with a world file in UTM zone 33 North. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldFileTest {

    /**
     * The files must exist before setup so the screen can read them at start.
     */
    private CalibrationWorldFileImportActivity open(String worldFile) throws Exception {
        Fixtures.writeImage(Fixtures.files("temp/map.jpg"), 200, 100);
        Fixtures.writeText(Fixtures.files("temp/map.wdf"), worldFile);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalibrationWorldFileImportActivity.class)
                .putExtra("mapname", "map").putExtra("mapfilename", "map.jpg").putExtra("worldfilename", "map.wdf");
        CalibrationWorldFileImportActivity activity =
                Robolectric.buildActivity(CalibrationWorldFileImportActivity.class, intent).setup().get();
        Fixtures.idle();
        return activity;
    }

    @Test
    public void zoneGivesFixPointsAndApplySavesThem() throws Exception {
        // The six values are pixel width 2, two rotation terms 0, pixel height -2, then easting
        // 500000 and northing 6000000 of the top left corner, so the map spans 400 m east by 200 m
        // south.
        CalibrationWorldFileImportActivity activity = open("2\n0\n0\n-2\n500000\n6000000\n");
        ((Spinner) activity.findViewById(R.id.select_zone)).setSelection(33);
        Fixtures.idle();
        assertEquals(View.VISIBLE, activity.googleMapsButton.getVisibility());
        // The expected point is the map centre, 200 m east and 100 m south of the corner: easting
        // 500000 sits on the zone's central meridian, giving 15.0030 longitude.
        assertEquals(54.1472, activity.selectedPoint.latitude, 0.001);
        assertEquals(15.0030, activity.selectedPoint.longitude, 0.001);

        Fixtures.draw(activity);
        // The pin is found by mapping the selected point to image pixels and then to view
        // coordinates, so the touch lands on it at any zoom.
        PointF pin = activity.mapView.imageToView(
                activity.calibration.geoToPixel(activity.selectedPoint.latitude, activity.selectedPoint.longitude));
        double before = activity.selectedPoint.longitude;
        Fixtures.touch(activity.mapView, MotionEvent.ACTION_DOWN, pin.x, pin.y);
        Fixtures.touch(activity.mapView, MotionEvent.ACTION_MOVE, pin.x + 40, pin.y);
        Fixtures.touch(activity.mapView, MotionEvent.ACTION_UP, pin.x + 40, pin.y);
        // A drag of 40 view pixels east must raise the longitude by more than 0.0005 degrees.
        assertTrue(activity.selectedPoint.longitude > before + 0.0005);

        activity.findViewById(R.id.apply).performClick();
        MapCalibration saved = new MapCalibration(activity, "/temp");
        assertTrue(saved.load("map.xml"));
        assertTrue(saved.isCalibrated());
        // The saved fix points lie about 400 m apart in longitude and 200 m in latitude, near
        // opposite corners of the map.
        assertEquals(54.14810, saved.geoPoint1.latitude, 0.001);
        assertEquals(15.00000, saved.geoPoint1.longitude, 0.001);
        assertEquals(54.14632, saved.geoPoint2.latitude, 0.001);
        assertEquals(15.00609, saved.geoPoint2.longitude, 0.001);
        // Applying removes the world file and closes the screen.
        assertFalse(Fixtures.files("temp/map.wdf").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skewedWorldFileShowsErrorAndCancelRemovesIt() throws Exception {
        // A nonzero second value, a rotation term, is enough to raise the skew dialog.
        CalibrationWorldFileImportActivity activity = open("2\n0.5\n0\n-2\n500000\n6000000\n");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.worldfile_skew_error), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.worldfile_error),
                ((TextView) activity.findViewById(R.id.worldfile_status)).getText().toString());

        activity.findViewById(R.id.cancel).performClick();
        assertFalse(Fixtures.files("temp/map.wdf").exists());
        assertFalse(new File(activity.getFilesDir(), "temp/map.xml").exists());
        assertTrue(activity.isFinishing());

        // A file with only three values is also reported as a world file error.
        activity = open("2\n0\n0\n");
        assertEquals(activity.getString(R.string.worldfile_error),
                ((TextView) activity.findViewById(R.id.worldfile_status)).getText().toString());
    }
}
