// link: -lsndfile
/* SndfDecoder over Debian's libsndfile. decode counts items (samples of all channels): 16-bit files
 * come as int16, the others as float32, both little-endian; the Java side converts the floats. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sndfile.h>
#include "handles.h"

static int bitdepth(int format)
{
    switch (format & SF_FORMAT_SUBMASK) {
    case SF_FORMAT_PCM_S8: case SF_FORMAT_PCM_U8: return 8;
    case SF_FORMAT_PCM_24: return 24;
    case SF_FORMAT_PCM_32: case SF_FORMAT_FLOAT: case SF_FORMAT_DOUBLE: return 32;
    default: return 16;   // PCM_16 and the compressed encodings (u-law, A-law, ADPCM, GSM, ...)
    }
}

typedef struct { SNDFILE *sf; int channels, bits; } Dec;

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_snd_SndfDecoder_open(JNIEnv *env, jobject obj, jstring filename, jintArray infos)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, 0);
    SF_INFO info;
    memset(&info, 0, sizeof info);
    SNDFILE *sf = sf_open(path, SFM_READ, &info);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (!sf) return 0;
    Dec *d = malloc(sizeof(Dec));
    d->sf = sf;
    d->channels = info.channels;
    d->bits = bitdepth(info.format);
    jint form[4] = { info.samplerate, info.channels, d->bits, (jint)info.frames };
    (*env)->SetIntArrayRegion(env, infos, 0, 4, form);
    int h = handle_put(d);
    if (!h) { sf_close(sf); free(d); }
    return h;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_snd_SndfDecoder_decode(JNIEnv *env, jobject obj, jint h, jbyteArray data, jint max)
{
    Dec *d = handle_get(h);
    if (!d) return -1;
    int size = d->bits == 16 ? 2 : 4;
    jsize len = (*env)->GetArrayLength(env, data);
    if (max > len / size) max = len / size;
    max -= max % d->channels;
    jbyte *buf = (*env)->GetByteArrayElements(env, data, 0);
    sf_count_t read = d->bits == 16 ? sf_read_short(d->sf, (short *)buf, max) : sf_read_float(d->sf, (float *)buf, max);
    (*env)->ReleaseByteArrayElements(env, data, buf, 0);
    return (jint)read;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_snd_SndfDecoder_close(JNIEnv *env, jobject obj, jint h)
{
    Dec *d = handle_take(h);
    if (!d) return -1;
    int r = sf_close(d->sf);
    free(d);
    return r;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_snd_SndfDecoder_position(JNIEnv *env, jobject obj, jint h)
{
    Dec *d = handle_get(h);
    return d ? (jint)sf_seek(d->sf, 0, SEEK_CUR) : 0;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_snd_SndfDecoder_seek(JNIEnv *env, jobject obj, jint h, jint frames)
{
    Dec *d = handle_get(h);
    return d ? (jint)sf_seek(d->sf, frames, SEEK_SET) : -1;
}
