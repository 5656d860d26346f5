/*
 * Profiles noise on channel CH of a stereo signal, then reduces noise in a second signal with the
 * same single NoiseReduction instance. The profile pass runs setParameters, setProfile(true) and
 * initProcess, feeds one second of Gaussian noise through processProfile, and ends with
 * finishTrackStatistics. The reduction pass repeats the setup with setProfile(false). It feeds two
 * seconds of fresh noise, with a 1 kHz tone added in the second half, through process, and appends
 * processFinish's tail. Output is one sample per frame of CH alone. It must match the frame count,
 * lower the noise by about 18 dB and keep the tone's level within 10%.
 */
package com.ixvovio.effects.noise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixvovio.effects.Tones;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/**
 * Noise reduction as EffectNoiseReduction drives it on a stereo file with only channel 1 enabled: the
 * profile from a noise-only part, then the reduction over noise with a tone in its second half.
 */
@RunWith(RobolectricTestRunner.class)
public class NoiseReductionTest {
    /**
     * BLOCK counts samples: 16384 frames of two channels. CH is the only channel processed.
     */
    static final int RATE = 44100, CHANNELS = 2, CH = 1, BLOCK = 16384 * CHANNELS;

    @Test
    public void theProfiledNoiseIsLoweredAndTheToneKept() {
        // A fixed seed makes both noise signals the same on every run.
        Random random = new Random(1);
        float[] noise = new float[RATE * CHANNELS];
        for (int i = 0; i < noise.length; i++) noise[i] = (float) (random.nextGaussian() * 0.05);
        int frames = RATE * 2;
        float[] mix = new float[frames * CHANNELS];
        float[] tone = Tones.sine(1000, RATE, frames, CHANNELS, 0.5);
        for (int i = 0; i < mix.length; i++)
            mix[i] = (float) (random.nextGaussian() * 0.05) + (i >= mix.length / 2 ? tone[i] : 0);

        NoiseReduction nr = new NoiseReduction();
        assertTrue(nr.init());
        // The same parameters are set again before the reduction pass.
        nr.setParameters(6, 18, 0.02, 0.1, 150, false, RATE);
        nr.setProfile(true);
        nr.initProcess();
        for (int pos = 0; pos < noise.length; pos += BLOCK) {
            float[] buf = new float[BLOCK];
            int n = Math.min(BLOCK, noise.length - pos);
            System.arraycopy(noise, pos, buf, 0, n);
            nr.processProfile(buf, n, CH, CHANNELS);
        }
        nr.finishTrackStatistics();

        nr.setParameters(6, 18, 0.02, 0.1, 150, false, RATE);
        nr.setProfile(false);
        nr.initProcess();
        // Room for one float per frame, since the output holds CH alone.
        float[] out = new float[frames + 1];
        int outLen = 0;
        for (int pos = 0; pos < mix.length; pos += BLOCK) {
            float[] buf = new float[BLOCK];
            int n = Math.min(BLOCK, mix.length - pos);
            System.arraycopy(mix, pos, buf, 0, n);
            // got holds output for channel CH only, and its length can differ from n / CHANNELS
            // for a given block.
            float[] got = nr.process(buf, n, CH, CHANNELS);
            assertNotNull(got);
            System.arraycopy(got, 0, out, outLen, got.length);
            outLen += got.length;
        }
        float[] tail = nr.processFinish();
        System.arraycopy(tail, 0, out, outLen, tail.length);
        outLen += tail.length;
        nr.close();

        // 88200 frames in, 88200 mono samples out once the tail is added.
        assertEquals(frames, outLen);
        // Frames 11025 to 33075 lie in the noise-only first half. The input is read with stride 2
        // on CH, the output with stride 1.
        double noiseIn = rms(mix, CHANNELS, CH, RATE / 4, RATE * 3 / 4);
        double noiseOut = rms(out, 1, 0, RATE / 4, RATE * 3 / 4);
        double reduced = noiseIn * Math.pow(10, -18 / 20.0);   // the noise gain, 18 dB
        // -18 dB is a factor of about 0.126, accepted within 20%.
        assertEquals(reduced, noiseOut, reduced * 0.2);
        // Frames 55125 to 77175 lie in the half that carries the tone.
        double toneIn = rms(mix, CHANNELS, CH, RATE * 5 / 4, RATE * 7 / 4);
        double toneOut = rms(out, 1, 0, RATE * 5 / 4, RATE * 7 / 4);
        assertEquals(toneIn, toneOut, toneIn * 0.1);
    }

    static double rms(float[] s, int channels, int ch, int from, int to) {
        double sum = 0;
        // Indexing with i·channels + ch lets one helper read both the interleaved input and the
        // mono output.
        for (int i = from; i < to; i++) sum += s[i * channels + ch] * s[i * channels + ch];
        return Math.sqrt(sum / (to - from));
    }
}
