/* effects/Resample: one channel of an interleaved block through Debian's libresample. */
// link: -lresample
#include <jni.h>
#include <libresample.h>
#include "dsp_handles.h"

JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Resample_init(JNIEnv *env, jobject obj,
        jint highQuality, jdouble minFactor, jdouble maxFactor)
{
    return handle_put(resample_open(highQuality, minFactor, maxFactor));
}

/* The callers pass: in = interleaved block of inLen samples, out = shared interleaved output of
 * outCap samples, stride = channel count, ch = channel index. Reads in[ch + k*stride], resamples
 * all of it (draining the filter when last is set) into out[ch + j*stride] and returns the frames
 * written, or -1. */
JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Resample_process(JNIEnv *env, jobject obj, jint h,
        jdouble factor, jfloatArray inArr, jint inLen, jboolean last, jfloatArray outArr,
        jint outCap, jint stride, jint ch)
{
    void *r = handle_get(h);
    int frames = inLen / stride, cap = outCap / stride, pos = 0, written = 0, k;
    float *mono, *res, *in, *out;
    if (!r) return -1;
    /* the callers reserve about factor * inLen + 10; the final drain may use the whole array */
    if (last) cap = (*env)->GetArrayLength(env, outArr) / stride;
    mono = malloc(((size_t)frames + cap + 1) * sizeof(float));
    if (!mono) return -1;
    res = mono + frames;
    in = (*env)->GetFloatArrayElements(env, inArr, NULL);
    if (!in) { free(mono); return -1; }
    for (k = 0; k < frames; k++) mono[k] = in[ch + k * stride];
    (*env)->ReleaseFloatArrayElements(env, inArr, in, JNI_ABORT);
    while (written < cap) {
        int used = 0;
        int n = resample_process(r, factor, mono + pos, frames - pos, last, &used, res + written,
                                 cap - written);
        if (n < 0) { free(mono); return -1; }
        pos += used;
        written += n;
        if (pos >= frames && (n == 0 || !last)) break;
        if (n == 0 && used == 0) break;
    }
    out = (*env)->GetFloatArrayElements(env, outArr, NULL);
    if (!out) { free(mono); return -1; }
    for (k = 0; k < written; k++)   /* within -1..1: the WAV writer wraps overshoots */
        out[ch + k * stride] = res[k] > 1 ? 1 : res[k] < -1 ? -1 : res[k];
    (*env)->ReleaseFloatArrayElements(env, outArr, out, 0);
    free(mono);
    return written;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_effects_Resample_close(JNIEnv *env, jobject obj, jint h)
{
    void *r = handle_take(h);
    if (r) resample_close(r);
    return 0;
}
