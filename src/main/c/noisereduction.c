/* effects/noise/NoiseReduction: a spectral noise gate on one channel. First a noise profile (the
 * mean power of each frequency bin over the noise selection), then the reduction: short-time FFT
 * (Hann window of WIN points, hop WIN/4); a bin whose power, summed over the bins within
 * +-freqSmoothing Hz, stays below the profile's (same sum) + sensitivity dB is turned down by the
 * noise gain in dB; the gains move in time by the attack/release times, and the frames are
 * overlap-added back. The output lags the input by
 * WIN - HOP samples inside; process() returns what is ready and processFinish() the rest, so
 * together they give exactly as many samples as came in. */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include "dsp_fft.h"

#define WIN 2048
#define HOP (WIN / 4)
#define BINS (WIN / 2 + 1)

typedef struct {
    double sensitivity, noiseGain, attack, release, smoothHz;
    int leaveResidue, rate, profiling, first;
    double sum[BINS], noise[BINS];
    long frames;
    int hasProfile;
    float in[WIN], acc[WIN], window[WIN], re[WIN], im[WIN];
    float gain[BINS];
    int fill, skip;
    long long totalIn, totalOut;
    int finishing;
    float *out;
    int outLen, outCap;
} NR;

static NR *nr(jlong h) { return (NR *)(intptr_t)h; }

static void emit(NR *s, float v)
{
    if (s->skip > 0) { s->skip--; return; }
    if (s->finishing && s->totalOut >= s->totalIn) return;
    if (s->outLen == s->outCap) {
        int cap = s->outCap ? s->outCap * 2 : 8192;
        float *p = realloc(s->out, cap * sizeof(float));
        if (!p) return;
        s->out = p;
        s->outCap = cap;
    }
    s->out[s->outLen++] = v > 1 ? 1 : v < -1 ? -1 : v;   /* the WAV writer wraps overshoots */
    s->totalOut++;
}

/* The power spectrum of the windowed frame s->in into re[0..BINS); re/im keep the FFT. */
static void analyse(NR *s, double *power)
{
    int i;
    for (i = 0; i < WIN; i++) { s->re[i] = s->in[i] * s->window[i]; s->im[i] = 0; }
    fft_complex(s->re, s->im, WIN, 0);
    for (i = 0; i < BINS; i++) power[i] = (double)s->re[i] * s->re[i] + (double)s->im[i] * s->im[i];
}

static void frame(NR *s)
{
    double power[BINS];
    int i, k;
    analyse(s, power);
    if (s->profiling) {
        if (s->totalIn >= WIN) {    /* only frames lying wholly inside the noise */
            for (k = 0; k < BINS; k++) s->sum[k] += power[k];
            s->frames++;
        }
    } else {
        double floorGain = pow(10, -s->noiseGain / 20), sens = pow(10, s->sensitivity / 10);
        double hop = (double)HOP / s->rate;
        double att = s->attack > 0 ? exp(-hop / s->attack) : 0;
        double rel = s->release > 0 ? exp(-hop / s->release) : 0;
        int b = (int)(s->smoothHz * WIN / s->rate + 0.5);
        double sumP = 0, sumN = 0;
        int lo = 0, hi = -1;
        for (k = 0; k < BINS; k++) {
            /* frequency smoothing: the powers (of the signal and of the profile) summed over the
             * bins within +-smoothHz decide the bin's gate */
            while (hi < k + b && hi < BINS - 1) { hi++; sumP += power[hi]; sumN += s->noise[hi]; }
            while (lo < k - b) { sumP -= power[lo]; sumN -= s->noise[lo]; lo++; }
            double g = !s->hasProfile || sumP > sumN * sens ? 1 : floorGain;
            if (s->first) s->gain[k] = (float)g;
            else s->gain[k] = (float)(g + (g > s->gain[k] ? att : rel) * (s->gain[k] - g));
        }
        s->first = 0;
        for (k = 0; k < BINS; k++) {
            float g = s->leaveResidue ? 1 - s->gain[k] : s->gain[k];
            s->re[k] *= g; s->im[k] *= g;
            if (k > 0 && k < WIN / 2) { s->re[WIN - k] *= g; s->im[WIN - k] *= g; }
        }
        fft_complex(s->re, s->im, WIN, 1);
        /* Hann twice at a quarter-window hop sums to 1.5 */
        for (i = 0; i < WIN; i++) s->acc[i] += s->re[i] * s->window[i] / (WIN * 1.5f);
        for (i = 0; i < HOP; i++) emit(s, s->acc[i]);
        memmove(s->acc, s->acc + HOP, (WIN - HOP) * sizeof(float));
        memset(s->acc + WIN - HOP, 0, HOP * sizeof(float));
    }
    memmove(s->in, s->in + HOP, (WIN - HOP) * sizeof(float));
    memset(s->in + WIN - HOP, 0, HOP * sizeof(float));
}

