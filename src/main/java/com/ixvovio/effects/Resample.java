/*
 * Thin wrapper over the native resample library, which is loaded when the class initializes. init
 * stores a native handle that process and close then pass along, so init must succeed before
 * either is called.
 */
package com.ixvovio.effects;

public class Resample {
    private int handle;

    public boolean init(boolean highQuality, double minFactor, double maxFactor) {
        handle = init(highQuality? 1: 0, minFactor, maxFactor);
        // A zero handle signals that the native setup failed.
        return handle != 0;
    }

    public int process(double factor, float[] inBuffer, int inBufferLen, boolean lastFlag, float [] outBuffer, int outBufferPos, int outBufferLen, int dataShift) {
        return process(handle, factor, inBuffer, inBufferLen, lastFlag, outBuffer, outBufferPos, outBufferLen, dataShift);
    }

    public void close() {
        close(handle);
    }

    private native int init(int highQuality, double minFactor, double maxFactor);
    private native int process(int handle, double factor, float[] inBuffer, int inBufferLen, boolean lastFlag, float [] outBuffer, int outBufferPos, int outBufferLen, int dataShift);
    private native int close(int handle);

    static {
        System.loadLibrary("resample");
    }
}
