/*
 * AplifyDialog lets the user set the Amplify gain in three linked ways: as a dB amount, with a
 * slider, or as the resulting peak level in dB. It keeps the state in mPeak, mRatio and mNoclip.
 * That state arrives through newInstance's arguments and survives recreation through
 * onSaveInstanceState. Each user edit goes through onExtendTextChanged or onProgressChanged to a
 * handler that recomputes mRatio and rewrites the other controls. mBlockTextChange suppresses the
 * listener callbacks those writes trigger. checkClip then enables or disables OK and Listen. Both
 * buttons run Validate and copy mRatio and mPeak into the effect before applying or previewing.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class AplifyDialog extends EffectDialog
	implements CompoundButton.OnCheckedChangeListener,
	SeekBar.OnSeekBarChangeListener,
	EditTextExtended.TextWatcherExtendedListener{

	private AlertDialog alertDialog;
	private DialogClickListener callback;
	/**
	 * Gain entered by any control is limited to -50..+50 dB.
	 */
	private final int AMP_MIN = -50;
	private final int AMP_MAX = 50;
	private final double SB_STEP = 0.1;
	private final String TAG = "AmplDial";
	private Amplify mEffect;
	private double mPeak;
	private double mRatio;
	private boolean mNoclip;
	/**
	 * Raised while the code itself writes to controls, so their listeners do not feed the change
	 * back and recurse.
	 */
	boolean mBlockTextChange = false;

	private EditTextExtended etAmplitude;
	private EditTextExtended etPeak;
	private MinMaxSeekBar sbAmplitude;
	private CheckBox cbClip;
	
	public static AplifyDialog newInstance(Amplify effect) {
		double peak = effect.peak;
		double ratio;
		// The initial ratio brings the peak to full scale: a peak of 0.5 gives ratio 2, about +6.0
		// dB. A silent selection with peak 0 keeps ratio 1.
		if (peak > 0) {
			ratio = 1.0 / peak;
		}
		else
			ratio = 1.0;
		AplifyDialog result = new AplifyDialog();
		Bundle bundle = new Bundle();
		bundle.putDouble("mPeak", peak);
		bundle.putDouble("mRatio", ratio);
		bundle.putBoolean("mNoclip", false);
		result.setArguments(bundle);
		return result;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putDouble("mPeak", mPeak);
	    outState.putDouble("mRatio", mRatio);
	    outState.putBoolean("mNoclip", mNoclip);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.i(TAG, "OnCreateDialog");
		// Saved state takes precedence over the creation arguments, so values edited before
		// recreation are kept.
		if (savedInstanceState != null) {
			setDataFromBundle(savedInstanceState);
	    } 
		else if (getArguments() != null) {
			setDataFromBundle(getArguments());
	    }
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.amplify_dialog, null);
		FragmentActivity activity = getActivity();
		callback = (DialogClickListener) activity;
		mEffect = (Amplify) ((EditActivity) activity).getCurEffect();
		// With no current effect the dialog dismisses itself and returns an empty dialog.
		if (mEffect == null) {
			Log.i(TAG, "dismiss");
			dismiss();
			return builder.create();
		}
		mEffect.setParentActivity(activity);
		
		etAmplitude = (EditTextExtended) view.findViewById(R.id.etAmplifyAmpl);
        etAmplitude.setFilters(new InputFilter[] { new InputFilterDoubleSignedMinMax(AMP_MIN, AMP_MAX) });
        etAmplitude.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etAmplitude.setExtendedTextChangedListener(this);

		etPeak = (EditTextExtended) view.findViewById(R.id.etAmplifyPeak);
        etPeak.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etPeak.setExtendedTextChangedListener(this);

		sbAmplitude = (MinMaxSeekBar) view.findViewById(R.id.sbAmplifyAmpl);
		sbAmplitude.setMinimumValue(AMP_MIN);
		sbAmplitude.setMaximumValue(AMP_MAX);
		sbAmplitude.setStep(SB_STEP);
		sbAmplitude.setOnSeekBarChangeListener(this);

		cbClip = (CheckBox) view.findViewById(R.id.cbAmplifyClip);
		cbClip.setOnCheckedChangeListener(this);

		builder
		 .setView(view).setTitle(mEffect.GetEffectName())
		 .setNeutralButton(R.string.effect_listen, this)
		 .setPositiveButton(R.string.button_ok, this)
		 .setNegativeButton(R.string.button_cancel, this);
		alertDialog = builder.create();

		// Fill the controls shortly after the dialog has been created
		new Handler().postDelayed(new Runnable() {
				public void run() {
					transferDataToWindow();
				}
			}, 10);
		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;
	}

	@Override
	protected void onPositiveButton(){
		Validate();
		mEffect.ratio = mRatio;
		mEffect.peak = mPeak;
		// A ratio within 1e-5 of 1 counts as no change, so the user gets a toast and the effect is
		// not applied.
		if (Math.abs(mRatio - 1) < 0.00001){
			Activity activity = getActivity();
			Toast toast = Toast.makeText(activity, 
				activity.getResources().getString(R.string.effect_amplify_nothing_done), 
				Toast.LENGTH_SHORT);
			toast.show();

		}
		else {
			callback.onEffectDialogOkClick(mEffect);
		}
	}
	@Override
	protected boolean transferDataToWindow(){
		// Clamps the starting ratio to the allowed dB range; a peak of 0.001 implies +60 dB, which
		// is trimmed to +50 dB, a ratio of about 316.2.
		mRatio = Math.pow(10.0, 
			Effect.TrapDouble(20 * Math.log10(mRatio), 
			AMP_MIN, AMP_MAX) / 20.0); 
		mBlockTextChange = true;
	    sbAmplitude.setDoubleValue(Math.log10(mRatio) * 20);
	    etAmplitude.setText(String.format("%.1f", Math.log10(mRatio) * 20));
	    // Shows the resulting peak in dB relative to full scale; peak 0.5 with ratio 2 shows 0.0.
	    setPeakText(20 * Math.log10(mRatio * mPeak));
	    cbClip.setChecked(mNoclip);
	    mBlockTextChange = false;
	    checkClip();
		return true;
	}
	private void Validate(){
		transferDataFromWindow(); // need check before Preview
		if(mNoclip){
			// When mNoclip is set, the ratio is lowered so that peak times ratio is exactly 1.
			if(mRatio * mPeak > 1.0){
				mRatio = 1.0 / mPeak;
			}
		}
	}
	private void onChangeAmplitude(){
		String s = etAmplitude.getText().toString();
		double d = 1.0f;
		try {
			// Commas become dots so decimal-comma input parses; partial text such as "-" fails to
			// parse and keeps the default d.
			d = Double.parseDouble(s.replace(",", "."));
		} catch (Exception e) {
		}
		mRatio = Math.pow(10.0, Effect.TrapDouble(d, AMP_MIN, AMP_MAX) / 20.0); 
	    mBlockTextChange = true;
	    sbAmplitude.setDoubleValue(Math.log10(mRatio) * 20);
	    setPeakText(20 * Math.log10(mRatio * mPeak));
	    mBlockTextChange = false;
	    checkClip();
	}

	private void onChangePeak(){
		String s = etPeak.getText().toString();
		double d = 0.0f;
		try {
			d = Double.parseDouble(s.replace(",", "."));
		} catch (Exception e) {
		}
		// Converts a target peak in dB into a gain: a target of -6 dB with a peak of 0.25 gives
		// 0.501/0.25, about 2.0, or +6.0 dB. That gain is then clamped to the allowed range.
		mRatio = Math.pow(10.0, d / 20.0) / mPeak;
		d = Effect.TrapDouble(20 * Math.log10(mRatio), AMP_MIN, AMP_MAX);
		mRatio = Math.pow(10.0, d / 20.0); 
	    mBlockTextChange = true;
	    sbAmplitude.setDoubleValue(d);
	    etAmplitude.setText(String.format("%.1f", d));
	    mBlockTextChange = false;
	    checkClip();
	}
	private void onMoveSlider(){
		double d1 = 0.0f;
		double d2 = d1 = sbAmplitude.getDoubleValue();
		mRatio = Math.pow(10.0, Effect.TrapDouble(d1, AMP_MIN, AMP_MAX) / 20.0); 
		// ratioTest is the gain 1 dB below the slider.
		double ratioTest = Math.pow(10.0, Effect.TrapDouble(d2 - 1, AMP_MIN, AMP_MAX) / 20.0); 
		if (!cbClip.isChecked()){
			// snap to the clip level when the slider has just crossed it
			if(mRatio * mPeak > 1.0 &&
				ratioTest * mPeak < 1.0){
				mRatio = 1.0 / mPeak;
			}
		}
	    mBlockTextChange = true;
	    etAmplitude.setText(String.format("%.1f", Math.log10(mRatio) * 20));
	    setPeakText(20 * Math.log10(mRatio * mPeak));
	    mBlockTextChange = false;
	    checkClip();
	}

	private void setPeakText(double v){
	    // Near-zero values are forced to 0 so rounding does not show "-0.0".
	    if(Math.abs(v) < 0.01){
			v = 0.0f;
		}
	    etPeak.setText(String.format("%.1f", v));
	}

	@Override
	protected void OnPreview(){
		Validate();
		mEffect.ratio = mRatio;
		mEffect.peak = mPeak;
		Preview(mEffect);
	}

	@Override
	protected boolean transferDataFromWindow(){
		String s = etAmplitude.getText().toString();
		double d;
		try {
			d = Double.parseDouble(s.replace(",", "."));
			mRatio = Math.pow(10.0, Effect.TrapDouble(d, AMP_MIN, AMP_MAX) / 20.0);
			mNoclip = !cbClip.isChecked();
			return true;
		}
		catch(NumberFormatException e){
			return false;
		}
	}
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		 if(!mBlockTextChange){
			 mNoclip = cbClip.isChecked();
			 checkClip();
		 }
	}
	private void checkClip(){
		Button bOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Button bPreview = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		// With the box unchecked, OK and Listen stay disabled while the amplified peak would
		// exceed full scale.
		if (!cbClip.isChecked()) {
			if (mRatio * mPeak <= 1.0) {
				bOk.setEnabled(true);
				bPreview.setEnabled(true);
			} else {
				bOk.setEnabled(false);
				bPreview.setEnabled(false);
			}
		} else {
			bOk.setEnabled(true);
			bPreview.setEnabled(true);
		}
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
                                 boolean fromUser) {
		if(!mBlockTextChange)
			onMoveSlider();
	}
	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}
	@Override
	public void onExtendTextChanged(View v, Editable s) {
        if(mBlockTextChange)
			return;
        EditTextExtended et = (EditTextExtended)v;
	    // Both text fields share this listener, so the view id picks the handler.
	    switch(et.getId()){
	        case R.id.etAmplifyAmpl:
			    onChangeAmplitude();
			    break;
	        case R.id.etAmplifyPeak:
			    onChangePeak();
			    break;
		}
	}
	private void setDataFromBundle(Bundle bundle) {
		// These keys must match those written by newInstance and onSaveInstanceState.
		mPeak = bundle.getDouble("mPeak");
		mRatio = bundle.getDouble("mRatio");
		mNoclip = bundle.getBoolean("mNoclip");
	}
}
