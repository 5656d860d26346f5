// link: -lFLAC
/* FlacDecoder and FlacEncoder over Debian's libFLAC. The decoder hands each frame to the Java
 * object's WriteCallback(position, interleaved samples, count) after MetaDataCallback(format). */
#include <jni.h>
#include <stdlib.h>
#include <FLAC/stream_decoder.h>
#include <FLAC/stream_encoder.h>
#include <FLAC/metadata.h>
#include "handles.h"

/* WavWriter writes 8, 16, 24 and 32 bits: other widths are shifted up to the next of these */
static int wav_bits(int bits)
{
    return bits <= 8 ? 8 : bits <= 16 ? 16 : bits <= 24 ? 24 : 32;
}

static void fill_form(JNIEnv *env, jintArray form, const FLAC__StreamMetadata_StreamInfo *si)
{
    jint f[4] = { (jint)si->sample_rate, (jint)si->channels, wav_bits(si->bits_per_sample), (jint)si->total_samples };
    (*env)->SetIntArrayRegion(env, form, 0, 4, f);
}

JNIEXPORT jboolean JNICALL Java_com_ixvovio_sounds_flac_FlacDecoder_readhead(JNIEnv *env, jobject obj, jstring fileName, jintArray form)
{
    const char *path = (*env)->GetStringUTFChars(env, fileName, 0);
    FLAC__StreamMetadata si;
    jboolean ok = FLAC__metadata_get_streaminfo(path, &si);
    if (ok) fill_form(env, form, &si.data.stream_info);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    return ok;
}

typedef struct {
    JNIEnv *env;
    jobject obj;
    jmethodID meta, write;
    int shift;
    int aborted;
} DecodeCall;

static void meta_cb(const FLAC__StreamDecoder *dec, const FLAC__StreamMetadata *md, void *data)
{
    DecodeCall *c = data;
    if (md->type != FLAC__METADATA_TYPE_STREAMINFO) return;
    JNIEnv *env = c->env;
    c->shift = wav_bits(md->data.stream_info.bits_per_sample) - md->data.stream_info.bits_per_sample;
    jintArray form = (*env)->NewIntArray(env, 4);
    fill_form(env, form, &md->data.stream_info);
    (*env)->CallVoidMethod(env, c->obj, c->meta, form);
    (*env)->DeleteLocalRef(env, form);
}

static FLAC__StreamDecoderWriteStatus write_cb(const FLAC__StreamDecoder *dec, const FLAC__Frame *frame,
                                               const FLAC__int32 *const buffer[], void *data)
{
    DecodeCall *c = data;
    JNIEnv *env = c->env;
    unsigned ch = frame->header.channels, n = frame->header.blocksize;
    jint *samples = malloc(sizeof(jint) * n * ch);
    for (unsigned i = 0; i < n; i++)
        for (unsigned j = 0; j < ch; j++)
            samples[i * ch + j] = (jint)((FLAC__uint32)buffer[j][i] << c->shift);
    jintArray arr = (*env)->NewIntArray(env, n * ch);
    (*env)->SetIntArrayRegion(env, arr, 0, n * ch, samples);
    free(samples);
    FLAC__uint64 position = frame->header.number_type == FLAC__FRAME_NUMBER_TYPE_SAMPLE_NUMBER
            ? frame->header.number.sample_number : (FLAC__uint64)frame->header.number.frame_number * n;
    jint r = (*env)->CallIntMethod(env, c->obj, c->write, (jint)position, arr, (jint)(n * ch));
    (*env)->DeleteLocalRef(env, arr);
    if (r != 0 || (*env)->ExceptionCheck(env)) {
        c->aborted = 1;
        return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
    }
    return FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE;
}

static void error_cb(const FLAC__StreamDecoder *dec, FLAC__StreamDecoderErrorStatus status, void *data)
{
}

