/* Radix-2 FFT and the window functions shared by the fft, noisereduction and drawspectrum
 * libraries (each library includes its own copy, so none depends on another at run time). */
#include <math.h>
#include <stdlib.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

/* In-place complex FFT of n points (n a power of 2); inverse when inv != 0 (unscaled). */
static inline void fft_complex(float *re, float *im, int n, int inv)
{
    int i, j, k, len;
    for (i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) {
            float t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (len = 2; len <= n; len <<= 1) {
        double ang = (inv ? 2 : -2) * M_PI / len;
        double wr = cos(ang), wi = sin(ang);
        for (i = 0; i < n; i += len) {
            double cr = 1, ci = 0;
            for (k = 0; k < len / 2; k++) {
                int a = i + k, b = a + len / 2;
                float xr = (float)(re[b] * cr - im[b] * ci);
                float xi = (float)(re[b] * ci + im[b] * cr);
                re[b] = re[a] - xr; im[b] = im[a] - xi;
                re[a] += xr; im[a] += xi;
                double t = cr * wr - ci * wi;
                ci = cr * wi + ci * wr;
                cr = t;
            }
        }
    }
}

/* Multiplies in[0..n) by window which: 1 Bartlett, 2 Hamming, 3 Hanning, 4 Blackman,
 * 5 Blackman-Harris, 6 Welch, 7/8/9 Gaussian a = 2.5/3.5/4.5; anything else is rectangular. */
static inline void window_func(int which, int n, float *in)
{
    int i;
    double m = n > 1 ? n - 1 : 1, half = m / 2;
    for (i = 0; i < n; i++) {
        double x = 2 * M_PI * i / m, w = 1, d = (i - half) / half;
        switch (which) {
        case 1: w = 1 - fabs(d); break;
        case 2: w = 0.54 - 0.46 * cos(x); break;
        case 3: w = 0.5 - 0.5 * cos(x); break;
        case 4: w = 0.42 - 0.5 * cos(x) + 0.08 * cos(2 * x); break;
        case 5: w = 0.35875 - 0.48829 * cos(x) + 0.14128 * cos(2 * x) - 0.01168 * cos(3 * x); break;
        case 6: w = 1 - d * d; break;
        case 7: case 8: case 9: {
            double a = 2.5 + (which - 7);
            w = exp(-0.5 * a * a * d * d);
            break;
        }
        }
        in[i] *= (float)w;
    }
}
