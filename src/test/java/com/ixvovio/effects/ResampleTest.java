/*
 * Resamples a one-second stereo 440 Hz sine from 44100 to 22050 Hz with ResampleConvert, one block
 * at a time, as a paste conversion does. Each block goes in and comes back through the same
 * ConvertParameters, and isEnd is set only on the last block. The output should have half the
 * input's frames, within 2, and still measure 440 Hz on each channel.
 */
package com.ixvovio.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvovio.sounds.edit_operations.paste_convert.ConvertParameters;
import com.ixvovio.sounds.edit_operations.paste_convert.ConvertPaste;
import com.ixvovio.sounds.edit_operations.paste_convert.ResampleConvert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A stereo 44100 Hz clipboard pasted into a 22050 Hz file: PasteBase's ResampleConvert, block by block. */
@RunWith(RobolectricTestRunner.class)
public class ResampleTest {
    @Test
    public void halvingTheRateHalvesTheFramesAndKeepsTheTone() {
        int rate = 44100, channels = 2, frames = rate, block = 16384;
        float[] in = Tones.sine(440, rate, frames, channels, 0.5);
        ConvertPaste chain = new ConvertPaste(block);
        ResampleConvert resample = new ResampleConvert(channels, 22050.0 / rate);
        chain.add(resample);
        assertTrue(resample.init());

        // 44100 floats is exactly 22050 stereo frames. If the resampler returned more than that,
        // the copy below would throw.
        float[] out = new float[frames];
        int outLen = 0;
        ConvertParameters p = new ConvertParameters();
        for (int pos = 0; pos < in.length; pos += block) {
            int n = Math.min(block, in.length - pos);
            // The result is read back from p's buffer and count after execute, so each block
            // starts from a fresh block-sized buffer.
            p.workingFloatbuff = new float[block];
            System.arraycopy(in, pos, p.workingFloatbuff, 0, n);
            p.workingFloatReadCount = n;
            // 88200 samples make five blocks of 16384 and a last block of 6280, the only one
            // marked as the end.
            p.isEnd = pos + n == in.length;
            assertTrue(resample.execute(p));
            System.arraycopy(p.workingFloatbuff, 0, out, outLen, p.workingFloatReadCount);
            outLen += p.workingFloatReadCount;
        }

        // outLen counts samples, so dividing by channels gives frames, which should be 22050.
        assertEquals(frames / 2, outLen / channels, 2);
        // Frequency is measured at the new rate, skipping 1000 frames at each end where the
        // resampler's edges fall.
        for (int ch = 0; ch < channels; ch++)
            assertEquals(440, Tones.frequency(out, channels, ch, 1000, outLen / channels - 1000, 22050), 2);
    }
}
