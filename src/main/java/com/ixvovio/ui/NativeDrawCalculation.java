/*
 * Connects Java callers to a native library that is loaded when the class initializes. The native
 * routines either compute arrays of waveform points or draw a waveform straight into a Bitmap,
 * working from one sample buffer or from paired min/max arrays. The two Java overloads that take
 * maxframes check the bitmap and the frame range, then call the native renderer of the same name.
 * That renderer gets the same arguments without maxframes, and ampWidth is passed in as segdelta.
 */
package com.ixvovio.ui;

import android.graphics.Bitmap;

public class NativeDrawCalculation {

    public static void renderWaveMinMax(Bitmap bitmap, short min[], short max[], int from, int frames, int offset, int width, int height, int color, float scale, boolean amplify, int ampWidth, int maxframes) throws Exception {
        if (bitmap == null) throw new Exception("Bitmap null");
        // The bitmap must match the declared width and height exactly, so the native renderer is
        // only reached with a bitmap of the size it is told.
        if ((bitmap.getWidth() != width) || (bitmap.getHeight() != height)) throw new Exception("Size wrong");
        // The window offset..offset+frames must lie inside maxframes; for example, offset 100 with
        // frames 50 and maxframes 120 reaches 150 > 120 and throws.
        if ((offset < 0) || (offset + (frames) > maxframes))
            throw new Exception("Wrong offset " + offset + " or frames = " + frames + " max frames = " + maxframes);
        // This resolves to the native overload with twelve parameters, since it has no maxframes
        // argument.
        renderWaveMinMax(bitmap, min, max, from, frames, offset, width, height, color, scale, amplify, ampWidth);
    }

    public static void renderWave(Bitmap bitmap, short buffer[], int from, int frames, int offset, int width, int height, int color, float scale, boolean amplify, int ampWidth, int maxframes) throws Exception {
        if (bitmap == null) throw new Exception("Bitmap null");
        if ((bitmap.getWidth() != width) || (bitmap.getHeight() != height)) throw new Exception("Size wrong");
        if ((offset < 0) || (offset + (frames) > maxframes))
            throw new Exception("Wrong offset " + offset + " or frames = " + frames + " max frames = " + maxframes);
        // The checks above match renderWaveMinMax, so both public entry points reject the same bad
        // bitmap sizes and frame ranges.
        renderWave(bitmap, buffer, from, frames, offset, width, height, color, scale, amplify, ampWidth);
    }

    /**
     * Method to calculate wave using min and max values of short array,
     * rather then single short array.
     */
    public static native float[] calculatewaveminmax(short min[], short max[], int offsetInMin, int countOfSample, int width, int height, int color, int offsetInViewX, float scale, boolean amplify);

    /**
     * Method to calculate wave point using values based on short interval
     */
    public static native float[] calculatewave(short buffer[], int offsetInBuffer, int countOfSample, int width, int height, int color, int offsetInViewX, float scale, boolean amplify);

    /**
     * Render on bitmap using min and max values of short interval.
     */
    public static native void renderWaveMinMax(Bitmap bitmap, short min[], short max[], int offsetInBuffer, int countOfSample, int offsetInViewX, int width, int height, int color, float scale, boolean amplify, int segdelta);

    /**
     * Render on bitmap using values from short interval.
     */
    public static native void renderWave(Bitmap bitmap, short buffer[], int offsetInBuffer, int countOfSample, int offsetInViewX, int width, int height, int color, float scale, boolean amplify, int segdelta);

    public static native void connectInBitmap(Bitmap out, int w, int h);

    static {
        // Runs once, when the class is first initialized; every native method here depends on this
        // load succeeding.
        System.loadLibrary("calculation");
    }
}
