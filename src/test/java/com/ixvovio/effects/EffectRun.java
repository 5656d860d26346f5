/*
 * Writes given samples into a 16-bit WAV, opens it through SoundFile the way the editor does, and
 * reads every frame back as floats, so a test can compare an effect's output with its input.
 * Samples are interleaved by channel in both directions, and open must come before samples.
 */
package com.ixvovio.effects;

import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;

/** Makes 16-bit WAVs of given samples, opens them as the editor does, and reads samples back. */
public final class EffectRun {
    private EffectRun() {}

    public static SoundFile open(File dir, String name, float[] samples, int channels, int rate) throws Exception {
        File wav = new File(dir, name);
        WavWriter writer = new WavWriter(wav.getPath(), rate, channels, 16);
        writer.createWaveFile();
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Scales to 16-bit and clamps: 0.5 gives 16384, while 1.0 rounds to 32768 and is held
            // at 32767.
            int v = Math.max(-32768, Math.min(32767, Math.round(samples[i] * 32768)));
            // Low byte first, then high byte, as WAV PCM is stored.
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        writer.write(pcm, 0, pcm.length);
        writer.closeWaveFile();
        return SoundFile.create(wav.getPath(), dir.getPath(), null, null);
    }

    /** All frames of the file, interleaved. */
    public static float[] samples(SoundFile sound) throws Exception {
        // One float per channel per frame, e.g. 8000 stereo frames give 16000 values.
        float[] out = new float[sound.getFileFrames() * sound.getChannels()];
        sound.ReadFileData(out, 0, sound.getFileFrames(), -1, 0);
        return out;
    }
}
