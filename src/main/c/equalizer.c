/* effects/Equalizer: a preamp and n peaking filters (one per band), one state for all channels. */
#include <jni.h>
#include <math.h>
#include <string.h>
#include "dsp_handles.h"

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

typedef struct { double b0, b1, b2, a1, a2; } Biquad;

typedef struct {
    int channels, bands;
    double preamp;
    Biquad *f;
    double *mem;    /* per channel, per band: x1, x2, y1, y2 */
} Eq;

/* gains[0] is the preamp in dB, gains[1..n] the bands' gains in dB; band i is centred on
 * freq[i+1], and its width reaches from freq[i] to freq[i+2] (an octave each way for the
 * program's octave table, i.e. one octave between the half-gain points). Bands at or above 0.45 of
 * the sample rate, and bands at 0 dB, are left out. */
JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Equalizer_initialaze(JNIEnv *env, jobject obj,
        jint channels, jfloat rate, jintArray gainArr, jfloatArray freqArr, jint n)
{
    Eq *e = calloc(1, sizeof(Eq));
    jint *g = malloc((n + 1) * sizeof(jint));
    float *fr = malloc((n + 2) * sizeof(float));
    int i;
    if (!e || !g || !fr || channels < 1) goto fail;
    (*env)->GetIntArrayRegion(env, gainArr, 0, n + 1, g);
    (*env)->GetFloatArrayRegion(env, freqArr, 0, n + 2, fr);
    if ((*env)->ExceptionCheck(env)) goto fail;
    e->channels = channels;
    e->preamp = pow(10, g[0] / 20.0);
    e->f = calloc(n, sizeof(Biquad));
    e->mem = calloc((size_t)channels * n * 4, sizeof(double));
    if (!e->f || !e->mem) goto fail;
    for (i = 0; i < n; i++) {
        double f0 = fr[i + 1], A, w0, alpha, a0, bw;
        Biquad *b = &e->f[e->bands];
        if (g[i + 1] == 0 || f0 >= 0.45 * rate) continue;
        bw = log2(fr[i + 2] / fr[i]) / 2;
        A = pow(10, g[i + 1] / 40.0);
        w0 = 2 * M_PI * f0 / rate;
        alpha = sin(w0) * sinh(log(2) / 2 * bw * w0 / sin(w0));
        a0 = 1 + alpha / A;
        b->b0 = (1 + alpha * A) / a0;
        b->b1 = -2 * cos(w0) / a0;
        b->b2 = (1 - alpha * A) / a0;
        b->a1 = b->b1;
        b->a2 = (1 - alpha / A) / a0;
        e->bands++;
    }
    free(g); free(fr);
    g = NULL; fr = NULL;
    if ((i = handle_put(e)) != 0) return i;
fail:
    if (e) { free(e->f); free(e->mem); }
    free(e); free(g); free(fr);
    return 0;
}

/* The callers pass (interleaved block, its sample count, channel index): filters that channel's
 * samples in place, keeping the channel's filter memory for the next block. */
JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Equalizer_processchannel(JNIEnv *env, jobject obj,
        jint h, jfloatArray arr, jint count, jint ch)
{
    Eq *e = handle_get(h);
    float *p;
    int k, b;
    if (!e || ch < 0 || ch >= e->channels) return 0;
    p = (*env)->GetFloatArrayElements(env, arr, NULL);
    if (!p) return 0;
    for (k = ch; k < count; k += e->channels) {
        double x = p[k] * e->preamp;
        for (b = 0; b < e->bands; b++) {
            Biquad *f = &e->f[b];
            double *m = &e->mem[((size_t)ch * e->bands + b) * 4];
            double y = f->b0 * x + f->b1 * m[0] + f->b2 * m[1] - f->a1 * m[2] - f->a2 * m[3];
            m[1] = m[0]; m[0] = x;
            m[3] = m[2]; m[2] = y;
            x = y;
        }
        p[k] = (float)(x > 1 ? 1 : x < -1 ? -1 : x);
    }
    (*env)->ReleaseFloatArrayElements(env, arr, p, 0);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Equalizer_close(JNIEnv *env, jobject obj, jint h)
{
    Eq *e = handle_take(h);
    if (e) { free(e->f); free(e->mem); free(e); }
    return 0;
}
