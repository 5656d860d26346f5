/*
 * Fades the selected range out to silence, one channel at a time. newSimpleMono resets a
 * per-channel frame counter before a channel is processed. processSimpleMono then scales each
 * sample it visits by the frames still remaining over the range length.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;

public class FadeOut extends EffectSimpleMono {

    /**
     * Frame count of the selected range, used as the divisor of the fade gain.
     */
    protected int mLen;
    /**
     * Per-channel count of frames already faded, indexed with the value processSimpleMono receives
     * as inStart.
     */
    protected int[] mSample;

    public FadeOut(Activity parentActivity, String soundFileName) {
        super(parentActivity, soundFileName);
    }

    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_fadeout_name);
    }

    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_fadeout_name_eng);
    }

    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_fadeout_name);
    }

    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_fadeout_process);
    }

    protected boolean newSimpleMono(int channel) {
        // Only the call for channel 0 measures the range and allocates the counters, so channel 0
        // must be set up before any other channel; later calls only reset their own slot.
        if (channel == 0) {
            mLen = mEndFrame - mStartFrame;
            mSample = new int[mChannels];
        }
        mSample[channel] = 0;
        return true;
    }

    @Override
    protected boolean processSimpleMono(float []buffer, int inEnd, int inStart) {
        for (int index = inStart; index < inEnd; index += mChannels) {
            // Gain steps down linearly to zero over the mLen + 1 frames. For mLen = 4 the factors
            // are 4/4, 3/4, 2/4, 1/4, 0.
            buffer[index] = (buffer[index] * (mLen - mSample[inStart]++) / mLen);
        }
        return true;
    }

}
