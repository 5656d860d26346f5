package com.ixvovio.analysis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FFTTest {
    /** SpectrumView's way to get the window: WindowFunc over an array of ones (3 = Hanning). */
    @Test
    public void windowedSinePowerSpectrumPeaksAtItsBin() {
        int n = 1024, bin = 37;
        FFT fft = new FFT();
        float[] win = new float[n];
        java.util.Arrays.fill(win, 1f);
        fft.WindowFunc(3, n, win);
        assertEquals(0, win[0], 1e-6);
        assertEquals(1, win[n / 2], 1e-3);

        float[] in = new float[n];
        for (int i = 0; i < n; i++) in[i] = (float) Math.sin(2 * Math.PI * bin * i / n) * win[i];
        float[] power = new float[n / 2 + 1];
        fft.PowerSpectrum(n, in, power);
        int peak = 0;
        for (int k = 1; k < power.length; k++) if (power[k] > power[peak]) peak = k;
        assertEquals(bin, peak);
        // amplitude 1 under a Hanning window: |X| = n/4 at the bin
        assertEquals(n / 4.0, Math.sqrt(power[bin]), n / 100.0);
        assertEquals(0, power[bin + 10] / power[bin], 1e-4);
    }
}
