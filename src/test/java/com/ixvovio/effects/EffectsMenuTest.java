/*
 * Each test builds a signal, writes it as in.wav, opens it in the editor, picks one effect by its
 * menu index, sets fields in that effect's dialog and presses OK. It then reads the file back and
 * checks it numerically against the input. The Editor helpers wait for progress dialogs to close,
 * so samples read after ok or press reflect the finished effect. Local helpers combine signals
 * (mix, concat), measure them (peak, level, rms) and reach views inside the open dialog.
 */
package com.ixvovio.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.MinMaxSeekBar;
import com.ixvovio.ui.MinMaxVerticalSeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Each effect from the editor's menus, on a file opened as the browser opens it. */
@RunWith(RobolectricTestRunner.class)
public class EffectsMenuTest {
    /**
     * Two 16-bit steps: the tolerance for a value that has been through the WAV and an effect
     * once.
     */
    private static final float Q = 2f / 32768;
    /**
     * At this rate 8000 frames last one second, which most tests use.
     */
    private static final int RATE = 8000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EditActivity open(float[] samples, int channels) throws Exception {
        return open(samples, channels, RATE);
    }

    /**
     * Each call writes in.wav in the same temporary folder, and Editor.open then reads that path.
     */
    private EditActivity open(float[] samples, int channels, int rate) throws Exception {
        EffectRun.open(tmp.getRoot(), "in.wav", samples, channels, rate);
        return Editor.open(new File(tmp.getRoot(), "in.wav"));
    }

    /**
     * Largest absolute value over indices from to to-1 of an interleaved array; an empty range
     * gives 0.
     */
    private static float peak(float[] s, int from, int to) {
        float p = 0;
        for (int i = from; i < to; i++) p = Math.max(p, Math.abs(s[i]));
        return p;
    }

    /** Amplitude of the hz component of channel 0 of s (mono). */
    static double level(float[] s, double hz, int rate) {
        double c = 0, d = 0;
        for (int i = 0; i < s.length; i++) {
            c += s[i] * Math.cos(2 * Math.PI * hz * i / rate);
            d += s[i] * Math.sin(2 * Math.PI * hz * i / rate);
        }
        return 2 * Math.hypot(c, d) / s.length;
    }

    /**
     * Sums sample by sample; the result has a's length, and b must be at least that long.
     */
    private static float[] mix(float[] a, float[] b) {
        float[] s = a.clone();
        for (int i = 0; i < s.length; i++) s[i] += b[i];
        return s;
    }

    /**
     * First pass sums the lengths, second copies each part in order.
     */
    private static float[] concat(float[]... parts) {
        int n = 0;
        for (float[] p : parts) n += p.length;
        float[] s = new float[n];
        n = 0;
        for (float[] p : parts) {
            System.arraycopy(p, 0, s, n, p.length);
            n += p.length;
        }
        return s;
    }

    /**
     * Looks the id up in the dialog currently shown for the effect.
     */
    private static View view(EditActivity a, int id) {
        return Editor.dialog(a).getDialog().findViewById(id);
    }

