/*
 * Starts whichever activity the manifest names as the launcher, as a fresh install would. It then
 * checks the start-up work: the mapnotes folder exists, temp is emptied, the project list shows
 * its empty-state row and the update notice appears. It saves a picture of the screen and finally
 * checks that a second start shows no notice.
 */
package se.branefen.mapnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start: the manifest's launcher activity, as the README's start command runs it (job L1). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void launcherShowsProjectListAndWritesScreenshot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A leftover temp file, so the start-up clean-up of temp can be seen.
        new File(context.getFilesDir(), "temp").mkdirs();
        new File(context.getFilesDir(), "temp/old.tmp").createNewFile();
        // The class is taken from the launch intent, so the test follows the manifest rather than
        // a fixed activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Fixtures.idle();

        assertTrue(new File(context.getFilesDir(), "mapnotes").isDirectory());
        assertEquals(0, new File(context.getFilesDir(), "temp").list().length);
        ListView list = activity.findViewById(R.id.projectlist);
        // With no projects, the list's first row is the no-project message.
        assertEquals(context.getString(R.string.msg_no_project), list.getAdapter().getItem(0));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.app_update_description), shadowOf(notice).getMessage());

        Bitmap screen = Fixtures.draw(activity);
        // The path is relative to the working directory the tests run in.
        File shot = new File("target/screenshots/project-list.png");
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows that the PNG was written.
        assertTrue(shot.length() > 0);

        // Resetting means only a dialog from the second start could be found. None appears, so the
        // notice shows only once.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(launcher, launch).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
