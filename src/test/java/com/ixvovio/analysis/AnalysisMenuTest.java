/*
 * Each test writes a generated tone to a temporary WAV, opens it in the editor through Editor, and
 * picks an analysis from the menu. It then checks the result in one of three ways: by drawing a
 * view into a bitmap and reading its pixels, by reading the numbers in the dialog's text views, or
 * by changing a settings activity and checking the dialog after the editor resumes. The screen
 * size comes from Robolectric qualifiers set before the file is opened.
 */
package com.ixvovio.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.effects.Editor;
import com.ixvovio.effects.EffectRun;
import com.ixvovio.effects.Tones;
import com.ixvovio.ui.SpectrumView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The analyses from the editor's View menu, on a file opened as the browser opens it. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisMenuTest {
    private static final int RATE = 8000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the samples as in.wav under the temporary folder at RATE, then opens that file the
     * way the browser does.
     */
    private EditActivity open(float[] samples, int channels) throws Exception {
        EffectRun.open(tmp.getRoot(), "in.wav", samples, channels, RATE);
        return Editor.open(new File(tmp.getRoot(), "in.wav"));
    }

    /**
     * Measures and lays the view out at exactly w by h, so the pixel coordinates below do not
     * depend on the dialog's own size.
     */
    private static Bitmap draw(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void frequencyAnalysisPeaksAtTheTone() throws Exception {
        // One second of a 1000 Hz sine: 16000 frames would be two seconds at 8000 Hz, so the file
        // is two seconds long.
        EditActivity a = open(Tones.sine(1000, RATE, 16000, 1, 0.5), 1);
        Editor.menu(a, 38);
        View dialog = Editor.dialog(a).getDialog().getWindow().getDecorView();
        ((CheckBox) dialog.findViewById(R.id.cbLogAxis)).setChecked(false);
        Editor.waitFor(() -> true);
        View view = dialog.findViewById(R.id.frequency);
        int w = 600, h = 300;
        Bitmap plot = draw(view, w, h);
        // Only pixels of exactly this colour count as plot. The leftmost one marks 0 Hz, and the
        // highest one, the smallest y, marks the peak's column.
        int plotColor = Color.rgb(0x20, 0x60, 0xff);
        int left = w, top = h, peakX = -1;
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (plot.getPixel(x, y) == plotColor) {
                    left = Math.min(left, x);
                    if (y < top) {
                        top = y;
                        peakX = x;
                    }
                }
            }
        }
        // linear axis: the plot runs from 0 Hz at its left to half the rate at the right border
        double hz = (peakX - left) * (RATE / 2.0) / (w - 10 - left);
        assertEquals(1000, hz, 30);
    }

    @Test
    public void spectrumAnalysisShowsTheToneAsTheBrightestRow() throws Exception {
        // This has to be set before open, so that the activity is built on this screen size.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp"); // a small phone's screen
        EditActivity a = open(Tones.sine(1000, RATE, 16000, 1, 0.5), 1);
        Editor.menu(a, 39);
        SpectrumView view = Editor.dialog(a).getDialog().findViewById(R.id.spectrum);
        Editor.waitFor(view::isInitialased);
        int w = view.getWidth(), h = view.getHeight();
        Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        int rows = view.getCurHeight(), best = -1, bestLevel = -1;
        for (int r = 0; r < rows; r++) {
            // The rows are sampled down the middle column, starting 10 px from the top of the
            // view; the brightest row is the one with the largest sum of red, green and blue.
            int c = picture.getPixel(w / 2, 10 + r);
            int level = Color.red(c) + Color.green(c) + Color.blue(c);
            if (level > bestLevel) {
                bestLevel = level;
                best = r;
            }
        }
        // row 0 is the top of the range, half the rate
        double hz = (rows - 1 - best + 0.5) * (RATE / 2.0) / rows;
        assertEquals(1000, hz, 40);
    }

    @Test
    public void onASmallPhoneTheAnalysisDialogsShowTheirRefreshButtonWholeBesideTheSelectionTimes() throws Exception {
        // Robolectric's default screen, 320x470 dp
        EditActivity a = open(Tones.sine(1000, RATE, 16000, 1, 0.5), 1);
        Editor.select(a, 1000, 9000);
        Editor.menu(a, 38);
        Editor.waitFor(() -> true);
        assertShownWhole(Editor.dialog(a).getDialog().findViewById(R.id.ibnRefresh));
        Editor.dialog(a).dismiss();

        Editor.menu(a, 39);
        Editor.waitFor(() -> true);
        assertShownWhole(Editor.dialog(a).getDialog().findViewById(R.id.ibnRefresh));
    }

    private static void assertShownWhole(View button) {
        // The button counts as whole when its right edge is not past its parent's width. The
        // failure message shows its left..right span.
        assertTrue(button.getLeft() + ".." + button.getRight(), button.getRight() <= ((View) button.getParent()).getWidth());
    }

    @Test
    public void frequencySettingsChangeTheDialogsWindowSize() throws Exception {
        // The file is 3000 frames long, so a 4096 window would be larger than the file and 2048 is
        // the largest size that fits.
        EditActivity a = open(Tones.sine(1000, RATE, 3000, 1, 0.5), 1);
        Editor.menu(a, 38);
        View dialog = Editor.dialog(a).getDialog().getWindow().getDecorView();
        ((CheckBox) dialog.findViewById(R.id.cbSettingInMenu)).setChecked(false);
        dialog.findViewById(R.id.ibnAnalysis_Preferences).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        // The editor is paused while the settings activity is shown and resumed after it finishes,
        // as when the user comes back from it. Only then is the dialog's spinner checked.
        Editor.controller.pause();
        FrequencySettingsActivity settings = Robolectric.buildActivity(FrequencySettingsActivity.class, started).setup().get();
        ListPreference size = (ListPreference) settings.findPreference(FrequencySettingsActivity.FREQUENCY_ANALYSIS_WINDOW_SIZE);
        // only sizes the 3000-frame file can fill are offered
        assertEquals("2048", size.getEntryValues()[size.getEntryValues().length - 1].toString());
        size.setValue("256");
        settings.finish();
        Editor.controller.resume();
        Editor.waitFor(() -> true);
        Spinner sizes = dialog.findViewById(R.id.spAnalysis_WindowSize);
        assertEquals("256", sizes.getSelectedItem().toString());
    }

    @Test
    public void spectrumSettingsChangeTheDialogsFloor() throws Exception {
        RuntimeEnvironment.setQualifiers("w480dp-h800dp");
        EditActivity a = open(Tones.sine(1000, RATE, 3000, 1, 0.5), 1);
        Editor.menu(a, 39);
        View dialog = Editor.dialog(a).getDialog().getWindow().getDecorView();
        ((CheckBox) dialog.findViewById(R.id.cbSettingInMenu)).setChecked(false);
        dialog.findViewById(R.id.ibnAnalysis_Preferences).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        Editor.controller.pause();
        SpectrumSettingsActivity settings = Robolectric.buildActivity(SpectrumSettingsActivity.class, started).setup().get();
        ((EditTextPreference) settings.findPreference(SpectrumSettingsActivity.SPECTRUM_ANALYSIS_RANGE)).setText("-80");
        settings.finish();
        Editor.controller.resume();
        Editor.waitFor(() -> true);
        // The dialog shows the floor as a number with one decimal, so the setting "-80" appears as
        // "-80.0".
        assertEquals("-80.0", ((EditText) dialog.findViewById(R.id.etSpectrum_FloorDb)).getText().toString());
    }

    @Test
    public void dynamicRangeShowsDrPeakAndRmsPerChannel() throws Exception {
        // 15 seconds of stereo, split into five 3-second stretches, and each stretch gets a click
        // of 0.9 on both channels at frame 1234. The right channel is doubled to amplitude 0.2.
        int frames = 5 * 3 * RATE;
        float[] s = Tones.sine(440, RATE, frames, 2, 0.1);
        for (int i = 0; i < frames; i++) s[2 * i + 1] *= 2;
        for (int f = 0; f < 5; f++) {
            int click = f * 3 * RATE + 1234;
            s[2 * click] = 0.9f;
            s[2 * click + 1] = 0.9f;
        }
        EditActivity a = open(s, 2);
        View v = dynamicRange(a);
        TextView result = v.findViewById(R.id.tvDrResult);
        // The expected numbers agree with DR = peak − RMS in dB. For the left channel, −0.92 −
        // (−19.97) ≈ 19.05, and 20·log10(0.9) ≈ −0.92 is the click's peak. DR16 is the mean of
        // 19.05 and 13.03, rounded.
        assertEquals(19.05, num(v, R.id.tvDRdrLeft), 0.05);
        assertEquals(13.03, num(v, R.id.tvDRdrRight), 0.05);
        assertEquals(-0.92, num(v, R.id.tvDRpeakLeft), 0.02);
        assertEquals(-19.97, num(v, R.id.tvDRrmsLeft), 0.05);
        assertEquals(-13.96, num(v, R.id.tvDRrmsRight), 0.05);
        assertEquals("DR16", result.getText().toString());
    }

    @Test
    public void dynamicRangeOfAFileShorterThanAFragmentComesFromTheFragmentItHas() throws Exception {
        // Two seconds of sine at amplitude 0.5, so its doubled RMS is 0.5, which is 20·log10(0.5)
        // ≈ −6.02 dB.
        EditActivity a = open(Tones.sine(440, RATE, 2 * RATE, 2, 0.5), 2);
        View v = dynamicRange(a);
        TextView result = v.findViewById(R.id.tvDrResult);
        // a sine's peak over its (doubled) RMS: 0 dB
        assertEquals(0, num(v, R.id.tvDRdrLeft), 0.05);
        assertEquals(0, num(v, R.id.tvDRdrRight), 0.05);
        assertEquals(-6.02, num(v, R.id.tvDRrmsLeft), 0.02);
        assertEquals("DR0", result.getText().toString());
    }

    /** Runs dynamic range from the menu and waits for its result; the dialog's view. */
    private static View dynamicRange(EditActivity a) {
        Editor.menu(a, 43);
        // The dialog is taken to be the last fragment in the support fragment manager's list.
        android.support.v4.app.DialogFragment d = (android.support.v4.app.DialogFragment)
                a.getSupportFragmentManager().getFragments().get(a.getSupportFragmentManager().getFragments().size() - 1);
        View v = d.getDialog().getWindow().getDecorView();
        TextView result = v.findViewById(R.id.tvDrResult);
        // This waits until the result text starts with "DR", so the per-channel fields have been
        // filled before they are read.
        Editor.waitFor(() -> result.getText().toString().startsWith("DR"));
        return v;
    }

    private static double num(View v, int id) {
        // The text is trimmed before parsing, and a field that is not numeric fails the test with
        // NumberFormatException.
        return Double.parseDouble(((TextView) v.findViewById(id)).getText().toString().trim());
    }
}
