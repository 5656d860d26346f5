/*
 * Receives each processed block as bytes and floats, its sizes, and an end flag.
 */
package com.ixvovio.effects;

public interface SaveProcessBlockListener {
    boolean reportSaveBlock(byte[] byteBlock, float[] readBlock, int readByteSize, int readFrames, boolean hasEnd);
}
