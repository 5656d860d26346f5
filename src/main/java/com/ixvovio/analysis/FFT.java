/*
 * Lists ten power-of-two FFT window sizes from 128 to 65536 and nine window function names. It
 * also binds two native routines from the fft library, which is loaded when the class initialises.
 */
package com.ixvovio.analysis;

public class FFT {
    public static int[] mWindowSizes = {
            128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536
    };

    public static String[] mWindowFunctions = {
            "Bartlett", "Hamming", "Hanning", "Blackman",
            "Blackman-Harris", "Welch", "Gaussian (a=2.5)", "Gaussian (a=3.5)", "Gaussian (a=4.5)"
    };

    /**
     * Returns the shared array itself, so writes by a caller are seen by every other user.
     */
    public static int[] getWindowSizes (){
        return mWindowSizes;
    }

    public static String[] getWindowFunctions (){
        return mWindowFunctions;
    }

    static {
        // Runs once at class initialisation, so the native methods are bound before any instance
        // can call them.
        System.loadLibrary("fft");
    }

    public native void WindowFunc(int whichFunction, int NumSamples, float[] in);
    public native void PowerSpectrum(int n, float[] in, float[] out);
}
