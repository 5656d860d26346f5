/*
 * Drives the recorder screen end to end under Robolectric. Each test puts a Tone behind the shadow
 * AudioRecord, opens the screen through RecorderRoute on a temporary folder, clicks buttons with
 * real sleeps between clicks, and idles the main looper so posted UI work runs. The take is then
 * checked through SoundFile, a hand-walked MP3 frame parser, the timer text, the dialogs or the
 * activity's result. Tone.n is volatile and counts the samples handed out, and the tests compare
 * it with the frames found in the file. tearDown clears the static source and closes the route, so
 * no test inherits another's microphone.
 */
package com.ixvovio.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The recorder screen records what the microphone hears into the settings' folder. */
@RunWith(RobolectricTestRunner.class)
public class SoundRecorderTest {
    /**
     * Its root is the storage the route opens on, so takes land there and only() finds them by
     * extension.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Stays null when a test fails before opening a route; tearDown checks this.
     */
    RecorderRoute route;
    SoundRecorder activity;
    Tone tone;

    /**
     * With at most two channels, (limit - n / channels) * channels stays near Long.MAX_VALUE / 2
     * and does not overflow. A limit of Long.MAX_VALUE would wrap negative when doubled.
     */
    public static final long ENDLESS = Long.MAX_VALUE / 4;

    /**
     * A microphone hearing a sine of 440 Hz (the right channel at half its level), in real time
     * or, when fast, at once; it goes quiet after limit frames.
     */
    public static class Tone implements ShadowAudioRecord.AudioRecordSource {
        final int rate, channels;
        final boolean fast;
        final long limit;
        /**
         * Counts interleaved samples over all reads, so n / channels is the current frame index
         * and n % channels its channel.
         */
        public volatile long n;

        public Tone(int rate, int channels, boolean fast, long limit) {
            this.rate = rate;
            this.channels = channels;
            this.fast = fast;
            this.limit = limit;
        }

