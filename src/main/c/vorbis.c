// link: -lvorbisenc -lvorbis -logg
/* VorbisEncoder over Debian's libvorbisenc/libogg: VBR at quality 0..10 (libvorbis's 0.0..1.0),
 * written by the native side into the file named at init; the tags are added later by TagLib. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <vorbis/vorbisenc.h>
#include "handles.h"

typedef struct {
    FILE *out;
    int channels;
    ogg_stream_state os;
    vorbis_info vi;
    vorbis_comment vc;
    vorbis_dsp_state vd;
    vorbis_block vb;
} Enc;

static void write_pages(Enc *e, int flush)
{
    ogg_page og;
    while (flush ? ogg_stream_flush(&e->os, &og) : ogg_stream_pageout(&e->os, &og)) {
        fwrite(og.header, 1, og.header_len, e->out);
        fwrite(og.body, 1, og.body_len, e->out);
    }
}

/* analyses what has been handed to vorbis_analysis_wrote and writes the full pages */
static void drain(Enc *e)
{
    ogg_packet op;
    while (vorbis_analysis_blockout(&e->vd, &e->vb) == 1) {
        vorbis_analysis(&e->vb, NULL);
        vorbis_bitrate_addblock(&e->vb);
        while (vorbis_bitrate_flushpacket(&e->vd, &op)) {
            ogg_stream_packetin(&e->os, &op);
            write_pages(e, 0);
        }
    }
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ogg_VorbisEncoder_init(JNIEnv *env, jobject obj, jstring filename,
        jint channels, jint sampleRate, jint quality)
{
    Enc *e = calloc(1, sizeof(Enc));
    vorbis_info_init(&e->vi);
    if (vorbis_encode_init_vbr(&e->vi, channels, sampleRate, quality / 10.0f) != 0) {
        vorbis_info_clear(&e->vi);
        free(e);
        return 0;
    }
    const char *path = (*env)->GetStringUTFChars(env, filename, 0);
    e->out = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (!e->out) {
        vorbis_info_clear(&e->vi);
        free(e);
        return 0;
    }
    e->channels = channels;
    vorbis_comment_init(&e->vc);
    vorbis_analysis_init(&e->vd, &e->vi);
    vorbis_block_init(&e->vd, &e->vb);
    ogg_stream_init(&e->os, (int)(time(NULL) ^ (long)e));   // any serial number
    ogg_packet header, comments, codebooks;
    vorbis_analysis_headerout(&e->vd, &e->vc, &header, &comments, &codebooks);
    ogg_stream_packetin(&e->os, &header);
    ogg_stream_packetin(&e->os, &comments);
    ogg_stream_packetin(&e->os, &codebooks);
    write_pages(e, 1);   // audio starts on a fresh page
    return handle_put(e);
}

JNIEXPORT void JNICALL Java_com_ixvovio_sounds_ogg_VorbisEncoder_encode(JNIEnv *env, jobject obj, jint h, jfloatArray pcm, jint frames)
{
    Enc *e = handle_get(h);
    if (!e || frames <= 0) return;
    jfloat *in = (*env)->GetFloatArrayElements(env, pcm, 0);
    float **buf = vorbis_analysis_buffer(&e->vd, frames);
    for (int i = 0; i < frames; i++)
        for (int c = 0; c < e->channels; c++)
            buf[c][i] = in[i * e->channels + c];
    (*env)->ReleaseFloatArrayElements(env, pcm, in, JNI_ABORT);
    vorbis_analysis_wrote(&e->vd, frames);
    drain(e);
}

JNIEXPORT void JNICALL Java_com_ixvovio_sounds_ogg_VorbisEncoder_close(JNIEnv *env, jobject obj, jint h)
{
    Enc *e = handle_take(h);
    if (!e) return;
    vorbis_analysis_wrote(&e->vd, 0);   // end of stream
    drain(e);
    write_pages(e, 1);
    fclose(e->out);
    ogg_stream_clear(&e->os);
    vorbis_block_clear(&e->vb);
    vorbis_dsp_clear(&e->vd);
    vorbis_comment_clear(&e->vc);
    vorbis_info_clear(&e->vi);
    free(e);
}
