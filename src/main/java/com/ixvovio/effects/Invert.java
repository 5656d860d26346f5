/*
 * Flips the polarity of the selected range by negating samples. processSimpleMono walks one
 * channel's interleaved samples from inStart, stepping by the channel count, and replaces each
 * with its negation.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;

public class Invert extends EffectSimpleMono {

    public Invert(Activity parentActivity, String soundFileName) {
        super(parentActivity, soundFileName);
    }

    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_invert_name);
    }

    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_invert_name_eng);
    }

    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_invert_name);
    }

    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_invert_process);
    }

    @Override
    protected boolean processSimpleMono(float []buffer, int inEnd, int inStart) {
        // Stepping by mChannels touches one channel of the interleaved buffer: for two channels
        // starting at 1 it visits 1, 3, 5 and so on below inEnd.
        for (int index = inStart; index < inEnd; index += mChannels) {
            buffer[index] = -buffer[index];
        }
        return true;
    }

}
