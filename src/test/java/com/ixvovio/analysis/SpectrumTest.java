/*
 * Builds an 8 by 64 spectrogram from synthetic sine columns and checks where renderspectrogram
 * puts each tone and what it does with an empty column and a raised floor. Each column's samples
 * go through calculatemagnitude into one shared magnitude array, and the largest value it returns
 * scales the render. Column 3 is never computed and is flagged in the empty array instead. The
 * same magnitudes are then rendered again with a higher floor, so only the floor differs between
 * the two pictures.
 */
package com.ixvovio.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SpectrumView.Recalc and renderSpectrogramm: a tone rising from 2 kHz to 8 kHz halfway, one silent column. */
@RunWith(RobolectricTestRunner.class)
public class SpectrumTest {
    @Test
    public void spectrogramShowsTheToneInItsRowAndTheSilentColumnAtTheFloor() {
        // At 32768 Hz the 64 rows split 0..16384 Hz, 256 Hz per row, so both tones land on whole
        // rows.
        int n = 1024, rate = 32768, width = 8, height = 64;
        FFT fft = new FFT();
        Spectrum spectrum = new Spectrum();
        float[] win = new float[n];
        java.util.Arrays.fill(win, 1f);
        // The one window array is reused unchanged for every column's calculatemagnitude call.
        fft.WindowFunc(3, n, win);
        // One float per pixel; each call gets its column index and the height so it can place its
        // values.
        float[] mag = new float[width * height];
        byte[] empty = new byte[width];
        float maxMag = 0;
        for (int col = 0; col < width; col++) {
            // The silent column is skipped, so its magnitudes stay zero and it is flagged in empty
            // for the renderer.
            if (col == 3) { empty[col] = 1; continue; }
            // width / 2 is 4, so columns 0..2 carry 2000 Hz and columns 4..7 carry 8000 Hz.
            double hz = col < width / 2 ? 2000 : 8000;
            float[] samples = new float[n];
            for (int i = 0; i < n; i++) samples[i] = (float) (0.5 * Math.sin(2 * Math.PI * hz * i / rate));
            // The running maximum over all columns becomes the scale that renderspectrogram maps
            // the brightest pixel to.
            maxMag = Math.max(maxMag, spectrum.calculatemagnitude(n, win, samples, mag, col, height));
        }
        int[] pixels = new int[width * height];
        // Rendered with a -120 dB floor into pixels, stored row-major as row * width + col.
        spectrum.renderspectrogram(-120, mag, maxMag, width, height, true, pixels, empty);

        // row 0 is the top (rate/2); a tone of hz sits at row height-1 - hz/(rate/2)*height
        assertEquals(height - 1 - 2000 * height * 2 / rate, brightestRow(pixels, width, height, 0));
        // The 2000 Hz row works out as 63 - 256000 / 32768 = 63 - 7 = 56, and column 6 (8000 Hz)
        // as 63 - 1024000 / 32768 = 63 - 31 = 32.
        assertEquals(height - 1 - 8000 * height * 2 / rate, brightestRow(pixels, width, height, 6));
        // The peak of the 8000 Hz column is expected at full white.
        assertEquals(0xFFFFFFFF, pixels[brightestRow(pixels, width, height, 6) * width + 6]);
        // Every row of the flagged column must be opaque black, not only the tone's row.
        for (int row = 0; row < height; row++) assertEquals(0xFF000000, pixels[row * width + 3]);

        // a higher floor (setSpecFloorDb) turns the weak rows black
        int lit = litRows(pixels, width, height, 0);
        // Same magnitudes and scale, only the floor raised from -120 to -20 dB.
        spectrum.renderspectrogram(-20, mag, maxMag, width, height, true, pixels, empty);
        // Fewer rows are lit, yet the tone's own row still shows above the higher floor.
        assertTrue(litRows(pixels, width, height, 0) < lit);
        assertTrue(litRows(pixels, width, height, 0) > 0);
    }

    /**
     * Counts the pixels of one column that are anything but opaque black.
     */
    static int litRows(int[] pixels, int width, int height, int col) {
        int lit = 0;
        for (int row = 0; row < height; row++) if (pixels[row * width + col] != 0xFF000000) lit++;
        return lit;
    }

    /**
     * Compares only the lowest byte of each pixel, and the strict > keeps the topmost row when two
     * rows tie.
     */
    static int brightestRow(int[] pixels, int width, int height, int col) {
        int best = 0;
        for (int row = 1; row < height; row++)
            if ((pixels[row * width + col] & 0xFF) > (pixels[best * width + col] & 0xFF)) best = row;
        return best;
    }
}
