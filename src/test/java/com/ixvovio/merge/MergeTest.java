/*
 * Runs the editor's merge flow: the merge menu starts a file picker, and the answered URI opens a
 * dialog. The dialog's first step picks a time range of the other file, and a second step picks
 * where in the open file that range goes. Helpers wrap each stage: merge reaches the source step,
 * pickClip moves on to the destination step, time fills a time field on the current step, and
 * click presses a dialog button and idles. Results are checked sample by sample against the data
 * read before the merge and against the second sound file the editor loaded. The helpers must run
 * in that order, since each finds its fields on whichever step is current.
 */
package com.ixvovio.merge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.export.EditorRun;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.EditTextTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Merge, from the editor: the picked file, its range, the insert point; undo; a zero range; Cancel. */
@RunWith(RobolectricTestRunner.class)
public class MergeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final int MERGE = 8;   // EditActivity's menu id

    /** Merge menu, then the browser's file picker answers with the file */
    static MergeDialog merge(EditActivity editor, File file) {
        shadowOf(editor).clickMenuItem(MERGE);
        EditorRun.idle(100);
        // The editor starts the picker for a result; the test answers it with a content URI built
        // from the file's path, as the browser would.
        Intent picker = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + file.getPath())));
        MergeDialog dialog = (MergeDialog) editor.getSupportFragmentManager().findFragmentByTag(EditActivity.MERGE_DIALOG);
        // The dialog shows its steps as child fragments, so the test waits until the source step
        // exists and has a view before touching its fields.
        EditorRun.waitFor(() -> step(dialog) instanceof MergeSourceFragment && step(dialog).getView() != null);
        EditorRun.idle(100);
        return dialog;
    }

    static android.support.v4.app.Fragment step(MergeDialog dialog) {
        // Both steps are found under this one tag, so it returns whichever step is showing, and
        // callers check its class.
        return dialog.getChildFragmentManager().findFragmentByTag("initial_fragment");
    }

    static void time(MergeDialog dialog, int id, long ms) {
        ((EditTextTime) step(dialog).getView().findViewById(id)).setTimeMilliseconds(ms);
    }

    static void click(MergeDialog dialog, int id) {
        // The buttons belong to the dialog's own view, not the step's, so they are looked up
        // there.
        dialog.getView().findViewById(id).performClick();
        EditorRun.idle(100);
    }

    /** Picks 200..700 ms of the other file and goes on to the destination step. */
    private static void pickClip(MergeDialog dialog) {
        time(dialog, R.id.etSelectionStart, 200);
        time(dialog, R.id.etSelectionEnd, 700);
        click(dialog, R.id.button_ok);
        EditorRun.waitFor(() -> step(dialog) instanceof MergeDestinationFragment && step(dialog).getView() != null);
        EditorRun.idle(100);
    }

    @Test
    public void insertsThePickedRangeAtTheCursorAndUndoRemovesIt() throws Exception {
        EditActivity editor = EditorRun.open(EditorRun.tone(tmp.getRoot(), "base.wav", 44100, 1, 440, 880));
        File other = EditorRun.tone(tmp.newFolder(), "other.wav", 44100, 1, 1000, 1000);
        SoundFile base = editor.getSoundFile();
        float[] before = EditorRun.samples(base);

        MergeDialog dialog = merge(editor, other);
        SoundFile second = editor.getSecondSoundFile();
        pickClip(dialog);
        time(dialog, R.id.etSelectionStart, 500);
        click(dialog, R.id.button_ok);
        int frames = before.length / 2;
        // The merge runs in the background; a changed frame count is the sign that it has
        // finished.
        EditorRun.waitFor(() -> base.getFileFrames() != frames);
        EditorRun.idle(300);

        // The expected indexes go through the same time-to-frame conversions the editor uses, so
        // rounding in them cannot make the checks disagree.
        int from = second.screenFrameToFileFrameWithCorrection(second.timeToScreenFrame(200));
        int to = second.screenFrameToFileFrameWithCorrection(second.timeToScreenFrame(700));
        int at = base.screenFrameToFileFrameWithCorrection(base.timeToScreenFrame(500));
        // Both ends are inclusive, so a range from 200 ms to 700 ms at 44100 Hz is about 22050
        // frames plus one, hence the tolerance of two.
        int inserted = to - from + 1;
        assertEquals(22050, inserted, 2);
        assertEquals(frames + inserted, base.getFileFrames());
        float[] after = EditorRun.samples(base), merged = EditorRun.samples(second);
        // Three slices cover the result: the part before the insert point is unchanged, the next
        // part is the picked clip, and the rest is the old tail moved back by the inserted length.
        assertArrayEquals(Arrays.copyOfRange(before, 0, 2 * at), Arrays.copyOfRange(after, 0, 2 * at), 0);
        assertArrayEquals(Arrays.copyOfRange(merged, 2 * from, 2 * (to + 1)), Arrays.copyOfRange(after, 2 * at, 2 * (at + inserted)), 0);
        assertArrayEquals(Arrays.copyOfRange(before, 2 * at, before.length), Arrays.copyOfRange(after, 2 * (at + inserted), after.length), 0);

        EditorRun.idle(1100);   // the editor ignores taps within a second of the last one
        editor.findViewById(R.id.ibnMainUndo).performClick();
        // Undo is done when the frame count is back to the original; the samples must then match
        // exactly.
        EditorRun.waitFor(() -> base.getFileFrames() == frames);
        EditorRun.idle(300);
        assertArrayEquals(before, EditorRun.samples(base), 0);
    }

    @Test
    public void toEndAppendsThePickedRangeAfterTheLastFrame() throws Exception {
        EditActivity editor = EditorRun.open(EditorRun.tone(tmp.getRoot(), "base.wav", 8000, 1, 440));
        float[] before = EditorRun.samples(editor.getSoundFile());
        MergeDialog dialog = merge(editor, EditorRun.tone(tmp.newFolder(), "other.wav", 8000, 1, 1000));
        SoundFile second = editor.getSecondSoundFile();
        pickClip(dialog);
        step(dialog).getView().findViewById(R.id.btnToEnd).performClick();
        click(dialog, R.id.button_ok);
        // At 8000 Hz the clip runs from frame 1600 (200 ms) to frame 5600 (700 ms) inclusive, 4001
        // frames, so the one-second file grows from 8000 to 12001 frames.
        EditorRun.waitFor(() -> editor.getSoundFile().getFileFrames() == 8000 + 4001);
        EditorRun.idle(300);

        float[] after = EditorRun.samples(editor.getSoundFile()), merged = EditorRun.samples(second);
        assertArrayEquals(before, Arrays.copyOfRange(after, 0, 8000), 0);   // the last frame stays before the clip
        assertArrayEquals(Arrays.copyOfRange(merged, 1600, 5601), Arrays.copyOfRange(after, 8000, 12001), 0);
    }

    @Test
    public void aZeroRangeIsRefusedAndCancelLeavesTheFile() throws Exception {
        EditActivity editor = EditorRun.open(EditorRun.tone(tmp.getRoot(), "base.wav", 44100, 1, 440));
        float[] before = EditorRun.samples(editor.getSoundFile());
        MergeDialog dialog = merge(editor, EditorRun.tone(tmp.newFolder(), "other.wav", 22050, 1, 1000));

        // Start and end at the same 300 ms give an empty range.
        time(dialog, R.id.etSelectionStart, 300);
        time(dialog, R.id.etSelectionEnd, 300);
        click(dialog, R.id.button_ok);
        assertEquals(editor.getString(R.string.merge_zero_range), ShadowToast.getTextOfLatestToast());
        // After the refusal the dialog stays on the source step, so the range can be corrected.
        assertEquals(MergeSourceFragment.class, step(dialog).getClass());

        click(dialog, R.id.button_cancel);
        // Cancel dismisses the whole dialog, and the samples compared below show that the open
        // file was not touched.
        assertNull(editor.getSupportFragmentManager().findFragmentByTag(EditActivity.MERGE_DIALOG));
        assertArrayEquals(before, EditorRun.samples(editor.getSoundFile()), 0);
    }
}
