/*
 * Drives CalibrateMapActivity through the map screen's own hand-off. A project whose calibration
 * file has been removed makes MapNotesActivity start the calibration, and the intent it starts is
 * used to build the activity under test. The type helper fills the four coordinate fields and
 * presses save. One test drags pin 2 before saving and checks both the saved calibration and the
 * return to the map. The other feeds bad values and checks that nothing is written.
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
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Calibration by two points, job C1, opened as the map screen opens it for a project without calibration. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibrateMapTest {

    /**
     * Makes one note at 59.005 N 18.0 E. Deleting trail.xml leaves the map without a calibration,
     * so opening the map starts the calibration screen.
     */
    private CalibrateMapActivity open() throws Exception {
        Fixtures.makeProject("P", 59.005, 18.0);
        Fixtures.files("mapnotes/P/trail.xml").delete();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapNotesActivity.class).putExtra("projectID", "P");
        MapNotesActivity map = Robolectric.buildActivity(MapNotesActivity.class, intent).setup().get();
        CalibrateMapActivity activity =
                Robolectric.buildActivity(CalibrateMapActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        // Drawing lays out the window, so imageToView maps with the real view size.
        Fixtures.draw(activity);
        return activity;
    }

    /**
     * Fills lat1, lon1, lat2 and lon2 in that order, presses save, then runs the posted work.
     */
    private static void type(CalibrateMapActivity activity, String lat1, String lon1, String lat2, String lon2) {
        int[] ids = {R.id.coordCalib1Lat, R.id.coordCalib1Lon, R.id.coordCalib2Lat, R.id.coordCalib2Lon};
        String[] values = {lat1, lon1, lat2, lon2};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(values[i]);
        }
        activity.findViewById(R.id.save_calib).performClick();
        Fixtures.idle();
    }

    @Test
    public void draggedPinsAndTypedCoordinatesAreSavedAndMapOpens() throws Exception {
        CalibrateMapActivity activity = open();
        // Drags from image pixel (340, 255), where pin 2 must start for the drag to grab it, to
        // (380, 280).
        PointF pin2 = activity.mapView.imageToView(new PointF(340, 255));
        PointF target = activity.mapView.imageToView(new PointF(380, 280));
        Fixtures.touch(activity.mapView, MotionEvent.ACTION_DOWN, pin2.x, pin2.y);
        Fixtures.touch(activity.mapView, MotionEvent.ACTION_MOVE, target.x, target.y);
        Fixtures.touch(activity.mapView, MotionEvent.ACTION_UP, target.x, target.y);
        type(activity, "59.01", "17.99", "59.0", "18.01");

        MapCalibration saved = new MapCalibration(activity, "/mapnotes/P");
        assertTrue(saved.load("trail.xml"));
        assertTrue(saved.isCalibrated());
        assertEquals(59.01, saved.geoPoint1.latitude, 1e-9);
        assertEquals(18.01, saved.geoPoint2.longitude, 1e-9);
        // The pixel checks allow 1 px, because the dragged point passes through view and image
        // coordinates as floats.
        assertEquals(380, saved.getPixelX2(), 1);
        assertEquals(280, saved.getPixelY2(), 1);
        // Saving starts the map screen for the same project and finishes this screen.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapNotesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("P", started.getStringExtra("projectID"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void outOfRangeValueIsRefusedAndNothingSaved() throws Exception {
        CalibrateMapActivity activity = open();
        // 95 N lies beyond 90, so saving is refused with a toast. No trail.xml appears, and the
        // screen stays open showing the incomplete-calibration dialog.
        type(activity, "95", "17.99", "59.0", "18.01");
        assertEquals(activity.getString(R.string.msg_fixpoints_out_of_range), ShadowToast.getTextOfLatestToast());
        assertFalse(Fixtures.files("mapnotes/P/trail.xml").exists());
        assertEquals(activity.getString(R.string.calib_not_complete),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(activity.isFinishing());

        // Resetting keeps the toast from the first attempt from satisfying the next check.
        ShadowToast.reset();
        // A longitude of "-" is not a number and is refused with the same out-of-range toast.
        type(activity, "59.01", "-", "59.0", "18.01");
        assertEquals(activity.getString(R.string.msg_fixpoints_out_of_range), ShadowToast.getTextOfLatestToast());
        assertFalse(Fixtures.files("mapnotes/P/trail.xml").exists());
    }
}