    private static void setText(EditActivity a, int id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    /**
     * Positive button; Editor.press waits until the effect's progress has closed.
     */
    private static void ok(EditActivity a) {
        Editor.press(a, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Expected peak 0.25 × 10^(6/20) ≈ 0.499, so a gain of 6 dB was applied once, not once for the
     * preview and again on OK.
     */
    @Test
    public void amplifyRaisesTheLevelAndListenLeavesTheDialogOpen() throws Exception {
        EditActivity a = open(Tones.sine(440, RATE, 8000, 1, 0.25), 1);
        Editor.effect(a, 0);
        setText(a, R.id.etAmplifyAmpl, "6.0");
        Editor.press(a, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(Editor.dialog(a).getDialog().isShowing());
        ok(a);
        float[] out = Editor.samples(a);
        assertEquals(0.25 * Math.pow(10, 6.0 / 20), peak(out, 0, out.length), 0.003);
    }

    /**
     * 4001 frames put frame 2000 exactly half way along the ramp from frame 0 to frame 4000, so it
     * should read 0.5 × 2000/4000 = 0.25.
     */
    @Test
    public void fadeInRampsTheSelectionUpFromSilence() throws Exception {
        float[] in = new float[4001];
        Arrays.fill(in, 0.5f);
        EditActivity a = open(in, 1);
        Editor.effect(a, 1);
        float[] out = Editor.samples(a);
        assertEquals(0f, out[0], Q);
        assertEquals(0.25f, out[2000], Q);
        assertEquals(0.5f, out[4000], Q);
    }

    /**
     * Mirrors the fade in; the last frame must reach 0 rather than come out at another value.
     */
    @Test
    public void fadeOutEndsAtSilenceWithoutFlippingTheLastFrame() throws Exception {
        float[] in = new float[4001];
        Arrays.fill(in, 0.5f);
        EditActivity a = open(in, 1);
        Editor.effect(a, 2);
        float[] out = Editor.samples(a);
        assertEquals(0.5f, out[0], Q);
        assertEquals(0.25f, out[2000], Q);
        assertEquals(0f, out[4000], Q);
    }

    /**
     * The right channel inside the selection must be negated, the frames just outside must be
     * unchanged, and undo must bring back the whole input.
     */
    @Test
    public void invertNegatesTheSelectionAndUndoRestoresIt() throws Exception {
        float[] in = Tones.sine(440, RATE, 8000, 2, 0.5);
        EditActivity a = open(in, 2);
        Editor.select(a, 2000, 5999);
        SoundFile sound = a.getSoundFile();
        // The selection is read back through the screen mapping because it may not land exactly on
        // file frames 2000 and 5999.
        int start = sound.screenFrameToFileFrameWithCorrection(a.getStartScreenPos());
        int end = sound.screenFrameToFileFrameWithCorrection(a.getEndScreenPos());
        Editor.effect(a, 3);
        float[] out = Editor.samples(a);
        assertEquals(in[2 * (start - 1)], out[2 * (start - 1)], Q);
        // Index 2i+1 is the right channel of frame i; a step of 97 spreads the checks over the
        // selection.
        for (int i = start; i <= end; i += 97) assertEquals(-in[2 * i + 1], out[2 * i + 1], Q);
        assertEquals(in[2 * (end + 1)], out[2 * (end + 1)], Q);
        Editor.menu(a, 50); // Edit > Undo
        assertArrayEquals(in, Editor.samples(a), Q);
    }

    /**
     * Input is 4000 tone frames, 8000 silent frames, then 4000 tone frames, all stereo.
     */
    @Test
    public void cutSilenceRefusesAnEmptyDurationAndCutsTheStereoSilence() throws Exception {
        float[] tone = Tones.sine(440, RATE, 4000, 2, 0.5);
        EditActivity a = open(concat(tone, new float[2 * 8000], tone), 2);
        Editor.effect(a, 4);
        setText(a, R.id.edt_duration, "");
        ok(a);
        assertTrue(Editor.dialog(a).getDialog().isShowing());
        assertEquals(a.getString(R.string.cut_silence_dialog_empty_field), ShadowToast.getTextOfLatestToast());
        setText(a, R.id.edt_duration, "0.5");
        ok(a);
        SoundFile sound = a.getSoundFile();
        // 8001 ± 20 frames from 16000 means nearly all 8000 silent frames were cut.
        assertEquals(8001, sound.getFileFrames(), 20);
        float[] out = Editor.samples(a);
        // Index 2 × 4100 is stereo frame 4100, so this checks that the second tone survives at
        // full level.
        assertEquals(0.5f, peak(out, 2 * 4100, out.length), 0.01);
    }

    /**
     * 12384 loud frames + 4000 silent frames reach 16384, then 8000 loud frames follow: 24384
     * frames in all.
     */
    @Test
    public void cutSilenceKeepsTheLoudAudioThatStartsAtABlockBoundary() throws Exception {
        float[] loud = new float[12384];
        Arrays.fill(loud, 0.5f);
        // mono blocks are 16384 frames: the 4000 silent frames end the first block
        EditActivity a = open(concat(loud, new float[4000], Arrays.copyOf(loud, 8000)), 1);
        Editor.effect(a, 4);
        setText(a, R.id.edt_duration, "0.25");
        ok(a);
        // 24384 − 20385 = 3999 frames removed, which is about the silent run, and the loud part
        // after the boundary is kept.
        assertEquals(20385, a.getSoundFile().getFileFrames(), 5);
        float[] out = Editor.samples(a);
        assertEquals(0.5f, peak(out, 12400, out.length), 0.01);
    }

    @Test
    public void stereoToMonoAveragesTheChannels() throws Exception {
        // Mixing with zeros only copies the tone; the loop then fixes the right channel at 0.1.
        float[] in = mix(Tones.sine(440, RATE, 4000, 2, 0.25), new float[8000]);
        for (int i = 1; i < in.length; i += 2) in[i] = 0.1f;
        EditActivity a = open(in, 2);
        Editor.effect(a, 5);
        assertEquals(1, a.getSoundFile().getChannels());
        float[] out = Editor.samples(a);
        assertEquals(4000, out.length);
        // Each mono frame should be (left + 0.1) / 2.
        for (int i = 0; i < 4000; i += 99) assertEquals((in[2 * i] + 0.1f) / 2, out[i], Q);
    }

    /**
     * A rising ramp makes any frame out of place visible; out[i] must equal in[n−1−i].
     */
    @Test
    public void reverseTurnsTheFileAround() throws Exception {
        float[] in = new float[20000];
        for (int i = 0; i < in.length; i++) in[i] = 0.5f * i / in.length;
        EditActivity a = open(in, 1);
        Editor.effect(a, 6);
        float[] out = Editor.samples(a);
        for (int i = 0; i < in.length; i += 997) assertEquals(in[in.length - 1 - i], out[i], Q);
    }

    @Test
    public void levelerRaisesQuietPassagesPassByPass() throws Exception {
        // Runs the dialog's default settings on a quiet 0.05 sine.
        EditActivity a = open(Tones.sine(440, RATE, 8000, 1, 0.05), 1);
        Editor.effect(a, 7);
        ok(a);
        float[] out = Editor.samples(a);
        // two passes (the default) of the 1.2 range below -20 dB
        assertEquals(0.0718, peak(out, 0, out.length), 0.001);
    }

    /**
     * With the slider at zero the output must still be a number and audible, above 0.01.
     */
    @Test
    public void wahwahWithTheResonanceSliderAtItsMinimumGivesSound() throws Exception {
        EditActivity a = open(Tones.sine(440, RATE, 8000, 1, 0.5), 1);
        Editor.effect(a, 8);
        ((MinMaxSeekBar) view(a, R.id.sbWahwahResonance)).setProgress(0);
        ok(a);
        float[] out = Editor.samples(a);
        float p = peak(out, 0, out.length);
        assertFalse(Float.isNaN(p));
        assertTrue(p > 0.01f);
    }

    /**
     * With default settings the output must differ from the input by more than 0.05 somewhere and
     * stay within full scale.
     */
    @Test
    public void phaserChangesTheSoundWithinFullScale() throws Exception {
        float[] in = Tones.sine(440, RATE, 8000, 1, 0.5);
        EditActivity a = open(in, 1);
        Editor.effect(a, 9);
        ok(a);
        float[] out = Editor.samples(a);
        float diff = 0;
        for (int i = 0; i < in.length; i++) diff = Math.max(diff, Math.abs(in[i] - out[i]));
        assertTrue(diff > 0.05f);
        assertTrue(peak(out, 0, out.length) <= 1f);
    }

    /**
     * A dry/wet of 0.0 must leave the file as it was, within Q.
     */
    @Test
    public void phaserAppliesADryWetTypedWithADecimalPoint() throws Exception {
        float[] in = Tones.sine(440, RATE, 8000, 1, 0.5);
        EditActivity a = open(in, 1);
        Editor.effect(a, 9);
        setText(a, R.id.etPhaserDryWet, "0.0"); // all dry
        ok(a);
        assertArrayEquals(in, Editor.samples(a), Q);
    }

    /**
     * 100 Hz and 3000 Hz both make whole cycles in 8000 samples, so level measures each tone
     * separately; both start at 0.2, so a ratio above 2.5 shows the low tone was raised.
     */
    @Test
    public void bassBoostRaisesTheLowToneOverTheHighOne() throws Exception {
        float[] in = mix(Tones.sine(100, RATE, 8000, 1, 0.2), Tones.sine(3000, RATE, 8000, 1, 0.2));
        EditActivity a = open(in, 1);
        Editor.effect(a, 10);
        setText(a, R.id.etBassTreble_Bass, "12");
        setText(a, R.id.etBassTreble_Treble, "0");
        ok(a);
        float[] out = Editor.samples(a);
        double ratio = level(out, 100, RATE) / level(out, 3000, RATE);
        assertTrue("low/high " + ratio, ratio > 2.5);
    }

    /**
     * Clearing a field that held a value must leave the file untouched and the dialog open.
     */
    @Test
    public void bassAndTrebleRefusesOkWhenAFieldIsCleared() throws Exception {
        float[] in = mix(Tones.sine(100, RATE, 8000, 1, 0.2), Tones.sine(3000, RATE, 8000, 1, 0.2));
        EditActivity a = open(in, 1);
        Editor.effect(a, 10);
        setText(a, R.id.etBassTreble_Bass, "12");
        setText(a, R.id.etBassTreble_Bass, "");
        ok(a);
        assertArrayEquals(in, Editor.samples(a), Q);
        assertTrue(Editor.dialog(a).getDialog().isShowing());
    }

    /**
     * A quiet 0.05 tone for two seconds, then a loud 0.9 tone for two seconds: an input ratio of
     * 18.
     */
    @Test
    public void compressorAppliesTheSettingsOfOkNotThoseOfTheLastPreview() throws Exception {
        float[] in = concat(Tones.sine(440, RATE, 16000, 1, 0.05), Tones.sine(440, RATE, 16000, 1, 0.9));
        EditActivity a = open(in, 1);
        Editor.effect(a, 11);
        // The preview runs first with the default threshold, then the threshold moves to −40
        // before OK.
        Editor.press(a, DialogInterface.BUTTON_NEUTRAL);
        ((MinMaxSeekBar) view(a, R.id.sbCompressor_Threshold)).setDoubleValue(-40);
        ok(a);
        float[] out = Editor.samples(a);
        // These ranges are the last half second of each part; a ratio under 7 shows OK used the
        // new threshold.
        double ratio = peak(out, 28000, 32000) / peak(out, 12000, 16000);
        assertTrue("loud/quiet " + ratio, ratio < 7);
    }

    /**
     * 16384 silent frames then 8000 frames at 0.8; the selection 16374..24383 starts 10 frames
     * before the loud part.
     */
    @Test
    public void compressorLeavesNoDipAtALoudStartJustAfterTheSelectionBegins() throws Exception {
        float[] loud = new float[8000];
        Arrays.fill(loud, 0.8f);
        // the selection takes the last few frames of the first 16384-frame block, then the loud part
        EditActivity a = open(concat(new float[16384], loud), 1);
        Editor.select(a, 16374, 24383);
        Editor.effect(a, 11);
        ok(a);
        float[] out = Editor.samples(a);
        float steady = out[24000];
        // Every 50th loud frame must stay above 95% of the level at frame 24000.
        for (int i = 16384; i < 24384; i += 50) assertTrue("frame " + i + ": " + out[i] + " < " + steady, out[i] > 0.95f * steady);
    }

    /**
     * Ten seconds of stereo silence at 44100 Hz, with 1000 frames of a 1 kHz tone at frame 4000.
     */
    @Test
    public void echoOnTheWholeOfALongerStereoFileRepeatsTheSoundAfterTheDelayAtTheDecay() throws Exception {
        int rate = 44100;
        float[] in = new float[10 * rate * 2];
        System.arraycopy(Tones.sine(1000, rate, 1000, 2, 0.5), 0, in, 2 * 4000, 2 * 1000);
        EditActivity a = open(in, 2, rate);
        Editor.effect(a, 12);
        setText(a, R.id.etEcho_Delay, "0.25");
        setText(a, R.id.etEcho_Decay, "0.5");
        ok(a);
        float[] out = Editor.samples(a);
        assertEquals(0.5f, peak(out, 2 * 4000, 2 * 5000), 0.01);
        // A 0.25 s delay is 11025 frames, so the echo sits at frames 15025..16025, and a 0.5 decay
        // halves the 0.5 peak to 0.25.
        assertEquals(0.25f, peak(out, 2 * 15025, 2 * 16025), 0.01);
    }

    /**
     * A speed of 100 halves the length from 8000 to about 4000 frames and raises 440 Hz to 880 Hz.
     */
    @Test
    public void changeSpeedDoublesTheSpeed() throws Exception {
        EditActivity a = open(Tones.sine(440, RATE, 8000, 1, 0.5), 1);
        Editor.effect(a, 13);
        setText(a, R.id.etChangeSpeed_Speed, "100");
        ok(a);
        float[] out = Editor.samples(a);
        assertEquals(4000, out.length, 10);
        // The measurement window leaves 100 frames out at each end.
        assertEquals(880, Tones.frequency(out, 1, 0, 100, out.length - 100, RATE), 5);
    }

    /**
     * A 0.25 sine shifted up by 0.1: the mean must return to about 0 and the peak to 10^(−6/20) ≈
     * 0.501.
     */
    @Test
    public void normalizeRemovesTheOffsetAndSetsThePeak() throws Exception {
        float[] in = Tones.sine(440, RATE, 8000, 1, 0.25);
        for (int i = 0; i < in.length; i++) in[i] += 0.1f;
        EditActivity a = open(in, 1);
        Editor.effect(a, 14);
        setText(a, R.id.etNormalize_Level, "-6");
        ok(a);
        float[] out = Editor.samples(a);
        double mean = 0;
        for (float v : out) mean += v;
        assertEquals(0, mean / out.length, 0.002);
        assertEquals(Math.pow(10, -6 / 20.0), peak(out, 0, out.length), 0.005);
    }

    /**
     * A short 80-frame, 10 ms burst at frame 1000; frames 2600..4000 lie well after it ends, so
     * any level there is the tail.
     */
    @Test
    public void reverbLeavesATailAfterAClick() throws Exception {
        float[] in = new float[16000];
        System.arraycopy(Tones.sine(1000, RATE, 80, 1, 0.8), 0, in, 1000, 80);
        EditActivity a = open(in, 1);
        Editor.effect(a, 15);
        ok(a);
        float[] out = Editor.samples(a);
        assertTrue(peak(out, 2600, 4000) > 0.005f);
    }

    /**
     * Spikes of 0.95 at frames 3000, 6000, 9000 and 12000 on a quiet 0.05 tone; each must come
     * back within 0.1 of the clean value.
     */
    @Test
    public void clickRemovalTakesOutSpikes() throws Exception {
        float[] in = Tones.sine(200, RATE, 16000, 1, 0.05);
        float[] clean = in.clone();
        for (int i = 3000; i < 13000; i += 3000) in[i] = 0.95f;
        EditActivity a = open(in, 1);
        Editor.effect(a, 16);
        ok(a);
        float[] out = Editor.samples(a);
        for (int i = 3000; i < 13000; i += 3000) assertEquals("at " + i, clean[i], out[i], 0.1);
    }

    @Test
    public void equalizerPresetIsSavedResetAndLoadedBack() throws Exception {
        float[] in = mix(Tones.sine(125, RATE, 16000, 1, 0.05), Tones.sine(2000, RATE, 16000, 1, 0.05));
        EditActivity a = open(in, 1);
        Editor.effect(a, 17);
        ((Spinner) view(a, R.id.spEq_Presets)).setSelection(2); // bass boost
        // Lets the main thread run so the spinner's selection reaches the sliders before they are
        // read.
        Editor.waitFor(() -> true);
        MinMaxVerticalSeekBar band125 = (MinMaxVerticalSeekBar) view(a, R.id.sbEq_band2);
        // After the preset the band read here sits near 6; Reset must bring it to 0, and Load must
        // restore the saved 6.
        assertEquals(6, band125.getDoubleValue(), 0.5);
        view(a, R.id.btnEq_Save).performClick();
        view(a, R.id.btnEq_Reset).performClick();
        assertEquals(0, band125.getDoubleValue(), 0.5);
        view(a, R.id.btnEq_Load).performClick();
        assertEquals(6, band125.getDoubleValue(), 0.5);
        ok(a);
        float[] out = Editor.samples(a);
        // The 125 Hz tone must end above 1.6 times its input level, and the 2000 Hz tone below 0.8
        // times.
        assertTrue(level(out, 125, RATE) > 1.6 * 0.05);
        assertTrue(level(out, 2000, RATE) < 0.8 * 0.05);
    }

    /**
     * 8000 frames at 8000 Hz should become about 16000 frames at 16000 Hz, with the same duration
     * and a 440 Hz pitch.
     */
    @Test
    public void resampleChangesTheRateKeepingThePitch() throws Exception {
        EditActivity a = open(Tones.sine(440, RATE, 8000, 1, 0.5), 1);
        Editor.effect(a, 18);
        Spinner rates = (Spinner) view(a, R.id.spResampeNewSampleRate);
        // Selects the item by its label rather than by position.
        for (int i = 0; i < rates.getCount(); i++) {
            if (rates.getItemAtPosition(i).toString().startsWith("16000")) rates.setSelection(i);
        }
        ok(a);
        SoundFile sound = a.getSoundFile();
        assertEquals(16000, sound.getSampleRate());
        assertEquals(16000, sound.getFileFrames(), 20);
        float[] out = Editor.samples(a);
        assertEquals(440, Tones.frequency(out, 1, 0, 100, out.length - 100, 16000), 3);
    }

    /**
     * Three seconds of seeded Gaussian noise with σ = 0.03, plus a 0.5 tone at 500 Hz from the
     * first to the third second.
     */
    @Test
    public void noiseReductionLearnsTheNoiseInStepOneAndRemovesItInStepTwo() throws Exception {
        int rate = 44100;
        java.util.Random random = new java.util.Random(1);
        float[] in = new float[3 * rate];
        for (int i = 0; i < in.length; i++) in[i] = (float) (random.nextGaussian() * 0.03);
        float[] tone = Tones.sine(500, rate, 2 * rate, 1, 0.5);
        for (int i = 0; i < tone.length; i++) in[rate + i] += tone[i];
        EditActivity a = open(in, 1, rate);
        Editor.effect(a, 19);
        View wizard = Editor.dialog(a).getView();
        ((com.ixvovio.ui.EditTextTime) wizard.findViewById(R.id.etSelectionStart)).setTimeMilliseconds(0);
        ((com.ixvovio.ui.EditTextTime) wizard.findViewById(R.id.etSelectionEnd)).setTimeMilliseconds(900);
        wizard.findViewById(R.id.button_ok).performClick(); // Next: the noise profile
        // The gain field appears only once the wizard has moved to its second step.
        Editor.waitFor(() -> wizard.findViewById(R.id.etNoiseRem_Gain) != null);
        wizard.findViewById(R.id.button_ok).performClick();
        Editor.waitUntilIdle();
        float[] out = Editor.samples(a);
        assertEquals(in.length, out.length);
        // Frames 11025..38587 lie in the noise-only first second, where the RMS must at least
        // halve.
        double before = rms(in, rate / 4, rate * 7 / 8), after = rms(out, rate / 4, rate * 7 / 8);
        assertTrue("noise " + before + " -> " + after, after < before / 2);
        float[] toneIn = Arrays.copyOfRange(in, rate * 3 / 2, rate * 5 / 2), toneOut = Arrays.copyOfRange(out, rate * 3 / 2, rate * 5 / 2);
        // Over 1.5 s to 2.5 s the 500 Hz level must stay within 0.05 of the input's.
        assertEquals(level(toneIn, 500, rate), level(toneOut, 500, rate), 0.05);
    }

    /**
     * RMS over from to to−1; a range with to equal to from divides by zero.
     */
    private static double rms(float[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) sum += s[i] * s[i];
        return Math.sqrt(sum / (to - from));
    }

    /**
     * Each output frame must hold the input sample in both the left and the right channel.
     */
    @Test
    public void monoToStereoCopiesTheChannel() throws Exception {
        float[] in = Tones.sine(440, RATE, 3000, 1, 0.5);
        EditActivity a = open(in, 1);
        Editor.effect(a, 20);
        assertEquals(2, a.getSoundFile().getChannels());
        float[] out = Editor.samples(a);
        for (int i = 0; i < 3000; i += 299) {
            assertEquals(in[i], out[2 * i], Q);
            assertEquals(in[i], out[2 * i + 1], Q);
        }
    }

    /**
     * Twelve semitones is one octave, so 300 Hz becomes 600 Hz while the length stays near 16000
     * frames.
     */
    @Test
    public void changePitchAnOctaveUpDoublesTheFrequency() throws Exception {
        EditActivity a = open(Tones.sine(300, RATE, 16000, 1, 0.5), 1);
        Editor.effect(a, 21);
        setText(a, R.id.etChangePitch_Semitones, "12");
        ok(a);
        float[] out = Editor.samples(a);
        assertEquals(16000, out.length, 100);
        assertEquals(600, Tones.frequency(out, 1, 0, 2000, out.length - 2000, RATE), 6);
    }

    /**
     * Pitch changes on a 500-frame selection in the middle must not change the file's length.
     */
    @Test
    public void changePitchOfAShortSelectionKeepsItsLength() throws Exception {
        EditActivity a = open(Tones.sine(300, RATE, 16000, 1, 0.5), 1);
        Editor.select(a, 4000, 4499);
        Editor.effect(a, 21);
        setText(a, R.id.etChangePitch_Semitones, "12");
        ok(a);
        assertEquals(16000, a.getSoundFile().getFileFrames(), 50);
    }

    /**
     * Only the left channel stays active; it must rise to 600 Hz, while every sampled right frame
     * must match the input.
     */
    @Test
    public void changePitchOfOneChannelLeavesTheOtherAsItWas() throws Exception {
        float[] in = Tones.sine(300, RATE, 16000, 2, 0.5);
        EditActivity a = open(in, 2);
        a.onChannelActionUp(1); // the user taps the right channel off
        Editor.effect(a, 21);
        setText(a, R.id.etChangePitch_Semitones, "12");
        ok(a);
        float[] out = Editor.samples(a);
        assertEquals(2 * 16000, out.length);
        assertEquals(600, Tones.frequency(out, 2, 0, 2000, 14000, RATE), 6);
        for (int i = 0; i < 16000; i += 97) assertEquals("frame " + i, in[2 * i + 1], out[2 * i + 1], Q);
    }

    /**
     * The left channel holds a sine and the right holds 0.1; after menu item 60 the two must have
     * traded places.
     */
    @Test
    public void swapChannelsExchangesLeftAndRight() throws Exception {
        float[] in = Tones.sine(440, RATE, 3000, 2, 0.5);
        for (int i = 1; i < in.length; i += 2) in[i] = 0.1f;
        EditActivity a = open(in, 2);
        Editor.menu(a, 60);
        float[] out = Editor.samples(a);
        for (int i = 0; i < 3000; i += 299) {
            assertEquals(0.1f, out[2 * i], Q);
            assertEquals(in[2 * i], out[2 * i + 1], Q);
        }
    }
}
