/*
 * Tests the parts the screens are built on, without going through any screen. UtmConverter is
 * checked by round trips and known points; MapCalibration is built from two fixed map/geo point
 * pairs by a helper and then checked for mapping, saving, loading and range rules. Project is
 * loaded from a fixture gpx, changed, saved and loaded again to check the gpx, the txt summary and
 * note numbering. Smaller tests cover the fit scale of ZoomImageView and reading image sizes from
 * file headers.
 */
package se.branefen.mapnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the jobs rest on: UTM conversion, calibration maths and files, project files, note numbers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void utmConversionRoundTripsInBothHemispheresAndOnBothSidesOfGreenwich() {
        UtmConverter utm = new UtmConverter();
        // The points cover both hemispheres, both sides of the 0 meridian, and 83 N, which is in
        // the northernmost band X; the expected zone and band come first in the converted string.
        double[][] points = {{59.33, 18.07}, {-33.92, 18.42}, {51.5, -0.12}, {-22.9, -43.2}, {83.0, 3.0}};
        String[] zones = {"34 V", "34 H", "30 U", "23 K", "31 X"};
        for (int i = 0; i < points.length; i++) {
            String converted = utm.toUtm(points[i][0], points[i][1]);
            assertTrue(converted, converted.startsWith(zones[i] + " "));
            double[] back = utm.fromUtm(converted);
            // 1e-5 degrees is about a metre, so each round trip must return almost exactly the
            // starting point.
            assertEquals(converted, points[i][0], back[0], 1e-5);
            assertEquals(converted, points[i][1], back[1], 1e-5);
        }
        double[] reference = utm.fromUtm("34 V 333313.104 6580465.718");
        assertEquals(59.33, reference[0], 1e-6);
        assertEquals(18.07, reference[1], 1e-6);
        // Longitude 15 is the central meridian of zone 33, so the easting must be the false
        // easting of 500000; at this latitude the northing is 6000000.
        String[] known = utm.toUtm(54.14810409753021, 15.0).split(" ");
        assertEquals(500000.0, Double.parseDouble(known[2]), 1.0);
        assertEquals(6000000.0, Double.parseDouble(known[3]), 1.0);
        // In the south, northings are counted down from 10000000, so 4000000 in band H is the
        // mirror of the 6000000 above and gives -54.148.
        assertEquals(-54.148, utm.fromUtm("33 H 500000 4000000")[0], 0.001);
        // A point just south of the equator must come back with its negative sign.
        assertEquals(-0.0001, utm.fromUtm(utm.toUtm(-0.0001, 15.0))[0], 1e-6);
    }

    private MapCalibration calibration(String folder, int zoom, float x1, float y1, float x2, float y2,
                                       double lat1, double lon1, double lat2, double lon2) {
        // The folder is created first so that save() has somewhere to write; the result of load()
        // is not checked here.
        Fixtures.files(folder).mkdirs();
        MapCalibration c = new MapCalibration(app, folder);
        c.load("cal.xml");
        c.setZoom(zoom);
        c.setMapPoint1(x1, y1);
        c.setMapPoint2(x2, y2);
        c.geoPoint1 = new GeoPoint(lat1, lon1);
        c.geoPoint2 = new GeoPoint(lat2, lon2);
        // All four set flags are raised by hand, because the points are assigned directly instead
        // of through the screen.
        c.mapSet1 = c.mapSet2 = c.coordSet1 = c.coordSet2 = true;
        c.calibrate();
        return c;
    }

    @Test
    public void pixelAndGeoUndoEachOtherOnRotatedZoomedMapAndAcrossZones() {
        MapCalibration c = calibration("/c", 2, 10, 20, 300, 80, 59.30, 17.90, 59.28, 17.95);
        // The first fixed point must map back to its own coordinates exactly, at zoom 2.
        GeoPoint fix = c.pixelToGeo(new PointF(10, 20));
        assertEquals(59.30, fix.latitude, 1e-5);
        assertEquals(17.90, fix.longitude, 1e-5);
        for (PointF p : new PointF[] {new PointF(0, 0), new PointF(150, 100), new PointF(400, 300)}) {
            GeoPoint geo = c.pixelToGeo(p);
            PointF back = c.geoToPixel(geo.latitude, geo.longitude);
            // Pixel to geo and back must agree within 0.05 pixels anywhere on the map, including
            // the corners.
            assertEquals(p.x, back.x, 0.05);
            assertEquals(p.y, back.y, 0.05);
        }
        PointF north = c.geoToPixel(59.31, 17.90);
        // A point 0.01 degrees due north of the fix should share its x if the map were aligned
        // with north; here the two fixed points make the map sit askew.
        assertTrue("a map drawn askew has north off its y axis", Math.abs(north.x - 10) > 1);

        // 17.98 and 18.05 lie on either side of 18 E, the boundary between UTM zones 33 and 34, so
        // the two fixed points fall in different zones.
        MapCalibration acrossZones = calibration("/c", 1, 0, 0, 400, 300, 59.30, 17.98, 59.28, 18.05);
        PointF second = acrossZones.geoToPixel(59.28, 18.05);
        assertEquals(400, second.x, 0.01);
        assertEquals(300, second.y, 0.01);
    }

    @Test
    public void calibrationSaveLoadRoundTripAndOutOfRangeLeavesItUncalibrated() throws Exception {
        MapCalibration saved = calibration("/c", 1, 10, 20, 300, 80, 59.30, 17.90, 59.28, 17.95);
        assertTrue(saved.save());
        MapCalibration loaded = new MapCalibration(app, "/c");
        assertTrue(loaded.load("cal.xml"));
        assertTrue(loaded.isCalibrated());
        GeoPoint a = saved.pixelToGeo(new PointF(123, 45));
        GeoPoint b = loaded.pixelToGeo(new PointF(123, 45));
        // The reloaded file must give the same position to 1e-9 degrees, so save() keeps enough
        // digits.
        assertEquals(a.latitude, b.latitude, 1e-9);
        assertEquals(a.longitude, b.longitude, 1e-9);

        File file = Fixtures.files("c/cal.xml");
        // The replacements assume save() writes 59.30 as <lat>59.3</lat>; 95 is beyond the poles
        // and 180 is the first longitude out of range, and either one must leave the file loadable
        // but uncalibrated.
        for (String[] bad : new String[][] {{"<lat>59.3</lat>", "<lat>95.0</lat>"}, {"<lon>17.95</lon>", "<lon>180.0</lon>"}}) {
            String text = Fixtures.read(file);
            Fixtures.writeText(file, text.replace(bad[0], bad[1]));
            MapCalibration refused = new MapCalibration(app, "/c");
            assertTrue(refused.load("cal.xml"));
            assertFalse(bad[1], refused.isCalibrated());
            // Restores the original text so that each bad value is tried on its own.
            Fixtures.writeText(file, text);
        }

        // The folder /gone is never created, so the write fails and save() reports false.
        MapCalibration folderGone = new MapCalibration(app, "/gone");
        folderGone.load("cal.xml");
        assertFalse("a calibration that can't be written is not saved", folderGone.save());
    }

    @Test
    public void projectSaveThenLoadKeepsEveryNoteAndWritesTxt() throws Exception {
        // The fixture gpx names the map karta, sets language 1 and holds one point, which becomes
        // note 1.
        Fixtures.writeText(Fixtures.files("mapnotes/R/R.gpx"), Fixtures.gpx("karta", 1, 59.1, 18.1));
        Project project = new Project("R");
        assertTrue(project.load(app));
        // Note number 2 starts at 59.2, 18.2; the two points added below make three in all.
        PointList line = new PointList(2, new GeoPoint(59.2, 18.2));
        line.getPoints().add(new GeoPoint(59.25, 18.25));
        line.getPoints().add(new GeoPoint(59.3, 18.3));
        line.verb = "Ändra";
        line.object = "stig";
        line.extra = "a & b <c> d";
        project.getItems().add(line);
        project.save(app);

        // The gpx escapes &, < and >, and loading gives the original text back unchanged.
        assertTrue(Fixtures.read(Fixtures.files("mapnotes/R/R.gpx")).contains("a &amp; b &lt;c&gt; d"));
        Project loaded = new Project("R");
        assertTrue(loaded.load(app));
        assertEquals("karta", loaded.getMapName());
        assertEquals(1, loaded.getLanguage());
        assertEquals(2, loaded.getItems().size());
        PointList back = (PointList) loaded.getItems().get(1);
        assertEquals(2, back.number);
        assertEquals("Ändra", back.verb);
        assertEquals("stig", back.object);
        assertEquals("a & b <c> d", back.extra);
        assertEquals(3, back.getPoints().size());
        GeoPoint last = (GeoPoint) back.getPoints().get(2);
        assertEquals(59.3, last.latitude, 0);
        assertEquals(18.3, last.longitude, 0);
        // The txt summary lists the notes in order, with the free text left unescaped.
        assertEquals("Noteringar för revideringsprojekt R\nKarta: karta\n\n1. Add knoll n1\n2. Ändra stig a & b <c> d\n",
                Fixtures.read(Fixtures.files("mapnotes/R/R.txt")));
    }

    @Test
    public void nextIdIsLastNumberPlusOneAfterDeletes() throws Exception {
        // Three points give notes 1 to 3.
        Fixtures.writeText(Fixtures.files("mapnotes/R/R.gpx"), Fixtures.gpx("m", 0, 59.1, 18.1, 59.2, 18.2, 59.3, 18.3));
        Project project = new Project("R");
        project.load(app);
        assertEquals(4, project.nextId());
        project.getItems().remove(1);
        // Removing the middle note still gives 4, so the next id is the last number plus one, not
        // the count plus one.
        assertEquals(4, project.nextId());
        project.getItems().clear();
        // With no notes left, numbering starts again at 1.
        assertEquals(1, project.nextId());
    }

    @Test
    public void mapAsWideAsItsViewButTallerIsFittedWhole() {
        ZoomImageView view = new ZoomImageView(null, app);
        // The image is as wide as the view (320) but twice as tall as it (800 against 400), so the
        // whole image fits only at min(320/320, 400/800) = 0.5.
        view.setImageBitmap(Bitmap.createBitmap(320, 800, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        assertEquals(0.5f, view.getScale(), 1e-6f);
    }

    @Test
    public void imageSizeIsReadFromHeaderAndUnreadableImageThrows() throws Exception {
        // The size is read from the file, 210 x 97, and does not depend on the bitmap in memory.
        ImageSizeReader png = new ImageSizeReader(Fixtures.writeImage(Fixtures.files("i/a.png"), 210, 97));
        assertEquals(210, png.getWidth());
        assertEquals(97, png.getHeight());
        try {
            // A missing file must throw IOException instead of reporting a size of zero.
            new ImageSizeReader(Fixtures.files("i/missing.png"));
            fail("a missing image has no size");
        } catch (IOException expected) {
            // refused as the callers expect
        }
    }
}
