/*
 * Each test gets a fresh one-second stereo 44.1 kHz 16-bit WAV from makeWav. The WAV is turned
 * into another format, either by one of the program's encoders fed from the WAV's SoundFile or by
 * running ffmpeg as a process. The result goes to assertOpens, which reopens it through
 * SoundFile.create and checks rate, channels, bit depth and length. It then counts zero crossings
 * per channel through a block listener. Tests that run ffmpeg fail when it cannot be started.
 */
package com.ixvovio.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixvovio.sounds.aac.FaacEncoder;
import com.ixvovio.sounds.flac.FlacEncoder;
import com.ixvovio.sounds.mp3.MP3Encoder;
import com.ixvovio.sounds.ogg.VorbisEncoder;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

/**
 * Each format opens through SoundFile.create (SoundFactory, the format's SoundFile and its native
 * decoder) with its rate, channels, length and tone; the program's encoders write from a WAV
 * SoundFile as the export tasks drive them. Inputs: a WAV by WavWriter (440 Hz left, 880 Hz right),
 * the other formats by the program's encoders or Debian's ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundFormatsTest {
    /**
     * A new root per test holds the WAV, the outputs and every folder from newFolder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File wav;
    private SoundFile source;

    @Before
    public void makeWav() throws IOException {
        wav = new File(tmp.getRoot(), "tone.wav");
        WavWriter writer = new WavWriter(wav.getPath(), 44100, 2, 16);
        writer.createWaveFile();
        // One second at 4 bytes a frame: 2 channels of 2 bytes each.
        byte[] pcm = new byte[44100 * 4];
        for (int i = 0; i < 44100; i++) {
            for (int ch = 0; ch < 2; ch++) {
                // ch + 1 doubles the frequency, so channel 0 gets 440 Hz and channel 1 gets 880
                // Hz.
                short v = (short) (16000 * Math.sin(2 * Math.PI * 440 * (ch + 1) * i / 44100));
                // Little-endian: 0x1234 is stored as 0x34 then 0x12.
                pcm[4 * i + 2 * ch] = (byte) v;
                pcm[4 * i + 2 * ch + 1] = (byte) (v >> 8);
            }
        }
        writer.write(pcm, 0, pcm.length);
        writer.closeWaveFile();
        // The encoder tests read from this SoundFile.
        source = SoundFile.create(wav.getPath(), tmp.getRoot().getPath(), null, null);
    }

    private File ffmpeg(String name, String... codec) throws Exception {
        File out = new File(tmp.getRoot(), name);
        // Five head entries, the codec arguments, then the output path. With no codec arguments
        // there are 6 entries and ffmpeg picks the format from the file's extension.
        String[] cmd = new String[6 + codec.length];
        String[] head = {"ffmpeg", "-v", "error", "-i", wav.getPath()};
        System.arraycopy(head, 0, cmd, 0, 5);
        System.arraycopy(codec, 0, cmd, 5, codec.length);
        cmd[cmd.length - 1] = out.getPath();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output and errors share one stream, which is read to its end before waitFor, so the pipe
        // cannot fill and block the process.
        String log = new String(p.getInputStream().readAllBytes());
        // The collected log becomes the assertion message when ffmpeg exits non-zero.
        assertEquals(log, 0, p.waitFor());
        return out;
    }

    /** opens the file and checks its format, its length within 5% and 440/880 Hz in its channels */
    private SoundFile assertOpens(File file, int rate, int bits) throws IOException {
        SoundFile sound = SoundFile.create(file.getPath(), tmp.newFolder().getPath(), null, null);
        assertNotNull(file.getName(), sound);
        assertEquals(rate, sound.getSampleRate());
        assertEquals(2, sound.getChannels());
        assertEquals(bits, sound.getBitDepth());
        // One second within 5%: ±2205 frames at 44100 Hz, ±2400 at 48000.
        assertEquals(rate, sound.getFileFrames(), rate * 0.05);

        // zero crossings of each channel over its middle (codecs pad the ends)
        int frames = sound.getFileFrames(), from = frames / 10, to = frames - frames / 10;
        int[] crossings = new int[2];
        float[] last = new float[2];
        sound.setReadFloatBlockListener((block, fblock, bytes, frame, total, bytesPerSample, frameBytes, n) -> {
            // Converts the block's bytes into floats in fblock, interleaved as left, right.
            WavReader.byte2f_array(bytesPerSample, block, bytes, fblock, 0);
            for (int i = 0; i < bytes / bytesPerSample; i++) {
                // i / 2 is the frame within the block and i % 2 its channel.
                int f = frame + i / 2, ch = i % 2;
                if (f > from && f < to && (last[ch] < 0) != (fblock[i] < 0)) crossings[ch]++;
                // last carries over between blocks, so a sign change at a block boundary is still
                // counted.
                last[ch] = fblock[i];
            }
            return true;
        });
        // Reads every block through the listener and must report success.
        assertTrue(sound.ReadFileFloatBlocks(sound.getBlocks()));
        double seconds = (to - from) / (double) rate;
        // Two crossings per cycle, e.g. 0.8 s of 440 Hz gives 704 crossings, and 704 / 2 / 0.8 =
        // 440; 3% is allowed.
        assertEquals(440, crossings[0] / 2.0 / seconds, 440 * 0.03);
        assertEquals(880, crossings[1] / 2.0 / seconds, 880 * 0.03);
        return sound;
    }

    @Test
    public void mp3EncoderOutputOpens() throws IOException {
        File mp3 = new File(tmp.getRoot(), "out.mp3");
        // Encodes the whole source, from frame 0 to its last frame.
        MP3Encoder encoder = new MP3Encoder(source, mp3, 0, source.getFileFrames(), false);
        assertTrue(encoder.Initialize(44100, 2, 3, 0, 0, 128));   // CBR 128 kbit/s
        assertTrue(encoder.Encode());
        // Cleanup comes before the output is reopened.
        encoder.Cleanup();
        assertOpens(mp3, 44100, 16);
    }

    @Test
    public void vorbisEncoderOutputOpens() throws IOException {
        File ogg = new File(tmp.getRoot(), "out.ogg");
        VorbisEncoder encoder = new VorbisEncoder(source, 0, source.getFileFrames(), false);
        assertTrue(encoder.Initialize(ogg, 2, 44100, 5));   // (channels, rate) as VorbisEncodeTask passes them
        assertTrue(encoder.Encode());
        // Closed before the output is reopened.
        encoder.Close();
        assertOpens(ogg, 44100, 16);
    }

    @Test
    public void flacEncoderOutputOpensLossless() throws IOException {
        File flac = new File(tmp.getRoot(), "out.flac");
        FlacEncoder encoder = new FlacEncoder(source, flac, 0, source.getFileFrames(), false, 2);
        assertTrue(encoder.Initialize(5));
        assertTrue(encoder.Encode());
        encoder.Close();
        SoundFile sound = assertOpens(flac, 44100, 16);
        // Lossless, so the length must be exact rather than within 5%.
        assertEquals(44100, sound.getFileFrames());
        // 100 frames of 4 bytes each, taken from frame 30000 of both files.
        byte[] a = new byte[400], b = new byte[400];
        sound.ReadFileData(a, 30000, 100, -1, 0);
        source.ReadFileData(b, 30000, 100, -1, 0);
        // ISO-8859-1 maps each byte to one char, so equal strings mean identical bytes.
        assertEquals(new String(a, java.nio.charset.StandardCharsets.ISO_8859_1), new String(b, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /** from a 24-bit WAV: the encoder takes 16-bit samples */
    @Test
    public void aacEncoderOutputOpens() throws Exception {
        // ffmpeg's pcm_s24le makes a 24-bit WAV of the same tone.
        SoundFile source = SoundFile.create(ffmpeg("tone24.wav", "-c:a", "pcm_s24le").getPath(), tmp.getRoot().getPath(), null, null);
        assertEquals(24, source.getBitDepth());
        File aac = new File(tmp.getRoot(), "out.aac");
        FaacEncoder encoder = new FaacEncoder(source, aac, 0, source.getFileFrames(), false);
        assertTrue(encoder.Initialize(44100, 2, 100, true, 0));
        assertTrue(encoder.Encode());
        encoder.Close();
        assertOpens(aac, 44100, 16);
    }

    @Test
    public void opusOpensAt48k() throws Exception {
        // The output is checked at 48000 Hz, so its length must be about 48000 frames.
        assertOpens(ffmpeg("tone.opus", "-c:a", "libopus"), 48000, 16);
    }

    @Test
    public void wavPackOpens() throws Exception {
        // No codec is named, so ffmpeg uses its default for .wv.
        assertOpens(ffmpeg("tone.wv"), 44100, 16);
    }

    @Test
    public void aiffOpensThroughLibsndfile() throws Exception {
        assertOpens(ffmpeg("tone.aiff"), 44100, 16);
    }

    @Test
    public void m4aOpens() throws Exception {
        assertOpens(ffmpeg("tone.m4a", "-c:a", "aac"), 44100, 16);
    }

    /** FfmpegSoundFile writes a 24-bit source as 3 bytes a sample, not the 4 of the floats it got */
    @Test
    public void m4a24BitAlacOpensAs24Bit() throws Exception {
        // ALAC from 32-bit planar input must still open as 24-bit.
        assertOpens(ffmpeg("tone24.m4a", "-c:a", "alac", "-sample_fmt", "s32p"), 44100, 24);
    }

    /** a WAV that WavReader can't read (float samples) goes to the libsndfile decoder */
    @Test
    public void floatWavOpensThroughLibsndfile() throws Exception {
        // Upper-case extension and 32-bit float samples.
        File floatWav = ffmpeg("float.WAV", "-c:a", "pcm_f32le");
        // The factory picks the decoder from the path before anything is read.
        assertTrue(SoundFactory.getFactoryForFile(floatWav.getPath()).create() instanceof com.ixvovio.sounds.snd.SndfSoundFile);
        // The float samples open with a bit depth of 32.
        assertOpens(floatWav, 44100, 32);
    }
}
