package com.ixvovio.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixvovio.sounds.SoundFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The effects that run without a dialog, applied to a selection as EditActivity applies them. */
@RunWith(RobolectricTestRunner.class)
public class PlainEffectsTest {
    private static final float Q = 2f / 32768;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** frames of a ramp on channel 0 and its negative half on channel 1 */
    private static float[] ramp(int frames, int channels) {
        float[] s = new float[frames * channels];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                s[i * channels + c] = (c == 0 ? 0.5f : -0.25f) * (i + 1) / frames;
            }
        }
        return s;
    }

    private SoundFile open(float[] s, int channels) throws Exception {
        return EffectRun.open(tmp.getRoot(), "in.wav", s, channels, 8000);
    }

    @Test
    public void fadeInRampsTheSelectionUpFromSilence() throws Exception {
        float[] in = new float[4000];
        java.util.Arrays.fill(in, 0.5f);
        SoundFile sound = open(in, 1);
        assertTrue(EffectRun.apply(new FadeIn(activity, tmp.getRoot().getPath()), sound, 1000, 2000));
        float[] out = EffectRun.samples(sound);
        assertEquals(0.5f, out[999], Q);
        assertEquals(0f, out[1000], Q);
        assertEquals(0.25f, out[1500], Q);
        assertEquals(0.5f, out[2000], Q);
        assertEquals(0.5f, out[2001], Q);
    }

    @Test
    public void fadeOutEndsAtSilenceWithoutFlippingTheLastFrame() throws Exception {
        float[] in = new float[4000];
        java.util.Arrays.fill(in, 0.5f);
        SoundFile sound = open(in, 1);
        assertTrue(EffectRun.apply(new FadeOut(activity, tmp.getRoot().getPath()), sound, 0, 3999));
        float[] out = EffectRun.samples(sound);
        assertEquals(0.5f, out[0], Q);
        assertEquals(0.5f * 1999 / 3999, out[2000], Q);
        assertEquals(0f, out[3999], Q);
    }

    @Test
    public void invertNegatesTheSelectionAndUndoRestoresIt() throws Exception {
        float[] in = ramp(3000, 2);
        SoundFile sound = open(in, 2);
        sound.setUndoRedoEnabled(true);
        assertTrue(EffectRun.apply(new Invert(activity, tmp.getRoot().getPath()), sound, 100, 199));
        float[] out = EffectRun.samples(sound);
        assertEquals(in[2 * 99], out[2 * 99], Q);
        assertEquals(-in[2 * 100], out[2 * 100], Q);
        assertEquals(-in[2 * 199 + 1], out[2 * 199 + 1], Q);
        assertEquals(in[2 * 200], out[2 * 200], Q);
        sound.undo();
        assertArrayEquals(in, EffectRun.samples(sound), Q);
    }

    @Test
    public void reverseTurnsTheSelectionAround() throws Exception {
        float[] in = ramp(20000, 1);
        SoundFile sound = open(in, 1);
        assertTrue(EffectRun.apply(new EffectReverse(activity, tmp.getRoot().getPath()), sound, 1000, 18999));
        float[] out = EffectRun.samples(sound);
        assertEquals(in[999], out[999], Q);
        for (int i = 1000; i <= 18999; i += 997) {
            assertEquals("frame " + i, in[18999 - (i - 1000)], out[i], Q);
        }
        assertEquals(in[19000], out[19000], Q);
    }

    @Test
    public void stereoToMonoAveragesTheChannelsOfTheWholeFile() throws Exception {
        float[] in = ramp(3000, 2);
        SoundFile sound = open(in, 2);
        assertTrue(EffectRun.apply(new EffectStereoToMono(activity, tmp.getRoot().getPath()), sound, 10, 20));
        assertEquals(1, sound.getChannels());
        float[] out = EffectRun.samples(sound);
        assertEquals(3000, out.length);
        for (int i = 0; i < 3000; i += 299) {
            assertEquals((in[2 * i] + in[2 * i + 1]) / 2, out[i], Q);
        }
    }

    @Test
    public void monoToStereoCopiesTheChannel() throws Exception {
        float[] in = ramp(3000, 1);
        SoundFile sound = open(in, 1);
        assertTrue(EffectRun.apply(new EffectMonoToStereo(activity, tmp.getRoot().getPath()), sound, 10, 20));
        assertEquals(2, sound.getChannels());
        float[] out = EffectRun.samples(sound);
        assertEquals(6000, out.length);
        for (int i = 0; i < 3000; i += 299) {
            assertEquals(in[i], out[2 * i], Q);
            assertEquals(in[i], out[2 * i + 1], Q);
        }
    }

    @Test
    public void swapChannelsExchangesLeftAndRight() throws Exception {
        float[] in = ramp(3000, 2);
        SoundFile sound = open(in, 2);
        assertTrue(EffectRun.apply(new EffectSwapChannels(activity, tmp.getRoot().getPath()), sound, 10, 20));
        float[] out = EffectRun.samples(sound);
        for (int i = 0; i < 3000; i += 299) {
            assertEquals(in[2 * i + 1], out[2 * i], Q);
            assertEquals(in[2 * i], out[2 * i + 1], Q);
        }
    }
}
