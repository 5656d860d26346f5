package com.ixvovio.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixvovio.ui.NativeDrawCalculation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The waveform's per-pixel lines from 16-bit gains, as coordinates and drawn into a Bitmap. */
@RunWith(RobolectricTestRunner.class)
public class WaveformDrawTest {
    @Test
    public void waveLinesFollowTheGainsAndAreDrawnIntoTheBitmap() throws Exception {
        int width = 40, height = 100;
        short[] min = new short[2 * width], max = new short[2 * width];
        for (int i = 0; i < min.length; i++) {
            max[i] = (short) (i < width ? 16384 : 32767);   // half scale, then full scale
            min[i] = (short) -max[i];
        }
        // 40 values from index 20 over the 40 columns: 20 at half scale, then 20 at full scale
        float[] lines = NativeDrawCalculation.calculatewaveminmax(min, max, 20, 40, width, height, 0, 0, 1f, false);
        assertEquals(4 * width, lines.length);
        assertEquals(0.5f, lines[0], 1e-6);
        assertEquals(25, lines[1], 1);   // x 0: from y 25 to 75
        assertEquals(75, lines[3], 1);
        assertEquals(0, lines[4 * 30 + 1], 1);   // x 30: the full height
        assertEquals(99, lines[4 * 30 + 3], 1);

        // a single buffer spread over the columns 10..39, amplified to the view's height
        short[] wave = new short[30];
        for (int i = 0; i < wave.length; i++) wave[i] = (short) (i % 2 == 0 ? 1000 : -1000);
        lines = NativeDrawCalculation.calculatewave(wave, 0, 30, width, height, 0, 10, 1f, true);
        assertEquals(4 * 30, lines.length);
        assertEquals(10.5f, lines[0], 1e-6);
        assertEquals(0, lines[1], 1);
        assertEquals(99, lines[3], 1);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        NativeDrawCalculation.connectInBitmap(bitmap, width, height);
        assertEquals(0, bitmap.getPixel(5, 5));
        NativeDrawCalculation.renderWaveMinMax(bitmap, min, max, 20, 40, 0, width, height, Color.RED, 1f, false, 1, 80);
        assertEquals(Color.RED, bitmap.getPixel(5, 50));
        assertEquals(Color.RED, bitmap.getPixel(5, 26));
        assertEquals(0, bitmap.getPixel(5, 20));
        assertEquals(Color.RED, bitmap.getPixel(30, 2));
        boolean drawn = false;
        NativeDrawCalculation.renderWave(bitmap, wave, 0, 30, 10, width, height, Color.BLUE, 0.5f, false, 2, 40);
        for (int y = 0; y < height; y++) drawn |= bitmap.getPixel(12, y) == Color.BLUE;
        assertTrue(drawn);
        assertEquals(Color.RED, bitmap.getPixel(5, 50));
    }
}
