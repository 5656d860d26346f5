/* analysis/Spectrum: one spectrogram column from a window of samples, and the spectrogram's
 * pixels. magnitudes holds the columns one after another: magnitudes[col * height + row], where
 * row 0 is the highest frequency (the top of the picture). */
#include <jni.h>
#include <string.h>
#include "dsp_fft.h"

/* Windows samples with win (n points), takes the magnitudes of bins 0..n/2-1, spreads them over
 * `height` rows (each row keeps the largest bin it covers) into column col, and returns the
 * column's largest magnitude. */
JNIEXPORT jfloat JNICALL Java_com_ixvovio_analysis_Spectrum_calculatemagnitude(JNIEnv *env,
        jobject obj, jint n, jfloatArray win, jfloatArray samples, jfloatArray mag, jint col,
        jint height)
{
    int i, r, half = n / 2;
    float colMax = 0, *re = malloc(2 * (size_t)n * sizeof(float)), *im = re + n;
    float *w = malloc((size_t)n * sizeof(float)), *out = malloc((size_t)height * sizeof(float));
    if (!re || !w || !out) { free(re); free(w); free(out); return 0; }
    (*env)->GetFloatArrayRegion(env, samples, 0, n, re);
    (*env)->GetFloatArrayRegion(env, win, 0, n, w);
    for (i = 0; i < n; i++) { re[i] *= w[i]; im[i] = 0; }
    fft_complex(re, im, n, 0);
    for (i = 0; i < half; i++) re[i] = sqrtf(re[i] * re[i] + im[i] * im[i]);
    for (r = 0; r < height; r++) {
        int fromBottom = height - 1 - r;
        int b0 = (int)((long long)fromBottom * half / height);
        int b1 = (int)((long long)(fromBottom + 1) * half / height);
        float m = re[b0];
        for (i = b0 + 1; i < b1; i++) if (re[i] > m) m = re[i];
        out[r] = m;
        if (m > colMax) colMax = m;
    }
    (*env)->SetFloatArrayRegion(env, mag, col * height, height, out);
    free(re); free(w); free(out);
    return colMax;
}

/* Colour of a level t in 0..1 (0 = floor): black, blue, red, yellow, white. */
static jint colour(float t, int gray)
{
    static const float stops[5][3] = {{0, 0, 0}, {0, 0, 255}, {255, 0, 0}, {255, 255, 0},
                                      {255, 255, 255}};
    float x = t * 4, f;
    int i = (int)x, c[3], k;
    if (gray) {
        int v = (int)(t * 255 + 0.5f);
        return (jint)(0xFF000000u | (v << 16) | (v << 8) | v);
    }
    if (i > 3) i = 3;
    f = x - i;
    for (k = 0; k < 3; k++) c[k] = (int)(stops[i][k] + (stops[i + 1][k] - stops[i][k]) * f + 0.5f);
    return (jint)(0xFF000000u | (c[0] << 16) | (c[1] << 8) | c[2]);
}

/* Level of each cell = 20*log10(mag/maxMag) in dB, clipped to floorDb..0, as a colour (or grey)
 * into pixels[row * width + col]; a column marked silent in empty[] gets the floor colour. */
JNIEXPORT void JNICALL Java_com_ixvovio_analysis_Spectrum_renderspectrogram(JNIEnv *env,
        jobject obj, jfloat floorDb, jfloatArray magArr, jfloat maxMag, jint width, jint height,
        jboolean gray, jintArray pixelArr, jbyteArray emptyArr)
{
    int r, c;
    float *mag = (*env)->GetFloatArrayElements(env, magArr, NULL);
    jint *px = (*env)->GetIntArrayElements(env, pixelArr, NULL);
    jbyte *empty = (*env)->GetByteArrayElements(env, emptyArr, NULL);
    if (!mag || !px || !empty) goto done;
    if (floorDb >= 0) floorDb = -1;
    for (c = 0; c < width; c++) {
        for (r = 0; r < height; r++) {
            float t = 0, m = mag[c * height + r];
            if (!empty[c] && m > 0 && maxMag > 0) {
                float db = 20 * log10f(m / maxMag);
                t = db >= 0 ? 1 : db <= floorDb ? 0 : 1 - db / floorDb;
            }
            px[r * width + c] = colour(t, gray);
        }
    }
done:
    if (empty) (*env)->ReleaseByteArrayElements(env, emptyArr, empty, JNI_ABORT);
    if (px) (*env)->ReleaseIntArrayElements(env, pixelArr, px, 0);
    if (mag) (*env)->ReleaseFloatArrayElements(env, magArr, mag, JNI_ABORT);
}
