/*
 * Computes the coefficients once in the constructor, one per sample across [0, 2π], and reuses
 * them for every block given to transform, which scales the block sample by sample.
 */
package com.ixvovio.recorder.utils.dsp;

/**
 * A window function over blocks of a fixed size, applied in place before an FFT.
 */
public class Window {

    public enum Function {
        RECTANGULAR, HANN, HAMMING, BLACKMAN, BLACKMAN_HARRIS
    }

    private final float[] mCoeffs;

    public Window(int size, Function function) {
        mCoeffs = new float[size];
        for (int i = 0; i < size; i++) {
            // x runs from 0 at i = 0 to 2π at i = size - 1, so the window is symmetric; for size
            // 5, HANN gives 0, 0.5, 1, 0.5, 0.
            double x = 2 * Math.PI * i / (size - 1);
            double w;
            switch (function) {
                case HANN:
                    w = 0.5 - 0.5 * Math.cos(x);
                    break;
                case HAMMING:
                    w = 0.54 - 0.46 * Math.cos(x);
                    break;
                case BLACKMAN:
                    w = 0.42 - 0.5 * Math.cos(x) + 0.08 * Math.cos(2 * x);
                    break;
                case BLACKMAN_HARRIS:
                    w = 0.35875 - 0.48829 * Math.cos(x) + 0.14128 * Math.cos(2 * x) - 0.01168 * Math.cos(3 * x);
                    break;
                // RECTANGULAR lands here and leaves samples unchanged.
                default:
                    w = 1;
            }
            mCoeffs[i] = (float) w;
        }
    }

    /**
     * data must hold at least size samples. Only the first size are scaled, and a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    public void transform(float[] data) {
        for (int i = 0; i < mCoeffs.length; i++)
            data[i] *= mCoeffs[i];
    }
}
