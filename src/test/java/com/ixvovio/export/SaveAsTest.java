/*
 * Drives Save as through the editor's own views. Each test opens a generated WAV with EditorRun,
 * clicks a menu item, sets the codec, options page, folder and name in SaveAsDialog, and presses
 * OK. It then waits until the editor's document points at the written file, decodes that file and
 * checks its rate, channels, frame count and per-channel tone. The cases are: each format with its
 * options and remembered preferences, a picked folder, a selection of the enabled channel only, a
 * rate MP3 refuses going through SaveResampleDialog, and overwrite confirmation with a refused
 * name character.
 */
package com.ixvovio.export;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** File › Save as, from the editor: the dialog, its options pages, the folder picker, the encoders. */
@RunWith(RobolectricTestRunner.class)
public class SaveAsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final int SAVE_AS = 11;   // EditActivity's menu ids
    static final int SAVE_SELECTION_AS = 12;

    /**
     * Idling the looper lets the click's fragment transaction run before the dialog is looked up
     * by its tag.
     */
    static SaveAsDialog saveAs(EditActivity editor, int menuId) {
        shadowOf(editor).clickMenuItem(menuId);
        EditorRun.idle(100);
        return (SaveAsDialog) editor.getSupportFragmentManager().findFragmentByTag("SaveDialog");
    }

    /**
     * The item whose text equals the extension is selected. With no match, the selection stays as
     * it was.
     */
    static void chooseCodec(SaveAsDialog dialog, String extension) {
        Spinner codecs = dialog.getView().findViewById(R.id.spSaveAs_Codecs);
        for (int i = 0; i < codecs.getCount(); i++) {
            if (codecs.getItemAtPosition(i).equals(extension)) codecs.setSelection(i);
        }
        EditorRun.idle(100);
    }

    /** the folder picker's answer, as the browser gives it */
    static void pickFolder(EditActivity editor, SaveAsDialog dialog, File folder) {
        // The folder button starts an activity, and its Intent is answered with a content URI
        // built from the folder's path.
        dialog.getView().findViewById(R.id.btnSaveChangeFolder).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + folder.getPath())));
        EditorRun.idle(100);
    }

    static void name(SaveAsDialog dialog, String name) {
        ((EditText) dialog.getView().findViewById(R.id.etExportMP3_OutputFile)).setText(name);
    }

    static void ok(SaveAsDialog dialog) {
        ((Button) dialog.getView().findViewById(R.id.button_ok)).performClick();
    }

    /**
     * tolerance applies only to the frame count. Each channel's frequency may be off by 2%.
     */
    static void assertTone(SoundFile sound, int rate, int channels, int frames, double tolerance, double... freqs) throws Exception {
        assertEquals(rate, sound.getSampleRate());
        assertEquals(channels, sound.getChannels());
        assertEquals(frames, sound.getFileFrames(), tolerance);
        for (int c = 0; c < channels; c++) assertEquals(freqs[c], EditorRun.frequency(sound, c), freqs[c] * 0.02);
    }

    /**
     * The options page is a child fragment whose views change with the chosen codec.
     */
    static android.view.View options(SaveAsDialog dialog) {
        return dialog.getChildFragmentManager().findFragmentByTag("initial_fragment").getView();
    }

    /**
     * The codec is chosen before the options are set, because the options page depends on the
     * codec. Waiting for the document to become the new file is how the end of the save is
     * detected.
     */
    static File saveAs(EditActivity editor, File folder, String name, String extension, java.util.function.Consumer<android.view.View> setOptions) {
        SaveAsDialog dialog = saveAs(editor, SAVE_AS);
        chooseCodec(dialog, extension);
        setOptions.accept(options(dialog));
        name(dialog, name);
        ok(dialog);
        File out = new File(folder, name + "." + extension);
        EditorRun.waitFor(() -> editor.getSoundFile().getOriginalFile().equals(out));
        return out;
    }

    static void spin(android.view.View options, int id, int position) {
        ((Spinner) options.findViewById(id)).setSelection(position);
        EditorRun.idle(50);
    }

    @Test
    public void savesAsEachFormatWithItsOptions() throws Exception {
        File folder = tmp.getRoot();
        // One second at 44100 Hz: 440 Hz on the left, 880 Hz on the right.
        EditActivity editor = EditorRun.open(EditorRun.tone(folder, "song.wav", 44100, 1, 440, 880));

        // MP3, each mode: a preset, a VBR quality, ABR and CBR at 64 kbit/s
        for (int mode = 0; mode < 4; mode++) {
            final int m = mode;
            File mp3 = saveAs(editor, folder, "mode" + mode, "mp3", o -> {
                spin(o, R.id.spExportMP3_Mode, m);
                // The quality position depends on the mode: 2 for the first two modes, 7 for the
                // last two.
                spin(o, R.id.spExportMP3_Quality, m < 2 ? 2 : 7);
            });
            // Lossy encoders pad the ends, so up to 3000 frames of difference are accepted.
            assertTone(EditorRun.decode(mp3, tmp.newFolder()), 44100, 2, 44100, 3000, 440, 880);
            // 64 kbit/s over one second is 8000 bytes, accepted within 1500.
            if (mode >= 2) assertEquals(8000, mp3.length(), 1500);   // 64 kbit/s for one second
        }
        File flac = saveAs(editor, folder, "level8", "flac", o -> spin(o, R.id.spExportFlac_Level, 8));
        SoundFile decoded = EditorRun.decode(flac, tmp.newFolder());
        // FLAC is lossless: the frame count must match exactly.
        assertTone(decoded, 44100, 2, 44100, 0, 440, 880);
        // Every sample must equal the original WAV's, with zero tolerance.
        org.junit.Assert.assertArrayEquals(EditorRun.samples(EditorRun.decode(new File(folder, "song.wav"), tmp.newFolder())), EditorRun.samples(decoded), 0);

        File ogg = saveAs(editor, folder, "q3", "ogg",
                o -> ((com.ixvovio.ui.SeekbarWithIntervals) o.findViewById(R.id.sbExportVorbis_Quality)).setProgress(3));
        assertTone(EditorRun.decode(ogg, tmp.newFolder()), 44100, 2, 44100, 3000, 440, 880);

        File aac = saveAs(editor, folder, "q100", "aac",
                o -> ((com.ixvovio.ui.SeekbarWithMinMaxText) o.findViewById(R.id.sbExportAac_Quality)).setDoubleValue(100));
        assertTone(EditorRun.decode(aac, tmp.newFolder()), 44100, 2, 44100, 3000, 440, 880);
        // The last option values chosen for each format are read back from the default
        // preferences.
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(editor);
        assertEquals(3, prefs.getInt("ExportVorbisQuality", -1));
        assertEquals(100, prefs.getInt("ExportAacQuality", -1));
        assertEquals(8, prefs.getInt("ExportFlacLevel", -1));
    }

    @Test
    public void savesAsWavToAPickedFolderWithANewName() throws Exception {
        File song = EditorRun.tone(tmp.getRoot(), "song.wav", 44100, 1, 440, 880);
        EditActivity editor = EditorRun.open(song);
        File folder = tmp.newFolder("picked");

        SaveAsDialog dialog = saveAs(editor, SAVE_AS);
        pickFolder(editor, dialog, folder);
        name(dialog, "copy");
        ok(dialog);
        File out = new File(folder, "copy.wav");
        // Waits first for the file to appear, then for the editor to switch its document to it.
        EditorRun.waitFor(out::exists);
        EditorRun.waitFor(() -> editor.getSoundFile().getOriginalFile().equals(out));

        assertTone(EditorRun.decode(out, tmp.newFolder()), 44100, 2, 44100, 0, 440, 880);
    }

    @Test
    public void savesTheSelectionOfTheEnabledChannels() throws Exception {
        EditActivity editor = EditorRun.open(EditorRun.tone(tmp.getRoot(), "song.wav", 44100, 2, 440, 880));
        // With the left channel off, only the 880 Hz right channel should be written.
        editor.onChannelActionUp(0);   // the left channel's button: off
        // The span from 500 to 1500 must give 44100 frames, one second at this rate.
        editor.setStartFileTime(500);
        editor.setEndFileTime(1500);
        editor.setShowSelection(true);

        SaveAsDialog dialog = saveAs(editor, SAVE_SELECTION_AS);
        chooseCodec(dialog, "wav");
        name(dialog, "part");
        ok(dialog);
        File out = new File(tmp.getRoot(), "part.wav");
        EditorRun.waitFor(out::exists);
        // The document does not change when saving a selection, so the test idles instead of
        // waiting for it.
        EditorRun.idle(500);

        assertTone(EditorRun.decode(out, tmp.newFolder()), 44100, 1, 44100, 2, 880);
        assertEquals("song.wav", editor.getSoundFile().getOriginalFile().getName());   // the document stays
    }

    @Test
    public void aRateTheFormatRefusesIsResampledFirst() throws Exception {
        // The editor opens a 37800 Hz file.
        EditActivity editor = EditorRun.open(EditorRun.tone(tmp.getRoot(), "song.wav", 37800, 1, 440));
        SaveAsDialog dialog = saveAs(editor, SAVE_AS);
        chooseCodec(dialog, "mp3");
        name(dialog, "resampled");
        ok(dialog);
        // The MP3 save opens SaveResampleDialog instead of writing the file.
        EditorRun.idle(100);

        SaveResampleDialog resample = (SaveResampleDialog) editor.getSupportFragmentManager().findFragmentByTag("MyDialog");
        android.support.v7.app.AlertDialog alert = (android.support.v7.app.AlertDialog) resample.getDialog();
        Spinner rates = alert.findViewById(R.id.spResampeNewSampleRate);
        assertEquals(9, rates.getCount());   // the MP3 rates
        rates.setSelection(7);   // 44100
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Resampling runs in the background, and the test waits for the document's rate to change.
        EditorRun.waitFor(() -> editor.getSoundFile().getSampleRate() == 44100);
        EditorRun.idle(500);

        // The same Save as dialog is still open, and OK now saves at 44100 Hz.
        ok(dialog);
        File out = new File(tmp.getRoot(), "resampled.mp3");
        EditorRun.waitFor(() -> editor.getSoundFile().getOriginalFile().equals(out));
        assertTone(EditorRun.decode(out, tmp.newFolder()), 44100, 1, 44100, 3000, 440);
    }

    @Test
    public void anExistingNameAsksBeforeOverwritingAndAForbiddenCharacterIsRefused() throws Exception {
        File other = EditorRun.tone(tmp.getRoot(), "other.wav", 44100, 1, 1000);
        EditActivity editor = EditorRun.open(EditorRun.tone(tmp.getRoot(), "song.wav", 44100, 1, 440));
        SaveAsDialog dialog = saveAs(editor, SAVE_AS);
        EditText name = dialog.getView().findViewById(R.id.etExportMP3_OutputFile);
        // The field is cleared, then the name and the refused character are appended as separate
        // edits.
        name.setText("");
        name.append("other");
        name.append("?");   // typed last: dropped
        assertEquals("other", name.getText().toString());
        ok(dialog);
        EditorRun.idle(100);

        // The confirmation must name the existing file by its full path.
        android.support.v7.app.AlertDialog question = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.saveas_overwrite_file, other.getPath()),
                ((android.widget.TextView) question.findViewById(android.R.id.message)).getText().toString());
        // Until the question is answered, other.wav still holds its 1000 Hz tone.
        assertEquals(1000, EditorRun.frequency(EditorRun.decode(other, tmp.newFolder()), 0), 20);   // not yet
        question.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the document becomes other.wav, and the file now holds song.wav's 440
        // Hz tone.
        EditorRun.waitFor(() -> editor.getSoundFile().getOriginalFile().equals(other));
        assertTone(EditorRun.decode(other, tmp.newFolder()), 44100, 1, 44100, 0, 440);
    }
}
