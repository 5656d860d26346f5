package com.ixvovio.sounds.edit_operations.single_base;

/**
 * Names and mode of a per-channel delete or trim, which SilenceAudio carries out by silencing the
 * enabled channels inside the range, or outside it when inverted.
 */
public interface ISingleBase {
    String GetOperationName();

    String GetProcessName();

    String GetOperationDescription(double startTime, double endTime);

    boolean isInverted();
}
