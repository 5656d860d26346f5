/*
 * Edits the compressor's settings with sliders and checkboxes. newInstance copies the effect's
 * values into the fragment arguments, and onCreateDialog restores them from saved state or those
 * arguments. It then wires the controls and fills them through transferDataToWindow. Slider and
 * checkbox listeners keep the dialog's own fields current, and onSaveInstanceState writes them out
 * so edits survive re-creation. OK copies the fields to the effect and persists them before
 * notifying the activity. Listen copies them without persisting and previews.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.MinMaxSeekBar;

public class CompressorDialog extends EffectDialog
        implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener{

    /**
     * The hosting activity, cast in onCreateDialog and notified on OK.
     */
    private DialogClickListener callback;
    /**
     * The arguments hold only numbers and flags, so the effect object is fetched from EditActivity
     * in onCreateDialog.
     */
    private Compressor mEffect;
    private TextView tvThreshold;
    private TextView tvNoiseFloor;
    private TextView tvRatio;
    private TextView tvAttack;
    private TextView tvDecay;

    private MinMaxSeekBar sbThreshold;
    private MinMaxSeekBar sbNoiseFloor;
    private MinMaxSeekBar sbRatio;
    private MinMaxSeekBar sbAttack;
    private MinMaxSeekBar sbDecay;

    private CheckBox cbUseGain;
    private CheckBox cbUsePeak;

    AlertDialog alertDialog;

    public CompressorDialog(){
        super();
    }

    public static CompressorDialog newInstance(Compressor eff)
    {
        // Threshold and noise floor travel in dB, as the effect stores them, not as its linear
        // values.
        double threshold= eff.mThresholdDB;
        double noiseFloor= eff.mNoiseFloorDB;
        double ratio= eff.mRatio;
        double attack= eff.mAttackTime;
        double decay= eff.mDecayTime;
        boolean useGain= eff.mNormalize;
        boolean usePeak= eff.mUsePeak;

        CompressorDialog dialog = new CompressorDialog();
        Bundle bundle = new Bundle();
        bundle.putDouble("mThreshold", threshold);
        bundle.putDouble("mNoiseFloor", noiseFloor);
        bundle.putDouble("mRatio", ratio);
        bundle.putDouble("mAttack", attack);
        bundle.putDouble("mDecay", decay);
        bundle.putBoolean("mUseGain", useGain);
        bundle.putBoolean("mUsePeak", usePeak);
        dialog.setArguments(bundle);
        return dialog;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The listeners keep these fields current, so this saves the user's edits even before OK.
        outState.putDouble("mThreshold", mThreshold);
        outState.putDouble("mNoiseFloor", mNoiseFloor);
        outState.putDouble("mRatio", mRatio);
        outState.putDouble("mAttack", mAttack);
        outState.putDouble("mDecay", mDecay);
        outState.putBoolean("mUseGain", mUseGain);
        outState.putBoolean("mUsePeak", mUsePeak);

    }
    /**
     * Same keys as newInstance and onSaveInstanceState; a missing key reads as 0 or false.
     */
    private void setDataFromBundle(Bundle savedInstanceState)
    {
        mThreshold = savedInstanceState.getDouble("mThreshold");
        mNoiseFloor = savedInstanceState.getDouble("mNoiseFloor");
        mRatio = savedInstanceState.getDouble("mRatio");
        mAttack = savedInstanceState.getDouble("mAttack");
        mDecay = savedInstanceState.getDouble("mDecay");
        mUseGain = savedInstanceState.getBoolean("mUseGain");
        mUsePeak = savedInstanceState.getBoolean("mUsePeak");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Saved state takes priority over the arguments, so edits made before a configuration
        // change are not reset to the effect's values.
        if(savedInstanceState!=null)
            setDataFromBundle(savedInstanceState);
        else if(getArguments()!=null)
            setDataFromBundle(getArguments());
        Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.compressor_dialog, null);
        FragmentActivity parentActivity = getActivity();
        callback = (DialogClickListener) parentActivity;
        mEffect = (Compressor) ((EditActivity) parentActivity).getCurEffect();
        // With no current effect there is nothing to edit, so the fragment is dismissed and an
        // empty dialog is returned.
        if(mEffect==null)
        {
            dismiss();
            return builder.create();
        }
        // The labels and title below read resources through this activity.
        mEffect.setParentActivity(parentActivity);

        tvThreshold = (TextView) view.findViewById(R.id.tvCompressor_Threshold);
        tvNoiseFloor = (TextView) view.findViewById(R.id.tvCompressor_NoiseFloor);
        tvRatio = (TextView) view.findViewById(R.id.tvCompressor_Ratio);
        tvAttack = (TextView) view.findViewById(R.id.tvCompressor_AttackTime);
        tvDecay = (TextView) view.findViewById(R.id.tvCompressor_DecayTime);

        sbThreshold = (MinMaxSeekBar) view.findViewById(R.id.sbCompressor_Threshold);
        // Threshold runs from -60 to -1 dB in 1 dB steps, keeping the linear threshold under 1.
        // That keeps the effect's attack inverse and decay factors under 1.
        sbThreshold.setMinimumValue((double)THRESHOLD_MIN);
        sbThreshold.setMaximumValue((double)THRESHOLD_MAX);
        sbThreshold.setStep((double)THRESHOLD_STEP);
        sbThreshold.setOnSeekBarChangeListener(this);

        sbNoiseFloor = (MinMaxSeekBar) view.findViewById(R.id.sbCompressor_NoiseFloor);
        // Noise floor runs from -80 to -20 dB in 5 dB steps.
        sbNoiseFloor.setMinimumValue((double)NOISE_MIN);
        sbNoiseFloor.setMaximumValue((double)NOISE_MAX);
        sbNoiseFloor.setStep((double)NOISE_STEP);
        sbNoiseFloor.setOnSeekBarChangeListener(this);

        sbRatio = (MinMaxSeekBar) view.findViewById(R.id.sbCompressor_Ratio);
        // Ratio runs from 1.5:1 to 10:1 in 0.5 steps, so the effect's compression exponent spans 1
        // - 1/1.5 ≈ 0.33 to 0.9 and is never 0 from here.
        sbRatio.setMinimumValue(RATIO_MIN);
        sbRatio.setMaximumValue(RATIO_MAX);
        sbRatio.setStep(RATIO_STEP);
        sbRatio.setOnSeekBarChangeListener(this);

        sbAttack = (MinMaxSeekBar) view.findViewById(R.id.sbCompressor_AttackTime);
        // Attack runs from 0.1 to 5 s in 0.1 s steps, decay from 1 to 30 s in whole seconds.
        sbAttack.setMinimumValue(ATTACK_MIN);
        sbAttack.setMaximumValue(ATTACK_MAX);
        sbAttack.setStep(ATTACK_STEP);
        sbAttack.setOnSeekBarChangeListener(this);

        sbDecay = (MinMaxSeekBar) view.findViewById(R.id.sbCompressor_DecayTime);
        sbDecay.setMinimumValue((double) DECAY_MIN);
        sbDecay.setMaximumValue((double)DECAY_MAX);
        sbDecay.setStep((double)DECAY_STEP);
        sbDecay.setOnSeekBarChangeListener(this);

        cbUseGain = (CheckBox) view.findViewById(R.id.cbCompressor_UseGain);
        cbUseGain.setOnCheckedChangeListener(this);
        cbUsePeak = (CheckBox) view.findViewById(R.id.cbCompressor_UsePeak);
        cbUsePeak.setOnCheckedChangeListener(this);

        // All three buttons report to this fragment; the neutral one is Listen.
        builder.setView(view)
                .setTitle(mEffect.GetEffectName())
                .setNeutralButton(R.string.effect_listen, this)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);
        alertDialog = builder.create();
        // This reads resources through mEffect's activity, so it must come after the effect lookup
        // and the control setup above.
        transferDataToWindow();
        
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }
    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the dialog's teardown on a
        // configuration change from dismissing the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * Slider limits in the effect's units: dB, ratio and seconds. The int ones are cast to double
     * when passed to the sliders.
     */
    final int THRESHOLD_MIN = -60;
    final int THRESHOLD_MAX = -1;
    final int THRESHOLD_STEP= 1;
    final int NOISE_MIN= -80;
    final int NOISE_MAX = -20;
    final int NOISE_STEP = 5;
    final double RATIO_MIN = 1.5;
    final double RATIO_MAX= 10.0;
    final double RATIO_STEP= 0.5;
    final double ATTACK_MIN = 0.1;
    final double ATTACK_MAX = 5.0;
    final double ATTACK_STEP = 0.1;
    final int DECAY_MIN = 1;
    final int DECAY_MAX = 30;
    final int DECAY_STEP = 1;
    double mThreshold;
    double mNoiseFloor;
    double mRatio;
    double mAttack;
    double mDecay;
    boolean mUseGain;
    boolean mUsePeak;

    @Override
    protected boolean transferDataToWindow() {
        // Setting the sliders can raise progress callbacks. The flag makes onProgressChanged skip
        // onMoveSlider while values are pushed in, and the labels are written below from the
        // fields instead.
        mBlockTextChange = true;

        sbThreshold.setDoubleValue(mThreshold);
        sbNoiseFloor.setDoubleValue(mNoiseFloor);
        sbRatio.setDoubleValue(mRatio);
        sbAttack.setDoubleValue(mAttack);
        sbDecay.setDoubleValue(mDecay);
        Activity parentActivity = mEffect.getParentActivity();
        // %3d truncates to whole dB, so -12.0 shows as "-12"; a ratio of 2.0 shows as "2.0:1".
        tvThreshold.setText(String.format("%3d %s", (int)mThreshold, parentActivity.getResources().getString(R.string.unit_db)));
        tvNoiseFloor.setText(String.format("%3d %s", (int)mNoiseFloor, parentActivity.getResources().getString(R.string.unit_db)));
        tvRatio.setText(String.format("%.1f:1", mRatio));
        tvAttack.setText(String.format("%.1f  %s", mAttack,
                parentActivity.getResources().getString(R.string.unit_secs)));
        tvDecay.setText(String.format("%.1f  %s", mDecay, parentActivity.getResources().getString(R.string.unit_secs)));
        // setChecked may fire onCheckedChanged, which only copies the same value back.
        cbUseGain.setChecked(mUseGain);
        cbUsePeak.setChecked(mUsePeak);

        mBlockTextChange = false;

        return true;
    }

    @Override
    protected boolean transferDataFromWindow() {
        // Rereads every control rather than relying on the listener-updated fields.
        mThreshold = sbThreshold.getDoubleValue();
        mNoiseFloor = sbNoiseFloor.getDoubleValue();
        mRatio = sbRatio.getDoubleValue();
        mAttack = sbAttack.getDoubleValue();
        mDecay = sbDecay.getDoubleValue();
        mUseGain = cbUseGain.isChecked();
        mUsePeak = cbUsePeak.isChecked();
        return true;
    }

    @Override
    protected void onPositiveButton(){
        transferDataFromWindow();
        // These are dB and second values; the effect converts them to linear factors itself in
        // newTrackPass1.
        mEffect.mThresholdDB = mThreshold;
        mEffect.mNoiseFloorDB = mNoiseFloor;
        mEffect.mRatio = mRatio;
        mEffect.mAttackTime = mAttack;
        mEffect.mDecayTime = mDecay;
        mEffect.mNormalize = mUseGain;
        mEffect.mUsePeak = mUsePeak;

        // AfterPromptUser stores the settings in preferences, and the activity is notified only if
        // it returns true.
        if(mEffect.AfterPromptUser())
            callback.onEffectDialogOkClick(mEffect);
    }
    @Override
    protected void OnPreview() {
        transferDataFromWindow();
        // Same copy as OK, but nothing is written to preferences, so previewing leaves the stored
        // defaults unchanged.
        mEffect.mAttackTime = mAttack;
        mEffect.mDecayTime = mDecay;
        mEffect.mThresholdDB = mThreshold;
        mEffect.mNoiseFloorDB = mNoiseFloor;
        mEffect.mRatio = mRatio;
        mEffect.mNormalize = mUseGain;
        mEffect.mUsePeak = mUsePeak;
        Preview(mEffect);
    }

    boolean mBlockTextChange = false;
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates raised while transferDataToWindow fills the controls are skipped; the others
        // refresh the field and label.
        if (!mBlockTextChange)
            onMoveSlider(seekBar);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar){}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar){}

    /**
     * Matches the slider by view id, stores its value in the matching field and rewrites that
     * label in the format transferDataToWindow uses.
     */
    private void onMoveSlider(SeekBar seekBar)
    {
        Activity parentActivity = mEffect.getParentActivity();
        switch (seekBar.getId()){
            case R.id.sbCompressor_AttackTime:
                mAttack = sbAttack.getDoubleValue();
                tvAttack.setText(String.format("%.1f  %s", mAttack,
                        parentActivity.getResources().getString(R.string.unit_secs)));
                break;
            case R.id.sbCompressor_DecayTime:
                mDecay = sbDecay.getDoubleValue();
                tvDecay.setText(String.format("%.1f  %s", mDecay,
                        parentActivity.getResources().getString(R.string.unit_secs)));
                break;
            case R.id.sbCompressor_NoiseFloor:
                mNoiseFloor = sbNoiseFloor.getDoubleValue();
                tvNoiseFloor.setText(String.format("%3d %s", (int)mNoiseFloor,
                        parentActivity.getResources().getString(R.string.unit_db)));
                break;
            case R.id.sbCompressor_Ratio:
                mRatio = sbRatio.getDoubleValue();
                tvRatio.setText(String.format("%.1f:1", mRatio));
                break;
            case R.id.sbCompressor_Threshold:
                mThreshold = sbThreshold.getDoubleValue();
                tvThreshold.setText(String.format("%3d %s", (int)mThreshold,
                        parentActivity.getResources().getString(R.string.unit_db)));
                break;
        }
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checkbox changes only update the fields; the effect receives them on OK or Listen.
        switch (buttonView.getId()) {
            case R.id.cbCompressor_UseGain:
                mUseGain = cbUseGain.isChecked();
                break;
            case R.id.cbCompressor_UsePeak:
                mUsePeak = cbUsePeak.isChecked();
                break;
        }
    }
}
