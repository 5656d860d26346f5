// effects/SoundTouch: pitch, tempo and speed by Debian's libsoundtouch (float samples).
// link: -lSoundTouch
#include <jni.h>
#include <soundtouch/SoundTouch.h>

using soundtouch::SoundTouch;

static SoundTouch *st(jlong h) { return reinterpret_cast<SoundTouch *>(h); }

// Everything the instance has ready, as interleaved floats of `channels` channels, within -1..1.
static jfloatArray receive(JNIEnv *env, SoundTouch *s, int channels)
{
    unsigned int frames = s->numSamples();
    jfloatArray out = env->NewFloatArray(frames * channels);
    if (out && frames) {
        float *p = env->GetFloatArrayElements(out, NULL);
        if (!p) return NULL;
        frames = s->receiveSamples(p, frames);
        for (unsigned int i = 0; i < frames * channels; i++)   // the WAV writer wraps overshoots
            p[i] = p[i] > 1 ? 1 : p[i] < -1 ? -1 : p[i];
        env->ReleaseFloatArrayElements(out, p, 0);
    }
    return out;
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_ixvovio_effects_SoundTouch_newInstance(JNIEnv *, jobject)
{
    return reinterpret_cast<jlong>(new SoundTouch());
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_SoundTouch_deleteInstance(JNIEnv *, jobject, jlong h)
{
    delete st(h);
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_SoundTouch_setTempo(JNIEnv *, jobject, jlong h, jfloat v)
{
    st(h)->setTempo(v);
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_SoundTouch_setPitchSemiTones(JNIEnv *, jobject, jlong h,
        jdouble v)
{
    st(h)->setPitchSemiTones(v);
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_SoundTouch_setSpeed(JNIEnv *, jobject, jlong h, jfloat v)
{
    st(h)->setRate(v);
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_SoundTouch_setChannels(JNIEnv *, jobject, jlong h, jint v)
{
    st(h)->setChannels(v);
}

JNIEXPORT void JNICALL Java_com_ixvovio_effects_SoundTouch_setSampleRate(JNIEnv *, jobject, jlong h, jint v)
{
    st(h)->setSampleRate(v);
}

// The callers pass (buffer, frames, channels): `frames` interleaved frames from buffer[0].
JNIEXPORT jfloatArray JNICALL Java_com_ixvovio_effects_SoundTouch_process(JNIEnv *env, jobject, jlong h,
        jfloatArray buffer, jint frames, jint channels)
{
    float *p = env->GetFloatArrayElements(buffer, NULL);
    if (!p) return NULL;
    st(h)->putSamples(p, frames);
    env->ReleaseFloatArrayElements(buffer, p, JNI_ABORT);
    return receive(env, st(h), channels);
}

// The callers pass the channel count.
JNIEXPORT jfloatArray JNICALL Java_com_ixvovio_effects_SoundTouch_flush(JNIEnv *env, jobject, jlong h,
        jint channels)
{
    st(h)->flush();
    return receive(env, st(h), channels);
}

}