        @Override
        public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
            // Hands out at most what is left before the limit. For example, limit 10 frames, 2
            // channels and n = 16 give (10 - 8) * 2 = 4 samples; once the limit is reached every
            // read returns 0.
            int count = (int) Math.min(size, (limit - n / channels) * channels);
            for (int i = 0; i < count; i++, n++) {
                // The phase uses the frame index, so both channels of one frame share a phase;
                // 16000 is about half of the 16-bit range.
                double s = 16000 * Math.sin(2 * Math.PI * 440 * (n / channels) / rate);
                // With one channel n % 1 is always 0, so mono is always at full level; in stereo
                // the odd positions get half.
                buf[off + i] = (short) (n % channels == 0 ? s : s / 2);
            }
            try {
                // Sleeps as long as the samples last in real time, e.g. 1600 mono samples at 8000
                // Hz take 200 ms. An exhausted tone sleeps 10 ms so repeated empty reads do not
                // spin.
                Thread.sleep(count == 0 ? 10 : fast ? 0 : count * 1000L / channels / rate);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the thread's caller.
                Thread.currentThread().interrupt();
            }
            return count;
        }
    }

    @After
    public void tearDown() {
        // The source is static in ShadowAudioRecord, so it is cleared before the next test sets
        // its own.
        ShadowAudioRecord.clearSource();
        if (route != null)
            route.close();
    }

    void start(Tone tone) {
        this.tone = tone;
        ShadowAudioRecord.setSource(tone);
        route = RecorderRoute.open(tmp.getRoot());
        activity = route.recorder.get();
        // Runs what the activities posted during setup; RecorderRoute.open has already granted the
        // microphone.
        idle(0);
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs the tasks due by then; idle(0)
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks within 300 ms of the last one are dropped as double clicks. */
    void click(int id) throws InterruptedException {
        // 310 ms is just past the 300 ms window, so no click in a test is dropped.
        Thread.sleep(310);
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** Records about 1.6 s; record and stop take clicks 1.5 s apart. */
    void recordTake() throws InterruptedException {
        // Together with click's own 310 ms, this puts the record click well clear of any earlier
        // click.
        Thread.sleep(1500);
        click(R.id.recordButton);
        Thread.sleep(1600);
        click(R.id.stopButton);
    }

    /** Records a take of a mono tone and starts playing it back; the player reports 1.6 s. */
    void playATake() throws InterruptedException {
        start(new Tone(8000, 1, false, ENDLESS));
        recordTake();
        File file = only(".wav");
        // ShadowMediaPlayer plays only sources registered beforehand: here 1600 ms long, with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1600, 0));
        click(R.id.playButton);
    }

    File only(String extension) {
        // Fails the test when none or several files have the extension.
        File[] files = tmp.getRoot().listFiles((dir, name) -> name.endsWith(extension));
        assertEquals(1, files.length);
        return files[0];
    }

    SoundFile open(File file) throws Exception {
        // Each open gets its own fresh temporary folder as the second argument.
        return SoundFile.create(file.getPath(), tmp.newFolder().getPath(), null, null);
    }

    static AlertDialog dialog() {
        // Idles first so that a dialog posted by the last click is already shown.
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Fails with a ClassCastException if the latest dialog is not a support AlertDialog.
        return (AlertDialog) dialog;
    }

    @Test
    public void recordPauseResumeStopWritesTheToneAsWav() throws Exception {
        start(new Tone(8000, 1, false, ENDLESS));
        click(R.id.recordButton);
        Thread.sleep(1000);
        // Lets the meter's pending updates run before its LEDs are read.
        idle(100);
        // a level of 16000 lights the meter's LEDs 0 to 5
        LinearLayout meter = activity.findViewById(R.id.vumeter_layout_top);
        assertEquals(Color.YELLOW, ((ColorDrawable) meter.getChildAt(5).getBackground()).getColor());
        assertEquals(Color.DKGRAY, ((ColorDrawable) meter.getChildAt(6).getBackground()).getColor());
        idle(400);
        TextView timer = activity.findViewById(R.id.timerView);
        // About 1.3 s of real time has passed since the record click, shown as whole seconds.
        assertEquals("00:00:01", timer.getText().toString());
        Thread.sleep(600);

        click(R.id.recordButton); // pause
        // 4 is the state read after the pause click.
        assertEquals(4, activity.mRecorder.state());
        long paused = tone.n;
        Thread.sleep(1600);
        // n is unchanged after 1.6 s, so nothing reads the Tone while the recording is paused.
        assertEquals(paused, tone.n);
        click(R.id.recordButton); // go on
        Thread.sleep(1600);
        click(R.id.stopButton);
        // 3 is the state read after stop.
        assertEquals(3, activity.mRecorder.state());

        SoundFile take = open(only(".wav"));
        assertEquals(8000, take.getSampleRate());
        assertEquals(1, take.getChannels());
        assertEquals(16, take.getBitDepth());
        // all that the microphone gave, at least 3.2 s
        int frames = take.getFileFrames();
        // In mono every sample handed out is one frame, so the file holds exactly what the Tone
        // gave.
        assertEquals(tone.n, frames);
        // Two runs of 1.6 s each give the 3.2 s floor of 25600 frames; the time before the pause
        // comes on top.
        assertTrue("frames " + frames, frames > 3.2 * 8000);
        // The timer rounds up to whole seconds: 30000 frames give (30000 + 7999) / 8000 = 4, shown
        // as "00:00:04".
        assertEquals(String.format("00:00:%02d", (frames + 7999) / 8000), timer.getText().toString());
        // the tone: 880 sign changes a second
        float[] second = new float[8000];
        // Reads one second of frames, starting half a second into the take.
        take.ReadFileData(second, 4000, 8000, -1, 0);
        int changes = 0;
        for (int i = 1; i < second.length; i++)
            if ((second[i] >= 0) != (second[i - 1] >= 0)) changes++;
        // A 440 Hz sine crosses zero twice per cycle, giving 880 changes; the slack of 10 allows
        // for where the window starts and ends.
        assertTrue("changes " + changes, Math.abs(changes - 880) < 10);
    }

    @Test
    public void stereoAndRateButtonsChangeWhatIsRecorded() throws Exception {
        start(new Tone(44100, 2, false, ENDLESS));
        // One click turns mono into stereo.
        click(R.id.changeTypeButton);
        assertEquals("Stereo", ((TextView) activity.findViewById(R.id.changeTypeButton)).getText().toString());
        click(R.id.changeFrequencyButton);
        AlertDialog rates = dialog();
        rates.findViewById(R.id.rb_44100).performClick();
        rates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's choice reach the button's label.
        idle(0);
        assertEquals("44100", ((TextView) activity.findViewById(R.id.changeFrequencyButton)).getText().toString());
        recordTake();
        SoundFile take = open(only(".wav"));
        assertEquals(44100, take.getSampleRate());
        assertEquals(2, take.getChannels());
        // In stereo n counts two samples per frame, so the file's frames are n / 2.
        assertEquals(tone.n / 2, take.getFileFrames());
        // the right channel at half the left's level
        float[] frames = new float[2 * 4410];
        // Reads 0.1 s, 4410 frames, as interleaved floats with two per frame.
        take.ReadFileData(frames, 0, 4410, -1, 0);
        float left = 0, right = 0;
        // Even indexes are the left channel and odd ones the right; the loop keeps each channel's
        // peak.
        for (int i = 0; i < frames.length; i += 2) {
            left = Math.max(left, frames[i]);
            right = Math.max(right, frames[i + 1]);
        }
        // Samples are read as value / 32768: 16000 gives about 0.488 and 8000 about 0.244.
        assertEquals(16000 / 32768f, left, 0.01);
        assertEquals(8000 / 32768f, right, 0.01);
    }

    /**
     * These are the MPEG audio header's tables: sample rates by their 2-bit index for MPEG-1, and
     * layer III bitrates by their 4-bit index for MPEG-1 and for MPEG-2/2.5, where index 0 is free
     * format.
     */
    static final int[] MPEG1_RATES = {44100, 48000, 32000}, MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /**
     * Walks the MP3's frames: every one must be MPEG layer III at rate Hz in the given channel
     * mode (3 is mono) and, when kbps is not 0, that bitrate. Returns the frames' sample count.
     */
    static long mp3Samples(File file, int rate, boolean mono, int kbps) throws Exception {
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        long samples = 0;
        int pos = 0;
        while (pos + 4 <= data.length) {
            // The 4-byte frame header, read big-endian.
            int h = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
            // The top 11 bits must all be set for frame sync, so tags or other bytes between
            // frames fail the walk.
            assertEquals("sync at " + pos, 0x7FF, h >>> 21);
            int version = (h >> 19) & 3; // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
            assertEquals(1, (h >> 17) & 3); // layer III
            // MPEG-2 halves the MPEG-1 rate and MPEG-2.5 quarters it. For example, the 8000 Hz
            // takes are MPEG-2.5 with index 2: 32000 >> 2 = 8000.
            int frameRate = MPEG1_RATES[(h >> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            assertEquals(rate, frameRate);
            assertEquals(mono, ((h >> 6) & 3) == 3);
            int bitrate = (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[(h >> 12) & 15];
            if (kbps != 0)
                assertEquals(kbps, bitrate);
            int padding = (h >> 9) & 1;
            // The frame length in bytes, e.g. 320 kbit/s at 44100 Hz in MPEG-1 gives 144 * 320000
            // / 44100 = 1044, plus a padding byte when bit 9 is set.
            pos += (version == 3 ? 144 : 72) * bitrate * 1000 / frameRate + padding;
            // A layer III frame holds 1152 samples in MPEG-1 and 576 in MPEG-2 and 2.5.
            samples += version == 3 ? 1152 : 576;
        }
        // The last frame must end exactly at the end of the file, with no partial frame or
        // trailing bytes.
        assertEquals(data.length, pos);
        return samples;
    }

    @Test
    public void formatButtonRecordsMp3() throws Exception {
        start(new Tone(8000, 1, false, ENDLESS));
        click(R.id.changeFormatButton);
        assertEquals("MP3", ((TextView) activity.findViewById(R.id.changeFormatButton)).getText().toString());
        recordTake();

        // kbps 0 leaves the bitrate unchecked, as the default quality's bitrate is not fixed here.
        long samples = mp3Samples(only(".mp3"), 8000, true, 0);
        // LAME's delay and padding add less than three frames
        assertTrue(samples + " for " + tone.n, samples >= tone.n && samples < tone.n + 3 * 576);
    }

    static void clickPreference(PreferenceActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // Finds the preference's position in the screen's root adapter and clicks that row as a
        // tap would.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
            if (screen.getRootAdapter().getItem(i) == activity.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        // Thrown, for example, for the MP3 options while another format is chosen.
        throw new AssertionError(key + " is not on the screen");
    }

    @Test
    public void settingsFromTheMenuTakeEffect() throws Exception {
        start(new Tone(44100, 1, false, ENDLESS));
        File folder = tmp.newFolder("takes");
        // The menu starts the settings activity, which the test builds itself from the captured
        // intent.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_recorder_settings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SoundRecorderPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SoundRecorderPreferenceActivity> settings =
                Robolectric.buildActivity(SoundRecorderPreferenceActivity.class, intent).setup();
        // Before MP3 is chosen, the quality option is not on the screen.
        assertEquals(null, settings.get().findPreference("rec_mp3_set_quality"));
        ((ListPreference) settings.get().findPreference("rec_sample_rate")).setValue("44100");
        ((ListPreference) settings.get().findPreference("pref_key_record_type")).setValue("1");
        // Lets the screen add the MP3 options after the format change.
        idle(0);
        // MP3 shows its options
        ((ListPreference) settings.get().findPreference("rec_mp3_set_quality")).setValue("0");
        clickPreference(settings.get(), "rec_save_to_current_dir");
        clickPreference(settings.get(), "custom_folder_select");
        shadowOf(settings.get()).receiveResult(shadowOf(settings.get()).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + folder.getPath())));
        settings.pause().stop().destroy();
        // Returning to the recorder after the settings close makes it show the new format and
        // rate.
        idle(0);
        assertEquals("MP3", ((TextView) activity.findViewById(R.id.changeFormatButton)).getText().toString());
        assertEquals("44100", ((TextView) activity.findViewById(R.id.changeFrequencyButton)).getText().toString());
        recordTake();

        // The take lands in the chosen folder, not in the storage root.
        File[] takes = folder.listFiles();
        assertEquals(1, takes.length);
        // the Insane preset: 320 kbit/s
        long samples = mp3Samples(takes[0], 44100, true, 320);
        // Each MPEG-1 frame at 44100 Hz holds 1152 samples, so the encoder's delay and padding
        // stay below three frames.
        assertTrue(samples + " for " + tone.n, samples >= tone.n && samples < tone.n + 3 * 1152);
    }

    @Test
    public void playTheTake() throws Exception {
        playATake();
        // 2 is the state read while playing.
        assertEquals(2, activity.mRecorder.state());
        assertEquals(activity.getString(R.string.review_message), activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stateProgressBar).getVisibility());
        // 2000 ms is past the 1600 ms registered for the file, so playback completes and the state
        // goes to 3.
        idle(2000);
        assertEquals(3, activity.mRecorder.state());
        assertEquals(activity.getString(R.string.message_recorded), activity.getTitle().toString());
    }

    @Test
    public void pauseShowsWhilePlayingAndPausesThePlayback() throws Exception {
        playATake();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pauseButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.playButton).getVisibility());

        // Pausing returns to state 3 and swaps the buttons back.
        click(R.id.pauseButton);
        assertEquals(3, activity.mRecorder.state());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playButton).getVisibility());
        assertTrue(activity.findViewById(R.id.playButton).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.pauseButton).getVisibility());
    }

    @Test
    public void saveUnderTheTypedNameAsksBeforeReplacingAFile() throws Exception {
        // An existing talk.wav with only a header, so the typed name collides with it.
        WavWriter other = new WavWriter(new File(tmp.getRoot(), "talk.wav"), 8000, 1, 16);
        other.createWaveFile();
        other.closeWaveFile();
        start(new Tone(8000, 1, false, ENDLESS));
        recordTake();
        ((EditText) activity.findViewById(R.id.text_file_name_main)).setText("talk");
        click(R.id.btnSave);
        // Confirms replacing the existing file.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        // Only one WAV remains: the take replaced talk.wav rather than being kept beside it.
        File saved = only(".wav");
        assertEquals("talk.wav", saved.getName());
        // Its frames match the Tone, so the content is the take and not the header-only file.
        assertEquals(tone.n, open(saved).getFileFrames());
        assertEquals(0, activity.mRecorder.state());
        // After a save the state is 0 and the name field is empty again.
        assertEquals("", ((EditText) activity.findViewById(R.id.text_file_name_main)).getText().toString());
    }

    @Test
    public void editReturnsTheTakeToTheEditor() throws Exception {
        start(new Tone(8000, 1, false, ENDLESS));
        recordTake();
        ((EditText) activity.findViewById(R.id.text_file_name_main)).setText("memo");
        click(R.id.btnEdit);

        File take = only(".wav");
        assertEquals("memo.wav", take.getName());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("content://" + take.getAbsolutePath(), shadowOf(activity).getResultIntent().getDataString());
        // the editor opens the take
        shadowOf(route.editor.get()).receiveResult(route.recorderIntent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        // The editor's sound file appears only after a while; this polls for up to about 5 s, 500
        // times 10 ms of sleep and looper time.
        for (int i = 0; i < 500 && route.editor.get().getSoundFile() == null; i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertEquals(tone.n, route.editor.get().getSoundFile().getFileFrames());
    }

    @Test
    public void backKeepsTheTakeUnderTheTypedNameOrDeletesIt() throws Exception {
        start(new Tone(8000, 1, false, ENDLESS));
        recordTake();
        ((EditText) activity.findViewById(R.id.text_file_name_main)).setText("kept");
        activity.onBackPressed();
        // Yes keeps the take under the typed name, but the recorder still returns RESULT_CANCELED.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("kept.wav", only(".wav").getName());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // nothing to edit: the editor closes too
        shadowOf(route.editor.get()).receiveResult(route.recorderIntent, Activity.RESULT_CANCELED, null);
        assertTrue(route.editor.get().isFinishing());
        // Closed here because start opens a second route for the second half.
        route.close();

        start(new Tone(8000, 1, false, ENDLESS));
        recordTake();
        // The new take sits beside kept.wav until the back dialog decides.
        assertEquals(2, tmp.getRoot().listFiles((dir, name) -> name.endsWith(".wav")).length);
        activity.onBackPressed();
        // No deletes the new take, leaving only kept.wav.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("kept.wav", only(".wav").getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRecorderAsksForTheMicrophoneAndRecordsNothingWithout() throws Exception {
        ShadowAudioRecord.setSource(new Tone(8000, 1, false, ENDLESS));
        // false leaves RECORD_AUDIO ungranted, so the recorder's request goes unanswered.
        route = RecorderRoute.open(tmp.getRoot(), false);
        activity = route.recorder.get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        click(R.id.recordButton);
        // Without the permission a record click leaves the state at 0 and writes no file.
        assertEquals(0, activity.mRecorder.state());
        assertEquals(0, tmp.getRoot().listFiles((dir, name) -> name.endsWith(".wav")).length);
    }

    @Test
    public void timerShowsHoursMinutesAndSeconds() throws Exception {
        // 1 h 5 min of input at once
        start(new Tone(8000, 1, true, 3900L * 8000));
        click(R.id.recordButton);
        // Waits until the whole limit has been handed out before stopping.
        while (tone.n < tone.limit)
            Thread.sleep(100);
        Thread.sleep(1500);
        click(R.id.stopButton);
        assertEquals(3900L * 8000, open(only(".wav")).getFileFrames());
        // 3900 s is 1 h 5 min 0 s.
        assertEquals("01:05:00", ((TextView) activity.findViewById(R.id.timerView)).getText().toString());
    }
}
