/*
 * Edits a pitch shift for an EffectChangePitch effect, shown both in semitones and as a percentage
 * change in frequency, each with a text field and a seek bar. Only the semitone value is stored
 * and saved; percentages are computed from it with percentsFromSemitones, and semitonesFromPercent
 * converts back. Each text or slider listener updates the partner widgets under mBlockTextChange,
 * then checkZero enables OK and Listen only for a nonzero shift. OK and Listen parse the semitone
 * field and write it into the effect held by the activity.
 */
package com.ixvovio.effects;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class ChangePitchDialog extends EffectDialog implements
    SeekBar.OnSeekBarChangeListener, EditTextExtended.TextWatcherExtendedListener
{
    private DialogClickListener callback;
    private AlertDialog alertDialog;

    private EffectChangePitch mEffect;

    /**
     * The single stored setting; a saved state holds only this value.
     */
    private double mSemitones;

    private EditTextExtended etSemitones;
    private EditTextExtended etPercents;
    private MinMaxSeekBar sbSemitones;
    private MinMaxSeekBar sbPercents;


    private final int SEMITONES_MIN = -24;
    private final int SEMITONES_MAX = 24;

    /**
     * These bounds match the semitone range: 100*(2^(-24/12)-1) = 100*(0.25-1) = -75 and
     * 100*(2^(24/12)-1) = 100*(4-1) = 300, so both sliders cover the same span.
     */
    private final int PERCENTS_MIN = -75;
    private final int PERCENTS_MAX = 300;

    /**
     * Slider granularity for both seek bars, each in its own units.
     */
    private final double SB_STEP = 0.1;

    private final String TAG = "ChangePitchDial";


    private void setDataFromBundle(Bundle input)
    {
        // A missing key reads as 0.0, which checkZero treats as no change.
        mSemitones = input.getDouble("mSemitones");
    }

    public static ChangePitchDialog newInstance(EffectChangePitch effect)
    {
        double semitones = effect.mSemitones;

        ChangePitchDialog st_dialog = new ChangePitchDialog();
        Bundle args = new Bundle();
        args.putDouble("mSemitones", semitones);

        st_dialog.setArguments(args);

        return st_dialog;
    }

    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);
        // onCreateDialog prefers this saved value over the arguments, so edits survive recreation.
        outstate.putDouble("mSemitones", mSemitones);
    }


    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Log.i(TAG, "OnCreateDialog");
        if (savedInstanceState != null)
            setDataFromBundle(savedInstanceState);
        else if (getArguments() != null)
            setDataFromBundle(getArguments());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set up the custom view for the dialog.
        LayoutInflater inflate = getActivity().getLayoutInflater();
        View view = inflate.inflate(R.layout.change_pitch_dialog, null);

        FragmentActivity owner = getActivity();
        // The host must implement DialogClickListener and be an EditActivity, or these casts throw
        // ClassCastException.
        callback = (DialogClickListener) owner;

        mEffect = (EffectChangePitch) ((EditActivity) owner).getCurEffect();
        // A Dialog must still be returned after dismissing, so an empty one is built.
        if (mEffect == null)
        {
            Log.i(TAG, "dismiss");
            dismiss();
            return builder.create();
        }

        mEffect.setParentActivity(owner);

        etSemitones = (EditTextExtended) view.findViewById(R.id.etChangePitch_Semitones);
        etSemitones.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(SEMITONES_MIN,SEMITONES_MAX)});
        etSemitones.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etSemitones.setExtendedTextChangedListener(this);

        etPercents = (EditTextExtended) view.findViewById(R.id.etChangePitch_Percents);
        etPercents.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(PERCENTS_MIN,PERCENTS_MAX)});
        etPercents.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etPercents.setExtendedTextChangedListener(this);

        sbSemitones = (MinMaxSeekBar) view.findViewById(R.id.sbChangePitch_Semitones);
        sbSemitones.setMinimumValue(SEMITONES_MIN);
        sbSemitones.setMaximumValue(SEMITONES_MAX);
        sbSemitones.setStep((double)SB_STEP);
        sbSemitones.setOnSeekBarChangeListener(this);

        sbPercents = (MinMaxSeekBar) view.findViewById(R.id.sbChangePitch_Percents);
        sbPercents.setMinimumValue(PERCENTS_MIN);
        sbPercents.setMaximumValue(PERCENTS_MAX);
        sbPercents.setStep((double)SB_STEP);
        sbPercents.setOnSeekBarChangeListener(this);

        builder.setView(view)
                .setTitle(mEffect.GetEffectName())
                .setNeutralButton(R.string.effect_listen, this)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);

        alertDialog = builder.create();

        // Deferred so the dialog's buttons exist when checkZero runs
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable()
        {
            public void run() { transferDataToWindow(); }
        }, 10);

        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

	protected void onPositiveButton()
	{
        if (!transferDataFromWindow()) {
            // Asks the base class to keep the dialog open instead of applying the effect.
            setWantToCloseDialog(false);
            return;
        }
		mEffect.mSemitones = mSemitones;

        callback.onEffectDialogOkClick(mEffect);
	}

    protected boolean transferDataToWindow()
    {
        // Blocks the text and seek bar listeners that these setters would otherwise trigger.
        mBlockTextChange = true;
        etSemitones.setText(String.format("%.1f", mSemitones));
        sbSemitones.setDoubleValue(mSemitones);
        // Example: 7 semitones gives 100*(2^(7/12)-1), about 49.8%.
        double percents = percentsFromSemitones(mSemitones);
        etPercents.setText(String.format("%.1f", percents));
        sbPercents.setDoubleValue(percents);

        mBlockTextChange = false;

        checkZero();
        return true;
    }

    /**
     * If the text does not parse, d stays 0, so the shift becomes 0 semitones and the percent
     * field is rewritten as 0.0.
     */
    private void onChangePercents()
    {
        String buff = etPercents.getText().toString();
        boolean exc = false;
        double d = 0;
        try
        {
            d = Double.parseDouble(buff.replace(",", "."));
        }
        catch (Exception e)
        {
            exc = true;
        }

        mBlockTextChange = true;
        // Example: 100% gives ratio 2, and 12*log(2)/log(2) = 12 semitones.
        mSemitones = semitonesFromPercent(d);
        etSemitones.setText(String.format("%.1f", mSemitones));
        sbSemitones.setDoubleValue(mSemitones);
        sbPercents.setDoubleValue(d);

        // A valid entry is left as typed; only text that failed to parse is replaced.
        if (exc)
            etPercents.setText(String.format("%.1f", d));

        mBlockTextChange = false;

        checkZero();
    }

    private void onChangeSemitones()
    {
        String buff = etSemitones.getText().toString();
        boolean exc = false;
        double d = 0;
        try
        {
            d = Double.parseDouble(buff.replace(",", "."));
        }
        catch (Exception e)
        {
            exc = true;
        }

        mBlockTextChange = true;
        // Typed semitones are taken as is; the input filter bounds entry, and
        // transferDataFromWindow clamps the value.
        mSemitones = d;
        double percents = percentsFromSemitones(mSemitones);
        etPercents.setText(String.format("%.1f", percents));
        sbPercents.setDoubleValue(percents);
        sbSemitones.setDoubleValue(mSemitones);

        if (exc)
            etSemitones.setText(String.format("%.1f", mSemitones));

        mBlockTextChange = false;

        checkZero();
    }
    
	private void onMoveSemitones()
	{
		// The semitone slider is the source here, so it is not set back, but both text fields and
		// the percent slider are updated.
		mSemitones = sbSemitones.getDoubleValue();
	
		mBlockTextChange = true;
		double percents = percentsFromSemitones(mSemitones);
		etPercents.setText(String.format("%.1f", percents));
		sbPercents.setDoubleValue(percents);
        etSemitones.setText(String.format("%.1f", mSemitones));
		mBlockTextChange = false;

        checkZero();
	}

	private void onMovePercents()
	{
		// The percent shown comes straight from the slider, not from the converted semitones.
		double d = sbPercents.getDoubleValue();
		
		mBlockTextChange = true;
		mSemitones = semitonesFromPercent(d);
		etSemitones.setText(String.format("%.1f", mSemitones));
		sbSemitones.setDoubleValue(mSemitones);
		etPercents.setText(String.format("%.1f", d));
		mBlockTextChange = false;

        checkZero();
	}

    private void checkZero()
    {
        Button bOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button bPreview = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Exact comparison: any nonzero shift enables both buttons, e.g. 0.1% maps to about 0.017
        // semitones.
        if (mSemitones == 0.0)
        {
            bOk.setEnabled(false);
            bPreview.setEnabled(false);
        }
        else
        {
            bOk.setEnabled(true);
            bPreview.setEnabled(true);
        }
    }

	protected boolean transferDataFromWindow()
	{
		// Reads the semitone field rather than mSemitones and clamps it to
		// SEMITONES_MIN..SEMITONES_MAX before storing.
		String buff = etSemitones.getText().toString().replace(",",".");
		double d = Double.parseDouble(buff);
		try
		{
			mSemitones = Effect.TrapDouble(d, SEMITONES_MIN, SEMITONES_MAX);
		}
		catch (Exception e)
		{
			return false;
		}	
		return true;
	}

    double semitonesFromPercent(double percent)
    {
        // A percent change p means a frequency ratio of (p+100)/100, at 12 semitones per doubling.
        double ratio = (percent + (double) 100) / (double) 100;
        return (double) 12 * Math.log(ratio) / Math.log(2);
    }

    double percentsFromSemitones(double semitones)
    {
        // Example: -12 semitones gives ratio 0.5, which is -50%.
        double ratio = Math.pow(2, semitones / (double) 12);
        return (double) 100 * (ratio - (double) 1);
    }

    protected void OnPreview()
	{
		transferDataFromWindow();

        // The effect keeps this value even if the dialog is then cancelled.
        mEffect.mSemitones = mSemitones;
		Preview(mEffect);
	}

	@Override
	public void onExtendTextChanged(View v, Editable s)
    {
		if (mBlockTextChange)
			return;
		
		// Ids not listed are ignored.
		switch (((EditTextExtended) v).getId())
		{
		case R.id.etChangePitch_Percents:
			onChangePercents();
			break;
		case R.id.etChangePitch_Semitones:
			onChangeSemitones();
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) 
    {
		// Programmatic setDoubleValue calls also land here; the guard drops them.
		if (mBlockTextChange)
			return;
		
		switch (sb.getId())
		{
		case R.id.sbChangePitch_Percents:
			onMovePercents();
			break;
		case R.id.sbChangePitch_Semitones:
			onMoveSemitones();
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar sb) {}

	@Override
	public void onStopTrackingTouch(SeekBar sb) {}


	/**
	 * Shared re-entrancy guard; true only while this class itself is updating widgets.
	 */
	boolean mBlockTextChange = false;
}
