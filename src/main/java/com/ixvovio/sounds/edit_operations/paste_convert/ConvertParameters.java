package com.ixvovio.sounds.edit_operations.paste_convert;

/**
 * The data handed from one conversion step to the next.
 */
public class ConvertParameters {
    public float[] workingFloatbuff;
    public int workingFloatReadCount;
    public byte[] workingByteData;
    public boolean isEnd;
}
