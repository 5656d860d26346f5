/*
 * Reshapes each sample of a channel through a piecewise-linear amplitude curve, repeated for a
 * chosen number of passes. Init loads the pass count and silence-threshold choice from shared
 * preferences and builds the curve with CalcLevellerFactors. LevelerDialog writes new choices into
 * the fields, and AfterPromptUser stores them and rebuilds the curve. processSimpleMono then maps
 * each sample through LevelOneFrame.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.R;

public class Leveler  extends EffectSimpleMono {

    /**
     * Set by Init; AfterPromptUser writes through it, so Init must run before that.
     */
    SharedPreferences mPreferences;

    /**
     * Kept in 1..5 by Init; the dialog stores its spinner position plus one here.
     */
    protected int mLevellerNumPasses;
    /**
     * Index into LevelerEnums.Db2Signal, kept in 0..12 by Init.
     */
    protected int mLevellerDbChoiceIndex;
    protected double mLevellerDbSilenceThreshold;

    public Leveler(Activity parentActivity, String soundFileName) {
        super(parentActivity, soundFileName);
    }

    public DialogFragment getDialog() {
        return LevelerDialog.newInstance(this);
    }

    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_leveler_name);
    }

    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_leveler_name_eng);
    }

    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_leveler_menu_name);
    }

    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_leveler_process);
    }

    @Override
    protected boolean processSimpleMono(float []buffer, int inEnd, int inStart) {
        // Each pass feeds the previous pass's output back through the curve, so two passes apply
        // it twice to the same sample.
        for (int passCnt = 0; passCnt < mLevellerNumPasses; passCnt++) {
            for (int index = inStart; index < inEnd; index += mChannels) {
                buffer[index] = LevelOneFrame(buffer[index]);
            }
        }
        return true;
    }

    private final int NUM_PASSES_CHOICES = 5;   // No more than 5 passes
    private final int LEVELER_FACTORS = 6; // number of gain adjust factors
    /**
     * Entry 1 is overwritten with the silence threshold by CalcLevellerFactors.
     */
    private double[] gLimit = {0.0001, 0.0, 0.1, 0.3, 0.5, 1.0};    // Upper limit of each range
    private double[] gAdjLimit = new double[LEVELER_FACTORS];       // Limit after adjustment
    private double[] gAddOnValue = new double[LEVELER_FACTORS];    // Offset added after scaling
    private double[] gAdjFactor =   {0.8, 1.0, 1.2, 1.2, 1.0, 0.8}; // List of adjust factors

    /**
     * Picks the first range whose upper limit is at least the sample's magnitude and applies that
     * range's factor plus a sign-matched offset, so negative samples mirror positive ones. With a
     * threshold below 0.1, -0.2 passes 0.1 but not 0.3 and gets -0.2 * 1.2 - gAddOnValue[3]. A
     * magnitude above all six limits returns 0.99 with the sample's sign.
     */
    private float LevelOneFrame(float frame) {
        float sign = frame < 0.0 ? -1.0f : 1.0f;
        float abs = Math.abs(frame);
        for (int index = 0; index < LEVELER_FACTORS; index++) {
            if (abs <= gLimit[index]) {
                return frame * (float) gAdjFactor[index] + (float) (gAddOnValue[index] * sign);
            }
        }
        return 0.99f * sign;
    }

    // Recall saved values and set up Leveller effect
    public boolean Init() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
        SharedPreferences.Editor prefEditor = mPreferences.edit();

        mLevellerNumPasses = mPreferences.getInt("LevellerNumPasses", 2);
        // An out-of-range stored count is replaced by 1 and written back.
        if (mLevellerNumPasses <= 0 || mLevellerNumPasses > NUM_PASSES_CHOICES) {
            mLevellerNumPasses = 1;
            prefEditor.putInt("LevellerNumPasses", mLevellerNumPasses);
        }
        Log.i("leveler", "Get LevellerNumPasses = " + mLevellerNumPasses);

        mLevellerDbChoiceIndex = mPreferences.getInt("LevellerDbChoiceIndex", 10);
        // The index must lie in 0..12 to address Db2Signal; otherwise 0 is used and saved.
        if (mLevellerDbChoiceIndex < 0 || mLevellerDbChoiceIndex >= 13) {
            mLevellerDbChoiceIndex = 0;
            prefEditor.putInt("LevellerDbChoiceIndex", mLevellerDbChoiceIndex);
        }
        Log.i("leveler", "Get LevellerDbChoiceIndex = " + mLevellerDbChoiceIndex);
        prefEditor.commit();    // Use commit here so to get values immediately

        mLevellerDbSilenceThreshold = LevelerEnums.Db2Signal[mLevellerDbChoiceIndex];
        // Must follow setting the threshold, since the threshold becomes the curve's second
        // breakpoint.
        CalcLevellerFactors();

        return true;
    }

    // Return true if no leveling is required
    public boolean CheckWhetherSkipEffect() {
        if (mLevellerNumPasses == 0) {
            return true;
        }
        return false;
    }

    // Calculates the various calculated leveller factors as a result of changing
    // mLevellerDbSilenceThreshold
    public void CalcLevellerFactors() {
        // Each offset makes a segment start at the output value where the previous one ended, so
        // the curve has no jumps. With a threshold of 0.01: gAdjLimit[0] = 0.0001 * 0.8 = 0.00008;
        // offset[1] = 0.00008 - 0.0001 * 1.0 = -0.00002 and gAdjLimit[1] = 0.01 - 0.00002 =
        // 0.00998; offset[2] = 0.00998 - 0.01 * 1.2 = -0.00202.
        gLimit[1] = mLevellerDbSilenceThreshold;
        gAddOnValue[0] = 0;
        gAdjLimit[0] = gLimit[0] * gAdjFactor[0];
        for (int index = 1; index < LEVELER_FACTORS; index++) {
            gAddOnValue[index] = gAdjLimit[index-1] - gLimit[index-1] * gAdjFactor[index];
            gAdjLimit[index] = gLimit[index] * gAdjFactor[index] + gAddOnValue[index];
        }
    }

    // Save the values chosen in the dialog and recalculate the factors
    public boolean AfterPromptUser() {
        SharedPreferences.Editor prefEditor;
        prefEditor = mPreferences.edit();
        prefEditor.putInt("LevellerNumPasses", mLevellerNumPasses);
        prefEditor.putInt("LevellerDbChoiceIndex", mLevellerDbChoiceIndex);
        prefEditor.commit();
        CalcLevellerFactors();
        return true;
    }
}
