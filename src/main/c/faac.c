// link: -lavcodec -lavutil
/* FaacEncoder: libfaac is not in Debian main, so the encoding is handed to libavcodec's own AAC
 * encoder (AAC-LC). Input is 16-bit little-endian interleaved PCM, as the Java side passes it;
 * output is one ADTS frame per AAC packet (raw packets when isADTS is false). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include "handles.h"

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;      // the 1024-frame block being filled
    AVPacket *pkt;
    int adts, filled, flushing;
    int64_t pts;
} Enc;

/* a 6144-bit maximum per channel per frame, plus the ADTS header */
static int max_bytes(Enc *e)
{
    return 768 * e->ctx->ch_layout.nb_channels + 7;
}

/* quality is FAAC's quantizer quality (10..500, default 100 = about 64 kbit/s a channel) */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_init(JNIEnv *env, jobject obj, jint sampleRate, jint channels,
        jint quality, jboolean isADTS, jint freqCut)
{
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    if (!codec) return 0;
    Enc *e = calloc(1, sizeof(Enc));
    e->ctx = avcodec_alloc_context3(codec);
    e->ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
    e->ctx->sample_rate = sampleRate;
    av_channel_layout_default(&e->ctx->ch_layout, channels);
    e->ctx->bit_rate = (int64_t)quality * 640 * channels;
    e->ctx->cutoff = freqCut;
    e->ctx->profile = FF_PROFILE_AAC_LOW;
    e->adts = isADTS;
    int h = 0;
    if (avcodec_open2(e->ctx, codec, NULL) >= 0) {
        e->frame = av_frame_alloc();
        e->frame->format = AV_SAMPLE_FMT_FLTP;
        e->frame->nb_samples = e->ctx->frame_size;
        av_channel_layout_copy(&e->frame->ch_layout, &e->ctx->ch_layout);
        e->pkt = av_packet_alloc();
        if (av_frame_get_buffer(e->frame, 0) >= 0) h = handle_put(e);
    }
    if (!h) {
        av_frame_free(&e->frame);
        av_packet_free(&e->pkt);
        avcodec_free_context(&e->ctx);
        free(e);
    }
    return h;
}

static const int adts_rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

/* writes the next encoded packet (ADTS-framed) into out; its length, 0 when none is ready */
static int take_packet(Enc *e, unsigned char *out, int room)
{
    if (avcodec_receive_packet(e->ctx, e->pkt) < 0) return 0;
    int header = e->adts ? 7 : 0, len = e->pkt->size + header;
    if (len > room) { av_packet_unref(e->pkt); return 0; }
    if (e->adts) {
        int rate = 15;
        for (int i = 0; i < 13; i++) if (adts_rates[i] == e->ctx->sample_rate) rate = i;
        int ch = e->ctx->ch_layout.nb_channels == 8 ? 7 : e->ctx->ch_layout.nb_channels;
        out[0] = 0xFF;
        out[1] = 0xF1;                                    // MPEG-4, layer 0, no CRC
        out[2] = (1 << 6) | (rate << 2) | (ch >> 2);      // profile AAC-LC (object type 2, minus 1)
        out[3] = ((ch & 3) << 6) | (len >> 11);
        out[4] = (len >> 3) & 0xFF;
        out[5] = ((len & 7) << 5) | 0x1F;                 // buffer fullness 0x7FF: VBR
        out[6] = 0xFC;                                    // one raw data block
    }
    memcpy(out + header, e->pkt->data, e->pkt->size);
    av_packet_unref(e->pkt);
    return len;
}

/* sends the block filled so far (all of it, or a short last one) */
static int send_block(Enc *e)
{
    e->frame->nb_samples = e->filled;
    e->frame->pts = e->pts;
    e->pts += e->filled;
    e->filled = 0;
    return avcodec_send_frame(e->ctx, e->frame);
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_encode(JNIEnv *env, jobject obj, jint h, jbyteArray in,
        jint numSamples, jbyteArray outArray)
{
    Enc *e = handle_get(h);
    if (!e) return 0;
    int channels = e->ctx->ch_layout.nb_channels, size = e->ctx->frame_size;
    int room = (*env)->GetArrayLength(env, outArray), written = 0;
    jbyte *pcm = (*env)->GetByteArrayElements(env, in, 0);
    jbyte *out = (*env)->GetByteArrayElements(env, outArray, 0);
    int frames = numSamples / channels;
    for (int i = 0; i < frames; i++) {
        if (e->filled == 0) av_frame_make_writable(e->frame);
        for (int c = 0; c < channels; c++) {
            unsigned char *s = (unsigned char *)pcm + 2 * (i * channels + c);
            ((float *)e->frame->data[c])[e->filled] = (int16_t)(s[0] | (s[1] << 8)) / 32768.0f;
        }
        if (++e->filled == size) {
            send_block(e);
            e->frame->nb_samples = size;
            int n;
            while ((n = take_packet(e, (unsigned char *)out + written, room - written)) > 0) written += n;
        }
    }
    (*env)->ReleaseByteArrayElements(env, in, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outArray, out, 0);
    return written;
}

/* one packet of what the encoder still holds a call; 0 when it is empty */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_flush(JNIEnv *env, jobject obj, jint h, jbyteArray outArray, jint len)
{
    Enc *e = handle_get(h);
    if (!e) return 0;
    if (!e->flushing) {
        if (e->filled > 0) send_block(e);
        avcodec_send_frame(e->ctx, NULL);
        e->flushing = 1;
    }
    jbyte *out = (*env)->GetByteArrayElements(env, outArray, 0);
    int n = take_packet(e, (unsigned char *)out, len);
    (*env)->ReleaseByteArrayElements(env, outArray, out, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_maxBytesOutput(JNIEnv *env, jobject obj, jint h)
{
    Enc *e = handle_get(h);
    return e ? max_bytes(e) : 0;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_getBufferSize(JNIEnv *env, jobject obj, jint h, jint inputSamples)
{
    Enc *e = handle_get(h);
    return e ? (inputSamples / (e->ctx->frame_size * e->ctx->ch_layout.nb_channels) + 2) * max_bytes(e) : 0;
}

JNIEXPORT void JNICALL Java_com_ixvovio_sounds_aac_FaacEncoder_close(JNIEnv *env, jobject obj, jint h)
{
    Enc *e = handle_take(h);
    if (!e) return;
    av_frame_free(&e->frame);
    av_packet_free(&e->pkt);
    avcodec_free_context(&e->ctx);
    free(e);
}
