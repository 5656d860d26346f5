/*
 * Edits the five parameters of the activity's current Wahwah effect (frequency, frequency offset,
 * start phase, depth and resonance), each through a text field and a slider that mirror each
 * other. The float fields hold the values in dialog units, percent and degrees, not the effect's
 * fractions and radians. Values come from saved state or the newInstance arguments, are pushed to
 * the widgets by transferDataToWindow, and are read back by transferDataFromWindow. On OK or
 * preview they are converted and written into the effect. The mBlockTextChange flag stops slider
 * callbacks from acting while code itself moves a slider.
 */
package com.ixvovio.effects;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleMinMax;
import com.ixvovio.ui.InputFilterIntMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

/**
 * Registers itself as the listener for all five text fields, all five sliders and the three dialog
 * buttons.
 */
public class WahwahDialog extends EffectDialog implements EditTextExtended.TextWatcherExtendedListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * The hosting activity, cast in onCreateDialog; it receives the edited effect when OK
	 * succeeds.
	 */
	private DialogClickListener callback;
	/**
	 * Fetched from the activity in onCreateDialog rather than taken from newInstance's argument,
	 * so this is the object that OK and preview modify.
	 */
	private Wahwah mEffect;

	// Variables to be shared among UI components & Bundle
	float mFreq;
	float mFreqOff;
	float mStartPhase;
	float mResonance;	
	float mDepth;

	private EditTextExtended etFreq;
	private MinMaxSeekBar sbFreq;
	private EditTextExtended etFreqOff;
	private MinMaxSeekBar sbFreqOff;
	private EditTextExtended etPhase;
	private MinMaxSeekBar sbPhase;
	private EditTextExtended etDepth;
	private MinMaxSeekBar sbDepth;
	private EditTextExtended etResonance;
	private MinMaxSeekBar  sbResonance;

	/**
	 * Each bound is shared by the input filter, the slider range and the parsing step, so all
	 * three ways of setting a value agree; offset and depth are percents, phase is degrees.
	 */
	final double FREQ_MIN = 0.1;
	final double FREQ_MAX = 4.0;
	final int FREQOFF_MIN = 0;
	final int FREQOFF_MAX = 100;
	final int PHASE_MIN = 0;
	final int PHASE_MAX = 360;
	final int DEPTH_MIN = 0;
	final int DEPTH_MAX = 100;
	final float RES_MIN = 0.1f; // the filter divides by the resonance
	final int RES_MAX = 10;

	AlertDialog alertDialog;
	/**
	 * Checked only by onProgressChanged; the text-change callback runs whether or not it is set.
	 */
	boolean mBlockTextChange = false;

	/**
	 * Converts effect units to dialog units: freqofs 0.25 becomes 25, startphase PI/2 becomes 90
	 * and depth 0.5 becomes 50, while freq and res are copied unchanged. The keys must match those
	 * read by setDataFromBundle.
	 */
	public static WahwahDialog newInstance(Wahwah effect) {
		float mFreq = effect.freq;
		float mFreqOff = effect.freqofs * 100.0f;
		float mStartPhase = (float)(effect.startphase * 180.0f / Math.PI);	// to degree
		float mResonance = effect.res;
		float mDepth = effect.depth * 100.0f;

		WahwahDialog frag = new WahwahDialog();
		Bundle args = new Bundle();
		args.putFloat("mFreq", mFreq);
		args.putFloat("mFreqOff", mFreqOff);
		args.putFloat("mStartPhase", mStartPhase);
		args.putFloat("mResonance", mResonance);
		args.putFloat("mDepth", mDepth);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Uses the same keys as newInstance so that setDataFromBundle can read either bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putFloat("mFreq", mFreq);
		outState.putFloat("mFreqOff", mFreqOff);
		outState.putFloat("mStartPhase", mStartPhase);
		outState.putFloat("mResonance", mResonance);
		outState.putFloat("mDepth", mDepth);
	}

	private void setDataFromBundle(Bundle inState) {
		mFreq = inState.getFloat("mFreq");
		mFreqOff = inState.getFloat("mFreqOff");
		mStartPhase = inState.getFloat("mStartPhase");
		mResonance = inState.getFloat("mResonance");
		mDepth = inState.getFloat("mDepth");
	}

	/**
	 * Saved state wins over the arguments, so edits survive re-creation. The activity must be both
	 * a DialogClickListener and an EditActivity, or the casts throw ClassCastException. With no
	 * current effect the dialog is dismissed and an empty one returned. The listeners are attached
	 * before transferDataToWindow fills the widgets.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (savedInstanceState != null) setDataFromBundle(savedInstanceState);
		else if (getArguments() != null) setDataFromBundle(getArguments());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.wahwah_dialog, null);

		callback = (DialogClickListener)getActivity();
		mEffect = ((Wahwah)((EditActivity)getActivity()).getCurEffect());
		if(mEffect==null)
		{
			dismiss();
			return builder.create();
		}
		mEffect.setParentActivity(getActivity());

		etFreq = (EditTextExtended)view.findViewById(R.id.etWahwahFreq);
		etFreq.setFilters(new InputFilter[]{new InputFilterDoubleMinMax(FREQ_MIN, FREQ_MAX)});
		// Accepting a comma as well as a dot suits locales whose decimal separator is a comma;
		// every parse of this field replaces the comma with a dot first.
		etFreq.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
		etFreq.setExtendedTextChangedListener(this);
		sbFreq = (MinMaxSeekBar)view.findViewById(R.id.sbWahwahFreq);
		sbFreq.setMinimumValue(FREQ_MIN);
		sbFreq.setMaximumValue(FREQ_MAX);
		sbFreq.setOnSeekBarChangeListener(this);

		etFreqOff = (EditTextExtended)view.findViewById(R.id.etWahwahFreqOffset);
		etFreqOff.setFilters(new InputFilter[]{new InputFilterIntMinMax(FREQOFF_MIN, FREQOFF_MAX)});
		etFreqOff.setExtendedTextChangedListener(this);
		sbFreqOff = (MinMaxSeekBar)view.findViewById(R.id.sbWahwahFreqOffset);
		sbFreqOff.setMinimumValue(FREQOFF_MIN);
		sbFreqOff.setMaximumValue(FREQOFF_MAX);
		sbFreqOff.setOnSeekBarChangeListener(this);

		etPhase = (EditTextExtended)view.findViewById(R.id.etWahwahPhase);
		etPhase.setFilters(new InputFilter[]{new InputFilterIntMinMax(PHASE_MIN, PHASE_MAX)});
		etPhase.setExtendedTextChangedListener(this);
		sbPhase = (MinMaxSeekBar)view.findViewById(R.id.sbWahwahPhase);
		sbPhase.setMinimumValue(PHASE_MIN);
		sbPhase.setMaximumValue(PHASE_MAX);
		sbPhase.setOnSeekBarChangeListener(this);

		etDepth = (EditTextExtended)view.findViewById(R.id.etWahwahDepth);
		etDepth.setFilters(new InputFilter[]{new InputFilterIntMinMax(DEPTH_MIN, DEPTH_MAX)});
		etDepth.setExtendedTextChangedListener(this);
		sbDepth = (MinMaxSeekBar)view.findViewById(R.id.sbWahwahDepth);
		sbDepth.setMinimumValue(DEPTH_MIN);
		sbDepth.setMaximumValue(DEPTH_MAX);
		sbDepth.setOnSeekBarChangeListener(this);

		etResonance = (EditTextExtended)view.findViewById(R.id.etWahwahResonance);
		etResonance.setFilters(new InputFilter[]{new InputFilterDoubleMinMax(RES_MIN, RES_MAX)});
		etResonance.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
		etResonance.setExtendedTextChangedListener(this);
		sbResonance = (MinMaxSeekBar)view.findViewById(R.id.sbWahwahResonance);
		sbResonance.setMinimumValue(RES_MIN);
		sbResonance.setMaximumValue(RES_MAX);
		sbResonance.setOnSeekBarChangeListener(this);

		builder.setView(view)
				.setTitle(mEffect.GetEffectName())
				.setNeutralButton(R.string.effect_listen, this)
				.setPositiveButton(R.string.button_ok, this)
				.setNegativeButton(R.string.button_cancel, this);
		alertDialog = builder.create();

		transferDataToWindow();
		// Tapping outside does not close the dialog, so it is only left through its buttons or
		// back navigation.
		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;
	}

	/**
	 * Sets the sliders first, then the text, with the flag raised so the slider callbacks do not
	 * rewrite the text. Frequency and resonance are shown with one decimal, so 1.25 becomes "1.3".
	 * Offset, depth and phase are truncated by the int cast, so 37.8 shows as "37".
	 */
	@Override
	protected boolean transferDataToWindow()
	{
		mBlockTextChange = true;
		sbFreq.setDoubleValue(mFreq);
		sbFreqOff.setDoubleValue(mFreqOff);
		sbDepth.setDoubleValue(mDepth);
		sbPhase.setDoubleValue(mStartPhase);
		sbResonance.setDoubleValue(mResonance);
		etFreq.setText(String.format("%.1f", mFreq));
		etFreqOff.setText(String.format("%d", (int)mFreqOff));
		etDepth.setText(String.format("%d", (int)mDepth));
		etPhase.setText(String.format("%d", (int)mStartPhase));
		etResonance.setText(String.format("%.1f", mResonance));
		mBlockTextChange = false;
		return true;
	}

	/**
	 * Parses the fields in this order. An unparsable field, such as an empty one, throws
	 * NumberFormatException and the method returns false. Fields parsed before it have already
	 * been updated; it and the ones after keep their old values. Only frequency and resonance
	 * replace a comma.
	 */
	@Override
	protected boolean transferDataFromWindow() {
		try {
			mFreq = (float)Effect.TrapDouble(Double.parseDouble(etFreq.getText().toString().replace(",",".")), FREQ_MIN, FREQ_MAX);
			mFreqOff = mEffect.TrapFloat(Float.parseFloat(etFreqOff.getText().toString()), FREQOFF_MIN, FREQOFF_MAX);
			mStartPhase = mEffect.TrapFloat(Float.parseFloat(etPhase.getText().toString()), PHASE_MIN, PHASE_MAX);
			mDepth = mEffect.TrapFloat(Float.parseFloat(etDepth.getText().toString()), DEPTH_MIN, DEPTH_MAX);
			mResonance = (float)Effect.TrapDouble(Float.parseFloat(etResonance.getText().toString().replace(",",".")), RES_MIN, RES_MAX);
			return true;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * If a field fails to parse, the dialog is asked to stay open and the effect is left
	 * untouched. Otherwise the values are converted back, so 25 becomes 0.25 and 90 becomes PI/2.
	 */
	@Override
	protected void onPositiveButton()
	{
		if (!transferDataFromWindow()) {
			setWantToCloseDialog(false);
			return;
		}
		mEffect.freq = mFreq;
		mEffect.freqofs = mFreqOff / 100.0f;
		mEffect.startphase = (float)(mStartPhase * Math.PI/180);	// to radian
		mEffect.res = mResonance;
		mEffect.depth = mDepth / 100.0f;
		callback.onEffectDialogOkClick(mEffect);
	}

	/**
	 * Unlike OK, the parse result is ignored here, so any field that fails keeps its previous
	 * value and the preview still runs with the effect already modified.
	 */
	@Override
	protected void OnPreview()
	{
		transferDataFromWindow();
		mEffect.freq = mFreq;
		mEffect.freqofs = mFreqOff / 100.0f;
		mEffect.startphase = (float)(mStartPhase * Math.PI/180);	// to radian
		mEffect.res = mResonance;
		mEffect.depth = mDepth / 100.0f;
		Preview(mEffect);
	}

	// EditText has been changed
	public void onExtendTextChanged(View view, Editable txt)
	{
		EditTextExtended et = (EditTextExtended)view;
		switch (et.getId())
		{
			case R.id.etWahwahFreq: onFreqText(); break;
			case R.id.etWahwahFreqOffset: onFreqOffText(); break;
			case R.id.etWahwahPhase: onPhaseText(); break;
			case R.id.etWahwahDepth: onDepthText(); break;
			case R.id.etWahwahResonance: onResonanceText(); break;
		}
	}

	// SeekBar has been changed
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (!mBlockTextChange) onMoveSlider(seekBar);
	}

	private void onMoveSlider(SeekBar seekBar) {
		switch (seekBar.getId())
		{
			case R.id.sbWahwahFreq: onFreqSeekBar(); break;
			case R.id.sbWahwahFreqOffset: onFreqOffSeekBar(); break;
			case R.id.sbWahwahPhase: onPhaseSeekBar(); break;
			case R.id.sbWahwahDepth: onDepthSeekBar(); break;
			case R.id.sbWahwahResonance: onResonanceSeekBar(); break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}


	/**
	 * The flag keeps sbFreq.setDoubleValue from triggering onFreqSeekBar, which would reformat the
	 * text while the user is still typing. Partial input such as "." throws NumberFormatException,
	 * which is swallowed, leaving mFreq and the slider as they were.
	 */
	private void onFreqText()  {
		mBlockTextChange = true;
		try {
			mFreq = (float)Effect.TrapDouble(Double.parseDouble(etFreq.getText().toString().replace(",",".")), FREQ_MIN, FREQ_MAX);
			sbFreq.setDoubleValue(mFreq);
		}
		catch (NumberFormatException e) {}
		mBlockTextChange = false;
	}

	private void onFreqOffText() {
		mBlockTextChange = true;
		try {
			mFreqOff = mEffect.TrapFloat(Float.parseFloat(etFreqOff.getText().toString()), FREQOFF_MIN, FREQOFF_MAX);
			sbFreqOff.setDoubleValue(mFreqOff);
		}
		catch (NumberFormatException e) {}
		mBlockTextChange = false;
	}

	private void onPhaseText() {
		mBlockTextChange = true;
		try {
			mStartPhase = mEffect.TrapFloat(Float.parseFloat(etPhase.getText().toString()), PHASE_MIN, PHASE_MAX);
			sbPhase.setDoubleValue(mStartPhase);
		}
		catch (NumberFormatException e) {}
		mBlockTextChange = false;
	}

	private void onDepthText() {
		mBlockTextChange = true;
		try {
			mDepth = mEffect.TrapFloat(Float.parseFloat(etDepth.getText().toString()), DEPTH_MIN, DEPTH_MAX);
			sbDepth.setDoubleValue(mDepth);
		}
		catch (NumberFormatException e) {}
		mBlockTextChange = false;
	}

	private void onResonanceText() {
		mBlockTextChange = true;
		try {
			mResonance = mEffect.TrapFloat(Float.parseFloat(etResonance.getText().toString().replace(",",".")), RES_MIN, RES_MAX);
			sbResonance.setDoubleValue(mResonance);
		}
		catch (NumberFormatException e) {}
		mBlockTextChange = false;
	}

	// OnMove SeekBar handlers
	private void onFreqSeekBar() {
		mBlockTextChange = true;
		mFreq = (float)sbFreq.getDoubleValue();
		Log.i("wahwah", "mFreq = "+ mFreq);

		etFreq.setText(String.format("%.1f", mFreq));
		mBlockTextChange = false;
	}

	private void onFreqOffSeekBar() {
		mBlockTextChange = true;
		mFreqOff = (float)sbFreqOff.getDoubleValue();
		etFreqOff.setText(String.format("%d", (int)mFreqOff));
		mBlockTextChange = false;
	}

	private void onPhaseSeekBar()  {
		mBlockTextChange = true;
		// Phase is rounded to the nearest whole degree, so 89.6 becomes 90. Offset and depth keep
		// the slider's fractional value and only truncate it for display.
		mStartPhase = (float)Math.round(sbPhase.getDoubleValue());
		etPhase.setText(String.format("%d", (int)mStartPhase));
		mBlockTextChange = false;
	}

	private void onDepthSeekBar() {
		mBlockTextChange = true;
		mDepth = (float)sbDepth.getDoubleValue();
		etDepth.setText(String.format("%d", (int)mDepth));
		mBlockTextChange = false;
	}

	private void onResonanceSeekBar() {
		mBlockTextChange = true;
		mResonance = (float)sbResonance.getDoubleValue();
		// Resonance is displayed with one decimal, matching the format used in
		// transferDataToWindow.
		etResonance.setText(String.format("%.1f", mResonance));
		mBlockTextChange = false;
	}


}
