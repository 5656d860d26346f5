/*
 * Exercises the file browser activity end to end on a folder tree the test builds in a temporary
 * directory. Start.launch opens the browser at that folder. The Screen helpers read the visible
 * rows, tap and long-press them, press menu items and answer dialogs, and Start.settle lets queued
 * work finish between steps. Each test checks what a user would see: row names in order, detail
 * lines, the path bar, started activities and dialogs. Listings hold folders and audio files, so
 * the text file and the dot folder made by storage never appear in the expected names.
 */
package com.ixvovio.openfile;

import static com.ixvovio.openfile.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.preference.PreferenceManager;

import com.ixvovio.AboutActivity;
import com.ixvovio.App;
import com.ixvovio.EditActivity;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.Start;
import com.ixvovio.settings.EditorPreferenceActivity;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;

/** The browser's jobs, from the start on folders made here. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File storage() throws Exception {
        // Builds a tree with one subfolder holding one WAV, two WAVs at the top, a text file and a
        // hidden folder; the last argument of wav changes the file's length, as the detail lines
        // below show.
        File root = tmp.newFolder("storage");
        wav(new File(root, "Band"), "inner.wav", 1);
        wav(root, "b.wav", 2);
        wav(root, "A song.wav", 3);
        new File(root, "notes.txt").createNewFile();
        new File(root, ".hidden").mkdir();
        return root;
    }

    @Test
    public void listsFoldersThenAudioFilesWithSizeAndLength() throws Exception {
        File root = storage();
        OpenFileActivity activity = Start.launch(root);

        // Folders come before files, and notes.txt and .hidden are left out.
        assertEquals(Arrays.asList("Band", "A song.wav", "b.wav"), names(activity));
        // A folder's detail line counts what it holds instead of showing a size.
        assertEquals("0 folders, 1 audio files", details(activity, "Band"));
        assertEquals("46.92 KB  00:03", details(activity, "A song.wav"));
        assertTrue(pathBar(activity), pathBar(activity).endsWith("storage /"));
    }

    @Test
    public void everyRowOnTheStartsPictureShowsItsLength() throws Exception {
        File root = tmp.newFolder("storage");
        // Twelve files make more rows than the first screen shows.
        for (int i = 10; i < 22; i++) wav(root, i + ".wav", 1);
        OpenFileActivity activity = Start.launch(root);

        java.util.List<String> names = names(activity);
        assertTrue(names.toString(), names.size() > 7);
        // Every listed row is checked, so a row whose details were filled in only later would fail
        // here.
        for (String name : names) assertEquals(name, "15.67 KB  00:01", details(activity, name));
    }

    @Test
    public void aTappedFolderOpensAndBackGoesUp() throws Exception {
        File root = storage();
        OpenFileActivity activity = Start.launch(root);

        tap(activity, "Band");
        assertEquals(Arrays.asList("inner.wav"), names(activity));
        assertTrue(pathBar(activity), pathBar(activity).endsWith("storage /Band /"));

        activity.onBackPressed();
        // Back goes to the parent folder instead of closing the activity.
        Start.settle();
        assertEquals(Arrays.asList("Band", "A song.wav", "b.wav"), names(activity));
    }

    @Test
    public void refreshShowsNewFilesAndGoToOpensATypedPath() throws Exception {
        File root = storage();
        OpenFileActivity activity = Start.launch(root);

        wav(root, "c.wav", 1);
        // c.wav was written after launch, so it shows only after refresh.
        menu(activity, R.id.menu_refresh);
        assertEquals(Arrays.asList("Band", "A song.wav", "b.wav", "c.wav"), names(activity));

        menu(activity, R.id.menu_goto);
        // The Go to dialog takes a typed absolute path.
        answer(new File(root, "Band").getPath());
        assertEquals(Arrays.asList("inner.wav"), names(activity));
    }

    @Test
    public void drawerGoesHomeToRootToDownloadsAndAbout() throws Exception {
        File root = storage();
        wav(new File(root, Environment.DIRECTORY_DOWNLOADS), "got.wav", 1);
        OpenFileActivity activity = Start.launch(root);
        // The drawer is a private field, so reflection reaches it; setSelection with true fires
        // the item's click as a tap would.
        java.lang.reflect.Field field = OpenFileActivity.class.getDeclaredField("drawerMenu");
        field.setAccessible(true);
        Drawer drawer = (Drawer) field.get(activity);

        // Item 4 goes to the file system root, where the first row must be a real directory.
        drawer.setSelection(4, true);
        Start.settle();
        assertEquals("/", pathBar(activity));
        assertTrue(new File("/", names(activity).get(0)).isDirectory());

        // Item 6 opens the downloads folder under the launched storage, which holds only got.wav.
        drawer.setSelection(6, true);
        Start.settle();
        assertEquals(Arrays.asList("got.wav"), names(activity));

        drawer.setSelection(5, true);
        Start.settle();
        // Item 5 returns to the launched folder, which now also lists the Download folder made
        // above.
        assertEquals(Arrays.asList("Band", "Download", "A song.wav", "b.wav"), names(activity));

        drawer.setSelection(2, true);
        // Item 2 starts the About screen, which is then built from that same intent to check its
        // text.
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity screen = org.robolectric.Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Audio Editor\nVersion 1.0",
                ((android.widget.TextView) screen.findViewById(R.id.about_text)).getText().toString());
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        OpenFileActivity activity = Start.launch(storage());

        SearchView search = (SearchView) toolbar(activity).getMenu().findItem(R.id.action_search).getActionView();
        toolbar(activity).getMenu().findItem(R.id.action_search).expandActionView();
        // Matching ignores case, since "SONG" finds "A song.wav".
        search.setQuery("SONG", false);
        Start.settle();
        assertEquals(Arrays.asList("A song.wav"), names(activity));

        // An empty query brings back the full list.
        search.setQuery("", false);
        Start.settle();
        assertEquals(Arrays.asList("Band", "A song.wav", "b.wav"), names(activity));
    }

    @Test
    public void mediaExclusionTogglesTheNomediaFile() throws Exception {
        File root = storage();
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("mediaExclusion", true).commit();
        OpenFileActivity activity = Start.launch(root);
        assertTrue(toolbar(activity).getMenu().findItem(R.id.menu_media_exclusion).isVisible());

        menu(activity, R.id.menu_media_exclusion);
        // Each press toggles a .nomedia file in the current folder, and the item's checked state
        // follows it.
        assertTrue(new File(root, ".nomedia").exists());
        assertTrue(toolbar(activity).getMenu().findItem(R.id.menu_media_exclusion).isChecked());

        menu(activity, R.id.menu_media_exclusion);
        assertFalse(new File(root, ".nomedia").exists());
    }

    @Test
    public void aTappedAudioFileOpensInTheEditor() throws Exception {
        File root = storage();
        OpenFileActivity activity = Start.launch(root);

        tap(activity, "b.wav");
        ShadowActivity.IntentForResult started = startedForResult(activity);
        assertEquals(EditActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("file://" + new File(root, "b.wav").getPath(), started.intent.getDataString());
        // The editor is started for a result with request code 1 and a file URI of the tapped
        // file.
        assertEquals(1, started.requestCode);
    }

    @Test
    public void withoutTempSpaceTheFileIsNotOpened() throws Exception {
        File root = storage();
        OpenFileActivity activity = Start.launch(root);
        // The temp folder is reported with no free blocks, so opening a file must stop at the
        // low-space dialog and start nothing.
        ShadowStatFs.registerStats(EditorPreferenceActivity.getTempPath(activity), 100, 0, 0);

        tap(activity, "b.wav");
        assertEquals(activity.getString(R.string.saveas_low_space), dialogTitle());
        assertNull(startedForResult(activity));
    }

    @Test
    public void aLaunchBroughtToFrontClosesQuietlyAndLeavesTheBrowser() throws Exception {
        File root = storage();
        OpenFileActivity activity = Start.launch(root);

        Intent intent = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        org.robolectric.android.controller.ActivityController<OpenFileActivity> second =
                org.robolectric.Robolectric.buildActivity(OpenFileActivity.class, intent).create();
        // A launch flagged as brought to front finishes during create.
        assertTrue(second.get().isFinishing());
        second.destroy();
        // Destroying that second instance must not replace the app's reference to the first
        // browser, which stays open with its listing.
        assertEquals(activity, App.activity1);
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("Band", "A song.wav", "b.wav"), names(activity));
    }

    @Test
    public void exitClosesTheBrowser() throws Exception {
        OpenFileActivity activity = Start.launch(storage());
        menu(activity, R.id.menu_exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedStorageShowsWhyAndItsExitCloses() throws Exception {
        // Launched with the last flag false, the browser shows the dialog tagged "loading", whose
        // negative button closes the activity.
        OpenFileActivity activity = Start.launch(storage(), new Intent(Intent.ACTION_MAIN), false);

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loading");
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Start.settle();
        assertTrue(activity.isFinishing());
    }
}
