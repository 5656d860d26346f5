// link: -lmp3lame
/* MP3Encoder over Debian's libmp3lame. Modes as the export passes them: 0 preset (quality indexes
 * insane, extreme, standard, medium), 1 VBR (quality 0..9), 2 ABR and 3 CBR at the given kbit/s;
 * the routine picks the fast (0) or standard (1) preset or VBR algorithm. */
#include <jni.h>
#include <lame/lame.h>
#include "handles.h"

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_initializeEncoder(JNIEnv *env, jobject obj, jint sampleRate,
        jint channels, jint mode, jint quality, jint routine, jint bitrate)
{
    lame_global_flags *gf = lame_init();
    if (!gf) return 0;
    lame_set_in_samplerate(gf, sampleRate);
    lame_set_out_samplerate(gf, sampleRate);
    lame_set_num_channels(gf, channels);
    lame_set_bWriteVbrTag(gf, 0);   // the output is streamed: the first frame is never rewritten
    static const int presets[2][4] = { { INSANE, EXTREME_FAST, STANDARD_FAST, MEDIUM_FAST },
                                       { INSANE, EXTREME, STANDARD, MEDIUM } };
    switch (mode) {
    case 0:
        lame_set_preset(gf, presets[routine == 1][quality >= 0 && quality < 4 ? quality : 2]);
        break;
    case 1:
        lame_set_VBR(gf, routine == 1 ? vbr_rh : vbr_mtrh);
        lame_set_VBR_q(gf, quality);
        break;
    case 2:
        lame_set_preset(gf, bitrate);   // a preset in kbit/s is ABR at that rate
        break;
    default:
        lame_set_VBR(gf, vbr_off);
        lame_set_brate(gf, bitrate);
    }
    int h = 0;
    if (lame_init_params(gf) >= 0) h = handle_put(gf);
    if (!h) lame_close(gf);
    return h;
}

/* interleaved floats in [-1, 1]; never negative, the Java side writes what it returns */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_encode(JNIEnv *env, jobject obj, jint h, jfloatArray pcm,
        jint frames, jbyteArray mp3buf, jint size, jint isMono)
{
    lame_global_flags *gf = handle_get(h);
    if (!gf) return 0;
    jfloat *in = (*env)->GetFloatArrayElements(env, pcm, 0);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, 0);
    int n = isMono ? lame_encode_buffer_ieee_float(gf, in, in, frames, (unsigned char *)out, size)
                   : lame_encode_buffer_interleaved_ieee_float(gf, in, frames, (unsigned char *)out, size);
    (*env)->ReleaseFloatArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return n > 0 ? n : 0;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_encodeShort(JNIEnv *env, jobject obj, jint h, jshortArray left,
        jshortArray right, jint n, jbyteArray mp3buf, jint size)
{
    lame_global_flags *gf = handle_get(h);
    if (!gf) return 0;
    jshort *l = (*env)->GetShortArrayElements(env, left, 0);
    jshort *r = right ? (*env)->GetShortArrayElements(env, right, 0) : l;
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, 0);
    int count = lame_encode_buffer(gf, l, r, n, (unsigned char *)out, size);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    if (right) (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    return count > 0 ? count : 0;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_flushEncoder(JNIEnv *env, jobject obj, jint h, jbyteArray mp3buf, jint size)
{
    lame_global_flags *gf = handle_get(h);
    if (!gf) return 0;
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, 0);
    int n = lame_encode_flush(gf, (unsigned char *)out, size);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return n > 0 ? n : 0;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_mp3_MP3Encoder_closeEncoder(JNIEnv *env, jobject obj, jint h)
{
    lame_global_flags *gf = handle_take(h);
    return gf ? lame_close(gf) : -1;
}
