/*
 * Checks the tag dialog opened from the editor's menu against an MP3 whose tags ffmpeg wrote. One
 * run shows the read tags and applies an edit to the open sound file. It undoes that edit through
 * the editor's undo menu, applies new edits, and then saves a copy with Save As. Reading the saved
 * file back with the metadata reader picked for its name shows that both edited and untouched tags
 * reach the output. The tags helper returns the most recent dialog, so it must be called right
 * after the menu click.
 */
package com.ixvovio.metadata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.export.EditorRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** File › Metadata, from the editor: the file's tags shown, edited, undone, and written by the next save. */
@RunWith(RobolectricTestRunner.class)
public class MetadataDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final int METADATA = 13, SAVE_AS = 11, EDIT_UNDO = 50;   // EditActivity's menu ids

    static AlertDialog tags(EditActivity editor) {
        shadowOf(editor).clickMenuItem(METADATA);
        EditorRun.idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(AlertDialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTagsKeepsTheEditsUndoesThemAndTheNextSaveWritesThem() throws Exception {
        File wav = EditorRun.tone(tmp.newFolder(), "t.wav", 44100, 1, 440);
        File mp3 = new File(tmp.getRoot(), "song.mp3");
        // Six tags are written into the source, including "date", which the dialog shows as the
        // year.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", wav.getPath(), "-metadata", "artist=Ann", "-metadata", "title=Song",
                "-metadata", "album=Alb", "-metadata", "track=3", "-metadata", "date=2001", "-metadata", "genre=Jazz", mp3.getPath()).redirectErrorStream(true).start();
        assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());
        EditActivity editor = EditorRun.open(mp3);

        AlertDialog dialog = tags(editor);
        assertEquals("Ann", text(dialog, R.id.etMetadata_Artist));
        assertEquals("Song", text(dialog, R.id.etMetadata_Title));
        assertEquals("Alb", text(dialog, R.id.etMetadata_Album));
        assertEquals("3", text(dialog, R.id.etMetadata_Track));
        assertEquals("2001", text(dialog, R.id.etMetadata_Year));
        // The genre appears as the selected spinner item, while a typed genre goes through a
        // separate text field below.
        assertEquals("Jazz", ((Spinner) dialog.findViewById(R.id.spMetadata_Genre)).getSelectedItem());
        ((EditText) dialog.findViewById(R.id.etMetadata_Title)).setText("New");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorRun.idle(100);
        // Confirming the dialog changes the open sound file's metadata at once, before any save.
        assertEquals("New", editor.getSoundFile().getMetadata().getTitle());

        shadowOf(editor).clickMenuItem(EDIT_UNDO);
        EditorRun.idle(300);
        dialog = tags(editor);
        // Undo brings back the tag read from the file, so tag edits are part of the undo history.
        assertEquals("Song", text(dialog, R.id.etMetadata_Title));

        ((EditText) dialog.findViewById(R.id.etMetadata_Title)).setText("Newer");
        ((EditText) dialog.findViewById(R.id.etMetadata_Genre)).setText("Chiptune");   // typed, not in the list
        ((EditText) dialog.findViewById(R.id.etMetadata_Comments)).setText("Hi");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorRun.idle(100);

        shadowOf(editor).clickMenuItem(SAVE_AS);
        EditorRun.idle(100);
        android.support.v4.app.DialogFragment saveAs = (android.support.v4.app.DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("SaveDialog");
        ((EditText) saveAs.getView().findViewById(R.id.etExportMP3_OutputFile)).setText("tagged");
        saveAs.getView().findViewById(R.id.button_ok).performClick();
        File out = new File(tmp.getRoot(), "tagged.mp3");
        // Save As is complete when the editor has switched its document to the new file.
        EditorRun.waitFor(() -> editor.getSoundFile().getOriginalFile().equals(out));

        Metadata read = MetadataFactory.createMetadataReaderFromFile(out.getName()).getMetadata(out);
        // Artist, album, track and year were never edited, so finding them shows that the save
        // writes every tag, not just the changed ones.
        assertEquals("Ann", read.getArtist());
        assertEquals("Newer", read.getTitle());
        assertEquals("Alb", read.getAlbum());
        assertEquals(3, read.getTrack());
        assertEquals(2001, read.getYear());
        assertEquals("Chiptune", read.getGenre());
        assertEquals("Hi", read.getComment());
    }
}
