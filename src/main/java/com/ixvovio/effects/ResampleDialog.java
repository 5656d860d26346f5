/*
 * Lets the user pick a target sample rate for the current resample effect from
 * SampleRate.validSampleRates, and keeps only the spinner index as its own state. The index comes
 * from saved state or fragment arguments. It is pushed into the spinner when the dialog is built
 * and read back on selection, OK or preview. The effect is not passed in but fetched from the
 * host, which must be an EditActivity that also implements DialogClickListener.
 */
package com.ixvovio.effects;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.sounds.SampleRate;

import java.util.ArrayList;

public class ResampleDialog extends EffectDialog implements AdapterView.OnItemSelectedListener {
	Spinner spSampleRates;
	/**
	 * Position in SampleRate.validSampleRates; the only value kept in arguments and instance
	 * state.
	 */
	int mNewSampleRateChoiceIndex;
	TextView tvCurSampleRate;
	private EffectResample mEffect;
	private DialogClickListener callback;
	AlertDialog alertDialog;
	/**
	 * Stores the index of the effect's current target rate, not the rate itself, so the dialog can
	 * be rebuilt from a Bundle alone.
	 */
	public static ResampleDialog newInstance(EffectResample efSimple) {
		ResampleDialog b = new ResampleDialog();
		int newsampleRateChoiceIndex = getPositionSampleRate(efSimple.mNewSampleRate);
		Bundle args = new Bundle();
		args.putInt("mNewSampleRateChoiceIndex", newsampleRateChoiceIndex);
		b.setArguments(args);
		return b;
	}
	/**
	 * Linear search; a rate not in the list falls back to index 0, the first valid rate.
	 */
	private static int getPositionSampleRate(int sampleRate){
		for (int i = 0; i < SampleRate.validSampleRates.length; i++) {
			if(sampleRate == SampleRate.validSampleRates[i]) return i;
		}
		return 0;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	   outState.putInt("mNewSampleRateChoiceIndex", mNewSampleRateChoiceIndex);
	}
	private void setDataFromBundle(Bundle args) {
		mNewSampleRateChoiceIndex = args.getInt("mNewSampleRateChoiceIndex");
    }
	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Saved state wins over arguments, so a selection made before the fragment was recreated
		// survives.
		if(savedInstanceState != null){
			setDataFromBundle(savedInstanceState);
		}else{
			if(getArguments() != null) setDataFromBundle(getArguments());
		}		
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.resample_dialog, null);
		FragmentActivity activity = getActivity();
		callback = (DialogClickListener)activity;
		mEffect = (EffectResample)((EditActivity)activity).getCurEffect();
		// With no current effect the dialog dismisses itself and returns an empty dialog instead
		// of failing later on a null effect.
		if(mEffect == null){
			dismiss();
			return dlgBuilder.create();
		}
		mEffect.setParentActivity(activity);
		ArrayList<String> sampleRateList = new ArrayList<String>();
		for (int sampleRate : SampleRate.validSampleRates) {
			sampleRateList.add(Integer.toString(sampleRate));
		}
		spSampleRates = (Spinner) v.findViewById(R.id.spResampeNewSampleRate);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity,
		        android.R.layout.simple_spinner_item, sampleRateList); 
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		spSampleRates.setAdapter(spinnerArrayAdapter);
		spSampleRates.setOnItemSelectedListener(this);
	    tvCurSampleRate = (TextView) v.findViewById(R.id.tvResampleCurrentRate);
	    tvCurSampleRate.setText(Integer.toString(mEffect.mSoundFile.getSampleRate()));
	    dlgBuilder.setView(v)
	           .setTitle(mEffect.GetEffectName())
	           .setPositiveButton(R.string.button_ok, this)
	           .setNegativeButton(R.string.button_cancel, this);
	    alertDialog = dlgBuilder.create();
	    // Must run after the adapter is set, otherwise the selection index has no items to point
	    // at.
	    transferDataToWindow();
	    alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;
    }
	@Override
	protected boolean transferDataToWindow() {
		spSampleRates.setSelection(mNewSampleRateChoiceIndex);
		return true;
	}

	@Override
	protected boolean transferDataFromWindow() {
		mNewSampleRateChoiceIndex = spSampleRates.getSelectedItemPosition();
		return true;
	}

	@Override
	protected void onPositiveButton() {
		transferDataFromWindow();
		// The rate is committed to the effect before the check. The host is notified only if the
		// rate differs from the file's rate and AfterPromptUser returns true, so choosing 44100
		// for a 44100 file does nothing.
		mEffect.mNewSampleRate = SampleRate.validSampleRates[mNewSampleRateChoiceIndex];
		if(mEffect.mSoundFile.getSampleRate() != mEffect.mNewSampleRate && mEffect.AfterPromptUser())
			callback.onEffectDialogOkClick(mEffect);
	}

	@Override
	protected void OnPreview() {
		transferDataFromWindow();
		mEffect.mNewSampleRate = SampleRate.validSampleRates[mNewSampleRateChoiceIndex];
		Preview(mEffect);
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Keeps the index current on every spinner change, so onSaveInstanceState saves the live
		// choice.
		if(parent.getId() == R.id.spResampeNewSampleRate){
			mNewSampleRateChoiceIndex = spSampleRates.getSelectedItemPosition();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