/* 0 when the whole file was decoded and nothing aborted */
JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_flac_FlacDecoder_decode(JNIEnv *env, jobject obj, jstring fileName)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    DecodeCall c = { env, obj, (*env)->GetMethodID(env, cls, "MetaDataCallback", "([I)V"),
                     (*env)->GetMethodID(env, cls, "WriteCallback", "(I[II)I"), 0, 0 };
    FLAC__StreamDecoder *dec = FLAC__stream_decoder_new();
    if (!dec) return 1;
    const char *path = (*env)->GetStringUTFChars(env, fileName, 0);
    int ok = FLAC__stream_decoder_init_file(dec, path, write_cb, meta_cb, error_cb, &c) == FLAC__STREAM_DECODER_INIT_STATUS_OK
             && FLAC__stream_decoder_process_until_end_of_stream(dec)
             && FLAC__stream_decoder_get_state(dec) == FLAC__STREAM_DECODER_END_OF_STREAM
             && !c.aborted;
    FLAC__stream_decoder_finish(dec);
    FLAC__stream_decoder_delete(dec);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    return ok ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_flac_FlacEncoder_initialize(JNIEnv *env, jobject obj, jstring fileName,
        jint channels, jint sampleRate, jint bitsPerSample, jint compression)
{
    FLAC__StreamEncoder *enc = FLAC__stream_encoder_new();
    if (!enc) return 0;
    FLAC__stream_encoder_set_channels(enc, channels);
    FLAC__stream_encoder_set_bits_per_sample(enc, bitsPerSample);
    FLAC__stream_encoder_set_sample_rate(enc, sampleRate);
    FLAC__stream_encoder_set_compression_level(enc, compression);
    const char *path = (*env)->GetStringUTFChars(env, fileName, 0);
    int h = 0;
    if (FLAC__stream_encoder_init_file(enc, path, NULL, NULL) == FLAC__STREAM_ENCODER_INIT_STATUS_OK)
        h = handle_put(enc);
    if (!h) FLAC__stream_encoder_delete(enc);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    return h;
}

/* raw little-endian WAV bytes; the caller's start_position is the bytes per sample */
JNIEXPORT jboolean JNICALL Java_com_ixvovio_sounds_flac_FlacEncoder_process(JNIEnv *env, jobject obj, jint h,
        jbyteArray in, jint readcount, jint bytesPerSample, jint channels)
{
    FLAC__StreamEncoder *enc = handle_get(h);
    if (!enc || bytesPerSample < 1 || bytesPerSample > 4) return JNI_FALSE;
    int n = readcount / bytesPerSample;
    FLAC__int32 *samples = malloc(sizeof(FLAC__int32) * (n ? n : 1));
    unsigned char *b = (unsigned char *)(*env)->GetByteArrayElements(env, in, 0);
    for (int i = 0; i < n; i++, b += bytesPerSample) {
        if (bytesPerSample == 1) { samples[i] = b[0] - 128; continue; }
        FLAC__uint32 v = 0;
        for (int k = 0; k < bytesPerSample; k++) v |= (FLAC__uint32)b[k] << (8 * k);
        int unused = 32 - 8 * bytesPerSample;
        samples[i] = (FLAC__int32)(v << unused) >> unused;   // sign-extend
    }
    (*env)->ReleaseByteArrayElements(env, in, (jbyte *)b - n * bytesPerSample, JNI_ABORT);
    jboolean ok = FLAC__stream_encoder_process_interleaved(enc, samples, n / channels);
    free(samples);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_flac_FlacEncoder_finish(JNIEnv *env, jobject obj, jint h)
{
    FLAC__StreamEncoder *enc = handle_get(h);
    return enc ? FLAC__stream_encoder_finish(enc) : 0;
}

JNIEXPORT jint JNICALL Java_com_ixvovio_sounds_flac_FlacEncoder_delete(JNIEnv *env, jobject obj, jint h)
{
    FLAC__StreamEncoder *enc = handle_take(h);
    if (enc) FLAC__stream_encoder_delete(enc);
    return enc != 0;
}
