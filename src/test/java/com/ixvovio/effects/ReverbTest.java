/*
 * Feeds a unit impulse on the left channel of one second of silent stereo through Reverb.process,
 * block by block. The reverb uses the settings a new instance starts with. The test checks that
 * the dry impulse survives at -1 dB on the left. On both channels, energy must be positive and
 * strictly falling over four 50 ms windows, and the rest from 500 ms on must be below a hundredth
 * of the last window.
 */
package com.ixvovio.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reverb as Reverb.newSimple and processSimple drive it: the dialog's defaults, two channels, block by block. */
@RunWith(RobolectricTestRunner.class)
public class ReverbTest {
    @Test
    public void anImpulseLeavesADecayingTailOnBothChannels() {
        int rate = 44100, block = 16384, frames = rate;
        Reverb r = new Reverb(null, null);
        // Every setting passed to init is the new instance's own field value, so the defaults are
        // what is tested.
        assertTrue(r.init(rate, r.mRoomSize, r.mDelay, r.mReverberance, r.mHfDamping, r.mToneLow, r.mToneHigh,
                r.mWetGain, r.mDryGain, r.mStereoWidth, r.mWetOnly, true, block));
        float[] left = new float[frames], right = new float[frames];
        // The right channel starts silent, so any energy it shows later has come out of the
        // reverb.
        left[0] = 1;
        for (int pos = 0; pos < frames; pos += block) {
            int n = Math.min(block, frames - pos);
            // process works in place on the two buffers for n samples, so results are copied back
            // from l and rr.
            float[] l = new float[block], rr = new float[block];
            System.arraycopy(left, pos, l, 0, n);
            System.arraycopy(right, pos, rr, 0, n);
            r.process(l, rr, n);
            System.arraycopy(l, 0, left, pos, n);
            System.arraycopy(rr, 0, right, pos, n);
        }
        r.close();

        assertEquals(Math.pow(10, -1 / 20.0), left[0], 1e-3);   // the dry impulse at -1 dB
        for (float[] ch : new float[][]{left, right}) {
            double previous = Double.MAX_VALUE;
            for (int w = 0; w < 4; w++) {   // 50 ms windows from 100 ms on
                // With rate/10 = 4410 and rate/20 = 2205, the windows run from 4410–6615 up to
                // 11025–13230.
                double e = energy(ch, rate / 10 + w * rate / 20, rate / 10 + (w + 1) * rate / 20);
                assertTrue("window " + w + ": " + e, e > 0 && e < previous);
                previous = e;
            }
            // The tail from frame 22050 to 44100 must be nearly gone compared with the last
            // window.
            assertTrue(energy(ch, rate / 2, frames) < previous / 100);
        }
    }

    static double energy(float[] s, int from, int to) {
        double e = 0;
        for (int i = from; i < to; i++) e += s[i] * s[i];
        return e;
    }
}
