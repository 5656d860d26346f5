/* effects/Reverb: a Freeverb-style reverb (per channel 8 damped comb filters and 4 all-pass
 * filters after a pre-delay, fed with the mix of the channels; the right channel's delays are a
 * little longer), tone controls on the wet signal, stereo width and wet/dry gains.
 * Parameters in the dialog's units: percent, ms and dB. */
#include <jni.h>
#include <math.h>
#include "dsp_handles.h"

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define NCOMB 8
#define NALLPASS 4
/* Delay lengths in samples at 44.1 kHz and full room size; the right channel's are longer by
 * SPREAD so the two channels decorrelate. */
static const int comb_len[NCOMB] = {1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617};
static const int allpass_len[NALLPASS] = {556, 441, 341, 225};
#define SPREAD 23

typedef struct { float *buf; int len, pos; float store; } Line;

typedef struct {
    Line comb[NCOMB], allpass[NALLPASS], pre;
    float low, high;    /* tone filter states */
} Tank;

typedef struct {
    int stereo;
    Tank tank[2];
    float feedback, damp, lowCoef, highCoef, toneLow, toneHigh, wet1, wet2, dry;
} Rev;

static int line_init(Line *l, int len)
{
    l->len = len < 1 ? 1 : len;
    l->pos = 0;
    l->store = 0;
    l->buf = calloc(l->len, sizeof(float));
    return l->buf != NULL;
}

static float line_swap(Line *l, float in)
{
    float out = l->buf[l->pos];
    l->buf[l->pos] = in;
    if (++l->pos == l->len) l->pos = 0;
    return out;
}

static float tank_run(Rev *r, Tank *t, float in)
{
    float x = (t->pre.len > 1 ? line_swap(&t->pre, in) : in) * 0.015f, out = 0;
    int i;
    for (i = 0; i < NCOMB; i++) {
        Line *c = &t->comb[i];
        float y = c->buf[c->pos];
        c->store = y * (1 - r->damp) + c->store * r->damp;
        if (fabsf(c->store) < 1e-25f) c->store = 0;
        line_swap(c, x + c->store * r->feedback);
        out += y;
    }
    for (i = 0; i < NALLPASS; i++) {
        Line *a = &t->allpass[i];
        float b = a->buf[a->pos];
        line_swap(a, out + b * 0.5f);
        out = b - out;
    }
    /* toneLow takes away the part below ~250 Hz, toneHigh the part above ~4 kHz */
    t->low += r->lowCoef * (out - t->low);
    out -= (1 - r->toneLow) * t->low;
    t->high += r->highCoef * (out - t->high);
    out -= (1 - r->toneHigh) * (out - t->high);
    return out * 3;
}

static void rev_free(Rev *r)
{
    int c, i;
    for (c = 0; c < 2; c++) {
        for (i = 0; i < NCOMB; i++) free(r->tank[c].comb[i].buf);
        for (i = 0; i < NALLPASS; i++) free(r->tank[c].allpass[i].buf);
        free(r->tank[c].pre.buf);
    }
    free(r);
}

JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Reverb_initialaze(JNIEnv *env, jobject obj,
        jdouble rate, jdouble roomSize, jdouble preDelay, jdouble reverberance, jdouble hfDamping,
        jdouble toneLow, jdouble toneHigh, jdouble wetGain, jdouble dryGain, jdouble stereoWidth,
        jboolean wetOnly, jboolean stereo, jint bufSize)
{
    Rev *r = calloc(1, sizeof(Rev));
    double scale = rate / 44100 * (0.1 + 0.9 * roomSize / 100);
    double wet = pow(10, wetGain / 20), width = stereoWidth / 100;
    int c, i, ok = 1, h;
    if (!r) return 0;
    r->stereo = stereo ? 1 : 0;
    for (c = 0; c <= r->stereo; c++) {
        Tank *t = &r->tank[c];
        for (i = 0; i < NCOMB; i++) ok &= line_init(&t->comb[i], (int)((comb_len[i] + c * SPREAD) * scale));
        for (i = 0; i < NALLPASS; i++)
            ok &= line_init(&t->allpass[i], (int)((allpass_len[i] + c * SPREAD) * rate / 44100));
        ok &= line_init(&t->pre, (int)(preDelay / 1000 * rate));
    }
    r->feedback = (float)(0.5 + 0.48 * reverberance / 100);   /* decay: about 0.2 s .. 8 s */
    r->damp = (float)(0.4 * hfDamping / 100);
    r->lowCoef = (float)(1 - exp(-2 * M_PI * 250 / rate));
    r->highCoef = (float)(1 - exp(-2 * M_PI * 4000 / rate));
    r->toneLow = (float)(toneLow / 100);
    r->toneHigh = (float)(toneHigh / 100);
    r->wet1 = (float)(stereo ? wet * (width / 2 + 0.5) : wet);
    r->wet2 = (float)(stereo ? wet * (1 - width) / 2 : 0);
    r->dry = wetOnly ? 0 : (float)pow(10, dryGain / 20);
    if (!ok || !(h = handle_put(r))) { rev_free(r); return 0; }
    return h;
}

/* In place: left (and right when stereo) hold len frames. */
JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Reverb_process(JNIEnv *env, jobject obj, jint h,
        jfloatArray leftArr, jfloatArray rightArr, jint len)
{
    Rev *r = handle_get(h);
    float *L, *R = NULL;
    int k;
    if (!r) return 0;
    L = (*env)->GetFloatArrayElements(env, leftArr, NULL);
    if (!L) return 0;
    if (r->stereo && rightArr) R = (*env)->GetFloatArrayElements(env, rightArr, NULL);
    for (k = 0; k < len; k++) {
        if (R) {
            float in = (L[k] + R[k]) * 0.5f;
            float l = tank_run(r, &r->tank[0], in), rr = tank_run(r, &r->tank[1], in);
            L[k] = L[k] * r->dry + l * r->wet1 + rr * r->wet2;
            R[k] = R[k] * r->dry + rr * r->wet1 + l * r->wet2;
        } else {
            L[k] = L[k] * r->dry + tank_run(r, &r->tank[0], L[k]) * r->wet1;
        }
    }
    if (R) (*env)->ReleaseFloatArrayElements(env, rightArr, R, 0);
    (*env)->ReleaseFloatArrayElements(env, leftArr, L, 0);
    return len;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Reverb_close(JNIEnv *env, jobject obj, jint h)
{
    Rev *r = handle_take(h);
    if (r) rev_free(r);
    return 0;
}