static void feed(NR *s, float v)
{
    s->in[WIN - HOP + s->fill] = v;
    if (!s->finishing) s->totalIn++;
    if (++s->fill == HOP) { frame(s); s->fill = 0; }
}

/* The callers pass (interleaved block, its sample count, channel index, channel count). */
static void feed_block(JNIEnv *env, NR *s, jfloatArray arr, int count, int ch, int nch)
{
    float *p = (*env)->GetFloatArrayElements(env, arr, NULL);
    int k;
    if (!p) return;
    for (k = ch; k < count; k += nch) feed(s, p[k]);
    (*env)->ReleaseFloatArrayElements(env, arr, p, JNI_ABORT);
}

static jfloatArray take_output(JNIEnv *env, NR *s)
{
    jfloatArray a = (*env)->NewFloatArray(env, s->outLen);
    if (a) (*env)->SetFloatArrayRegion(env, a, 0, s->outLen, s->out);
    s->outLen = 0;
    return a;
}

JNIEXPORT jlong JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_initialaze(JNIEnv *env, jobject o)
{
    NR *s = calloc(1, sizeof(NR));
    int i;
    if (!s) return 0;
    for (i = 0; i < WIN; i++) s->window[i] = (float)(0.5 - 0.5 * cos(2 * M_PI * i / WIN));
    s->rate = 44100;
    return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_close(JNIEnv *env, jobject o, jlong h)
{
    if (h) { free(nr(h)->out); free(nr(h)); }
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_setParameters(JNIEnv *env,
        jobject o, jlong h, jdouble sensitivity, jdouble noiseGain, jdouble attack, jdouble release,
        jdouble smoothHz, jboolean leaveResidue, jint rate)
{
    NR *s = nr(h);
    s->sensitivity = sensitivity;
    s->noiseGain = noiseGain;
    s->attack = attack;
    s->release = release;
    s->smoothHz = smoothHz;
    s->leaveResidue = leaveResidue;
    if (rate > 0) s->rate = rate;
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_setProfile(JNIEnv *env,
        jobject o, jlong h, jboolean on)
{
    nr(h)->profiling = on;
}

/* Starts a pass; the learned profile stays. */
JNIEXPORT void JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_initProcess(JNIEnv *env,
        jobject o, jlong h)
{
    NR *s = nr(h);
    memset(s->in, 0, sizeof s->in);
    memset(s->acc, 0, sizeof s->acc);
    if (s->profiling) { memset(s->sum, 0, sizeof s->sum); s->frames = 0; }
    s->fill = 0;
    s->skip = WIN - HOP;
    s->totalIn = s->totalOut = 0;
    s->finishing = 0;
    s->first = 1;
    s->outLen = 0;
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_processProfile(JNIEnv *env,
        jobject o, jlong h, jfloatArray buf, jint count, jint ch, jint nch)
{
    feed_block(env, nr(h), buf, count, ch, nch);
}

/* The profile is the mean power per bin; a noise shorter than a window gives one frame of what
 * there is, scaled up for the missing part. */
JNIEXPORT void JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_finishTrackStatistics(JNIEnv *env,
        jobject o, jlong h)
{
    NR *s = nr(h);
    int k;
    if (!s->frames && s->totalIn > 0) {
        double power[BINS];
        analyse(s, power);
        for (k = 0; k < BINS; k++) s->sum[k] = power[k] * WIN / (double)s->totalIn;
        s->frames = 1;
    }
    if (!s->frames) return;
    for (k = 0; k < BINS; k++) s->noise[k] = s->sum[k] / s->frames;
    s->hasProfile = 1;
}

JNIEXPORT jfloatArray JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_process(JNIEnv *env,
        jobject o, jlong h, jfloatArray buf, jint count, jint ch, jint nch)
{
    feed_block(env, nr(h), buf, count, ch, nch);
    return take_output(env, nr(h));
}

JNIEXPORT jfloatArray JNICALL Java_com_ixvovio_effects_noise_NoiseReduction_processFinish(JNIEnv *env,
        jobject o, jlong h)
{
    NR *s = nr(h);
    s->finishing = 1;
    while (s->totalOut < s->totalIn) feed(s, 0);
    return take_output(env, s);
}
