/*
 * Fades the selection in by scaling each channel's samples by its own frame counter divided by the
 * selection length, so gain rises linearly from zero. The counter is kept in a field, so the ramp
 * continues across buffers.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;

/** Класс эффекта постепенного появления звука */
public class FadeIn extends EffectSimpleMono {

    protected int mSample[]; // счётчики отсчётов по каналам
    protected int mLen; // длина эффекта

    public FadeIn(Activity activity, String name) {
        super(activity, name);
    }

    @Override
    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_fadein_name);
    }

    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_fadein_name);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_fadein_process);
    }

    @Override
    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_fadein_process_eng);
    }

    @Override
    protected boolean newSimpleMono(int mCurChannel) {
        if (mCurChannel == 0){
            // For a selection of frames 0 to 1000, mLen is 1000: frame k is scaled by k/1000, and
            // the last frame keeps full level.
            mLen = mEndFrame - mStartFrame; //линейное усиление
            mSample = new int[mChannels];
        }
        // The call for channel 0 must come first, because it allocates the counters that later
        // channels reset.
        mSample[mCurChannel] = 0;
        return true;
    }

    @Override
    protected boolean processSimpleMono(float[] buffer, int len, int start) {
        // start is the channel's first interleaved position, and it also indexes that channel's
        // counter.
        for (int i = start; i < len; i += mChannels) {
            buffer[i] = buffer[i] * mSample[start]++ / mLen;
        }
        return true;
    }
}
