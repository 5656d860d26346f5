/*
 * Boosts one equalizer band and checks that only tones near it are raised. For each of three
 * tones, a fresh Equalizer processes a one-second stereo sine through processSimpleMono in fixed
 * blocks, with only channel 0 enabled. The tone's gain is then read as the level of channel 0
 * against the untouched channel 1.
 */
package com.ixvovio.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The equalizer's hooks as EffectSimpleMono.processPass and doReadBlock call them, block by block. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    @Test
    public void aBandAtPlus12DbRaisesThatBandOnlyOnTheEnabledChannel() {
        int rate = 44100, channels = 2, block = 16384;
        double[] level = new double[3];
        double[] hz = {2000, 250, 8000};
        for (int t = 0; t < hz.length; t++) {
            // A new instance for each tone, so nothing set up while processing one tone is reused
            // for the next.
            Equalizer eq = new Equalizer(null, null);
            eq.mChannels = channels;
            eq.mSampleRate = rate;
            eq.mBands[7] = 12;   // slider 7: the 2 kHz band
            assertTrue(eq.newSimpleMono(0));
            assertTrue(eq.newSimpleMono(1));
            // One second is 44100 stereo frames, or 88200 samples. That gives five full blocks of
            // 16384 and a last block of 6280.
            float[] s = Tones.sine(hz[t], rate, rate, channels, 0.1);
            for (int pos = 0; pos < s.length; pos += block) {
                // buf is always a whole block long and n counts the valid samples. The rest of the
                // last block stays zero and is not copied back.
                float[] buf = new float[block];
                int n = Math.min(block, s.length - pos);
                System.arraycopy(s, pos, buf, 0, n);
                assertTrue(eq.processSimpleMono(buf, n, 0));   // channel 1 is disabled
                System.arraycopy(buf, 0, s, pos, n);
            }
            eq.close();
            // The ratio of processed to dry RMS in dB. A 12 dB boost makes channel 0 about 3.98
            // times channel 1, and 20·log10(3.98) ≈ 12.
            level[t] = 20 * Math.log10(rms(s, channels, 0) / rms(s, channels, 1));
        }
        assertEquals(12, level[0], 0.5);
        assertEquals(0, level[1], 0.5);
        assertEquals(0, level[2], 0.5);
    }

    static double rms(float[] s, int channels, int ch) {
        double sum = 0;
        int n = 0;
        // Starts at frame 4410, skipping the first 100 ms of filter settling. It then steps by
        // channels to stay on one channel, and n counts the frames read.
        for (int i = 4410 * channels + ch; i < s.length; i += channels, n++) sum += s[i] * s[i];
        return Math.sqrt(sum / n);
    }
}
