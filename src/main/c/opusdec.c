// link: -I/usr/include/opus -lopusfile
/* OpusDecoder over Debian's libopusfile: 48000 Hz, 16-bit interleaved little-endian PCM. */
#include <jni.h>
#include <opusfile.h>
#include "handles.h"

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_opus_OpusDecoder_open(JNIEnv *env, jobject obj, jstring filename, jintArray infos)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, 0);
    int err, h = 0;
    OggOpusFile *of = op_open_file(path, &err);
    if (of) {
        ogg_int64_t frames = op_pcm_total(of, -1);
        jint form[4] = { 48000, op_channel_count(of, -1), 16, frames > 0 ? (jint)frames : 0 };
        (*env)->SetIntArrayRegion(env, infos, 0, 4, form);
        h = handle_put(of);
        if (!h) op_free(of);
    }
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return h;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_opus_OpusDecoder_decode(JNIEnv *env, jobject obj, jint h, jbyteArray data, jint max)
{
    OggOpusFile *of = handle_get(h);
    if (!of) return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    if (max > len) max = len;
    int channels = op_channel_count(of, -1);
    jbyte *buf = (*env)->GetByteArrayElements(env, data, 0);
    int pos = 0;   // in samples
    while (max / 2 - pos >= channels) {
        int r = op_read(of, (opus_int16 *)buf + pos, max / 2 - pos, NULL);
        if (r == OP_HOLE) continue;   // a gap in the data: go on after it
        if (r <= 0) break;            // end of stream or an error
        pos += r * channels;
    }
    (*env)->ReleaseByteArrayElements(env, data, buf, 0);
    return pos > 0 ? pos * 2 : -1;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_opus_OpusDecoder_close(JNIEnv *env, jobject obj, jint h)
{
    OggOpusFile *of = handle_take(h);
    if (!of) return -1;
    op_free(of);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_ixvovio_sounds_opus_OpusDecoder_position(JNIEnv *env, jobject obj, jint h)
{
    OggOpusFile *of = handle_get(h);
    return of ? (jlong)op_pcm_tell(of) : 0;
}
