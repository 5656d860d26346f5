/* ui/NativeDrawCalculation: the waveform's vertical line per pixel column, as coordinates for
 * Canvas.drawLines or drawn into a Bitmap. The countOfSample 16-bit values from offsetInBuffer
 * (waveform samples or gains, or the min/max gains pairs) are spread evenly over the columns
 * offsetInViewX..width-1; each column gets a line from the highest to the lowest value it covers
 * (with a single buffer reaching to the next value, so the line stays joined). The centre line is
 * height/2 and full scale (32768) times scale reaches the edge; amplify scales the loudest value to
 * full scale. The Bitmap is read and written through getPixels/setPixels. */
#include <jni.h>
#include <stdlib.h>

typedef struct { int x0, cols; float *top, *bottom; } Columns;

/* Fills c->top/bottom (y in pixels, 0 <= top <= bottom < height) for the columns; 0 = failure. */
static int columns(JNIEnv *env, jshortArray minArr, jshortArray maxArr, int from, int count,
                   int width, int height, int x0, float scale, int amplify, Columns *c)
{
    jshort *mn, *mx;
    int x, j, peak = 0;
    float k, mid = height / 2.0f;
    c->top = c->bottom = NULL;
    c->x0 = x0 < 0 ? 0 : x0;
    c->cols = width - c->x0;
    if (count <= 0 || c->cols <= 0 || height <= 0) { c->cols = 0; return 1; }
    mn = (*env)->GetShortArrayElements(env, minArr, NULL);
    mx = maxArr ? (*env)->GetShortArrayElements(env, maxArr, NULL) : mn;
    c->top = malloc(2 * (size_t)c->cols * sizeof(float));
    if (!mn || !mx || !c->top) {
        free(c->top);
        c->top = NULL;
        if (mn) (*env)->ReleaseShortArrayElements(env, minArr, mn, JNI_ABORT);
        if (maxArr && mx) (*env)->ReleaseShortArrayElements(env, maxArr, mx, JNI_ABORT);
        return 0;
    }
    c->bottom = c->top + c->cols;
    mn += from;
    mx += from;
    if (amplify) {
        for (j = 0; j < count; j++) {
            if (abs(mn[j]) > peak) peak = abs(mn[j]);
            if (abs(mx[j]) > peak) peak = abs(mx[j]);
        }
        if (peak > 0) scale *= 32767.0f / peak;
    }
    k = scale * mid / 32768;
    for (x = 0; x < c->cols; x++) {
        int j0 = (int)((long long)x * count / c->cols), j1 = (int)((long long)(x + 1) * count / c->cols);
        int lo = 32767, hi = -32768;
        float top, bottom;
        if (j1 <= j0) j1 = j0 + 1;
        if (!maxArr && j1 < count) j1++;    /* join to the next value */
        for (j = j0; j < j1; j++) {
            if (mn[j] < lo) lo = mn[j];
            if (mx[j] > hi) hi = mx[j];
        }
        top = mid - hi * k;
        bottom = mid - lo * k;
        c->top[x] = top < 0 ? 0 : top > height - 1 ? height - 1 : top;
        c->bottom[x] = bottom < c->top[x] ? c->top[x] : bottom > height - 1 ? height - 1 : bottom;
    }
    (*env)->ReleaseShortArrayElements(env, minArr, mn - from, JNI_ABORT);
    if (maxArr) (*env)->ReleaseShortArrayElements(env, maxArr, mx - from, JNI_ABORT);
    return 1;
}

static jfloatArray lines(JNIEnv *env, Columns *c)
{
    jfloatArray out = (*env)->NewFloatArray(env, 4 * c->cols);
    float *p = malloc((4 * (size_t)c->cols + 1) * sizeof(float));
    int x;
    if (out && p) {
        for (x = 0; x < c->cols; x++) {
            p[4 * x] = p[4 * x + 2] = c->x0 + x + 0.5f;
            p[4 * x + 1] = c->top[x];
            p[4 * x + 3] = c->bottom[x] > c->top[x] + 1 ? c->bottom[x] : c->top[x] + 1;
        }
        (*env)->SetFloatArrayRegion(env, out, 0, 4 * c->cols, p);
    }
    free(p);
    free(c->top);
    return out;
}

