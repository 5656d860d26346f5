package com.ixvovio.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvovio.App;
import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;

/** The recorder screen records what the microphone hears into the settings' folder. */
@RunWith(RobolectricTestRunner.class)
public class SoundRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A microphone hearing a sine of 440 Hz (the right channel at half its level), in real time. */
    static class Tone implements ShadowAudioRecord.AudioRecordSource {
        final int rate, channels;
        long n;

        Tone(int rate, int channels) {
            this.rate = rate;
            this.channels = channels;
        }

        @Override
        public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
            for (int i = 0; i < size; i++, n++) {
                double s = 16000 * Math.sin(2 * Math.PI * 440 * (n / channels) / rate);
                buf[off + i] = (short) (n % channels == 0 ? s : s / 2);
            }
            try {
                Thread.sleep(size * 1000L / channels / rate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    @Before
    public void setUp() {
        App.curDir = tmp.getRoot().getPath();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(SoundRecorder activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void recordPauseResumeStopWritesTheToneAsWav() throws Exception {
        Tone tone = new Tone(8000, 1);
        ShadowAudioRecord.setSource(tone);
        long t0 = System.currentTimeMillis();
        SoundRecorder activity = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        idle(0);
        System.err.println("T setup " + (System.currentTimeMillis() - t0));
        click(activity, R.id.recordButton);
        System.err.println("T rec " + (System.currentTimeMillis() - t0));
        Thread.sleep(1000);
        idle(100);
        // a level of 16000 lights the meter's LEDs 0 to 5
        LinearLayout meter = activity.findViewById(R.id.vumeter_layout_top);
        assertEquals(Color.YELLOW, ((ColorDrawable) meter.getChildAt(5).getBackground()).getColor());
        assertEquals(Color.DKGRAY, ((ColorDrawable) meter.getChildAt(6).getBackground()).getColor());
        idle(400);
        TextView timer = activity.findViewById(R.id.timerView);
        assertEquals("00:00:01", timer.getText().toString());
        Thread.sleep(600);

        click(activity, R.id.recordButton); // pause
        assertEquals(4, activity.mRecorder.state());
        Thread.sleep(1600);
        click(activity, R.id.recordButton); // go on
        Thread.sleep(1600);
        click(activity, R.id.stopButton);
        assertEquals(3, activity.mRecorder.state());

        System.err.println("T stopped " + (System.currentTimeMillis() - t0));
        File[] files = tmp.getRoot().listFiles((dir, name) -> name.endsWith(".wav"));
        assertEquals(1, files.length);
        SoundFile take = SoundFile.create(files[0].getPath(), tmp.newFolder().getPath(), null, null);
        assertEquals(8000, take.getSampleRate());
        assertEquals(1, take.getChannels());
        assertEquals(16, take.getBitDepth());
        System.err.println("T read " + (System.currentTimeMillis() - t0));
        // all that the microphone gave, at least 3.2 s: the pause left out
        int frames = take.getFileFrames();
        assertEquals(tone.n, frames);
        assertTrue("frames " + frames, frames > 3.2 * 8000);
        assertEquals(String.format("00:00:%02d", (frames + 7999) / 8000), timer.getText().toString());
        // the tone: 880 sign changes a second
        float[] second = new float[8000];
        take.ReadFileData(second, 4000, 8000, -1, 0);
        int changes = 0;
        for (int i = 1; i < second.length; i++)
            if ((second[i] >= 0) != (second[i - 1] >= 0)) changes++;
        assertTrue("changes " + changes, Math.abs(changes - 880) < 10);
    }
}
