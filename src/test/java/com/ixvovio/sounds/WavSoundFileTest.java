package com.ixvovio.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixvovio.sounds.wav.WavWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** A WAV written by WavWriter opens through SoundFile.create (SoundFactory → WavSoundFile → WavReader) in place. */
@RunWith(RobolectricTestRunner.class)
public class WavSoundFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wavOpensInPlaceWithItsFormatAndSamples() throws Exception {
        File wav = new File(tmp.getRoot(), "tone.WAV");
        WavWriter writer = new WavWriter(wav.getPath(), 22050, 2, 16);
        writer.createWaveFile();
        byte[] pcm = new byte[1000 * 4];
        for (int i = 0; i < 1000; i++) {
            short left = (short) (i * 30), right = (short) -i;
            pcm[4 * i] = (byte) left;
            pcm[4 * i + 1] = (byte) (left >> 8);
            pcm[4 * i + 2] = (byte) right;
            pcm[4 * i + 3] = (byte) (right >> 8);
        }
        writer.write(pcm, 0, pcm.length);
        writer.closeWaveFile();

        SoundFile sound = SoundFile.create(wav.getPath(), tmp.getRoot().getPath(), null, null);
        assertNotNull(sound);
        assertEquals(22050, sound.getSampleRate());
        assertEquals(2, sound.getChannels());
        assertEquals(16, sound.getBitDepth());
        assertEquals(1000, sound.getFileFrames());

        byte[] frames = new byte[10 * 4];
        sound.ReadFileData(frames, 500, 10, -1, 0);
        assertEquals((short) 15000, (short) ((frames[1] << 8) | (frames[0] & 0xff)));
        assertEquals((short) -500, (short) ((frames[3] << 8) | (frames[2] & 0xff)));
    }
}
