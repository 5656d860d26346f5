package com.ixvovio.export;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.ixvovio.EditActivity;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the editor on a file as the browser does (data file://path, billing stand-in bound,
 * storage granted), waits for its tasks, makes tone WAVs and decodes files back with the
 * program's own decoders.
 */
public final class EditorRun {
    private EditorRun() {}

    public static EditActivity open(File file) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new PlayBillingStandIn());
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);   // the disk: 4 GB free
        Intent intent = new Intent(app, EditActivity.class).setData(Uri.fromFile(file));
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        waitFor(() -> editor.getSoundFile() != null);
        idle(200);
        return editor;
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** runs the main looper until the condition holds (background tasks post their ends to it) */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(20);
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** a 16-bit WAV: channel c is a sine of freqs[c] Hz */
    public static File tone(File dir, String name, int rate, double seconds, double... freqs) throws Exception {
        File wav = new File(dir, name);
        int frames = (int) (rate * seconds), channels = freqs.length;
        WavWriter writer = new WavWriter(wav.getPath(), rate, channels, 16);
        writer.createWaveFile();
        byte[] pcm = new byte[frames * channels * 2];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                short v = (short) (12000 * Math.sin(2 * Math.PI * freqs[c] * i / rate));
                pcm[2 * (i * channels + c)] = (byte) v;
                pcm[2 * (i * channels + c) + 1] = (byte) (v >> 8);
            }
        }
        writer.write(pcm, 0, pcm.length);
        writer.closeWaveFile();
        return wav;
    }

    public static SoundFile decode(File file, File tempDir) throws Exception {
        SoundFile sound = SoundFile.create(file.getPath(), tempDir.getPath(), null, null);
        assertNotNull(file.getName(), sound);
        return sound;
    }

    /** all frames of the sound, interleaved, in -1..1 */
    public static float[] samples(SoundFile sound) throws Exception {
        float[] out = new float[sound.getFileFrames() * sound.getChannels()];
        sound.ReadFileData(out, 0, sound.getFileFrames(), -1, 0);
        return out;
    }

    /** the tone of one channel from its zero crossings over the middle 80% (codecs pad the ends) */
    public static double frequency(SoundFile sound, int channel) throws Exception {
        float[] s = samples(sound);
        int channels = sound.getChannels(), frames = sound.getFileFrames();
        int from = frames / 10, to = frames - frames / 10, crossings = 0;
        for (int i = from + 1; i < to; i++) {
            if ((s[(i - 1) * channels + channel] < 0) != (s[i * channels + channel] < 0)) crossings++;
        }
        return crossings / 2.0 / ((to - from) / (double) sound.getSampleRate());
    }
}
