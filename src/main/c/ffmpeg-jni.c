// link: -lavformat -lavcodec -lswresample -lavutil
/* FfmpegDecoder over Debian's libavformat/libavcodec/libswresample: decodes the best audio stream
 * and hands interleaved little-endian PCM to the Java object's WriteCallback(input byte offset,
 * data, byte count): int16 when the reported depth is 16, else float32 (the Java side converts). */
#include <jni.h>
#include <stdlib.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include <libavutil/opt.h>
#include "handles.h"

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *codec;
    SwrContext *swr;
    int stream, bits;
} Dec;

/* 16 for 8/16-bit integer sources and lossy codecs (float output without a raw bit count), 24 or 32
 * for deeper lossless ones (ALAC, FLAC, PCM in a container) */
static int source_bits(const AVCodecParameters *par)
{
    int raw = par->bits_per_raw_sample;
    switch (par->format) {
    case AV_SAMPLE_FMT_U8: case AV_SAMPLE_FMT_U8P: case AV_SAMPLE_FMT_S16: case AV_SAMPLE_FMT_S16P:
        return 16;
    default:
        return raw > 24 ? 32 : raw > 16 ? 24 : 16;
    }
}

/* opens the file and its best audio stream; fills form {rate, channels, bits, frames} */
static int open_input(JNIEnv *env, jstring fileName, jintArray form, AVFormatContext **fmt)
{
    const char *path = (*env)->GetStringUTFChars(env, fileName, 0);
    int ret = avformat_open_input(fmt, path, NULL, NULL);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (ret < 0) return -1;
    int stream = -1;
    if (avformat_find_stream_info(*fmt, NULL) >= 0)
        stream = av_find_best_stream(*fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    if (stream < 0) { avformat_close_input(fmt); return -1; }
    AVStream *st = (*fmt)->streams[stream];
    AVCodecParameters *par = st->codecpar;
    double seconds = st->duration != AV_NOPTS_VALUE ? st->duration * av_q2d(st->time_base)
                   : (*fmt)->duration != AV_NOPTS_VALUE ? (*fmt)->duration / (double)AV_TIME_BASE : 0;
    jint f[4] = { par->sample_rate, par->ch_layout.nb_channels, source_bits(par), (jint)(seconds * par->sample_rate + 0.5) };
    (*env)->SetIntArrayRegion(env, form, 0, 4, f);
    return stream;
}

/* 0 = OK */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ffmpeg_FfmpegDecoder_readhead(JNIEnv *env, jobject obj, jstring fileName, jintArray form)
{
    AVFormatContext *fmt = NULL;
    if (open_input(env, fileName, form, &fmt) < 0) return -1;
    avformat_close_input(&fmt);
    return 0;
}

static void free_dec(Dec *d)
{
    swr_free(&d->swr);
    avcodec_free_context(&d->codec);
    avformat_close_input(&d->fmt);
    free(d);
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ffmpeg_FfmpegDecoder_open(JNIEnv *env, jobject obj, jstring fileName, jintArray form)
{
    Dec *d = calloc(1, sizeof(Dec));
    d->stream = open_input(env, fileName, form, &d->fmt);
    if (d->stream < 0) { free(d); return 0; }
    AVCodecParameters *par = d->fmt->streams[d->stream]->codecpar;
    d->bits = source_bits(par);
    const AVCodec *codec = avcodec_find_decoder(par->codec_id);
    int h = 0;
    if (codec && (d->codec = avcodec_alloc_context3(codec))
            && avcodec_parameters_to_context(d->codec, par) >= 0
            && avcodec_open2(d->codec, codec, NULL) >= 0) {
        if (d->codec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
            av_channel_layout_default(&d->codec->ch_layout, d->codec->ch_layout.nb_channels);
        if (swr_alloc_set_opts2(&d->swr, &d->codec->ch_layout, d->bits == 16 ? AV_SAMPLE_FMT_S16 : AV_SAMPLE_FMT_FLT,
                                d->codec->sample_rate, &d->codec->ch_layout, d->codec->sample_fmt,
                                d->codec->sample_rate, 0, NULL) >= 0 && swr_init(d->swr) >= 0)
            h = handle_put(d);
    }
    if (!h) free_dec(d);
    return h;
}

/* converts one decoded frame (NULL: what swr still holds) and hands it to Java; 0 = go on */
static int deliver(JNIEnv *env, jobject obj, jmethodID write, Dec *d, AVFrame *frame)
{
    int channels = d->codec->ch_layout.nb_channels, size = d->bits == 16 ? 2 : 4;
    int count = swr_get_out_samples(d->swr, frame ? frame->nb_samples : 0);
    if (count <= 0) return 0;
    uint8_t *out = malloc((size_t)count * channels * size);
    count = swr_convert(d->swr, &out, count, frame ? (const uint8_t **)frame->extended_data : NULL, frame ? frame->nb_samples : 0);
    int r = 0;
    if (count > 0) {
        int len = count * channels * size;
        jbyteArray arr = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, arr, 0, len, (jbyte *)out);
        r = (*env)->CallIntMethod(env, obj, write, (jlong)avio_tell(d->fmt->pb), arr, len);
        (*env)->DeleteLocalRef(env, arr);
        if ((*env)->ExceptionCheck(env)) r = 1;
    }
    free(out);
    return r;
}

/* pulls every frame the decoder has ready; 0 = go on */
static int receive(JNIEnv *env, jobject obj, jmethodID write, Dec *d, AVFrame *frame)
{
    while (avcodec_receive_frame(d->codec, frame) >= 0) {
        int r = deliver(env, obj, write, d, frame);
        av_frame_unref(frame);
        if (r) return r;
    }
    return 0;
}

/* 0 = the whole stream was decoded and the callback never aborted */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_ffmpeg_FfmpegDecoder_decode(JNIEnv *env, jobject obj, jint h)
{
    Dec *d = handle_get(h);
    if (!d) return -1;
    jmethodID write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "WriteCallback", "(J[BI)I");
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    int r = 0;
    while (!r && av_read_frame(d->fmt, pkt) >= 0) {
        if (pkt->stream_index == d->stream && avcodec_send_packet(d->codec, pkt) >= 0)
            r = receive(env, obj, write, d, frame);
        av_packet_unref(pkt);
    }
    if (!r) {
        avcodec_send_packet(d->codec, NULL);   // drain the decoder, then the resampler
        r = receive(env, obj, write, d, frame);
    }
    if (!r) r = deliver(env, obj, write, d, NULL);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    return r;
}

JNIEXPORT void JNICALL Java_com_ixvovio_sounds_ffmpeg_FfmpegDecoder_close(JNIEnv *env, jobject obj, jint h)
{
    Dec *d = handle_take(h);
    if (d) free_dec(d);
}
