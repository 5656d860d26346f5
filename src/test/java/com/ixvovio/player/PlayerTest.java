/*
 * Tests that drive the player from the browser: a row's play button, the mini player's buttons and
 * seek bar, and the big player reached by swiping the mini player up. Each test starts from the
 * files written in setUp, a new AudioWrapper singleton and a launched activity. tearDown stops the
 * player and tears down both the activity and the playback service. Playback runs on its own
 * thread in real time, so run() advances Robolectric's main looper while also sleeping in real
 * time. For the same reason, time checks use ranges rather than exact values.
 */
package com.ixvovio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.Start;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.metadata.MetadataFactory;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.wav.WavWriter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

/**
 * The player jobs, from the launcher on a folder of three files: "1.mp3" (25 s, tagged Morning /
 * Quartet with a cover), "2.wav" and "3.wav" (1 s each, no tags).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<OpenFileActivity> controller;
    private OpenFileActivity activity;
    private AudioWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        File mp3 = new File(tmp.getRoot(), "1.mp3");
        // The 25-second MP3 comes from the ffmpeg command line, which must be on the path: a 440
        // Hz sine, written at 8000 Hz mono.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=25",
                "-ar", "8000", "-ac", "1", mp3.getPath()).redirectErrorStream(true).start();
        // Error output is merged into the stream read here, so a failed ffmpeg run shows its
        // messages as the assert's text.
        String log = new String(p.getInputStream().readAllBytes());
        assertEquals(log, 0, p.waitFor());
        // A plain red 64 by 64 PNG is embedded as the cover; the big player test only checks that
        // a bitmap is shown.
        Bitmap cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The reader is chosen from the file name, and setUp fails if writing the tags does not
        // succeed.
        assertTrue(MetadataFactory.createMetadataReaderFromFile(mp3.getName()).setMetadata(mp3,
                new Metadata("Quartet", "Morning", "Album", "", "", 1, 2020, png.toByteArray())));
        wav("2.wav", 8000);
        wav("3.wav", 8000);
        // A fresh process: no player is left with listeners from activities of earlier tests.
        AudioWrapper.getInstance().stop();
        // The old player is stopped before its static field is cleared, so nothing it played keeps
        // running; getInstance then builds a new one.
        ReflectionHelpers.setStaticField(AudioWrapper.class, "mAudioWripper", null);
        wrapper = AudioWrapper.getInstance();
        controller = Start.start(tmp.getRoot(), new Intent(Intent.ACTION_MAIN), true);
        activity = controller.get();
        // Drawing once lays out the list, so that row view holders exist for tapRowPlay.
        Start.draw(activity);
    }

    private void wav(String name, int frames) throws Exception {
        WavWriter writer = new WavWriter(new File(tmp.getRoot(), name).getPath(), 8000, 1, 16);
        writer.createWaveFile();
        // Two bytes per mono 16-bit frame; 8000 frames at 8000 Hz make the one-second files.
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            short s = (short) (8000 * Math.sin(i * 0.3));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        writer.write(pcm, 0, pcm.length);
        writer.closeWaveFile();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the player is stopped in every case.
        close(controller);
    }

    /** Ends the player and the activity, so that no listener of this test hears the next one. */
    public static void close(ActivityController<OpenFileActivity> controller) {
        // The player is stopped before the activity goes, and then the service's onDestroy is
        // called directly.
        AudioWrapper.getInstance().stop();
        controller.pause().stop().destroy();
        PlaybackService.get(RuntimeEnvironment.getApplication()).onDestroy();
    }

    /** Lets the program run for ms of real time (the player's thread keeps the clock's pace). */
    private static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Each pass moves the main looper's clock on by 10 ms and sleeps 10 ms of real time, so
        // posted UI updates keep pace with the player thread; run(300) makes about 30 passes.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            SystemClock.sleep(10);
        }
    }

    private void tapRowPlay(int position) {
        RecyclerView list = activity.findViewById(R.id.openfileList);
        // This works only for a position whose row is laid out, because an unbound position has no
        // view holder.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.file_play).performClick();
        Start.settle();
    }

    private View mini() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.playFragment).getView();
    }

    private View big() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.playBigFragment).getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private FileListEntry row(int position) {
        RecyclerView list = activity.findViewById(R.id.openfileList);
        // Reads the adapter's entries rather than views, so the playing and paused flags can be
        // checked for any position.
        return ((com.ixvovio.openfile.recyclerview.FileAdapter) list.getAdapter()).getList().get(position);
    }

    @Test
    public void rowPlayButtonPlaysTheFileInTheMiniPlayer() {
        tapRowPlay(0);
        // 1.3 s of play gives the shown time at least one whole second to compare with the player.
        run(1300);
        assertTrue(wrapper.isPlaying() && !wrapper.isPaused());
        assertEquals("1.mp3", wrapper.getCurrentFile().getName());
        assertTrue(row(0).isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playFragment).getVisibility());
        assertEquals("Morning", text(mini(), R.id.tvPlayerSongName));
        assertEquals("Quartet", text(mini(), R.id.tvPlayerArtist));
        assertEquals("00:25", text(mini(), R.id.tvPlayerTotalTime));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Morning", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // The shown "mm:ss" is turned into seconds, so "00:01" gives 1. It must be at least 1 and
        // no later than the player's own position.
        String[] shown = text(mini(), R.id.tvPlayerCurTime).split(":");
        long seconds = Long.parseLong(shown[0]) * 60 + Long.parseLong(shown[1]);
        assertTrue(seconds >= 1 && seconds * 1000 <= wrapper.getCurrentTime());
    }

    @Test
    public void miniPlayerPausesAndResumes() {
        tapRowPlay(0);
        run(600);
        mini().findViewById(R.id.ibnPlayerPause).performClick();
        // The first 300 ms let the pause take hold before the position is sampled; the next 600 ms
        // must leave the position unchanged.
        run(300);
        long at = wrapper.getCurrentTime();
        run(600);
        assertTrue(wrapper.isPaused());
        assertTrue(row(0).isPaused());
        assertEquals(at, wrapper.getCurrentTime());
        mini().findViewById(R.id.ibnPlayerPause).performClick();
        run(600);
        assertFalse(wrapper.isPaused());
        assertTrue(row(0).isPlaying());
        assertTrue(wrapper.getCurrentTime() > at);
    }

    @Test
    public void miniPlayerStops() {
        tapRowPlay(0);
        run(300);
        mini().findViewById(R.id.ibnPlayerStop).performClick();
        Start.settle();
        assertFalse(wrapper.isPlaying());
        assertFalse(row(0).isPlaying() || row(0).isPaused());
        assertEquals(View.GONE, activity.findViewById(R.id.playFragment).getVisibility());
    }

    @Test
    public void nextAndPreviousGoThroughTheFolder() {
        mini().findViewById(R.id.ibnPlayerShuffle).performClick();   // shuffle is on by default
        tapRowPlay(0);
        // With shuffle off, Next takes the row below and Previous returns to the first row; the
        // current file and the row flags must agree.
        mini().findViewById(R.id.ibnPlayerNext).performClick();
        Start.settle();
        assertEquals("2.wav", wrapper.getCurrentFile().getName());
        assertTrue(row(1).isPlaying() && !row(0).isPlaying());
        mini().findViewById(R.id.ibnPlayerPrevious).performClick();
        Start.settle();
        assertEquals("1.mp3", wrapper.getCurrentFile().getName());
        assertEquals("Morning", text(mini(), R.id.tvPlayerSongName));
    }

    @Test
    public void loopCyclesAndShuffleTogglesAndBothAreKept() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        View loop = mini().findViewById(R.id.ibnPlayerLoop);
        // The loop button cycles in this order from the default, and each click stores the mode's
        // value under play_loop_enabled.
        AudioWrapper.Loop[] cycle = {AudioWrapper.Loop.MULTIPLE, AudioWrapper.Loop.SINGLE, AudioWrapper.Loop.NONE};
        for (AudioWrapper.Loop expected : cycle) {
            loop.performClick();
            assertEquals(expected, wrapper.getLoop());
            // A default of -1 makes a missing key fail the check.
            assertEquals(expected.getValue(), prefs.getInt("play_loop_enabled", -1));
        }
        mini().findViewById(R.id.ibnPlayerShuffle).performClick();
        assertFalse(wrapper.isShuffle());
        // The default true means the check passes only if false was actually stored.
        assertFalse(prefs.getBoolean("play_shuffle_enabled", true));
    }

    @Test
    public void seekBarMovesThePosition() {
        tapRowPlay(0);
        // The 10 to 12 s range leaves room for the 200 ms of play after the seek.
        dragSeekBar(400);
        run(200);
        long t = wrapper.getCurrentTime();
        assertTrue("at " + t, t >= 10000 && t < 12000);
    }

    /** The user drags the mini player's seek bar to the progress. */
    private void dragSeekBar(int progress) {
        // The shadow gives back the listener the mini player set, so tracking start and stop wrap
        // the progress change as a real drag does.
        SeekBar bar = mini().findViewById(R.id.sbPlayerProgress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void aSeekMadeWhilePausedIsNotKeptForTheNextFile() {
        tapRowPlay(0);
        mini().findViewById(R.id.ibnPlayerPause).performClick();
        dragSeekBar(400);
        // A seek made while 1.mp3 was paused must not carry over; 2.wav must start under one
        // second in.
        tapRowPlay(1);
        run(300);
        assertEquals("2.wav", wrapper.getCurrentFile().getName());
        assertTrue(wrapper.isPlaying() && wrapper.getCurrentTime() < 1000);
    }

    @Test
    public void swipeUpShowsTheBigPlayerWithCoverAndSeeksTenSeconds() {
        mini().findViewById(R.id.ibnPlayerShuffle).performClick();
        tapRowPlay(0);
        Start.draw(activity);
        View root = mini();
        long t0 = SystemClock.uptimeMillis();
        // An upward drag from y=300 to y=50 within 40 ms, sent straight to the mini player's root
        // view, opens the sliding panel.
        root.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 20, MotionEvent.ACTION_MOVE, 100, 200, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 40, MotionEvent.ACTION_UP, 100, 50, 0));
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        // 40 frames of 20 ms, 800 ms of looper time, let the slide finish before its state is
        // checked.
        for (int i = 0; i < 40; i++) {   // the panel slides up as it is drawn, frame by frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Start.draw(activity);
        }
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());

        Start.draw(activity);
        View big = big();
        assertEquals("Morning", text(big, R.id.pl_big_songtitle));
        // "1 / 3" means the file playing is the first of the folder's three.
        assertEquals("1 / 3", text(big, R.id.tvPlayerBigPlayPos));
        // The description must name the 8000 Hz rate from the ffmpeg command; the full text serves
        // as the failure message.
        assertTrue(text(big, R.id.pl_big_description), text(big, R.id.pl_big_description).contains("8000 Hz"));
        assertTrue(((ImageView) big.findViewById(R.id.pl_big_albumcover)).getDrawable() instanceof BitmapDrawable);

        long before = wrapper.getCurrentTime();
        big.findViewById(R.id.ibnPlayerBigForward).performClick();
        long after = wrapper.getCurrentTime();
        // Forward must jump 10 s; the extra 1.1 s allows for playback between the two reads.
        assertTrue(before + " -> " + after, after >= before + 10000 && after < before + 11100);
        big.findViewById(R.id.ibnPlayerBigRewind).performClick();
        // Rewind is checked with slack: it must land more than 8 s before the forward point.
        assertTrue(wrapper.getCurrentTime() < after - 8000);
    }

    @Test
    public void theNextFilePlaysAtTheEndWithLoopAll() {
        mini().findViewById(R.id.ibnPlayerShuffle).performClick();
        mini().findViewById(R.id.ibnPlayerLoop).performClick();    // none -> all
        RecyclerView list = activity.findViewById(R.id.openfileList);
        // Row 2 is 3.wav, the last file; with loop all, playback must wrap to 1.mp3 when it ends
        // instead of stopping.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.file_play).performClick();
        assertEquals("3.wav", wrapper.getCurrentFile().getName());
        // Polls up to 40 times 100 ms, 4 s in all, for the one-second file to end and the first
        // file to start.
        for (int i = 0; i < 40 && !"1.mp3".equals(wrapper.getCurrentFile().getName()); i++) {
            run(100);
        }
        assertEquals("1.mp3", wrapper.getCurrentFile().getName());
        assertTrue(wrapper.isPlaying());
        assertTrue(row(0).isPlaying());
    }
}
