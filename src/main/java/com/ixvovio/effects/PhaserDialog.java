/*
 * Dialog fragment that edits a Phaser's six parameters. newInstance copies the effect's values
 * into the fragment arguments. onCreateDialog reloads them from saved state or from those
 * arguments and builds paired text fields and seek bars; each control's listener copies its value
 * to the member field and to its partner control. The mBlockTextChange flag stops those updates
 * made by code from firing the partner's listener in turn. OK and Listen parse the text fields and
 * write the values into the effect, turning start phase from degrees back into radians, the
 * reverse of what newInstance did.
 */
package com.ixvovio.effects;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.SeekBar;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleMinMax;
import com.ixvovio.ui.InputFilterIntMinMax;
import com.ixvovio.ui.InputFilterIntSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class PhaserDialog extends EffectDialog
        implements EditTextExtended.TextWatcherExtendedListener, SeekBar.OnSeekBarChangeListener {
    private Phaser mEffect;

    /**
     * Working copies of the effect's settings; here mStartPhase is in degrees, while the effect
     * keeps radians.
     */
    float mFreq, mStartPhase, mFeedback;
    int mDepth, mStages, mDrywet;
    private MinMaxSeekBar sbFreq, sbPhase, sbDepth, sbStage, sbDrywet, sbFeedback;
    private EditTextExtended etFreq, etPhase, etDepth, etStage, etDrywet, etFeedback;
    private DialogClickListener callback;
    final double FREQ_MIN = 0.1;
    final double FREQ_MAX = 4.0;
    final int PHASE_MIN = 0;
    final int PHASE_MAX = 359;
    final int DEPTH_MIN = 0;
    final int DEPTH_MAX = 100;
    final int STAGES_MIN = 2;
    final int STAGES_MAX = 24;
    final int DRYWET_MIN = 0;
    final int DRYWET_MAX = 255;
    final int FB_MIN = -100;
    final int FB_MAX = 100;
    /**
     * Set while code writes into the controls, so the change callbacks this causes return early
     * and don't echo back into the other control.
     */
    boolean mBlockTextChange = false;
    AlertDialog alertDialog;

    public PhaserDialog() {
        // Required empty public constructor
    }

    /**
     * Takes only a snapshot: later edits reach the effect only through onPositiveButton or
     * OnPreview. Example: a start phase of PI radians is stored as 180 degrees.
     */
    public static PhaserDialog newInstance(Phaser effect) {
        float mFreq, mStartPhase, mFeedback;
        int mDepth, mStages, mDrywet;
        mFreq = effect.freq;
        mStartPhase = (float) (effect.startphase*180/Math.PI);
        mFeedback = effect.fb;
        mDepth = effect.depth;
        mStages = effect.stages;
        mDrywet = effect.drywet;
        PhaserDialog fragment = new PhaserDialog();
        Bundle args = new Bundle();
        args.putFloat("mFreq", mFreq);
        args.putFloat("mStartPhase", mStartPhase);
        args.putFloat("mFeedback", mFeedback);
        args.putInt("mDepth", mDepth);
        args.putInt("mStages", mStages);
        args.putInt("mDrywet", mDrywet);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("mFreq", mFreq);
        outState.putFloat("mStartPhase", mStartPhase);
        outState.putFloat("mFeedback", mFeedback);
        outState.putInt("mDepth", mDepth);
        outState.putInt("mStages", mStages);
        outState.putInt("mDrywet", mDrywet);
    }

    /**
     * The Bundle getters read a missing key as 0, so both sources must carry all six keys.
     */
    private void setDataFromBundle(Bundle args) {
        mFreq = args.getFloat("mFreq");
        mStartPhase = args.getFloat("mStartPhase");
        mFeedback = args.getFloat("mFeedback");
        mDepth = args.getInt("mDepth");
        mStages = args.getInt("mStages");
        mDrywet = args.getInt("mDrywet");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes priority over the arguments, so edits survive recreation and don't
        // revert to the values the dialog opened with.
        if (savedInstanceState != null) {
            setDataFromBundle(savedInstanceState);
        }
        else {
            if (getArguments() != null) {
                setDataFromBundle(getArguments());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.phaser_dialog, null);

        FragmentActivity curActivity = getActivity();
        // The host activity must implement DialogClickListener, or this cast throws
        // ClassCastException.
        callback = (DialogClickListener)curActivity;

        // Works on the activity's current effect, which must be a Phaser, and not on anything
        // passed through the arguments.
        mEffect = (Phaser) ((EditActivity) curActivity).getCurEffect();
        // With no current effect the dialog dismisses itself and returns an empty dialog, skipping
        // all view setup.
        if (mEffect == null) {
            dismiss();
            return builder.create();
        }
        mEffect.setParentActivity(curActivity);

        etFreq = v.findViewById(R.id.etPhaserFreq);
        etFreq.setFilters(new InputFilter[]{new InputFilterDoubleMinMax(FREQ_MIN, FREQ_MAX)});
        // Comma is accepted as well as the dot, because parsing later replaces it with a dot.
        etFreq.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        etFreq.setExtendedTextChangedListener(this);

        sbFreq = v.findViewById(R.id.sbPhaserFreq);
        sbFreq.setMinimumValue(FREQ_MIN);
        sbFreq.setMaximumValue(FREQ_MAX);
        sbFreq.setOnSeekBarChangeListener(this);

        etPhase = v.findViewById(R.id.etPhaserStartPhase);
        etPhase.setFilters(new InputFilter[]{new InputFilterIntMinMax(PHASE_MIN, PHASE_MAX)});
        etPhase.setExtendedTextChangedListener(this);

        sbPhase = v.findViewById(R.id.sbPhaserStartPhase);
        sbPhase.setMinimumValue(PHASE_MIN);
        sbPhase.setMaximumValue(PHASE_MAX);
        sbPhase.setOnSeekBarChangeListener(this);

        etDepth = v.findViewById(R.id.etPhaserDepth);
        etDepth.setFilters(new InputFilter[]{new InputFilterIntMinMax(DEPTH_MIN, DEPTH_MAX)});
        etDepth.setExtendedTextChangedListener(this);

        sbDepth = v.findViewById(R.id.sbPhaserDepth);
        sbDepth.setMinimumValue(DEPTH_MIN);
        sbDepth.setMaximumValue(DEPTH_MAX);
        sbDepth.setOnSeekBarChangeListener(this);

        etDrywet = v.findViewById(R.id.etPhaserDryWet);
        // Dry/wet gets a decimal filter and key listener even though the value is an integer; a
        // typed fraction is cut off when parsed.
        etDrywet.setFilters(new InputFilter[]{new InputFilterDoubleMinMax(DRYWET_MIN, DRYWET_MAX)});
        etDrywet.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        etDrywet.setExtendedTextChangedListener(this);

        sbDrywet = v.findViewById(R.id.sbPhaserDryWet);
        sbDrywet.setMinimumValue(DRYWET_MIN);
        sbDrywet.setMaximumValue(DRYWET_MAX);
        sbDrywet.setOnSeekBarChangeListener(this);

        etFeedback = v.findViewById(R.id.etPhaserFeedback);
        etFeedback.setFilters(new InputFilter[]{new InputFilterIntSignedMinMax(FB_MIN, FB_MAX)});
        etFeedback.setExtendedTextChangedListener(this);

        sbFeedback = v.findViewById(R.id.sbPhaserFeedback);
        sbFeedback.setMinimumValue(FB_MIN);
        sbFeedback.setMaximumValue(FB_MAX);
        sbFeedback.setOnSeekBarChangeListener(this);

        etStage = v.findViewById(R.id.etPhaserStage);
        etStage.setFilters(new InputFilter[]{new InputFilterIntMinMax(STAGES_MIN, STAGES_MAX)});
        etStage.setExtendedTextChangedListener(this);

        sbStage = v.findViewById(R.id.sbPhaserStage);
        sbStage.setMinimumValue(STAGES_MIN);
        sbStage.setMaximumValue(STAGES_MAX);
        sbStage.setOnSeekBarChangeListener(this);

        builder.setView(v)
                .setTitle(mEffect.GetEffectName())
                .setNeutralButton(R.string.effect_listen, this)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);

        alertDialog = builder.create();
        // Must come after every control has been set up, since it writes into each of them.
        transferDataToWindow();
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    @Override
    protected boolean transferDataToWindow() {
        mBlockTextChange = true;
        sbFreq.setDoubleValue(mFreq);
        sbDepth.setDoubleValue(mDepth);
        sbPhase.setDoubleValue(mStartPhase);
        sbFeedback.setDoubleValue(mFeedback);
        sbDrywet.setDoubleValue(mDrywet);
        sbStage.setDoubleValue(mStages);
        // %.1f follows the default locale and may produce a comma, which the comma-to-dot
        // replacement handles when parsing. Only one decimal is shown, so a finer frequency set
        // from the slider appears rounded in the text.
        etFreq.setText(String.format("%.1f", mFreq));
        etDepth.setText(String.format("%d", mDepth));
        // Start phase and feedback are shown cut to whole numbers, matching their integer input
        // filters.
        etPhase.setText(String.format("%d", (int)mStartPhase));
        etFeedback.setText(String.format("%d", (int)mFeedback));
        etDrywet.setText(String.format("%d", mDrywet));
        etStage.setText(String.format("%d", mStages));
        mBlockTextChange = false;
        return true;
    }

    @Override
    protected boolean transferDataFromWindow() {
        try {
            mFreq = (float) Effect.TrapDouble(Float.parseFloat(etFreq.getText().toString().replace(",", ".")), FREQ_MIN, FREQ_MAX);
            mStartPhase = mEffect.TrapFloat(Float.parseFloat(etPhase.getText().toString()), PHASE_MIN, PHASE_MAX);
            mDepth = mEffect.TrapInt(Integer.parseInt(etDepth.getText().toString()), DEPTH_MIN, DEPTH_MAX);
            mFeedback = mEffect.TrapFloat(Float.parseFloat(etFeedback.getText().toString()), FB_MIN, FB_MAX);
            // Parsed as a double and then cut to an int, so "127.9" becomes 127.
            mDrywet = mEffect.TrapInt((int) Double.parseDouble(etDrywet.getText().toString().replace(",", ".")), DRYWET_MIN, DRYWET_MAX);
            mStages = mEffect.TrapInt(Integer.parseInt(etStage.getText().toString()), STAGES_MIN, STAGES_MAX);
            return true;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPositiveButton() {
        // Invalid input keeps the dialog open and leaves the effect untouched.
        if (!transferDataFromWindow()) {
            setWantToCloseDialog(false);
            return;
        }
        mEffect.freq = mFreq;
        // Degrees back to radians: 180 becomes PI.
        mEffect.startphase = (float) (mStartPhase*Math.PI/180);
        mEffect.fb = mFeedback;
        mEffect.depth = mDepth;
        mEffect.stages = mStages;
        mEffect.drywet = mDrywet;
        // The host is notified only after every field has been written into the effect.
        callback.onEffectDialogOkClick(mEffect);
    }

    @Override
    protected void OnPreview() {
        // The result is not checked, so any field that fails to parse keeps the value last stored
        // by the slider or text handlers.
        transferDataFromWindow();
        // Writes straight into the activity's current effect, the same object that
        // onPositiveButton updates.
        mEffect.freq = mFreq;
        mEffect.startphase = (float) (mStartPhase*Math.PI/180);
        mEffect.fb = mFeedback;
        mEffect.depth = mDepth;
        mEffect.stages = mStages;
        mEffect.drywet = mDrywet;
        Preview(mEffect);
    }

    @Override
    public void onExtendTextChanged(View view, Editable s) {
        // Skips changes made by code, such as transferDataToWindow or a slider handler rewriting
        // this field.
        if (mBlockTextChange)
            return;
        EditTextExtended et = (EditTextExtended)view;
        // Dispatches by view id to the handler that moves the matching slider.
        switch (et.getId()) {
            case R.id.etPhaserFreq:
                onFreqText();
                break;
            case R.id.etPhaserStartPhase:
                onPhaseText();
                break;
            case R.id.etPhaserDepth:
                onDepthText();
                break;
            case R.id.etPhaserFeedback:
                onFeedbackText();
                break;
            case R.id.etPhaserDryWet:
                onDryWetText();
                break;
            case R.id.etPhaserStage:
                onStageText();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked; only the block flag tells moves made by code apart from the
        // user's drags.
        if (!mBlockTextChange)
            onMoveSlider(seekBar);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    private void onMoveSlider(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.sbPhaserFreq:
                onFreqSeekBar();
                break;
            case R.id.sbPhaserDepth:
                onDepthSeekBar();
                break;
            case R.id.sbPhaserStartPhase:
                onPhaseSeekBar();
                break;
            case R.id.sbPhaserFeedback:
                onFeedbackSeekBar();
                break;
            case R.id.sbPhaserDryWet:
                onDryWetSeekBar();
                break;
            case R.id.sbPhaserStage:
                onStageSeekBar();
                break;

        }
    }

    private void onDepthSeekBar() {
        mBlockTextChange = true;
        // The slider's double is cut to an int, so depth is always a whole percent.
        mDepth = (int) sbDepth.getDoubleValue();
        etDepth.setText(String.format("%d", mDepth));
        mBlockTextChange = false;
    }

    private void onPhaseSeekBar() {
        mBlockTextChange = true;
        // Stored as a float but shown as an integer, so a fractional slider value such as 45.7 is
        // displayed as 45.
        mStartPhase = (float) sbPhase.getDoubleValue();
        etPhase.setText(String.format("%d", (int)mStartPhase));
        mBlockTextChange = false;
    }

    private void onFreqSeekBar() {
        mBlockTextChange = true;
        mFreq = (float) sbFreq.getDoubleValue();
        etFreq.setText(String.format("%.1f", mFreq));
        mBlockTextChange = false;
    }

    private void onFeedbackSeekBar() {
        mBlockTextChange = true;
        mFeedback = (float) sbFeedback.getDoubleValue();
        etFeedback.setText(String.format("%d", (int)mFeedback));
        mBlockTextChange = false;
    }

    private void onDryWetSeekBar() {
        mBlockTextChange = true;
        mDrywet = (int) sbDrywet.getDoubleValue();
        etDrywet.setText(String.format("%d", mDrywet));
        mBlockTextChange = false;
    }

    private void onStageSeekBar() {
        mBlockTextChange = true;
        mStages = (int) sbStage.getDoubleValue();
        etStage.setText(String.format("%d", mStages));
        mBlockTextChange = false;
    }

    private void onDepthText() {
        mBlockTextChange = true;
        // Parse failures, such as a field left empty mid-edit, are swallowed, so the previous
        // value and slider position stay as they were.
        try {
            mDepth = mEffect.TrapInt(Integer.parseInt(etDepth.getText().toString()), DEPTH_MIN, DEPTH_MAX);
            sbDepth.setDoubleValue(mDepth);
        } catch (NumberFormatException ignored) {
        }
        mBlockTextChange = false;
    }

    private void onPhaseText() {
        mBlockTextChange = true;
        try {
            // Parsing as a float keeps mStartPhase a float even though the filter admits only
            // integers: "90" becomes 90.0 degrees.
            mStartPhase = mEffect.TrapFloat(Float.parseFloat(etPhase.getText().toString()), PHASE_MIN, PHASE_MAX);
            sbPhase.setDoubleValue(mStartPhase);
        } catch (NumberFormatException ignored) {
        }
        mBlockTextChange = false;
    }

    private void onFreqText() {
        mBlockTextChange = true;
        try {
            // Comma becomes dot before parsing, so "1,5" yields 1.5, which TrapDouble then bounds
            // with 0.1..4.0.
            mFreq = (float) Effect.TrapDouble(Double.parseDouble(etFreq.getText().toString().replace(",", ".")), FREQ_MIN, FREQ_MAX);
            sbFreq.setDoubleValue(mFreq);
        } catch (NumberFormatException ignored) {
        }
        mBlockTextChange = false;
    }

    private void onFeedbackText() {
        mBlockTextChange = true;
        try {
            // The signed filter lets a leading minus through; a lone "-" fails to parse and is
            // ignored until digits follow it.
            mFeedback = mEffect.TrapFloat(Float.parseFloat(etFeedback.getText().toString()), FB_MIN, FB_MAX);
            sbFeedback.setDoubleValue(mFeedback);
        } catch (NumberFormatException ignored) {
        }
        mBlockTextChange = false;
    }

    private void onDryWetText() {
        mBlockTextChange = true;
        try {
            mDrywet = mEffect.TrapInt((int) Double.parseDouble(etDrywet.getText().toString().replace(",", ".")), DRYWET_MIN, DRYWET_MAX);
            sbDrywet.setDoubleValue(mDrywet);
        } catch (NumberFormatException ignored) {
        }
        mBlockTextChange = false;
    }

    private void onStageText() {
        mBlockTextChange = true;
        try {
            // Passed through TrapInt with the 2..24 bounds before the slider is moved.
            mStages = mEffect.TrapInt(Integer.parseInt(etStage.getText().toString()), STAGES_MIN, STAGES_MAX);
            sbStage.setDoubleValue(mStages);
        } catch (NumberFormatException ignored) {
        }
        mBlockTextChange = false;
    }

}
