package com.ixvovio.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.ixvovio.App;
import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.settings.EditorPreferenceActivity;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The editor's jobs, each run through EditActivity started as the browser starts it (a file://
 * Intent, with the Play billing stand-in bound), on WAVs written here by WavWriter. At 8000 Hz
 * and 8000 frames a screen frame is a file frame and 1 ms is 8 frames; the left channel holds the
 * frame number and the right one its negative, so every sample read back tells where it came from.
 */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The most recently started editor, used by the tests that pause, resume or recreate it.
     */
    private ActivityController<EditActivity> controller;

    /**
     * Every editor a test starts, since the clipboard tests open two or three.
     */
    private final java.util.List<ActivityController<EditActivity>> started = new java.util.ArrayList<>();

    @org.junit.After
    public void close() {
        // Stopping unregisters each editor from the shared EventBus
        for (ActivityController<EditActivity> c : started)
            c.pause().stop();
    }

    @Before
    public void freshClipboard() {
        // the device's storage has room (4 GB) for the temp files
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        // The clipboard path lives in App statics, worked out once per process from the temp dir
        App.mBufferFileName = null;
        // Both statics are cleared, or a later test would reuse a clipboard path under an earlier
        // test's temporary folder.
        App.mBufferFile = null;
    }

    private File wav(String name, int channels, int bits) throws Exception {
        return wav(name, channels, bits, 8000);
    }

    /**
     * Always writes 8000 frames, whatever the rate: 1 s at 8000 Hz, 0.5 s at 16000 Hz, 8 s at 1000
     * Hz.
     */
    private File wav(String name, int channels, int bits, int rate) throws Exception {
        File f = new File(tmp.getRoot(), name);
        WavWriter w = new WavWriter(f.getPath(), rate, channels, bits);
        w.createWaveFile();
        int bw = bits / 8;
        byte[] pcm = new byte[8000 * channels * bw];
        for (int i = 0; i < 8000; i++)
            for (int c = 0; c < channels; c++) {
                // Interleaved byte offset of frame i, channel c; for a 16-bit stereo file, frame
                // 3's right sample starts at (3 * 2 + 1) * 2 = 14.
                int p = (i * channels + c) * bw;
                if (bw == 1) {
                    // 8-bit samples are unsigned around 0x80, so the left channel is a constant
                    // 228 and the right a constant 28, not a ramp.
                    pcm[p] = (byte) (0x80 + (c == 0 ? 100 : -100));
                } else {
                    // Little-endian, low byte first; frame numbers up to 7999 fit a short.
                    short v = (short) (c == 0 ? i : -i);
                    pcm[p] = (byte) v;
                    pcm[p + 1] = (byte) (v >> 8);
                }
            }
        w.write(pcm, 0, pcm.length);
        w.closeWaveFile();
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times with a 10 ms sleep, about 10 s, idling the main looper each pass so
     * posted results land; the final assert fails the test on a timeout.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    private EditActivity start(Uri data) {
        // Makes the Play billing bind Intent resolve to PlayBillingStandIn, so the editor's
        // service binding succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new PlayBillingStandIn());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).setData(data);
        // setup takes the activity through create, start and resume before the file has loaded.
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private EditActivity open(File f) throws Exception {
        EditActivity a = start(Uri.parse("file://" + f.getPath()));
        // Loading finishes later, so this waits for both the SoundFile and an info line that names
        // this file.
        waitFor(() -> a.getSoundFile() != null && info(a).contains(f.getName()));
        return a;
    }

    private static String info(Activity a) {
        return ((TextView) a.findViewById(R.id.info)).getText().toString();
    }

    /**
     * Static, so the spacing holds across tests as well as within one.
     */
    private static long lastClick;

    /** A tap on a toolbar button; the editor ignores taps less than a second apart. */
    private static void click(EditActivity a, int id) throws Exception {
        // Sleeps until 1050 ms after the last tap, 50 ms past the one-second rule; last tap at
        // 10000 and now 10300 gives a 750 ms sleep.
        Thread.sleep(Math.max(0, lastClick + 1050 - System.currentTimeMillis()));
        lastClick = System.currentTimeMillis();
        a.findViewById(id).performClick();
        // The orientation returning to unspecified is taken as the sign that the job started by
        // the tap has finished.
        waitFor(() -> a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** An item of the options menu, by the editor's item id. */
    private static void menu(EditActivity a, int itemId) throws Exception {
        // Calls the handler directly with a bare item, so no menu has to be inflated or shown.
        a.onOptionsItemSelected(new RoboMenuItem(itemId));
        waitFor(() -> a.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Selects [startMs, endMs] as the selection dialog does on OK. */
    private static void select(EditActivity a, long startMs, long endMs) {
        // Times are in milliseconds; at 8000 Hz, 100 ms is frame 800.
        a.setStartFileTime(startMs);
        a.setEndFileTime(endMs);
        a.setShowSelection(true);
    }

    /**
     * A tap on a channel's button at the waveform's right edge: 40 px buttons, 3/8 down each of
     * the lanes (the view's height less 10 px at the bottom, less 10 px between the lanes).
     */
    private static void tapChannel(EditActivity a, int channel) {
        View wave = a.findViewById(R.id.waveform);
        // Drawn once before the touch, as the marker drag below also does, so the view has its
        // layout for this size.
        wave.draw(new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888)));
        // For a 420 px view, each lane is (420 - 20) / 2 = 200 px.
        float lane = (wave.getHeight() - 10 - 10) / 2f;
        // 20 px in from the right edge, the middle of a 40 px button; with 200 px lanes, channel 0
        // is tapped at y 75 and channel 1 at 210 + 75 = 285.
        float x = wave.getWidth() - 20, y = (lane + 10) * channel + 3 * lane / 8;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap.
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Every sample of the edited audio, interleaved. */
    private static short[] samples(SoundFile s) throws Exception {
        int n = s.getFileFrames() * s.getChannels();
        byte[] b = new byte[n * 2];
        // The buffer has two bytes per sample, and the loop below decodes them as little-endian
        // 16-bit values.
        s.ReadFileData(b, 0, s.getFileFrames(), -1, 0);
        short[] r = new short[n];
        for (int i = 0; i < n; i++)
            r[i] = (short) ((b[2 * i + 1] << 8) | (b[2 * i] & 0xff));
        return r;
    }

    private static short[] frame(short[] samples, int frame, int channels) {
        short[] f = new short[channels];
        System.arraycopy(samples, frame * channels, f, 0, channels);
        return f;
    }

    private static short[] stereo(int l, int r) {
        return new short[]{(short) l, (short) r};
    }

    private static void assertNear(short[] expected, short[] actual) {
        // Allows one step of difference per sample, over the length of expected.
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], actual[i], 1);
    }

    private static boolean bright(Bitmap bitmap, int x, int fromY, int toY) {
        for (int y = fromY; y < toY; y++) {
            int p = bitmap.getPixel(x, y);
            // A pixel counts as bright when red, green and blue add up to more than 450, scanning
            // the rows fromY up to toY.
            if (android.graphics.Color.red(p) + android.graphics.Color.green(p) + android.graphics.Color.blue(p) > 450)
                return true;
        }
        return false;
    }

    @Test
    public void opensTheFileAndShowsItsWaveformAndDescription() throws Exception {
        EditActivity a = open(wav("stereo.wav", 2, 16));
        SoundFile s = a.getSoundFile();
        // The info line is the file name, rate, bit depth and channel mode.
        assertEquals("stereo.wav - 8000 Hz, 16 bit - stereo", info(a));
        assertEquals(8000, s.getFileFrames());
        // Frame 4321 holds 4321 left and -4321 right, so the decoded data sits at its own frame.
        assertArrayEquals(stereo(4321, -4321), frame(samples(s), 4321, 2));
        // the whole file selected, the cursor at the start
        assertTrue(a.isShowSelection());
        assertEquals(0, a.getStartScreenPos());
        assertEquals(7999, a.getEndScreenPos());
        assertEquals(1.0, a.getZoom(), 0);

        // the waveform: the ramp is a bright line above the centre of the left lane and below
        // the centre of the right one (lanes of (height - 10 - 10) / 2 px, 10 px apart)
        View wave = a.findViewById(R.id.waveform);
        Bitmap bitmap = Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(bitmap));
        // x is 200 px past the 20 px left border, early in the file where the left ramp is still
        // rising.
        int lane = (wave.getHeight() - 20) / 2, x = 20 + 200;
        // Positive samples show above the middle of the left lane, with 2 px kept clear on each
        // side of the centre line.
        assertTrue(bright(bitmap, x, 0, lane / 2 - 2));
        assertFalse(bright(bitmap, x, lane / 2 + 2, lane));
        assertFalse(bright(bitmap, x, lane + 10, lane + 10 + lane / 2 - 2));
        // The right channel's negative ramp shows below its lane's centre.
        assertTrue(bright(bitmap, x, lane + 10 + lane / 2 + 2, 2 * lane + 10));

        // A second editor opens alongside the first; close() stops both.
        EditActivity mono = open(wav("mono.wav", 1, 16));
        assertEquals("mono.wav - 8000 Hz, 16 bit - mono", info(mono));
    }

    @Test
    public void aMissingOrEmptyFileNameShowsItsErrorAndClosesTheEditor() throws Exception {
        // A file that does not exist gives an error dialog quoting its path, and its negative
        // button closes the editor.
        EditActivity a = start(Uri.parse("file://" + tmp.getRoot() + "/none.wav"));
        AlertDialog dialog = latestDialog();
        assertEquals(a.getString(R.string.file_not_exist, tmp.getRoot() + "/none.wav"), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());

        // An empty Uri gives the no-file-name message instead.
        start(Uri.parse(""));
        assertEquals(a.getString(R.string.no_file_name), message(latestDialog()));
    }

    @Test
    public void playsFromTheCursorAndPauses() throws Exception {
        EditActivity a = open(wav("play.wav", 2, 16));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Collects every byte written to any AudioTrack during the test.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        // With no selection, playback starts at the cursor.
        a.setShowSelection(false);
        a.setPlayFileFrame(1000);
        click(a, R.id.ibnMainPlay);
        assertTrue(a.isPlaying());
        // 8 bytes are two 16-bit stereo frames.
        waitFor(() -> played.size() >= 8);
        byte[] b = played.toByteArray();
        // The first frame played is frame 1000, the cursor's frame.
        assertEquals(1000, (short) ((b[1] << 8) | (b[0] & 0xff)));
        assertEquals(-1000, (short) ((b[3] << 8) | (b[2] & 0xff)));
        click(a, R.id.ibnMainPlay);
        assertFalse(a.isPlaying());
    }

    @Test
    public void aRateAboveTheDevicesPlaysHalvedWithItsChannelsApartFromAnOddFrame() throws Exception {
        // 352800 Hz is above the host's highest rate: the track runs at 176400 Hz, each pair of
        // frames averaged into one. Left a 441 Hz sine, right silent; 0.1 s spans 5 blocks.
        EditActivity a = open(com.ixvovio.export.EditorRun.tone(tmp.getRoot(), "high.wav", 352800, 0.1, 441, 0));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        a.setShowSelection(false);
        a.setPlayFileFrame(1001);                 // the first block ends after an odd number of frames
        click(a, R.id.ibnMainPlay);
        // Waits for the halved frames from 1001 to the end, (35280 - 1001) / 2 = 17139 frames of 4
        // bytes.
        waitFor(() -> played.size() >= 4 * ((35280 - 1001) / 2));
        click(a, R.id.ibnMainPlay);
        byte[] b = played.toByteArray();
        int loud = 0;
        // Walks 4-byte stereo frames; the right sample must be zero in every one, so halving never
        // mixes the left sine into the right.
        for (int i = 0; i + 3 < b.length; i += 4) {
            if (Math.abs((short) ((b[i + 1] << 8) | (b[i] & 0xff))) > 6000) loud++;
            assertEquals("right of frame " + i / 4, 0, (short) ((b[i + 3] << 8) | (b[i + 2] & 0xff)));
        }
        // Over 5000 of the roughly 17139 frames must have a left sample above 6000.
        assertTrue(loud > 5000);
    }

    @Test
    public void anEightBitChannelThatIsOffPlaysSilent() throws Exception {
        EditActivity a = open(wav("eight.wav", 2, 8));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        // Tapping channel 1's button turns that channel off.
        tapChannel(a, 1);
        a.setShowSelection(false);
        click(a, R.id.ibnMainPlay);
        waitFor(() -> played.size() >= 8);
        click(a, R.id.ibnMainPlay);
        byte[] b = played.toByteArray();
        // 16-bit frames: the left sample 100 above the 8-bit centre, the right one silent
        assertEquals(100 << 8, (short) ((b[1] << 8) | (b[0] & 0xff)));
        assertEquals(0, (short) ((b[3] << 8) | (b[2] & 0xff)));
    }

    @Test
    public void opensAFlacThroughAWorkingWavInTheTempFolder() throws Exception {
        File wav = wav("source.wav", 2, 16), flac = new File(tmp.getRoot(), "song.flac");
        // Needs ffmpeg on the host's PATH; reading all output keeps the process from blocking on a
        // full pipe.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", wav.getPath(), flac.getPath())
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        EditActivity a = open(flac);
        assertEquals("song.flac - 8000 Hz, 16 bit - stereo", info(a));
        assertEquals(8000, a.getSoundFile().getFileFrames());
        assertArrayEquals(stereo(4321, -4321), frame(samples(a.getSoundFile()), 4321, 2));
        // Exactly one .wav sits in the editor's temp folder: the working copy the FLAC was opened
        // through.
        assertEquals(1, new File(a.getTempDir()).listFiles((d, n) -> n.endsWith(".wav")).length);
    }

    @Test
    public void theLoopButtonShowsWhilePlayingAndTurnsTheLoopOn() throws Exception {
        EditActivity a = open(wav("loop.wav", 1, 16));
        View loop = a.findViewById(R.id.ibnLoop);
        // The loop button stays hidden until playback starts and hides again when it stops.
        assertEquals(View.GONE, loop.getVisibility());
        click(a, R.id.ibnMainPlay);
        assertEquals(View.VISIBLE, loop.getVisibility());
        click(a, R.id.ibnLoop);
        assertTrue(EditorPreferenceActivity.getIsLoopEnabled(a));
        click(a, R.id.ibnLoop);
        assertFalse(EditorPreferenceActivity.getIsLoopEnabled(a));
        click(a, R.id.ibnMainPlay);
        assertEquals(View.GONE, loop.getVisibility());

        // with the loop button turned off in the settings it stays hidden while playing
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("loop_button_enabled", false).apply();
        EditActivity b = open(wav("loop2.wav", 1, 16));
        // Tapped without click(), so isPlaying is checked without waiting for the orientation.
        b.findViewById(R.id.ibnMainPlay).performClick();
        assertTrue(b.isPlaying());
        assertEquals(View.GONE, b.findViewById(R.id.ibnLoop).getVisibility());
    }

    /** Waits, bounded, for the editor's play thread to end (the host's AudioTrack takes a pass at once). */
    private static void playThreadEnded() throws Exception {
        // Finds the play thread by its class name and waits at most 10 s for it.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().equals(EditActivity.class.getName() + "$PlayThread")) {
                t.join(10000);
                assertFalse(t.isAlive());
            }
    }

    @Test
    public void loopingTurnedOnLateOrAfterAStopRestartsAtTheLoopStart() throws Exception {
        EditActivity a = open(wav("relooped.wav", 1, 16));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Stops appending after about 100000 bytes, because a running loop keeps writing.
            if (played.size() < 100000) played.write(data, 0, data.length);
        });
        select(a, 250, 750);                      // the loop: frames 2000..6000
        a.setPlayFileFrame(4000);
        click(a, R.id.ibnMainPlay);
        playThreadEnded();                        // 4000..6000 written, the track still playing
        click(a, R.id.ibnLoop);
        View wave = a.findViewById(R.id.waveform);   // the screen redraws: the pass is over
        wave.draw(new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(a.isPlaying());
        // Turning the loop on once the pass is over moves the play position to the loop start,
        // frame 2000.
        assertEquals(2000, a.getPlayFileFrame());
        // Mono 16-bit: 2001 frames of the first pass (4000..6000), then a whole loop of 4001
        // frames.
        waitFor(() -> played.size() > 2 * (2001 + 4001));
        byte[] b = played.toByteArray();
        // At byte 2 * at each pass begins, and the sample there is frame 2000's value.
        for (int at : new int[]{2001, 2001 + 4001})   // each pass of 4001 frames starts at the loop start
            assertEquals(2000, (short) ((b[2 * at + 1] << 8) | (b[2 * at] & 0xff)));

        click(a, R.id.ibnMainPlay);               // stop; the host's track keeps its head position
        playThreadEnded();
        click(a, R.id.ibnMainPlay);
        assertTrue(a.isPlaying());
        // Started again after a stop, playback begins at the loop start rather than where the last
        // pass ended.
        assertEquals(2000, a.getPlayFileFrame());
        click(a, R.id.ibnMainPlay);
    }

    @Test
    public void nextAndPreviousStepThroughTheSelectionEdges() throws Exception {
        EditActivity a = open(wav("steps.wav", 1, 16));
        // Selects frames 800..1600.
        select(a, 100, 200);
        // Next goes to the selection start, then its end, then the last frame of the file.
        int[] next = {800, 1600, 7999};
        for (int frame : next) {
            click(a, R.id.ibnMainNext);
            assertEquals(frame, a.getPlayFileFrame());
        }
        // Previous walks back from the file's end to the selection end, then its start.
        int[] previous = {1600, 800};
        for (int frame : previous) {
            click(a, R.id.ibnMainPrevious);
            assertEquals(frame, a.getPlayFileFrame());
        }
    }

    @Test
    public void aTapOnTheWaveformPlacesTheCursor() throws Exception {
        EditActivity a = open(wav("tap.wav", 1, 16));
        View wave = a.findViewById(R.id.waveform);
        // borders: 20 px left, 55 px right; the whole file spans the rest
        int width = wave.getWidth() - 20 - 55;
        // The middle pixel of the drawable span maps to about frame 4000 of the whole file; 10
        // frames of slack are allowed.
        float x = 20 + (width - 1) / 2f, y = wave.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertEquals(4000, a.getPlayFileFrame(), 10);
    }

    @Test
    public void zoomsInOutToTheSelectionAndToTheWholeFile() throws Exception {
        EditActivity a = open(wav("zoom.wav", 1, 16));
        click(a, R.id.ibnMainZoomIn);
        // One zoom-in halves the zoom, and zoom-out restores it.
        assertEquals(0.5, a.getZoom(), 1e-9);
        click(a, R.id.ibnMainZoomOut);
        assertEquals(1.0, a.getZoom(), 1e-9);
        select(a, 100, 200);
        // Item 34 zooms to the selection: 800 selected frames over the file's 7999-frame span,
        // scrolled to start at frame 800.
        menu(a, 34);
        assertEquals(800.0 / 7999, a.getZoom(), 1e-9);
        assertEquals(800, a.getOffset());
        // Item 35 returns to the whole file from frame 0.
        menu(a, 35);
        assertEquals(1.0, a.getZoom(), 1e-9);
        assertEquals(0, a.getOffset());
    }

    @Test
    public void selectionShowHideAllToStartToEnd() throws Exception {
        EditActivity a = open(wav("sel.wav", 1, 16));
        // Item 30 hides the selection.
        menu(a, 30);
        assertFalse(a.isShowSelection());
        menu(a, 33);   // select to end: from the window's start
        assertTrue(a.isShowSelection());
        assertEquals(0, a.getStartScreenPos());
        assertEquals(7999, a.getEndScreenPos());
        select(a, 100, 200);
        menu(a, 32);   // select to start
        assertEquals(0, a.getStartScreenPos());
        // Select to start keeps the old end, frame 1600.
        assertEquals(1600, a.getEndScreenPos());
        select(a, 100, 200);
        menu(a, 33);   // select to end
        assertEquals(800, a.getStartScreenPos());
        assertEquals(7999, a.getEndScreenPos());
        select(a, 100, 200);
        menu(a, 31);   // select all
        assertEquals(0, a.getStartScreenPos());
        assertEquals(7999, a.getEndScreenPos());

        // dragging the start marker half the width to the right; the end keeps the length up to
        // the file's end (the hold-range setting is on by default)
        View wave = a.findViewById(R.id.waveform);
        wave.draw(new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888)));   // the markers are placed when the screen is drawn
        int width = wave.getWidth() - 20 - 55;
        float y = 4 + 20, to = 20 + (width - 1) / 2f;
        long t = SystemClock.uptimeMillis();
        // After select all, the start marker sits at the left border, x 20; the drag passes x 60
        // on its way to the middle.
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, y, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, to, y, 0));
        wave.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
        idle();
        // The start follows the drag to about frame 4000, within 20 frames.
        assertEquals(4000, a.getStartScreenPos(), 20);
        assertEquals(7999, a.getEndScreenPos());
    }

    @Test
    public void copyThenPasteAtTheCursorInsertsTheClip() throws Exception {
        EditActivity a = open(wav("paste.wav", 2, 16));
        SoundFile s = a.getSoundFile();
        // Frames 800..1600, 801 frames in all, go to the clipboard file.
        select(a, 100, 200);                      // frames 800..1600
        menu(a, 53);
        assertTrue(App.mBufferFile.exists());
        menu(a, 30);          // no selection: paste goes in at the cursor
        a.setPlayFileFrame(4000);
        menu(a, 54);
        short[] x = samples(s);
        // 8000 + 801 = 8801 frames.
        assertEquals(8801, s.getFileFrames());
        assertArrayEquals(stereo(3999, -3999), frame(x, 3999, 2));
        // The clip occupies frames 4000..4800, and the old frame 4000 moves to 4801.
        assertArrayEquals(stereo(800, -800), frame(x, 4000, 2));
        assertArrayEquals(stereo(1600, -1600), frame(x, 4800, 2));
        assertArrayEquals(stereo(4000, -4000), frame(x, 4801, 2));   // the frame under the cursor stays
        // The cursor ends just after the inserted clip.
        assertEquals(4801, a.getPlayFileFrame());
    }

    @Test
    public void aClipOfAnotherChannelCountIsConvertedWhenPasted() throws Exception {
        EditActivity mono = open(wav("clip-mono.wav", 1, 16));
        select(mono, 100, 200);                   // frames 800..1600 of i
        menu(mono, 53);
        EditActivity a = open(wav("into-stereo.wav", 2, 16));
        menu(a, 30);
        a.setPlayFileFrame(4000);
        menu(a, 54);
        short[] x = samples(a.getSoundFile());
        assertEquals(8801, a.getSoundFile().getFileFrames());
        // A mono clip reaches both channels with the same value, not the file's i and -i pattern.
        assertNear(stereo(800, 800), frame(x, 4000, 2));        // spread to both channels
        // Frame 4400 is clip frame 400, original value 800 + 400 = 1200.
        assertNear(stereo(1200, 1200), frame(x, 4400, 2));
        assertArrayEquals(stereo(4000, -4000), frame(x, 4801, 2));

        // The paste went in at 4000, so frames 800..1600 here are still the original (i, -i).
        select(a, 100, 200);                      // frames 800..1600 of (i, -i)
        menu(a, 53);
        EditActivity b = open(wav("into-mono.wav", 1, 16));
        menu(b, 30);
        b.setPlayFileFrame(4000);
        menu(b, 54);
        short[] y = samples(b.getSoundFile());
        assertEquals(8801, b.getSoundFile().getFileFrames());
        // Clip frame 400 was (1200, -1200), so the mix comes out near zero.
        assertEquals(0, y[4400], 1);              // the two channels mixed down
        assertEquals(3999, y[3999]);
        assertEquals(4000, y[4801]);
    }

    @Test
    public void aClipOfAnotherSampleRatePastedIntoOneChannelTakesItsResampledLengthAndKeepsTheTail() throws Exception {
        // Frames 1600..3200 at 16000 Hz, 1601 frames, last half as many at 8000 Hz.
        EditActivity clip = open(wav("clip-16k.wav", 1, 16, 16000));
        select(clip, 100, 200);                   // frames 1600..3200 of i at 16000 Hz
        menu(clip, 53);
        EditActivity a = open(wav("into-8k.wav", 2, 16));
        SoundFile s = a.getSoundFile();
        tapChannel(a, 1);                         // only the left channel takes the clip
        a.setShowSelection(false);
        a.setPlayFileFrame(4000);
        menu(a, 54);                              // the 1601 clip frames become 800 at 8000 Hz
        short[] x = samples(s);
        int n = s.getFileFrames();
        // 4000 untouched frames, about 800 of clip, then the 3200 frames from 4800..7999: about
        // 8000, within 30.
        assertEquals(4000 + 800 + 3200, n, 30);   // the file keeps its length: the clip fills ~800 frames
        assertArrayEquals(stereo(3999, -3999), frame(x, 3999, 2));
        // Frame 4400 is about 400 frames into the clip, which at half the rate is source frame
        // 1600 + 800 = 2400, within 4.
        assertEquals(2400, frame(x, 4400, 2)[0], 4);              // the clip's middle, at half the rate
        // The left channel resumes at 4800, past the 800 overwritten frames, while the right
        // channel was never changed.
        assertArrayEquals(stereo(4800, -4800), frame(x, n - 3200, 2));   // then the whole tail from 4800
        assertArrayEquals(stereo(7999, -7999), frame(x, n - 1, 2));
    }

    @Test
    public void aOneFramePrefixOrTailIsKept() throws Exception {
        EditActivity a = open(wav("edges.wav", 1, 16, 1000));   // 1 ms = 1 frame
        SoundFile s = a.getSoundFile();
        // At 1000 Hz this selects frames 100..199, a 100-frame clip.
        select(a, 100, 199);
        menu(a, 53);
        select(a, 1, 7998);                       // leaves frame 0 before and 7999 after
        menu(a, 54);
        short[] x = samples(s);
        // The 7998 selected frames give way to 100: 8000 - 7998 + 100 = 102.
        assertEquals(102, s.getFileFrames());
        assertEquals(0, x[0]);
        assertEquals(100, x[1]);
        assertEquals(199, x[100]);
        assertEquals(7999, x[101]);
    }

    @Test
    public void cutRemovesTheSelectionIntoTheClipboardAndPasteReplacesASelection() throws Exception {
        EditActivity a = open(wav("cut.wav", 2, 16));
        SoundFile s = a.getSoundFile();
        select(a, 100, 200);
        a.setPlayFileFrame(3000);
        // Item 52 cuts frames 800..1600 into the clipboard.
        menu(a, 52);
        short[] x = samples(s);
        // 8000 - 801 = 7199.
        assertEquals(7199, s.getFileFrames());
        assertArrayEquals(stereo(799, -799), frame(x, 799, 2));
        assertArrayEquals(stereo(1601, -1601), frame(x, 800, 2));
        // A cursor past the cut shifts back by the 801 removed frames, to 2199.
        assertEquals(3000 - 801, a.getPlayFileFrame());

        // 401 frames replaced by 801, giving 7199 - 401 + 801 = 7599.
        select(a, 0, 50);                         // frames 0..400 replaced by the 801 cut frames
        menu(a, 54);
        x = samples(s);
        assertEquals(7199 - 401 + 801, s.getFileFrames());
        assertArrayEquals(stereo(800, -800), frame(x, 0, 2));
        assertArrayEquals(stereo(1600, -1600), frame(x, 800, 2));
        // Right after the clip comes the old frame 401, the first one after the replaced range.
        assertArrayEquals(stereo(401, -401), frame(x, 801, 2));
    }

    @Test
    public void deleteRemovesTheSelectionAndUndoRedoTakeItBackAndAgain() throws Exception {
        EditActivity a = open(wav("delete.wav", 2, 16));
        SoundFile s = a.getSoundFile();
        select(a, 100, 200);
        a.setPlayFileFrame(3000);
        // Item 55 deletes frames 800..1600.
        menu(a, 55);
        assertEquals(7199, s.getFileFrames());
        assertArrayEquals(stereo(1601, -1601), frame(samples(s), 800, 2));
        assertEquals(3000 - 801, a.getPlayFileFrame());

        // Item 50 undoes the delete and brings back all 8000 frames; item 51 redoes it.
        menu(a, 50);
        assertEquals(8000, s.getFileFrames());
        assertArrayEquals(stereo(800, -800), frame(samples(s), 800, 2));
        menu(a, 51);
        assertEquals(7199, s.getFileFrames());
        assertArrayEquals(stereo(1601, -1601), frame(samples(s), 800, 2));
    }

    @Test
    public void trimKeepsTheSelectionTrimStartAndTrimEndCutTheEnds() throws Exception {
        EditActivity a = open(wav("trim.wav", 1, 16));
        SoundFile s = a.getSoundFile();
        select(a, 100, 200);
        // Item 58.
        menu(a, 58);                              // trim end: keeps 1600..7999
        assertEquals(6400, s.getFileFrames());
        // The first sample left is 1600, which the old frame 1600 held.
        assertEquals(1600, samples(s)[0]);
        select(a, 400, 500);                      // frames 3200..4000 of what is left
        menu(a, 57);                              // trim start: keeps 0..3200
        // 0..3200 inclusive is 3201 frames.
        assertEquals(3201, s.getFileFrames());
        // Frame 3200 of the remaining file is original frame 1600 + 3200 = 4800.
        assertEquals(4800, samples(s)[3200]);
        select(a, 100, 250);                      // frames 800..2000
        menu(a, 56);                              // trim: keeps the selection
        short[] x = samples(s);
        // 800..2000 is 1201 frames, original 2400..3600.
        assertEquals(1201, s.getFileFrames());
        assertEquals(2400, x[0]);
        assertEquals(3600, x[1200]);
    }

    @Test
    public void silenceZeroesTheSelection() throws Exception {
        EditActivity a = open(wav("silence.wav", 2, 16));
        SoundFile s = a.getSoundFile();
        select(a, 100, 200);
        // Item 59 silences frames 800..1600.
        menu(a, 59);
        short[] x = samples(s);
        assertEquals(8000, s.getFileFrames());
        // Frame 1000 lies inside the range and is zeroed in both channels; frame 4000 outside
        // keeps its values.
        assertArrayEquals(stereo(0, 0), frame(x, 1000, 2));
        assertArrayEquals(stereo(4000, -4000), frame(x, 4000, 2));
    }

    @Test
    public void withOneChannelOffEditsTouchOnlyTheOtherOne() throws Exception {
        EditActivity a = open(wav("channel.wav", 2, 16));
        SoundFile s = a.getSoundFile();
        tapChannel(a, 1);                         // the R button: only the left channel is edited
        assertFalse(s.isChannelEnabled(1));
        select(a, 100, 200);
        menu(a, 53);               // the clipboard holds the left channel only
        select(a, 500, 600);                      // frames 4000..4800
        menu(a, 55);
        short[] x = samples(s);
        // With a channel off, delete keeps the length at 8000 and zeroes the left samples of the
        // range instead of shifting them.
        assertEquals(8000, s.getFileFrames());
        // the range goes through floats (x/32768 in, x*32767 out): a sample may lose 1
        assertNear(stereo(0, -4400), frame(x, 4400, 2));
        assertArrayEquals(stereo(4801, -4801), frame(x, 4801, 2));

        a.setShowSelection(false);
        a.setPlayFileFrame(7500);                 // the 801 clip frames run past the end
        menu(a, 54);
        x = samples(s);
        // 7500 + 801 = 8301 frames.
        assertEquals(7500 + 801, s.getFileFrames());
        // Left gets clip frame 0, value 800; the right channel keeps -7500.
        assertArrayEquals(stereo(800, -7500), frame(x, 7500, 2));
        // Frame 7999 gets clip frame 499, value 800 + 499 = 1299.
        assertArrayEquals(stereo(1299, -7999), frame(x, 7999, 2));
        // Past the old end the left carries on with the clip while the right is filled with 0.
        assertArrayEquals(stereo(1300, 0), frame(x, 8000, 2));

        a.setPlayFileFrame(100);                  // inside the file: overwrites 801 left samples
        menu(a, 54);
        x = samples(s);
        // An overwrite inside the file leaves the length at 8301.
        assertEquals(8301, s.getFileFrames());
        assertArrayEquals(stereo(99, -99), frame(x, 99, 2));
        // The left takes the clip from frame 100 through 900 while the right keeps its old values.
        assertArrayEquals(stereo(800, -100), frame(x, 100, 2));
        assertArrayEquals(stereo(1600, -900), frame(x, 900, 2));
        // Frame 901 is past the overwritten range and unchanged.
        assertArrayEquals(stereo(901, -901), frame(x, 901, 2));
    }

    @Test
    public void theChannelsDialogTurnsChannelsOnAndOff() throws Exception {
        EditActivity a = open(wav("channels.wav", 2, 16));
        // Item 42 opens the channels dialog: one checkbox per channel, two here.
        menu(a, 42);
        AlertDialog dialog = latestDialog();
        android.widget.LinearLayout list = dialog.findViewById(R.id.Channels_llChannels);
        assertEquals(2, list.getChildCount());
        ((android.widget.CheckBox) list.getChildAt(0)).setChecked(false);
        // Unchecking the first box and pressing OK turns channel 0 off and leaves channel 1 on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(a.getSoundFile().isChannelEnabled(0));
        assertTrue(a.getSoundFile().isChannelEnabled(1));
    }

    @Test
    public void theSelectionDialogSetsTheTypedRange() throws Exception {
        EditActivity a = open(wav("range.wav", 1, 16));
        // Item 41 shows the selection dialog; it is the last fragment in the manager.
        menu(a, 41);
        idle();
        com.ixvovio.dialogs.StartEndSelectionDialog f = (com.ixvovio.dialogs.StartEndSelectionDialog)
                a.getSupportFragmentManager().getFragments().get(a.getSupportFragmentManager().getFragments().size() - 1);
        AlertDialog dialog = (AlertDialog) f.getDialog();
        idle();
        // typing into a field, then leaving it
        type(f, dialog.findViewById(R.id.etSelectionStart), 250);
        type(f, dialog.findViewById(R.id.etSelectionEnd), 500);
        type(f, dialog.findViewById(R.id.etAudioPosition), 300);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 250 ms, 500 ms and 300 ms at 8000 Hz give frames 2000, 4000 and 2400.
        assertEquals(2000, a.getStartScreenPos());
        assertEquals(4000, a.getEndScreenPos());
        assertEquals(2400, a.getPlayFileFrame());
    }

    /**
     * Focus in, set the value, focus out, calling the dialog's focus listener directly as a real
     * focus change would.
     */
    private static void type(com.ixvovio.dialogs.StartEndSelectionDialog f, com.ixvovio.ui.EditTextTime field, long ms) {
        f.onFocusChange(field, true);
        field.setTimeMilliseconds(ms);
        f.onFocusChange(field, false);
    }

    @Test
    public void settingsTurnUndoOffAndMoveTheTempFolder() throws Exception {
        EditActivity a = open(wav("settings.wav", 2, 16));
        tapChannel(a, 1);
        select(a, 100, 200);
        menu(a, 59);                              // silence with a channel off: a new working WAV
        a.getSoundFile().addUndoMetadata("Tags"); // a tag edit's undo entry, which has no file
        // The undo button shows while there are entries to undo.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ibnMainUndo).getVisibility());
        File oldDir = new File(a.getTempDir());
        // The silence with a channel off left one working WAV in the current temp folder.
        assertEquals(1, oldDir.listFiles((d, n) -> n.endsWith(".wav")).length);

        // Item 9 opens EditorPreferenceActivity, checked through the next started Intent.
        menu(a, 9);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(EditorPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        File newDir = tmp.newFolder("newtemp");
        EditorPreferenceActivity.setCustomFolder(a, newDir.getPath());   // as the folder picker leaves it
        EditorPreferenceActivity settings = Robolectric.buildActivity(EditorPreferenceActivity.class, intent).setup().get();
        ((android.preference.CheckBoxPreference) settings.findPreference("undo_redo_enabled")).setChecked(false);
        ((android.preference.ListPreference) settings.findPreference("temp_dir_mode")).setValue(EditorPreferenceActivity.Modes.CUSTOM_FOLDER);
        // The temp-folder mode's summary names the chosen custom folder in quotes.
        assertEquals(a.getString(R.string.editor_settings_custom_folder_list_folder) + " \"" + newDir.getPath() + "\"",
                settings.findPreference("temp_dir_mode").getSummary().toString());
        settings.finish();
        // Pausing and resuming the editor makes it read the changed settings.
        controller.pause().resume();
        waitFor(() -> newDir.getPath().equals(a.getTempDir()));
        // With undo turned off, the undo button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.ibnMainUndo).getVisibility());
        // the working WAV moved along and still reads
        assertFalse(oldDir.exists() && oldDir.listFiles((d, n) -> n.endsWith(".wav")).length > 0);
        assertEquals(1, newDir.listFiles((d, n) -> n.endsWith(".wav")).length);
        // Frame 1000 still reads as silenced left and -1000 right, within the float rounding of
        // one.
        assertNear(stereo(0, -1000), frame(samples(a.getSoundFile()), 1000, 2));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() throws Exception {
        EditActivity a = open(wav("exit.wav", 1, 16));
        select(a, 100, 200);
        // The delete leaves the file with unsaved changes.
        menu(a, 55);
        a.onBackPressed();
        // Back shows the ask-before-closing dialog instead of finishing.
        assertEquals(a.getString(R.string.ask_before_closing), message(latestDialog()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void afterTurningUndoOffLeavingWithUnsavedChangesStillAsksFirst() throws Exception {
        EditActivity a = open(wav("undo-off.wav", 1, 16));
        select(a, 100, 200);
        menu(a, 55);
        menu(a, 9);
        EditorPreferenceActivity settings = Robolectric.buildActivity(EditorPreferenceActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        ((android.preference.CheckBoxPreference) settings.findPreference("undo_redo_enabled")).setChecked(false);
        settings.finish();
        controller.pause().resume();
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.ask_before_closing), message(latestDialog()));
    }

    @Test
    public void aRotationKeepsTheFileTheSelectionAndThePosition() throws Exception {
        EditActivity a = open(wav("rotate.wav", 1, 16));
        SoundFile s = a.getSoundFile();
        select(a, 100, 200);
        a.setPlayFileFrame(1234);
        // Recreates the activity, as a rotation does.
        controller.recreate();
        EditActivity b = controller.get();
        idle();
        assertTrue(b != a);
        // The new activity holds the very same SoundFile object, not a reloaded copy.
        assertTrue(b.getSoundFile() == s);
        // The 100..200 ms selection comes back as frames 800..1600, and the cursor stays at 1234.
        assertEquals(800, b.getStartScreenPos());
        assertEquals(1600, b.getEndScreenPos());
        assertEquals(1234, b.getPlayFileFrame());
    }
}
