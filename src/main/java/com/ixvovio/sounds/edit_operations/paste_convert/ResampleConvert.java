/*
 * Resamples multi-channel float audio by a fixed factor, with one Resample instance per channel,
 * writing into one output buffer that then replaces the working buffer in the parameters.
 * setNewBufferSize must run before init, since init sizes the output array from it.
 */
package com.ixvovio.sounds.edit_operations.paste_convert;

import com.ixvovio.effects.Resample;

public class ResampleConvert implements IConvertOperation {
    private double mFactor;
    private int mChannels;
    private float[] mOutFloatBuffer;
    private Resample[] mResample;
    private int mBufferSize;

    public ResampleConvert(int channels, double factor) {
        mFactor = factor;
        mChannels = channels;
    }

    @Override
    public boolean execute(ConvertParameters params) {
        int countSum = 0;

        for (int channel = 0; channel < mChannels; ++channel) {
            int count = processMono(params.workingFloatbuff, params.workingFloatReadCount, params.isEnd, channel);
            // A negative count from any channel fails the whole step and leaves params unchanged.
            if (count < 0) return false;
            countSum += count;
        }

        params.workingFloatbuff = mOutFloatBuffer;
        params.workingFloatReadCount = countSum;

        return true;
    }

    @Override
    public boolean init() {
        mOutFloatBuffer = new float[mBufferSize];
        mResample = new Resample[mChannels];
        for(int i = 0; i < mChannels; ++i) {
            mResample[i] = new Resample();
            if (!mResample[i].init(true, mFactor, mFactor)) return false;
        }

        return true;
    }

    @Override
    public int setNewBufferSize(int bs) {
        // Output can grow by the factor, plus 10 spare slots; e.g. 4096 at factor 0.5 gives 2058.
        mBufferSize = (int) (bs * mFactor + 10);
        return mBufferSize;
    }

    private int processMono(float[] inFloatBuffer, int readCount, boolean isEnd, int channel) {
        int reserveBufferSize = (int) (readCount*mFactor+10);
        return mResample[channel].process(mFactor, inFloatBuffer, readCount, isEnd, mOutFloatBuffer, reserveBufferSize, mChannels, channel);
    }
}
