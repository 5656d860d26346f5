// link: -lwavpack
/* WavPackDecoder over Debian's libwavpack: interleaved little-endian PCM in the file's own byte
 * width (8-bit unsigned as WAV wants it); float files come out as 32-bit integers. */
#include <jni.h>
#include <stdlib.h>
#include <math.h>
#include <string.h>
#include <wavpack/wavpack.h>
#include "handles.h"

typedef struct { WavpackContext *wpc; int channels, bytes, isfloat; uint32_t capacity; int32_t *samples; } Dec;

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_wv_WavPackDecoder_open(JNIEnv *env, jobject obj, jstring filename, jintArray infos)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, 0);
    char error[80];
    int h = 0;
    WavpackContext *wpc = WavpackOpenFileInput(path, error, OPEN_WVC | OPEN_NORMALIZE | OPEN_DSD_AS_PCM, 0);
    if (wpc) {
        Dec *d = calloc(1, sizeof(Dec));
        d->wpc = wpc;
        d->channels = WavpackGetNumChannels(wpc);
        d->isfloat = (WavpackGetMode(wpc) & MODE_FLOAT) != 0;
        d->bytes = d->isfloat ? 4 : WavpackGetBytesPerSample(wpc);
        int64_t frames = WavpackGetNumSamples64(wpc);
        jint form[4] = { (jint)WavpackGetSampleRate(wpc), d->channels, d->bytes * 8, frames > 0 ? (jint)frames : 0 };
        (*env)->SetIntArrayRegion(env, infos, 0, 4, form);
        h = handle_put(d);
        if (!h) { WavpackCloseFile(wpc); free(d); }
    }
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return h;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_wv_WavPackDecoder_decode(JNIEnv *env, jobject obj, jint h, jbyteArray data, jint max)
{
    Dec *d = handle_get(h);
    if (!d) return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    if (max > len) max = len;
    uint32_t frames = max / (d->channels * d->bytes);
    if (frames > d->capacity) {
        d->samples = realloc(d->samples, (size_t)frames * d->channels * sizeof(int32_t));
        d->capacity = frames;
    }
    uint32_t got = WavpackUnpackSamples(d->wpc, d->samples, frames);
    if (got == 0) return -1;
    int n = got * d->channels;
    unsigned char *out = (unsigned char *)(*env)->GetByteArrayElements(env, data, 0);
    for (int i = 0; i < n; i++) {
        int32_t v = d->samples[i];
        if (d->isfloat) {
            float f;
            memcpy(&f, &v, 4);
            v = f >= 1.0f ? INT32_MAX : f <= -1.0f ? INT32_MIN : (int32_t)lrint(f * 2147483647.0);
        }
        if (d->bytes == 1) v += 128;
        for (int b = 0; b < d->bytes; b++) *out++ = (unsigned char)(v >> (8 * b));
    }
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *)out - n * d->bytes, 0);
    return n * d->bytes;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_wv_WavPackDecoder_close(JNIEnv *env, jobject obj, jint h)
{
    Dec *d = handle_take(h);
    if (!d) return -1;
    WavpackCloseFile(d->wpc);
    free(d->samples);
    free(d);
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_ixvovio_sounds_wv_WavPackDecoder_progress(JNIEnv *env, jobject obj, jint h)
{
    Dec *d = handle_get(h);
    return d ? WavpackGetProgress(d->wpc) : 0;
}
