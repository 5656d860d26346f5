/* analysis/FFT: the window functions and the power spectrum of a real signal. */
#include <jni.h>
#include "dsp_fft.h"

JNIEXPORT void JNICALL Java_com_ixvovio_analysis_FFT_WindowFunc(JNIEnv *env, jobject obj,
        jint which, jint n, jfloatArray in)
{
    float *p = (*env)->GetFloatArrayElements(env, in, NULL);
    if (!p) return;
    window_func(which, n, p);
    (*env)->ReleaseFloatArrayElements(env, in, p, 0);
}

/* out[k] = re^2 + im^2 of bin k, for k = 0..n/2 (as far as out reaches). */
JNIEXPORT void JNICALL Java_com_ixvovio_analysis_FFT_PowerSpectrum(JNIEnv *env, jobject obj,
        jint n, jfloatArray in, jfloatArray out)
{
    int k, m = (*env)->GetArrayLength(env, out);
    float *re = calloc(2 * (size_t)n, sizeof(float)), *im = re + n;
    if (!re) return;
    (*env)->GetFloatArrayRegion(env, in, 0, n, re);
    fft_complex(re, im, n, 0);
    if (m > n / 2 + 1) m = n / 2 + 1;
    for (k = 0; k < m; k++) re[k] = re[k] * re[k] + im[k] * im[k];
    (*env)->SetFloatArrayRegion(env, out, 0, m, re);
    free(re);
}
