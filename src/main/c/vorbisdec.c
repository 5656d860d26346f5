// link: -lvorbisfile -lvorbis -logg
/* VorbisDecoder over Debian's libvorbisfile: 16-bit interleaved little-endian PCM. */
#include <jni.h>
#include <stdlib.h>
#include <vorbis/vorbisfile.h>
#include "handles.h"

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ogg_VorbisDecoder_open(JNIEnv *env, jobject obj, jstring filename, jintArray infos)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, 0);
    OggVorbis_File *vf = malloc(sizeof(OggVorbis_File));
    int h = 0;
    if (ov_fopen(path, vf) == 0) {
        vorbis_info *vi = ov_info(vf, -1);
        ogg_int64_t frames = ov_pcm_total(vf, -1);
        jint form[4] = { (jint)vi->rate, vi->channels, 16, frames > 0 ? (jint)frames : 0 };
        (*env)->SetIntArrayRegion(env, infos, 0, 4, form);
        h = handle_put(vf);
        if (!h) ov_clear(vf);
    }
    if (!h) free(vf);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return h;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ogg_VorbisDecoder_decode(JNIEnv *env, jobject obj, jint h, jbyteArray data, jint max)
{
    OggVorbis_File *vf = handle_get(h);
    if (!vf) return -1;
    jsize len = (*env)->GetArrayLength(env, data);
    if (max > len) max = len;
    int framebytes = 2 * ov_info(vf, -1)->channels;
    jbyte *buf = (*env)->GetByteArrayElements(env, data, 0);
    int pos = 0, section;
    while (max - pos >= framebytes) {
        long r = ov_read(vf, (char *)buf + pos, max - pos, 0, 2, 1, &section);
        if (r == OV_HOLE) continue;   // a gap in the data: go on after it
        if (r <= 0) break;            // end of stream or an error
        pos += r;
    }
    (*env)->ReleaseByteArrayElements(env, data, buf, 0);
    return pos > 0 ? pos : -1;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ogg_VorbisDecoder_close(JNIEnv *env, jobject obj, jint h)
{
    OggVorbis_File *vf = handle_take(h);
    if (!vf) return -1;
    ov_clear(vf);
    free(vf);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_ixvovio_sounds_ogg_VorbisDecoder_position(JNIEnv *env, jobject obj, jint h)
{
    OggVorbis_File *vf = handle_get(h);
    return vf ? (jlong)ov_raw_tell(vf) : 0;
}