/* Draws each column's line, segdelta pixels wide, in color over the bitmap's pixels. */
static void render(JNIEnv *env, jobject bitmap, Columns *c, int width, int height, int color,
                   int segdelta)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID get = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    jmethodID set = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    jintArray arr = (*env)->NewIntArray(env, width * height);
    jint *px;
    int x, y, d;
    if (!get || !set || !arr) goto done;
    (*env)->CallVoidMethod(env, bitmap, get, arr, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env) || !(px = (*env)->GetIntArrayElements(env, arr, NULL))) goto done;
    if (segdelta < 1) segdelta = 1;
    for (x = 0; x < c->cols; x++)
        for (d = 0; d < segdelta && c->x0 + x + d < width; d++)
            for (y = (int)c->top[x]; y <= (int)c->bottom[x]; y++)
                px[y * width + c->x0 + x + d] = color;
    (*env)->ReleaseIntArrayElements(env, arr, px, 0);
    (*env)->CallVoidMethod(env, bitmap, set, arr, 0, width, 0, 0, width, height);
done:
    free(c->top);
}

JNIEXPORT jfloatArray JNICALL Java_com_ixvovio_ui_NativeDrawCalculation_calculatewaveminmax(JNIEnv *env,
        jclass cls, jshortArray min, jshortArray max, jint from, jint count, jint width, jint height,
        jint color, jint x0, jfloat scale, jboolean amplify)
{
    Columns c;
    if (!columns(env, min, max, from, count, width, height, x0, scale, amplify, &c)) return NULL;
    return lines(env, &c);
}

JNIEXPORT jfloatArray JNICALL Java_com_ixvovio_ui_NativeDrawCalculation_calculatewave(JNIEnv *env,
        jclass cls, jshortArray buffer, jint from, jint count, jint width, jint height, jint color,
        jint x0, jfloat scale, jboolean amplify)
{
    Columns c;
    if (!columns(env, buffer, NULL, from, count, width, height, x0, scale, amplify, &c)) return NULL;
    return lines(env, &c);
}

JNIEXPORT void JNICALL Java_com_ixvovio_ui_NativeDrawCalculation_renderWaveMinMax(JNIEnv *env,
        jclass cls, jobject bitmap, jshortArray min, jshortArray max, jint from, jint count, jint x0,
        jint width, jint height, jint color, jfloat scale, jboolean amplify, jint segdelta)
{
    Columns c;
    if (columns(env, min, max, from, count, width, height, x0, scale, amplify, &c))
        render(env, bitmap, &c, width, height, color, segdelta);
}

JNIEXPORT void JNICALL Java_com_ixvovio_ui_NativeDrawCalculation_renderWave(JNIEnv *env, jclass cls,
        jobject bitmap, jshortArray buffer, jint from, jint count, jint x0, jint width, jint height,
        jint color, jfloat scale, jboolean amplify, jint segdelta)
{
    Columns c;
    if (columns(env, buffer, NULL, from, count, width, height, x0, scale, amplify, &c))
        render(env, bitmap, &c, width, height, color, segdelta);
}

/* Clears the w x h bitmap (transparent) before the waveform is drawn into it. */
JNIEXPORT void JNICALL Java_com_ixvovio_ui_NativeDrawCalculation_connectInBitmap(JNIEnv *env,
        jclass cls, jobject bitmap, jint w, jint h)
{
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jmethodID set = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
    jintArray arr = (*env)->NewIntArray(env, w * h);
    if (set && arr) (*env)->CallVoidMethod(env, bitmap, set, arr, 0, w, 0, 0, w, h);
}
