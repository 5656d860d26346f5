/*
 * Writes an 8000 Hz mono 16-bit WAV whose 64 frames each hold their own index in the low byte. It
 * then reads eight one-frame blocks listed out of frame order and checks that the output follows
 * the list order.
 */
package com.ixvovio.sounds;

import static org.junit.Assert.assertArrayEquals;

import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Blocks in any order are each read from their own frames (EffectReverse interleaves such lists). */
@RunWith(RobolectricTestRunner.class)
public class WavReaderBlocksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void blocksOutOfOrderAreReadFromTheirOwnFrames() throws Exception {
        File f = new File(tmp.getRoot(), "ramp.wav");
        WavWriter w = new WavWriter(f.getPath(), 8000, 1, 16);
        w.createWaveFile();
        byte[] pcm = new byte[128];   // the reader takes files from 128 bytes
        for (int i = 0; i < 64; i++) pcm[2 * i] = (byte) i;
        w.write(pcm, 0, pcm.length);
        w.closeWaveFile();

        Blocks blocks = new Blocks(16);
        int[] order = {0, 7, 1, 6, 2, 5, 3, 4};
        for (int frame : order) blocks.add(new Block(frame, 1));
        WavReader reader = new WavReader(f);
        reader.Open();
        byte[] data = new byte[16];
        reader.ReadFileByteChannel(data, blocks, -1, 0);
        short[] got = new short[8];
        // Each frame takes two bytes, low byte first, so data[2 * i] holds the frame number of the
        // i-th listed block: the second block, frame 7, puts 7 in data[2].
        for (int i = 0; i < 8; i++) got[i] = data[2 * i];
        assertArrayEquals(new short[]{0, 7, 1, 6, 2, 5, 3, 4}, got);
    }
}
