/*
 * Drives the editor's Save and ringtone menu items under Robolectric and checks the files they
 * leave on disk. Input audio comes from EditorRun.tone, and the ffmpeg helper re-encodes it with
 * the command-line tool, so that tool must be on the path of the machine running the tests. Each
 * test opens a file with EditorRun.open and clicks a menu id through the shadow activity. It then
 * waits or idles until the work shows up as a changed file or a toast, and finally decodes or
 * inspects the output.
 */
package com.ixvovio.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

import com.ixvovio.EditActivity;
import com.ixvovio.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** File › Save (over the original, with the stored options) and File › Ringtone, from the editor. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final int SAVE = 10, RINGTON = 14;   // EditActivity's menu ids

    static File ffmpeg(File wav, File out, String... codec) throws Exception {
        // The command is the five fixed words, then the codec arguments, then the output path, so
        // the array needs five plus codec.length plus one slots; with "-b:a", "192k" it holds
        // eight.
        String[] cmd = new String[6 + codec.length];
        System.arraycopy(new String[] {"ffmpeg", "-v", "error", "-i", wav.getPath()}, 0, cmd, 0, 5);
        System.arraycopy(codec, 0, cmd, 5, codec.length);
        cmd[cmd.length - 1] = out.getPath();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Standard error is merged into the output stream and read to the end before waiting, so a
        // chatty run cannot stall on a full pipe, and the text becomes the failure message when
        // the exit code is not zero.
        String log = new String(p.getInputStream().readAllBytes());
        assertEquals(log, 0, p.waitFor());
        return out;
    }

    @Test
    public void savesOverTheOriginalWithTheStoredOptions() throws Exception {
        File wav = EditorRun.tone(tmp.newFolder(), "tone.wav", 44100, 2, 440, 880);
        File mp3 = ffmpeg(wav, new File(tmp.getRoot(), "song.mp3"), "-b:a", "192k");
        // stored by an earlier Save As: constant bitrate, 64 kbit/s
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ExportMP3Mode", 3).putInt("ExportMP3Quality", 7).commit();
        EditActivity editor = EditorRun.open(mp3);
        long before = mp3.length();

        shadowOf(editor).clickMenuItem(SAVE);
        // Saving counts as finished only when the file length has changed and the latest toast
        // starts with the end-of-save message; only the toast's first word is compared, and the
        // null check covers the time before any toast appears.
        EditorRun.waitFor(() -> mp3.length() != before && editor.getString(R.string.saveas_end_msg).equals(
                ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().split(" ")[0]));

        // 64 kbit/s is 8000 bytes a second, so two seconds come to about 16000 bytes, while the
        // 192k source would be near 48000; a length within the tolerance shows the stored options,
        // not the source bitrate, were used.
        assertEquals(2 * 8000, mp3.length(), 2500);   // two seconds at 64 kbit/s
        // 88200 frames is two seconds at 44100 Hz, so the save kept the rate, the two channels and
        // the length.
        SaveAsTest.assertTone(EditorRun.decode(mp3, tmp.newFolder()), 44100, 2, 88200, 3000, 440, 880);
    }

    @Test
    public void ringtoneCopiesAnUnchangedWavAndExportsAnythingElse() throws Exception {
        // Setting the default ringtone writes system settings, so the permission is granted before
        // the menu item is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        File folder = tmp.newFolder("music");
        EditActivity editor = EditorRun.open(EditorRun.tone(folder, "SONG.WAV", 44100, 1, 440));
        shadowOf(editor).clickMenuItem(RINGTON);
        EditorRun.idle(200);
        // A WAV with no edits ends up beside the source under this fixed name.
        File copy = new File(folder, "Rington.wav");
        assertTrue(copy.exists());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE));
        assertEquals(editor.getString(R.string.default_ringtone_success_message), ShadowToast.getTextOfLatestToast());

        File ogg = ffmpeg(EditorRun.tone(tmp.newFolder(), "t.wav", 44100, 1, 880), new File(folder, "song.ogg"), "-c:a", "libvorbis");
        // The first part left the same success toast behind; clearing it keeps the wait below from
        // passing before the second ringtone is made.
        ShadowToast.reset();
        EditActivity opened = EditorRun.open(ogg);
        shadowOf(opened).clickMenuItem(RINGTON);
        File mp3 = new File(folder, "Rington.mp3");
        // A non-WAV source is exported to MP3 in the background, so the test waits for both the
        // toast and the file instead of idling a fixed time.
        EditorRun.waitFor(() -> opened.getString(R.string.default_ringtone_success_message).equals(ShadowToast.getTextOfLatestToast()) && mp3.exists());
        SaveAsTest.assertTone(EditorRun.decode(mp3, tmp.newFolder()), 44100, 1, 44100, 3000, 880);
        assertEquals(ogg, opened.getSoundFile().getOriginalFile());   // the ringtone is not the document
        assertFalse(new File(folder, "Rington.mp3").equals(opened.getSoundFile().getOriginalFile()));
    }

    @Test
    public void aRingtoneOfASongTitledWithASlashGoesBesideTheSongWithTheSlashReplaced() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        File folder = tmp.newFolder("music");
        // The title tag carries a slash, which taken as a path would name a folder "Rington_AC"
        // holding "DC.mp3".
        File mp3 = ffmpeg(EditorRun.tone(tmp.newFolder(), "t.wav", 44100, 1, 440), new File(folder, "song.mp3"),
                "-metadata", "title=AC/DC");
        EditActivity editor = EditorRun.open(mp3);
        shadowOf(editor).clickMenuItem(RINGTON);
        EditorRun.idle(200);
        assertEquals(editor.getString(R.string.default_ringtone_success_message), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(folder, "Rington_AC_DC.mp3").exists());
        assertFalse(new File(folder, "Rington_AC").exists());   // no subfolder made of the title
    }
}
