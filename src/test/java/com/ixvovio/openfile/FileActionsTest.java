/*
 * Covers the browser's selection mode and its actions, plus paste and new folder, on a tree of a
 * folder "To" and two WAVs built by start. A long press enters selection mode, and later taps add
 * rows to it. The action helper presses a button on the action mode, while menu and answer handle
 * the toolbar and the dialogs that follow. Copy and cut hold the selection until paste in another
 * folder, and the copy test starts CopyService from its recorded intent. Every test calls start
 * first, since the fields are set only there.
 */
package com.ixvovio.openfile;

import static com.ixvovio.openfile.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.Start;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.openfile.services.CopyService;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** Selection mode, paste and new folder, from the start on folders made here. */
@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private OpenFileActivity activity;

    /**
     * The two WAVs get different lengths, so their sizes tell them apart.
     */
    private void start() throws Exception {
        root = tmp.newFolder("storage");
        new File(root, "To").mkdir();
        wav(root, "one.wav", 1);
        wav(root, "two.wav", 2);
        activity = Start.launch(root);
    }

    @Test
    public void renameThenDeleteTheSelectedFile() throws Exception {
        start();
        longPress(activity, "one.wav");
        assertEquals("1 selected", actionMode(activity).getTitle().toString());

        action(activity, R.id.action_rename);
        answer("first.wav");
        assertFalse(new File(root, "one.wav").exists());
        assertTrue(new File(root, "first.wav").exists());
        assertEquals(Arrays.asList("To", "first.wav", "two.wav"), names(activity));
        // Finishing the rename ends selection mode.
        assertNull(actionMode(activity));

        longPress(activity, "first.wav");
        // In selection mode a tap adds the row to the selection instead of opening the file.
        tap(activity, "two.wav");
        assertEquals("2 selected", actionMode(activity).getTitle().toString());
        action(activity, R.id.action_delete);
        // Delete asks for confirmation with no text, so null answers it.
        answer(null);
        assertArrayEquals(new String[]{"To"}, root.list());
        assertEquals(Arrays.asList("To"), names(activity));
    }

    @Test
    public void copyThenPasteIntoAnotherFolder() throws Exception {
        start();
        longPress(activity, "one.wav");
        tap(activity, "two.wav");
        action(activity, R.id.action_copy);

        tap(activity, "To");
        // Paste appears in the toolbar once a copy is pending and another folder is open.
        assertTrue(toolbar(activity).getMenu().findItem(R.id.menu_paste).isVisible());
        menu(activity, R.id.menu_paste);
        assertEquals("Paste 2 files here?", ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        answer(null);

        // The system runs the service the program started.
        Intent copy = null;
        // The last started intent aimed at CopyService is kept; intents without a component are
        // skipped.
        for (Intent started : shadowOf(activity).getAllStartedServices()) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(CopyService.class.getName())) copy = started;
        }
        assertNotNull(copy);
        // Create and one start command run the copy as the service would, with start id 1.
        Robolectric.buildService(CopyService.class, copy).create().startCommand(0, 1);
        // The listing updates only once the copy is done, so settling repeats up to 300 times
        // until both files show.
        for (int i = 0; i < 300 && names(activity).size() < 2; i++) Start.settle();

        assertEquals(Arrays.asList("one.wav", "two.wav"), names(activity));
        assertTrue(FileUtils.contentEquals(new File(root, "one.wav"), new File(root, "To/one.wav")));
        // A copy leaves the source in place.
        assertTrue(new File(root, "two.wav").exists());
    }

    @Test
    public void cutThenPasteMovesAndANameTakenGetsANumber() throws Exception {
        start();
        // The target already holds a shorter two.wav, so the pasted file needs a new name.
        wav(new File(root, "To"), "two.wav", 1);
        long size = new File(root, "two.wav").length();
        longPress(activity, "two.wav");
        action(activity, R.id.action_cut);

        tap(activity, "To");
        menu(activity, R.id.menu_paste);
        answer(null);

        assertEquals(Arrays.asList("two(2).wav", "two.wav"), names(activity));
        // The numbered file has the moved file's size, so the existing two.wav was kept, not
        // overwritten, and the source is gone.
        assertEquals(size, new File(root, "To/two(2).wav").length());
        assertFalse(new File(root, "two.wav").exists());
    }

    @Test
    public void selectAllChecksEveryRow() throws Exception {
        start();
        longPress(activity, "two.wav");
        action(activity, R.id.action_select_all);

        // Select all counts the folder too, giving three rows.
        assertEquals("3 selected", actionMode(activity).getTitle().toString());
        java.lang.reflect.Field field = OpenFileActivity.class.getDeclaredField("files");
        field.setAccessible(true);
        // The private file list is read by reflection so that every entry, not just the visible
        // rows, is checked.
        for (Object entry : (java.util.List<?>) field.get(activity)) assertTrue(((FileListEntry) entry).isChecked());
    }

    @Test
    public void newFolderIsMadeAndListed() throws Exception {
        start();
        menu(activity, R.id.menu_newfolder);
        answer("Made");

        assertTrue(new File(root, "Made").isDirectory());
        // The new folder sorts among the folders, ahead of the files.
        assertEquals(Arrays.asList("Made", "To", "one.wav", "two.wav"), names(activity));
    }
}
