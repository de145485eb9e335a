/*
 * Runs the folder chooser against a scratch tree. The tree is a videos folder beside Movies that
 * holds the subfolders a (with inner), b and .hidden, plus two mp4 files with different
 * modification times. The tests check where the chooser opens, what it lists, and that only the
 * use button writes the saveFolder setting. They also check that the main screen's Play button
 * follows that setting and opens the newest video in the folder. The helpers find and click rows
 * by label text, which works because the adapter holds plain strings.
 */
package bratavia.timelaps;

import static bratavia.timelaps.StartTest.settings;
import static bratavia.timelaps.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileChooserActivityTest {

    private File videos;

    @Before
    public void setUp() throws Exception {
        StartTest.setUpDevice();
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        // videos sits next to Movies, so reaching it from the default start takes one step up and
        // one step down.
        videos = new File(movies.getParentFile(), "videos");
        new File(videos, "b").mkdirs();
        new File(videos, "a/inner").mkdirs();
        new File(videos, ".hidden").mkdirs();
        new File(videos, "old.mp4").createNewFile();
        // The two times differ so that Play's choice can be checked: new.mp4 has the later
        // modification time.
        new File(videos, "old.mp4").setLastModified(1000000);
        new File(videos, "new.mp4").createNewFile();
        new File(videos, "new.mp4").setLastModified(2000000);
    }

    private static List<String> listed(FileChooserActivity chooser) {
        ListView list = chooser.findViewById(R.id.list_folders);
        List<String> names = new ArrayList<String>();
        // Reads the labels from the adapter in the order they are shown.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    /**
     * Clicks the row whose label equals name, as a tap would, so the activity's item listener
     * runs.
     */
    private static void open(FileChooserActivity chooser, String name) {
        ((ListView) chooser.findViewById(R.id.list_folders)).performItemClick(null, listed(chooser).indexOf(name), 0);
    }

    private static String shown(FileChooserActivity chooser) {
        return ((TextView) chooser.findViewById(R.id.textview_folder)).getText().toString();
    }

    @Test
    public void chosenFolderIsSavedAndPlayOpensItsNewestVideo() {
        ActivityController<MainActivity> main = start();
        MainActivity activity = main.get();
        // With the default folder, Play is hidden before any folder is chosen.
        assertEquals(View.GONE, activity.findViewById(R.id.button_play).getVisibility());
        activity.findViewById(R.id.button_explorer).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileChooserActivity.class.getName(), started.getComponent().getClassName());

        // The main activity is paused while the chooser is in front and resumed after, as on a
        // device. Play's visibility is checked again after that resume.
        main.pause();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, started).setup().get();
        // The app's folder under Movies was never created, so the chooser climbs to Movies itself.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath(), shown(chooser));
        // ".." goes up to the folder holding Movies, where videos is listed.
        open(chooser, "..");
        open(chooser, "videos");
        chooser.findViewById(R.id.button_use_folder).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser finishes, and the absolute path of the shown folder is what was stored.
        assertEquals(videos.getAbsolutePath(), settings().getString("saveFolder", null));

        main.resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_play).getVisibility());
        activity.findViewById(R.id.button_play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        // Play sends a view intent of type video/mp4 for the file with the later modification
        // time.
        assertEquals(Uri.fromFile(new File(videos, "new.mp4")), play.getData());
    }

    @Test
    public void opensOnTheNearestExistingFolderListsSubfoldersAndGoesUpAndIn() {
        // Two missing levels make the chooser climb twice before it finds an existing folder.
        settings().edit().putString("saveFolder", videos + "/missing/deeper").commit();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        assertEquals(videos.getAbsolutePath(), shown(chooser));
        // Only visible subfolders appear, sorted, after "..". The .hidden folder and the mp4 files
        // are left out.
        assertEquals("[.., a, b]", listed(chooser).toString());
        open(chooser, "a");
        assertEquals(new File(videos, "a").getAbsolutePath(), shown(chooser));
        // Inside a, only inner is listed.
        assertEquals("[.., inner]", listed(chooser).toString());
        open(chooser, "..");
        assertEquals(videos.getAbsolutePath(), shown(chooser));
    }

    @Test
    public void backLeavesTheSettingUnchanged() {
        settings().edit().putString("saveFolder", videos.getAbsolutePath()).commit();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        open(chooser, "b");
        // Back finishes the chooser without writing, even after browsing into b.
        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());
        assertEquals(videos.getAbsolutePath(), settings().getString("saveFolder", null));
    }

    @Test
    public void playShowsErrorWhenTheFolderCannotBeRead() {
        // A folder that does not exist cannot be listed, so Play stays hidden. A click on it
        // anyway shows the "Error" toast.
        settings().edit().putString("saveFolder", videos + "/missing").commit();
        MainActivity activity = start().get();
        assertEquals(View.GONE, activity.findViewById(R.id.button_play).getVisibility());
        activity.findViewById(R.id.button_play).performClick();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }
}
