/*
 * Raises a two-second stereo 440 Hz sine by 12 semitones with one SoundTouch instance. The sine is
 * fed in interleaved blocks of 8192 frames, and whatever each process call returns is appended,
 * followed by flush's tail. The output should keep the input's length within 3% and measure 880 Hz
 * on both channels.
 */
package com.ixvovio.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change pitch as EffectChangePitch drives SoundTouch: one interleaved instance, block by block, then flush. */
@RunWith(RobolectricTestRunner.class)
public class SoundTouchTest {
    @Test
    public void twelveSemitonesUpDoublesTheFrequencyAndKeepsTheLength() {
        int rate = 44100, channels = 2, frames = rate * 2, block = 8192;
        float[] in = Tones.sine(440, rate, frames, channels, 0.5);
        SoundTouch st = new SoundTouch();
        // init comes first, then channels, pitch and rate are set before the first process call.
        st.init();
        st.setChannels(channels);
        st.setPitchSemiTones(12);
        st.setSampleRate(rate);
        // Each process call can return more or fewer samples than it was given, so the output gets
        // twice the input's room.
        float[] out = new float[in.length * 2];
        int outLen = 0;
        float[] buf = new float[block * channels];
        for (int pos = 0; pos < frames; pos += block) {
            int n = Math.min(block, frames - pos);
            // pos counts frames, so the sample offset is pos·channels. 88200 frames make ten
            // blocks of 8192 and a last one of 6280.
            System.arraycopy(in, pos * channels, buf, 0, n * channels);
            float[] got = st.process(buf, n, channels);
            assertNotNull(got);
            System.arraycopy(got, 0, out, outLen, got.length);
            outLen += got.length;
        }
        // flush returns the samples still held inside after the last block.
        float[] tail = st.flush(channels);
        System.arraycopy(tail, 0, out, outLen, tail.length);
        outLen += tail.length;
        st.close();

        // 3% of 88200 frames is 2646 frames.
        assertEquals(frames, outLen / channels, frames * 0.03);
        for (int ch = 0; ch < channels; ch++)
            assertEquals(880, Tones.frequency(out, channels, ch, rate / 4, rate * 3 / 2, rate), 8);
    }
}
