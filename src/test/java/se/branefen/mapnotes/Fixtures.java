/*
 * Static helpers for the tests, all working inside the application's files folder, which
 * Robolectric creates afresh for each test. makeProject builds a full project folder from the
 * smaller writers (image, calibration, gpx) and passes it through the app's own Project load and
 * save. The touch helpers dispatch real MotionEvents and then idle the main looper, so the view
 * has reacted before the caller asserts. zip and entries build archives and list their entries in
 * order.
 */
package se.branefen.mapnotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Files and gestures the tests share: map images, calibrations, projects, touches and zips. */
final class Fixtures {

    private Fixtures() {
    }

    /**
     * Paths are relative to the application's files folder; even a path with a leading slash
     * resolves inside it.
     */
    static File files(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
    }

    /**
     * The picture is a single colour. A .png name gives PNG; any other name gives JPEG at quality
     * 90.
     */
    static File writeImage(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 230, 200));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static File writeText(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // Overwrites any existing file.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A calibration of a 400 x 300 map: pixel (0, 0) at 59.01 N 17.99 E, (399, 299) at 59.00 N 18.01 E. */
    static void writeCalibration(String folder, String mapName) {
        // The folder must exist before the calibration is saved into it.
        files(folder).mkdirs();
        MapCalibration calibration = new MapCalibration(RuntimeEnvironment.getApplication(), folder);
        // load runs first with the xml name. Its result is ignored, because the fields set next
        // and the save decide the file's content.
        calibration.load(mapName + ".xml");
        calibration.setMapPoint1(0, 0);
        calibration.setMapPoint2(399, 299);
        calibration.geoPoint1 = new GeoPoint(59.01, 17.99);
        calibration.geoPoint2 = new GeoPoint(59.00, 18.01);
        // Marks both pixel points and both coordinates as set, the four flags a complete
        // calibration has.
        calibration.mapSet1 = calibration.mapSet2 = calibration.coordSet1 = calibration.coordSet2 = true;
        calibration.save();
    }

    /** A gpx of the given map and language with one single-point note per coordinate pair. */
    static String gpx(String mapName, int language, double... latLon) {
        // The map name and language go into the metadata extensions.
        StringBuilder s = new StringBuilder("<gpx><metadata><extensions><map>" + mapName + "</map><language>"
                + language + "</language></extensions></metadata>");
        // Each pair of numbers makes one route. gpx("trail", 0, 59.005, 18.0, 59.008, 17.995)
        // gives routes named 1 and 2, each "Add knoll", with extras n1 and n2. An odd count of
        // numbers throws on the missing longitude.
        for (int i = 0; i < latLon.length; i += 2) {
            s.append("<rte><name>").append(i / 2 + 1).append("</name><note_verb>Add</note_verb><note_object>knoll</note_object>")
                    .append("<note_extra>n").append(i / 2 + 1).append("</note_extra><rtept lat=\"").append(latLon[i])
                    .append("\" lon=\"").append(latLon[i + 1]).append("\"/></rte>");
        }
        return s.append("</gpx>").toString();
    }

    /** Project P with map "trail" (400 x 300 jpg), its calibration and the given notes. */
    static void makeProject(String project, double... latLon) throws IOException {
        File dir = files("mapnotes/" + project);
        // The 400 x 300 size matches the pixel corners that writeCalibration uses.
        writeImage(new File(dir, "trail.jpg"), 400, 300);
        writeCalibration("/mapnotes/" + project, "trail");
        writeText(new File(dir, project + ".gpx"), gpx("trail", 0, latLon));
        // temp is created here because the app's exports write their zip into it.
        files("temp").mkdirs();
        // Loading and saving through Project leaves the folder as the app itself writes it. The
        // tests rely on the project's .txt notes file existing afterwards.
        Project saved = new Project(project);
        saved.load(RuntimeEnvironment.getApplication());
        saved.save(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        // Robolectric queues main-thread work, and idle runs everything that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window, as a frame on the screen would. */
    static Bitmap draw(Activity activity) {
        // Idling first lets layout finish; a zero-sized decor view would make createBitmap throw.
        idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen;
    }

    /** Presses a button of the dialog shown last. */
    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        // Idles so the button listener's effects are done before the caller checks them.
        idle();
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and the meta state is 0, giving one pointer at (x, y)
        // in view coordinates.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once it has been dispatched.
        event.recycle();
        idle();
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static File zip(File file, String... namesAndTexts) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments come in pairs of entry name and content. A content string that names an
            // existing file is replaced by that file's bytes; anything else is stored as UTF-8
            // text.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                File source = new File(namesAndTexts[i + 1]);
                out.write(source.isFile() ? Files.readAllBytes(source.toPath())
                        : namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    static List<String> entries(File zipFile) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(zipFile)) {
            // Names come in the archive's own order, which the export checks compare.
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                names.add(e.nextElement().getName());
            }
        }
        return names;
    }

    /**
     * FileProvider keeps the roots it found in a static cache, while Robolectric gives every test a
     * new files folder: forget them, as a fresh start of the app would.
     */
    static void forgetFileProviderRoots() throws Exception {
        // The static field is found by name, made accessible and read with a null instance.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static Uri uri(File file) {
        // Gives a file-scheme uri, not a content uri.
        return Uri.fromFile(file);
    }
}
