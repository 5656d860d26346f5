/*
 * setNewBufferSize divides the buffer size by the channel count, init allocates the mono buffer of
 * that size, and each execute fills that buffer and hands it on through the parameters. Calling
 * execute before init throws NullPointerException.
 */
package com.ixvovio.sounds.edit_operations.paste_convert;

/**
 * Mixes interleaved samples of several channels down to mono by averaging each frame.
 */
public class ChannelsToMonoConvert implements IConvertOperation {
    private int mChannels;
    private float[] mOutFloatBuffer;
    private int mBufferSize;

    public ChannelsToMonoConvert(int channels) {
        mChannels = channels;
    }

    @Override
    public boolean execute(ConvertParameters params) {
        // Integer division drops a trailing partial frame: 2 channels and 7 samples give 3 frames,
        // and the last sample is ignored.
        int frames = params.workingFloatReadCount / mChannels;
        for (int i = 0; i < frames; ++i) {
            float sum = 0;
            for (int ch = 0; ch < mChannels; ++ch) {
                sum += params.workingFloatbuff[i * mChannels + ch];
            }
            mOutFloatBuffer[i] = sum / mChannels;
        }
        // The next step reads this object's own buffer, which the following execute overwrites.
        params.workingFloatbuff = mOutFloatBuffer;
        params.workingFloatReadCount = frames;
        return true;
    }

    @Override
    public boolean init() {
        mOutFloatBuffer = new float[mBufferSize];
        return true;
    }

    @Override
    public int setNewBufferSize(int bs) {
        mBufferSize = bs / mChannels;
        return mBufferSize;
    }
}
