/*
 * Java wrapper around a native noise-reduction engine that is held as an opaque long handle. init
 * obtains the handle, and every other method passes it to its native counterpart; close releases
 * it and resets it to zero. EffectNoiseReduction calls init, setParameters, setProfile and
 * initProcess, then processProfile with finishTrackStatistics in profile mode, or process with
 * processFinish otherwise.
 */
package com.ixvovio.effects.noise;

import android.util.Log;

public class NoiseReduction {

    /**
     * Zero means no native engine, either before init succeeds or after close.
     */
    long handle = 0;
    private final String TAG = this.getClass().getSimpleName();

    static {
        // Runs once when the class is first initialized; a missing library makes
        // System.loadLibrary throw UnsatisfiedLinkError.
        System.loadLibrary("fft");
        System.loadLibrary("noisereduction");
    }

    public boolean init() {
        handle = initialaze();
        // The native side reports failure with a zero handle.
        return handle != 0;
    }

    public void setParameters(double noiseReductionDb, double noiseGain,
                              double noiseAttackTime, double noiseReleaseTime,
                              double noiseFreqSmoothingBands, boolean noiseLeaveResidue,
                              int sampleRate) {
        setParameters(handle, noiseReductionDb, noiseGain, noiseAttackTime, noiseReleaseTime, noiseFreqSmoothingBands, noiseLeaveResidue, sampleRate);

        // Logs the values exactly as passed, so the freqSmoothingHz figure is whatever the caller
        // supplied for the bands argument.
        Log.i(TAG, String.format("setParameters: sensitivity %.2f, noiseGain %.2f, attackTime %.2f, releaseTime %.2f, freqSmoothingHz %.2f, leaveNoise %b, sampleRate %d",
                noiseReductionDb, noiseGain, noiseAttackTime, noiseReleaseTime, noiseFreqSmoothingBands, noiseLeaveResidue, sampleRate));
    }

    public void close() {
        close(handle);
        // Resetting to zero lets callers see that the engine is gone.
        handle = 0;
    }

    public void setProfile(boolean setOn) {
        setProfile(handle, setOn);
    }

    public void initProcess() {
        initProcess(handle);
    }

    public void finishTrackStatistics() {
        finishTrackStatistics(handle);
    }

    public void processProfile(float[] buf, int start, int channel, int totalChannels) {
        processProfile(handle, buf, start, channel, totalChannels);
    }

    public float[] process(float[] buf, int start, int channel, int totalChannels) {
        return process(handle, buf, start, channel, totalChannels);
    }

    public float[] processFinish() {
        return processFinish(handle);
    }

    native private void setParameters(long handle, double noiseReductionDb, double noiseGain,
                                      double noiseAttackTime, double noiseReleaseTime,
                                      double noiseRemovalFreqSmoothingBands, boolean noiseRemovalLeaveResidue,
                                      int rate);
    native private long initialaze();
    native private void close(long handle);
    native private void setProfile(long handle, boolean isSet);
    native private void initProcess(long handle);
    native private void finishTrackStatistics(long handle);
    native private void processProfile(long handle, float[] buffer, int start, int channel, int totalChannels);
    native private float[] process(long handle, float[] buffer, int start, int channel, int totalChannels);
    native private float[] processFinish(long handle);
}
