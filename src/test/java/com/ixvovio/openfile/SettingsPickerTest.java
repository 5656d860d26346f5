/*
 * Tests that drive the browser's settings screen and its picker mode as a user would, then check
 * the effect on a new launch or on the returned result. Robolectric records the activities the
 * code starts instead of running them. So each started intent is taken from the shadow and its
 * activity is built by hand, and picker results are handed back with receiveResult. Preference
 * items are clicked through the preference screen's item click with their adapter position. The
 * editor tests use Editor's helpers to open a file, apply an effect and read its samples.
 */
package com.ixvovio.openfile;

import static com.ixvovio.openfile.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Button;
import android.widget.TextView;

import com.ixvovio.App;
import com.ixvovio.EditActivity;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.Start;
import com.ixvovio.effects.Editor;
import com.ixvovio.settings.EditorPreferenceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

/** The settings taking effect at the next start, and the picker the other screens open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPickerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Home and Last get one WAV each and the root gets a third, so the rows on screen tell which
     * folder a launch opened.
     */
    private File storage() throws Exception {
        File root = tmp.newFolder("storage");
        wav(new File(root, "Home"), "h.wav", 1);
        wav(new File(root, "Last"), "l.wav", 1);
        wav(root, "r.wav", 1);
        return root;
    }

    private SettingsActivity openSettings(OpenFileActivity activity) {
        menu(activity, R.id.menu_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The settings menu item must start SettingsActivity; that activity is then built from the
        // same intent, so it receives whatever the browser passed.
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void theCurrentFolderSetAsHomeIsWhereTheNextStartOpens() throws Exception {
        File root = storage();
        OpenFileActivity activity = Start.launch(root);
        tap(activity, "Home");
        SettingsActivity settings = openSettings(activity);
        Preference home = settings.findPreference("setCurDirAsHomeDir");
        // Only the position is passed; the preference screen looks the item up by that position,
        // as a tap on that row would.
        settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, home), 0);

        assertEquals(new File(root, "Home").getPath(), App.curDir);
        assertTrue(home.getSummary().toString().endsWith(new File(root, "Home").getPath()));
        // The first activity is finished so that the next launch is a new start; it must open
        // Home, whose only row is h.wav.
        activity.finish();
        OpenFileActivity next = Start.launch(root);
        assertEquals(Arrays.asList("h.wav"), names(next));
    }

    @Test
    public void withSaveOnExitTheNextStartOpensTheLastFolder() throws Exception {
        File root = storage();
        // start() returns the controller, so the test can later pause, stop and destroy the
        // activity itself.
        ActivityController<OpenFileActivity> controller = Start.start(root, new Intent(Intent.ACTION_MAIN), true);
        OpenFileActivity activity = controller.get();
        SettingsActivity settings = openSettings(activity);
        CheckBoxPreference saveOnExit = (CheckBoxPreference) settings.findPreference("saveDirOnExit");
        settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, saveOnExit), 0);
        // One click turns the checkbox on, so it must be on before the folder changes below.
        assertTrue(saveOnExit.isChecked());
        settings.finish();

        tap(activity, "Last");
        // The exit menu and the teardown that follows end the activity; the next start must then
        // open Last, whose only row is l.wav.
        menu(activity, R.id.menu_exit);
        controller.pause().stop().destroy();
        OpenFileActivity next = Start.launch(root);
        assertEquals(Arrays.asList("l.wav"), names(next));
    }

    @Test
    public void aFolderPickedForTheEditorsTempFilesTakesItsWorkingFilesAndKeepsTheOpenedFile() throws Exception {
        File root = storage();
        File opened = new File(root, "r.wav");
        Start.launch(root);
        EditActivity editor = Editor.open(opened);
        float[] original = Editor.samples(editor);
        moveTempFolder(root, editor, new File(root, "Home")); // before any edit the editor works on the opened file
        // 16044 bytes is the size wav() wrote for r.wav, so moving the temp folder left the opened
        // file untouched.
        assertEquals(16044, opened.length());

        Editor.effect(editor, 3);                 // invert: the working WAV is in the temp folder
        File next = new File(root, "Home/Next");  // the picker opens in the folder picked last
        next.mkdir();
        // With an edit made, the second move must carry the working WAV to Next, so exactly one
        // WAV is found in the new temp folder.
        File temp = moveTempFolder(root, editor, next);
        assertEquals(1, temp.listFiles((d, n) -> n.endsWith(".wav")).length);
        assertEquals(16044, opened.length());    // the undo entry's file stays where it is
        Editor.menu(editor, 50);                  // Edit > Undo
        // Undo after the move must give back the samples read before any edit, so the undo data
        // survived the move.
        assertTrue(Arrays.equals(original, Editor.samples(editor)));
    }

    @Test
    public void theEditorsSettingsOpenWhenTheStoredSdCardIsGone() throws Exception {
        File root = storage();
        Start.launch(root);
        EditActivity editor = Editor.open(new File(root, "r.wav"));
        // the temp files were set to go to an SD card, which the device no longer has
        android.preference.PreferenceManager.getDefaultSharedPreferences(editor).edit()
                .putString("temp_dir_mode", EditorPreferenceActivity.Modes.SD_CARD).commit();

        // As in moveTempFolder, the started activity that follows this menu call is built as the
        // editor's settings.
        Editor.menu(editor, 9);
        EditorPreferenceActivity settings = Robolectric.buildActivity(EditorPreferenceActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        ListPreference mode = (ListPreference) settings.findPreference("temp_dir_mode");
        // Only the cache and custom-folder modes are offered; the SD card mode stored above is not
        // among them.
        assertEquals(Arrays.asList(EditorPreferenceActivity.Modes.CACHE, EditorPreferenceActivity.Modes.CUSTOM_FOLDER),
                Arrays.asList(mode.getEntryValues()));
        assertFalse(settings.findPreference("custom_folder_select").isEnabled());
        // The settings must stay open even though the stored mode names a card the device no
        // longer has.
        assertFalse(settings.isFinishing());
    }

    /** Picks the folder for the editor's temp files in its settings, as a user does; the new temp folder. */
    private File moveTempFolder(File root, EditActivity editor, File folder) throws Exception {
        Editor.menu(editor, 9);
        EditorPreferenceActivity settings = Robolectric.buildActivity(EditorPreferenceActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        ((ListPreference) settings.findPreference("temp_dir_mode")).setValue(EditorPreferenceActivity.Modes.CUSTOM_FOLDER);
        // The mode is set directly on the list preference rather than through its dialog; clicking
        // the folder item then starts the picker.
        settings.getPreferenceScreen().onItemClick(null, null, indexOf(settings, settings.findPreference("custom_folder_select")), 0);

        Intent pick = shadowOf(settings).getNextStartedActivity();
        // The picker is the browser launched with the settings' pick intent; the tapped folder
        // becomes the shown folder that OK returns.
        OpenFileActivity picker = Start.launch(root, pick, true);
        tap(picker, folder.getName());
        ((Button) picker.findViewById(R.id.btnPickOk)).performClick();
        // The picker's result code and intent are given to the settings as if the system had
        // delivered them.
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settings.finish();
        // The editor is paused and resumed after the settings close; waitFor then polls until
        // getTempDir reports the new folder.
        Editor.controller.pause().resume();

        File temp = new File(folder, EditorPreferenceActivity.PATH_TEMP_ON_DIR);
        Editor.waitFor(() -> temp.getPath().equals(editor.getTempDir()));
        // 8000 frames is the one second of r.wav, so the sound is still fully loaded after the
        // move.
        assertEquals(8000, editor.getSoundFile().getFileFrames());
        return temp;
    }

    private static int indexOf(android.preference.PreferenceActivity settings, Preference preference) {
        // Preferences are matched by identity in the root adapter, whose positions are the ones
        // onItemClick takes.
        for (int i = 0; i < settings.getPreferenceScreen().getRootAdapter().getCount(); i++) {
            if (settings.getPreferenceScreen().getRootAdapter().getItem(i) == preference) return i;
        }
        // A preference that is not on the root screen fails with its key.
        throw new AssertionError(preference.getKey());
    }

    @Test
    public void theFilePickerReturnsTheTappedFile() throws Exception {
        File root = storage();
        Intent intent = new Intent().putExtra("picker", true).putExtra("filePicker", true)
                .setData(Uri.parse("content://" + new File(root, "Home").getPath()));
        OpenFileActivity picker = Start.launch(root, intent, true);
        assertEquals(Arrays.asList("h.wav"), names(picker));

        tap(picker, "h.wav");
        // Tapping a file in file-picker mode puts its full path in the pick bar.
        assertEquals(new File(root, "Home/h.wav").getPath(),
                ((TextView) picker.findViewById(R.id.tvPickPath)).getText().toString());
        ((Button) picker.findViewById(R.id.btnPickOk)).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result uses the same content scheme as the start URI, now with the file's path.
        assertEquals("content://" + new File(root, "Home/h.wav").getPath(), shadowOf(picker).getResultIntent().getDataString());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theFolderPickerStartsAtAFileUriAndReturnsTheFolderShown() throws Exception {
        File root = storage();
        Intent intent = new Intent().putExtra("picker", true).putExtra("folderPicker", true)
                .setData(Uri.parse("file://" + new File(root, "Last").getPath()));
        OpenFileActivity picker = Start.launch(root, intent, true);
        assertEquals(Arrays.asList("l.wav"), names(picker));

        assertEquals(new File(root, "Last").getPath(),
                ((TextView) picker.findViewById(R.id.tvPickPath)).getText().toString());
        ((Button) picker.findViewById(R.id.btnPickOk)).performClick();
        assertEquals("content://" + new File(root, "Last").getPath(), shadowOf(picker).getResultIntent().getDataString());
    }
}
