package com.ixvovio.effects;

/** Generated test signals and their measured frequency. */
public final class Tones {
    private Tones() {}

    /** frames of a sine of hz at rate, amplitude amp, repeated on each of channels (interleaved). */
    public static float[] sine(double hz, int rate, int frames, int channels, double amp) {
        float[] out = new float[frames * channels];
        for (int i = 0; i < frames; i++)
            for (int c = 0; c < channels; c++)
                out[i * channels + c] = (float) (amp * Math.sin(2 * Math.PI * hz * i / rate));
        return out;
    }

    /** Frequency of channel ch from the rising zero crossings between frames from and to. */
    public static double frequency(float[] s, int channels, int ch, int from, int to, int rate) {
        int first = -1, last = -1, count = 0;
        for (int i = from + 1; i < to; i++) {
            if (s[(i - 1) * channels + ch] < 0 && s[i * channels + ch] >= 0) {
                if (first < 0) first = i; else count++;
                last = i;
            }
        }
        return count * (double) rate / (last - first);
    }
}
