/*
 * Declares the native methods renderspectrogram and calculatemagnitude, which are bound to the
 * drawspectrum library loaded in the static initialiser.
 */
package com.ixvovio.analysis;

public class Spectrum {

    static { System.loadLibrary ("drawspectrum"); }

    public native void renderspectrogram (float floorDb, float[] magnitudes, float gain,
            int argb, int bytes, boolean rec, int[] argbArray, byte[] bytesArray);

    public native float calculatemagnitude (int n, float[] freal, float[] iimag,
            float[] magnitudes, int i, int half);
}
