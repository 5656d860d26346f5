// link: -lmpg123
/* MP3Decoder over Debian's libmpg123: 16-bit interleaved little-endian PCM at the file's own rate. */
#include <jni.h>
#include <stdlib.h>
#include <sys/stat.h>
#include <mpg123.h>
#include "handles.h"

typedef struct { mpg123_handle *mh; long long length; int framebytes; } Dec;

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Decoder_open(JNIEnv *env, jobject obj, jstring filename, jintArray infos)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, 0);
    mpg123_init();
    mpg123_handle *mh = mpg123_new(NULL, NULL);
    long rate = 0; int channels = 0, encoding = 0, h = 0;
    if (mh) {
        const long *rates; size_t n;
        mpg123_format_none(mh);
        mpg123_rates(&rates, &n);
        for (size_t i = 0; i < n; i++)
            mpg123_format(mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
        if (mpg123_open(mh, path) == MPG123_OK && mpg123_getformat(mh, &rate, &channels, &encoding) == MPG123_OK) {
            off_t frames = mpg123_length(mh);
            jint form[4] = { (jint)rate, channels, 16, frames > 0 ? (jint)frames : 0 };
            (*env)->SetIntArrayRegion(env, infos, 0, 4, form);
            struct stat st;
            Dec *d = malloc(sizeof(Dec));
            d->mh = mh;
            d->length = stat(path, &st) == 0 ? st.st_size : 0;
            d->framebytes = 2 * channels;
            h = handle_put(d);
            if (!h) free(d);
        }
        if (!h) { mpg123_close(mh); mpg123_delete(mh); }
    }
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return h;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Decoder_decode(JNIEnv *env, jobject obj, jint h, jbyteArray data, jint max)
{
    Dec *d = handle_get(h);
    if (!d) return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    if (max > len) max = len;
    max -= max % d->framebytes;
    jbyte *buf = (*env)->GetByteArrayElements(env, data, 0);
    size_t pos = 0;
    while (pos < (size_t)max) {
        size_t done = 0;
        int r = mpg123_read(d->mh, (unsigned char *)buf + pos, max - pos, &done);
        pos += done;
        if (r != MPG123_OK && r != MPG123_NEW_FORMAT) break;   // MPG123_DONE or an error
    }
    (*env)->ReleaseByteArrayElements(env, data, buf, 0);
    return pos > 0 ? (jint)pos : -1;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Decoder_close(JNIEnv *env, jobject obj, jint h)
{
    Dec *d = handle_take(h);
    if (!d) return -1;
    mpg123_close(d->mh);
    mpg123_delete(d->mh);
    free(d);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_ixvovio_sounds_mp3_MP3Decoder_position(JNIEnv *env, jobject obj, jint h)
{
    Dec *d = handle_get(h);
    return d ? (jlong)mpg123_tell_stream(d->mh) : 0;
}

JNIEXPORT jlong JNICALL Java_com_ixvovio_sounds_mp3_MP3Decoder_length(JNIEnv *env, jobject obj, jint h)
{
    Dec *d = handle_get(h);
    return d ? d->length : 0;
}
