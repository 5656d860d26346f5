/*
 * A dialog that warns before saving and lets the user pick a new sample rate from the rates valid
 * for the chosen export format. newInstance turns the effect's current target rate into a list
 * position and passes it, with the rate list, through the fragment arguments. onCreateDialog reads
 * them back (saved state first), fills the spinner and selects that position. OK or Preview reads
 * the spinner back into the shared EffectResample. OK then hands the effect to the hosting
 * activity only when the rate actually changes and the effect's own prompt returns true.
 */
package com.ixvovio.export;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.effects.DialogClickListener;
import com.ixvovio.effects.EffectDialog;
import com.ixvovio.effects.EffectResample;

import java.util.ArrayList;

/**
 * Class-helper for show resample warning dialog before saving a file 
 */
public class SaveResampleDialog extends EffectDialog implements
		OnItemSelectedListener {

	/**
	 * The hosting activity, cast in onCreateDialog; it must implement DialogClickListener or the
	 * cast throws.
	 */
	private DialogClickListener callback;
	private EffectResample mEffect;

	TextView tvCheckSampleRate;
	Spinner spSampleRates;
	/**
	 * Index into mValidSampleRates. The spinner adapter lists the rates in array order, so this
	 * index is also the spinner position.
	 */
	int mNewSampleRateChoiceIndex;
	int[] mValidSampleRates;
	AlertDialog alertDialog;

	// Reads saved positionSampleRate from EffectResample and creates
	// SaveResampleDialog
	public static SaveResampleDialog newInstance(EffectResample effect,
			int[] validSampleRates) {
		// The index, not the rate, is stored, because the spinner is driven by position.
		int positionSampleRate = getPositionSampleRate(
				effect.mNewSampleRate, validSampleRates);

		SaveResampleDialog frag = new SaveResampleDialog();

		Bundle args = new Bundle();
		args.putInt("mNewSampleRateChoiceIndex", positionSampleRate);
		args.putIntArray("mValidSampleRates", validSampleRates);
		frag.setArguments(args);

		return frag;
	}

	// finds sample rate position
	private static int getPositionSampleRate(int newSampleRate,
			int[] validSampleRates) {

		// Linear search for an exact match, falling back to the first entry when none matches. For
		// example, with rates {22050, 44100, 48000}, 44100 gives 1 and 32000 gives 0.
		for (int i = 0; i < validSampleRates.length; i++) {
			if (newSampleRate == validSampleRates[i]) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Saving both values lets a recreated dialog, for example after rotation, rebuild the same
		// list and selection without the effect.
		bundle.putInt("mNewSampleRateChoiceIndex", mNewSampleRateChoiceIndex);
		bundle.putIntArray("mValidSampleRates", mValidSampleRates);
	}

	private void setDataFromBundle(Bundle bundle) {
		mNewSampleRateChoiceIndex = bundle.getInt("mNewSampleRateChoiceIndex");
		mValidSampleRates = bundle.getIntArray("mValidSampleRates");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Saved state wins over the arguments because it holds the user's latest spinner choice
		// rather than the initial one.
		if (savedInstanceState != null) {
			setDataFromBundle(savedInstanceState);
		} else if (getArguments() != null) {
			setDataFromBundle(getArguments());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.save_resample_dialog, null);

		Activity activity = getActivity();
		callback = (DialogClickListener) activity;
		// The effect is fetched from EditActivity instead of the bundle, so the host must be an
		// EditActivity whose current effect is an EffectResample.
		mEffect = (EffectResample) ((EditActivity) activity).getCurEffect();
		// With no current effect the dialog closes itself at once and returns an empty dialog, so
		// nothing below touches a null effect.
		if (mEffect == null) {
			dismiss();
			return builder.create();
		}

		// set parent activity
		mEffect.setParentActivity(activity);

		// The labels are built in the same order as mValidSampleRates, which keeps spinner
		// positions and array indices aligned.
		ArrayList<String> sampleRateStrings= new ArrayList<String>();
		for(int sampleRate : mValidSampleRates){
			sampleRateStrings.add(Integer.toString(sampleRate));
		}
		
		// init sample rates list
		spSampleRates = (Spinner) view
				.findViewById(R.id.spResampeNewSampleRate);

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, sampleRateStrings);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSampleRates.setAdapter(spinnerAdapter);
		spSampleRates.setOnItemSelectedListener(this);

		tvCheckSampleRate = (TextView) view
				.findViewById(R.id.tvCheckSampleRate);
		// Shows the sound file's present sample rate in the warning text, so the user can compare
		// it with the listed choices.
		tvCheckSampleRate.setText(activity.getString(
				R.string.saveas_encoders_sample_rate_descr,
				mEffect.mSoundFile.getSampleRate()));

		// This dialog is registered as the click listener for both buttons.
		builder.setView(view).setTitle(R.string.saveas_encoders_warning)
				.setPositiveButton(R.string.button_ok, this)
				.setNegativeButton(R.string.button_cancel, this);
		alertDialog = builder.create();
		// Runs after the spinner has its adapter, so setSelection has items to select.
		transferDataToWindow();

		// Only the buttons can close the dialog; a stray touch outside it cannot.
		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;
	}

	// sets gui from values
	protected boolean transferDataToWindow() {
		spSampleRates.setSelection(mNewSampleRateChoiceIndex);
		return true;
	}

	// reads gui to values
	protected boolean transferDataFromWindow() {
		mNewSampleRateChoiceIndex = spSampleRates.getSelectedItemPosition();
		return true;
	}

	// OK button was clicked
	protected void onPositiveButton() {
		// Example: for a 44100 file with rates {8000, 22050, 44100, 48000}, choosing index 3
		// writes 48000. Because that differs, the prompt is shown, and the activity gets the
		// effect only if the prompt returns true. Choosing 44100 writes the rate but starts
		// nothing.
		transferDataFromWindow();

		// write to effect
		mEffect.mNewSampleRate = mValidSampleRates[mNewSampleRateChoiceIndex];

		// launch the effect if the sample rate changes and the user confirms
		if (mEffect.mSoundFile.getSampleRate() != mEffect.mNewSampleRate
				&& mEffect.AfterPromptUser() == true) {
			callback.onEffectDialogOkClick(mEffect);
		}
	}

	@Override
	protected void OnPreview() {
		// Writes the chosen rate into the effect the same way as OK, but previews it and skips
		// both the change check and the prompt.
		transferDataFromWindow();
		// write to effect
		mEffect.mNewSampleRate = mValidSampleRates[mNewSampleRateChoiceIndex];
		Preview(mEffect);

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Only the sample rate spinner updates the index; selections from any other view are
		// ignored.
		switch (parent.getId()) {
		case R.id.spResampeNewSampleRate:
			mNewSampleRateChoiceIndex = spSampleRates.getSelectedItemPosition();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
