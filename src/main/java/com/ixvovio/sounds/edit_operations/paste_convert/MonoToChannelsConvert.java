/*
 * Copies each mono sample into every channel slot of an interleaved frame and swaps the working
 * buffer in params for its own output buffer. setNewBufferSize must come before init, which
 * allocates that buffer, and execute needs workingFloatReadCount no larger than the frame count
 * given to setNewBufferSize.
 */
package com.ixvovio.sounds.edit_operations.paste_convert;

/**
 * Spreads mono samples to every channel of interleaved frames.
 */
public class MonoToChannelsConvert implements IConvertOperation {
    private int mChannels;
    private float[] mOutFloatBuffer;
    private int mBufferSize;

    public MonoToChannelsConvert(int channels) {
        mChannels = channels;
    }

    @Override
    public boolean execute(ConvertParameters params) {
        int count = params.workingFloatReadCount;
        for (int i = 0; i < count; ++i) {
            for (int ch = 0; ch < mChannels; ++ch) {
                mOutFloatBuffer[i * mChannels + ch] = params.workingFloatbuff[i];
            }
        }
        params.workingFloatbuff = mOutFloatBuffer;
        // The count becomes samples, not frames: 100 mono samples with 2 channels give 200.
        params.workingFloatReadCount = count * mChannels;
        return true;
    }

    @Override
    public boolean init() {
        mOutFloatBuffer = new float[mBufferSize];
        return true;
    }

    @Override
    public int setNewBufferSize(int bs) {
        mBufferSize = bs * mChannels;
        return mBufferSize;
    }
}
