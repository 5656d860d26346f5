/*
 * Edits the nine numeric reverb parameters and the wet-only flag of the effect held by the host
 * EditActivity. It does this in an AlertDialog where each numeric parameter has a text box paired
 * with a MinMaxSeekBar. The m* fields are the single working copy: they are seeded from the
 * fragment arguments or saved state, pushed to the widgets by transferDataToWindow, updated by the
 * text and slider listeners, and read back by transferDataFromWindow before OK, Listen or Save.
 * The mBlockTextChange flag stops programmatic widget updates from re-entering those listeners.
 * Picking a spinner preset overwrites the fields, any user edit drops the spinner back to position
 * 0, and the Load and Save buttons move the fields to and from default shared preferences.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterIntMinMax;
import com.ixvovio.ui.InputFilterIntSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReverbDialog extends EffectDialog implements DialogInterface.OnClickListener,
		EditTextExtended.TextWatcherExtendedListener, SeekBar.OnSeekBarChangeListener,
		AdapterView.OnItemSelectedListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Built at the end of onCreateDialog and returned from it; assigned only after the view and
	 * all three buttons are on the builder.
	 */
	AlertDialog alertDialog;

	/**
	 * The host activity cast to DialogClickListener; it receives the updated effect when OK
	 * succeeds.
	 */
	private DialogClickListener callback;
	/**
	 * The effect being edited, fetched from EditActivity.getCurEffect and cast to Reverb. Only OK
	 * and Listen write to it, so after a Listen, Cancel leaves it holding the values that Listen
	 * copied in.
	 */
	private Reverb mEffect;

	private EditTextExtended etRoomSize;
	private MinMaxSeekBar sbRoomSize;
	private EditTextExtended etDelay;
	private MinMaxSeekBar sbDelay;
	private EditTextExtended etReverberance;
	private MinMaxSeekBar sbReverberance;
	private EditTextExtended etHfDamping;
	private MinMaxSeekBar sbHfDamping;
	private EditTextExtended etToneLow;
	private MinMaxSeekBar sbToneLow;
	private EditTextExtended etToneHigh;
	private MinMaxSeekBar sbToneHigh;
	private EditTextExtended etDryGain;
	private MinMaxSeekBar sbDryGain;
	private EditTextExtended etWetGain;
	private MinMaxSeekBar sbWetGain;
	private EditTextExtended etStereoWidth;
	private MinMaxSeekBar sbStereoWidth;
	private CheckBox cbWetOnly;
	private Spinner spPresets;
	private Button btnSavePreset;
	private Button btnLoadPreset;

	/**
	 * Spinner labels from the effect_reverb_array resource; a label's position is the key in the
	 * onItemSelected switch, so entry order must line up with cases 1 to 9.
	 */
	String[] presets_array;
	/**
	 * Spinner position of the active preset, 0 when the values are no longer a preset; saved with
	 * the instance state so recreation restores the selection.
	 */
	private int mCurPresetNum;

	// DATA
	// Data (saved) represented in the window
	double mRoomSize;
	double mDelay;
	double mReverberance;
	double mHfDamping;
	double mToneLow;
	double mToneHigh;
	double mWetGain;
	double mDryGain;
	double mStereoWidth;
	/**
	 * The working values behind every control, in the same units the text boxes show; mWetOnly
	 * mirrors the check box.
	 */
	boolean mWetOnly;

	/**
	 * These bounds are read only by transferDataFromWindow; onCreateDialog and the text handlers
	 * repeat the same numbers as literals, so a range change must be made in all three places.
	 */
	final int ROOM_MIN = 0;
	final int ROOM_MAX = 100;

	final int DELAY_MIN = 0;
	final int DELAY_MAX = 200;

	final int REVERB_MIN = 0;
	final int REVERB_MAX = 100;

	final int DAMP_MIN = 0;
	final int DAMP_MAX = 100;

	final int TLOW_MIN = 0;
	final int TLOW_MAX = 100;

	final int THIGH_MIN = 0;
	final int THIGH_MAX = 100;

	/**
	 * The gains are the only signed ranges, which is why their text boxes get a signed filter and
	 * a key listener that admits '-'.
	 */
	final int WETGAIN_MIN = -20;
	final int WETGAIN_MAX = 10;

	final int DRYGAIN_MIN = -20;
	final int DRYGAIN_MAX = 10;

	final int STEREO_MIN = 0;
	final int STEREO_MAX = 100;

	/**
	 * True while code, not the user, is changing widgets; the text and slider listeners check it
	 * so that filling one widget from another does not bounce back into the first.
	 */
	boolean mBlockTextChange = false;

	/**
	 * Snapshots the effect's current values into the fragment arguments with preset 0, so the
	 * dialog can be rebuilt from its arguments alone; the keys must match those read by
	 * setDataFromBundle.
	 */
	public static ReverbDialog newInstance(Reverb reverb) {
		double roomSize, delay, reverberance, hfDamping, toneLow, toneHigh, wetGain, dryGain, stereoWidth;
		boolean wetOnly;
		roomSize = reverb.mRoomSize;
		delay = reverb.mDelay;
		reverberance = reverb.mReverberance;
		hfDamping = reverb.mHfDamping;
		toneLow = reverb.mToneLow;
		toneHigh = reverb.mToneHigh;
		wetGain = reverb.mWetGain;
		dryGain = reverb.mDryGain;
		stereoWidth = reverb.mStereoWidth;
		wetOnly = reverb.mWetOnly;

		ReverbDialog dlg = new ReverbDialog();

		// Set the parameters that have to be passed from the calling activity
		Bundle b = new Bundle();
		b.putDouble("mRoomSize", roomSize);
		b.putDouble("mDelay", delay);
		b.putDouble("mReverberance", reverberance);
		b.putDouble("mHfDamping", hfDamping);
		b.putDouble("mToneLow", toneLow);
		b.putDouble("mToneHigh", toneHigh);
		b.putDouble("mWetGain", wetGain);
		b.putDouble("mDryGain", dryGain);
		b.putDouble("mStereoWidth", stereoWidth);
		b.putBoolean("mWetOnly", wetOnly);
		b.putInt("mCurPresetNum", 0);

		dlg.setArguments(b);

		return (dlg);
	}

	/**
	 * Writes the same keys as newInstance but with the edited working values and the current
	 * preset, so a recreated dialog resumes the user's edits rather than the effect's original
	 * values.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putDouble("mRoomSize", mRoomSize);
		outState.putDouble("mDelay", mDelay);
		outState.putDouble("mReverberance", mReverberance);
		outState.putDouble("mHfDamping", mHfDamping);
		outState.putDouble("mToneLow", mToneLow);
		outState.putDouble("mToneHigh", mToneHigh);
		outState.putDouble("mWetGain", mWetGain);
		outState.putDouble("mDryGain", mDryGain);
		outState.putDouble("mStereoWidth", mStereoWidth);
		outState.putBoolean("mWetOnly", mWetOnly);
		outState.putInt("mCurPresetNum", mCurPresetNum);
	}

	/**
	 * Any missing key reads back as 0.0, false or 0 through the Bundle defaults, so a bundle
	 * written under a different key name silently yields zero parameters.
	 */
	private void setDataFromBundle(Bundle b) {
		mRoomSize = b.getDouble("mRoomSize");
		mDelay = b.getDouble("mDelay");
		mReverberance = b.getDouble("mReverberance");
		mHfDamping = b.getDouble("mHfDamping");
		mToneLow = b.getDouble("mToneLow");
		mToneHigh = b.getDouble("mToneHigh");
		mWetGain = b.getDouble("mWetGain");
		mDryGain = b.getDouble("mDryGain");
		mStereoWidth = b.getDouble("mStereoWidth");
		mWetOnly = b.getBoolean("mWetOnly");
		mCurPresetNum = b.getInt("mCurPresetNum");
	}

	/**
	 * Saved state wins over arguments so edits survive recreation; the arguments only seed the
	 * first showing. The host activity must be both a DialogClickListener and an EditActivity,
	 * otherwise the casts below throw ClassCastException.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null)
			setDataFromBundle(savedInstanceState);
		else if (getArguments() != null)
			setDataFromBundle(getArguments());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Inflate the layout and hold on to the view
		View view = getActivity().getLayoutInflater().inflate(R.layout.reverb_dialog, null);
		Activity mainActivity = getActivity();

		// Obtain effect from effect activity
		callback = (DialogClickListener) mainActivity;
		mEffect = (Reverb) ((EditActivity) mainActivity).getCurEffect();
		// With no current effect there is nothing to edit, so the fragment dismisses itself and
		// returns a bare dialog before any widget field is assigned; transferDataToWindow would
		// dereference those fields.
		if (mEffect == null) {
			dismiss();
			return builder.create();
		}
		mEffect.setParentActivity(mainActivity);

		// Set up the UI handles - add input filters, seekbar listeners
		etRoomSize = (EditTextExtended) view.findViewById(R.id.etReverb_RoomSize);
		etRoomSize.setFilters(new InputFilter[] { new InputFilterIntMinMax(0, 100) });
		etRoomSize.setExtendedTextChangedListener(this);
		sbRoomSize = (MinMaxSeekBar) view.findViewById(R.id.sbReverb_RoomSize);
		sbRoomSize.setMinimumValue(0);
		sbRoomSize.setMaximumValue(100);
		sbRoomSize.setOnSeekBarChangeListener(this);

		etDelay = (EditTextExtended) view.findViewById(R.id.etReverb_PreDelay);
		etDelay.setFilters(new InputFilter[] { new InputFilterIntMinMax(0, 200) });
		etDelay.setExtendedTextChangedListener(this);
		sbDelay = (MinMaxSeekBar) view.findViewById(R.id.sbReverb_PreDelay);
		sbDelay.setMinimumValue(0);
		sbDelay.setMaximumValue(200);
		sbDelay.setOnSeekBarChangeListener(this);

		etReverberance = (EditTextExtended) view.findViewById(R.id.etReverb_Reverb);
		etReverberance.setFilters(new InputFilter[] { new InputFilterIntMinMax(0, 100) });
		etReverberance.setExtendedTextChangedListener(this);
		sbReverberance = (MinMaxSeekBar) view.findViewById(R.id.sbReverb_Reverb);
		sbReverberance.setMinimumValue(0);
		sbReverberance.setMaximumValue(100);
		sbReverberance.setOnSeekBarChangeListener(this);

		etHfDamping = (EditTextExtended) view.findViewById(R.id.etReverb_Damping);
		etHfDamping.setFilters(new InputFilter[] { new InputFilterIntMinMax(0, 100) });
		etHfDamping.setExtendedTextChangedListener(this);
		sbHfDamping = (MinMaxSeekBar) view.findViewById(R.id.sbReverb_Damping);
		sbHfDamping.setMinimumValue(0);
		sbHfDamping.setMaximumValue(100);
		sbHfDamping.setOnSeekBarChangeListener(this);

		etToneLow = (EditTextExtended) view.findViewById(R.id.etReverb_ToneLow);
		etToneLow.setFilters(new InputFilter[] { new InputFilterIntMinMax(0, 100) });
		etToneLow.setExtendedTextChangedListener(this);
		sbToneLow = (MinMaxSeekBar) view.findViewById(R.id.sbReverb_ToneLow);
		sbToneLow.setMinimumValue(0);
		sbToneLow.setMaximumValue(100);
		sbToneLow.setOnSeekBarChangeListener(this);

		etToneHigh = (EditTextExtended) view.findViewById(R.id.etReverb_ToneHigh);
		etToneHigh.setFilters(new InputFilter[] { new InputFilterIntMinMax(0, 100) });
		etToneHigh.setExtendedTextChangedListener(this);
		sbToneHigh = (MinMaxSeekBar) view.findViewById(R.id.sbReverb_ToneHigh);
		sbToneHigh.setMinimumValue(0);
		sbToneHigh.setMaximumValue(100);
		sbToneHigh.setOnSeekBarChangeListener(this);

		etDryGain = (EditTextExtended) view.findViewById(R.id.etReverb_DryGain);
		etDryGain.setFilters(new InputFilter[] { new InputFilterIntSignedMinMax(-20, 10) });
		// The key listener admits '-' so negative gains can be typed, and the signed filter gets
		// the same -20..10 bounds as the slider below.
		etDryGain.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
		etDryGain.setExtendedTextChangedListener(this);
		sbDryGain = (MinMaxSeekBar) view.findViewById(R.id.sbReverb_DryGain);
		sbDryGain.setMinimumValue(-20);
		sbDryGain.setMaximumValue(10);
		sbDryGain.setOnSeekBarChangeListener(this);

		etWetGain = (EditTextExtended) view.findViewById(R.id.etReverb_WetGain);
		etWetGain.setFilters(new InputFilter[] { new InputFilterIntSignedMinMax(-20, 10) });
		etWetGain.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
		etWetGain.setExtendedTextChangedListener(this);
		sbWetGain = (MinMaxSeekBar) view.findViewById(R.id.sbReverb_WetGain);
		sbWetGain.setMinimumValue(-20);
		sbWetGain.setMaximumValue(10);
		sbWetGain.setOnSeekBarChangeListener(this);

		etStereoWidth = (EditTextExtended) view.findViewById(R.id.etReverb_StereoWidth);
		etStereoWidth.setFilters(new InputFilter[] { new InputFilterIntMinMax(0, 100) });
		etStereoWidth.setExtendedTextChangedListener(this);
		sbStereoWidth = (MinMaxSeekBar) view.findViewById(R.id.sbReverb_StereoWidth);
		sbStereoWidth.setMinimumValue(0);
		sbStereoWidth.setMaximumValue(100);
		sbStereoWidth.setOnSeekBarChangeListener(this);

		presets_array = mainActivity.getResources().getStringArray(R.array.effect_reverb_array);
		List<String> list = new ArrayList<String>();
		Collections.addAll(list, presets_array);
		spPresets = (Spinner) view.findViewById(R.id.spReverb_Presets);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spPresets.setAdapter(dataAdapter);
		spPresets.setOnItemSelectedListener(this);

		cbWetOnly = (CheckBox) view.findViewById(R.id.cbReverb_WetOnly);
		cbWetOnly.setOnCheckedChangeListener(this);

		btnSavePreset = (Button) view.findViewById(R.id.btnReverb_Save);
		btnSavePreset.setOnClickListener(this);
		btnLoadPreset = (Button) view.findViewById(R.id.btnReverb_Load);
		btnLoadPreset.setOnClickListener(this);

		// Create the AlertDialog; all three buttons are handled by this dialog's onClick
		builder.setView(view).setTitle(mEffect.GetEffectName()).setNeutralButton(R.string.effect_listen, this)
				.setPositiveButton(R.string.button_ok, this).setNegativeButton(R.string.button_cancel, this);
		// transferDataToWindow needs every widget field assigned above, so it must stay after all
		// the findViewById calls.
		alertDialog = builder.create();
		transferDataToWindow();

		// Disable cancel with outside clicks
		alertDialog.setCanceledOnTouchOutside(false);

		return (alertDialog);

	}

	@Override
	protected boolean transferDataToWindow() {
		// The flag is raised before any widget is touched. Each setDoubleValue may fire
		// onProgressChanged and each setText fires onExtendTextChanged; without the guard those
		// would write back into the fields and call ClearPreset, losing the preset number being
		// shown.
		mBlockTextChange = true;
		// Set up each seekbar
		sbRoomSize.setDoubleValue(mRoomSize);
		sbDelay.setDoubleValue(mDelay);
		sbReverberance.setDoubleValue(mReverberance);
		sbHfDamping.setDoubleValue(mHfDamping);
		sbToneLow.setDoubleValue(mToneLow);
		sbToneHigh.setDoubleValue(mToneHigh);
		sbWetGain.setDoubleValue(mWetGain);
		sbDryGain.setDoubleValue(mDryGain);
		sbStereoWidth.setDoubleValue(mStereoWidth);

		// Set up each edittext
		etRoomSize.setText(String.format("%d", (int) mRoomSize));
		etDelay.setText(String.format("%d", (int) mDelay));
		etReverberance.setText(String.format("%d", (int) mReverberance));
		etHfDamping.setText(String.format("%d", (int) mHfDamping));
		etToneLow.setText(String.format("%d", (int) mToneLow));
		etToneHigh.setText(String.format("%d", (int) mToneHigh));
		etWetGain.setText(String.format("%d", (int) mWetGain));
		etDryGain.setText(String.format("%d", (int) mDryGain));
		etStereoWidth.setText(String.format("%d", (int) mStereoWidth));

		Log.i("reverb", "mCurPresetNum = " + mCurPresetNum);
		cbWetOnly.setChecked(mWetOnly);
		spPresets.setSelection(mCurPresetNum, false);

		mBlockTextChange = false;
		return true;
	}

	/**
	 * Parses the text boxes in order. Empty text or a lone "-" makes parseFloat throw, and the
	 * method returns false with earlier fields already overwritten and later ones unchanged.
	 * Values pass through float, so a double field can pick up float rounding.
	 */
	@Override
	protected boolean transferDataFromWindow() {
		try {
			// Pick up all the textboxes and checkboxes and enforce min/max
			mRoomSize = Reverb.TrapFloat(Float.parseFloat(etRoomSize.getText().toString()), ROOM_MIN, ROOM_MAX);
			mDelay = Reverb.TrapFloat(Float.parseFloat(etDelay.getText().toString()), DELAY_MIN, DELAY_MAX);
			mReverberance = Reverb.TrapFloat(Float.parseFloat(etReverberance.getText().toString()), REVERB_MIN, REVERB_MAX);
			mHfDamping = Reverb.TrapFloat(Float.parseFloat(etHfDamping.getText().toString()), DAMP_MIN, DAMP_MAX);
			mToneLow = Reverb.TrapFloat(Float.parseFloat(etToneLow.getText().toString()), TLOW_MIN, TLOW_MAX);
			mToneHigh = Reverb.TrapFloat(Float.parseFloat(etToneHigh.getText().toString()), THIGH_MIN, THIGH_MAX);
			mWetGain = Reverb.TrapFloat(Float.parseFloat(etWetGain.getText().toString()), WETGAIN_MIN, WETGAIN_MAX);
			mDryGain = Reverb.TrapFloat(Float.parseFloat(etDryGain.getText().toString()), DRYGAIN_MIN, DRYGAIN_MAX);
			mStereoWidth = Reverb.TrapFloat(Float.parseFloat(etStereoWidth.getText().toString()), STEREO_MIN, STEREO_MAX);

			// Read after all parses, so a parse failure skips it; onCheckedChanged keeps it
			// current anyway.
			mWetOnly = cbWetOnly.isChecked();

		} catch (NumberFormatException nfe) {
			// textbox format exception
			nfe.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * OK copies the window into mEffect before handing it to the callback. If a field fails to
	 * parse, the dialog stays open.
	 */
	public void onClick(DialogInterface dialog, int which) {
		// On OK the copy into mEffect is reached only after a full successful parse, so a failed
		// parse never puts partly parsed values into the effect through this path. Cancel does
		// nothing here.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (!transferDataFromWindow()) {
				setWantToCloseDialog(false);
				return;
			}
			mEffect.mRoomSize = mRoomSize;
			mEffect.mDelay = mDelay;
			mEffect.mReverberance = mReverberance;
			mEffect.mHfDamping = mHfDamping;
			mEffect.mToneLow = mToneLow;
			mEffect.mToneHigh = mToneHigh;
			mEffect.mWetGain = mWetGain;
			mEffect.mDryGain = mDryGain;
			mEffect.mStereoWidth = mStereoWidth;
			mEffect.mWetOnly = mWetOnly;
			callback.onEffectDialogOkClick(mEffect);
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			OnPreview();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}

	/**
	 * The boolean from transferDataFromWindow is not consulted here, so whatever the fields hold
	 * after it runs, fully or partly parsed, is copied into mEffect and previewed. Because mEffect
	 * itself changes, Listen's values stay in the effect after a Cancel.
	 */
	protected void OnPreview() {
		// Copy the window values into the effect and preview it
		transferDataFromWindow();
		mEffect.mRoomSize = mRoomSize;
		mEffect.mDelay = mDelay;
		mEffect.mReverberance = mReverberance;
		mEffect.mHfDamping = mHfDamping;
		mEffect.mToneLow = mToneLow;
		mEffect.mToneHigh = mToneHigh;
		mEffect.mWetGain = mWetGain;
		mEffect.mDryGain = mDryGain;
		mEffect.mStereoWidth = mStereoWidth;
		mEffect.mWetOnly = mWetOnly;
		Preview(mEffect);
	}

	// CLEAR CURRENT PRESET when a field changes and it is no longer a preset
	// value
	private void ClearPreset() {
		// If this selection calls onItemSelected with position 0, the switch there falls to
		// default and changes nothing, so resetting the spinner never overwrites the fields.
		mCurPresetNum = 0;
		spPresets.setSelection(mCurPresetNum, false);
		Log.i("reverb", "reset mCurPresetNum = " + mCurPresetNum);
	}

	public void onExtendTextChanged(View view, Editable s) {
		// Text set by code is ignored here; otherwise transferDataToWindow and the slider handlers
		// would run a text handler and ClearPreset.
		if (mBlockTextChange) {
			return;
		}

		// Dispatches on the view id; any id not listed returns before the preset is cleared. Each
		// text handler resets the flag before returning, so the check after the switch passes and
		// every recognised user edit clears the preset.
		switch (((EditTextExtended) view).getId()) {
		case R.id.etReverb_Damping:
			onHfDampingText();
			break;
		case R.id.etReverb_DryGain:
			onDryGainText();
			break;
		case R.id.etReverb_PreDelay:
			onDelayText();
			break;
		case R.id.etReverb_Reverb:
			onReverberanceText();
			break;
		case R.id.etReverb_RoomSize:
			onRoomSizeText();
			break;
		case R.id.etReverb_StereoWidth:
			onStereoWidthText();
			break;
		case R.id.etReverb_ToneHigh:
			onToneHighText();
			break;
		case R.id.etReverb_ToneLow:
			onToneLowText();
			break;
		case R.id.etReverb_WetGain:
			onWetGainText();
			break;
		default:
			return;
		}
		// Automatically clear the preset since values have been changed
		if (!mBlockTextChange)
			ClearPreset();
	}

	/**
	 * A drag fires this once per progress step; calls caused by setDoubleValue inside a blocked
	 * section are skipped, so they neither rewrite text nor clear a preset.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Ignore changes made while the window is being updated programmatically
		if (!mBlockTextChange)
			onMoveSlider(seekBar);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Runs at release without the guard, so a drag ends with one more onMoveSlider call for the
	 * final position, giving the same result as the last progress update.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		onMoveSlider(seekBar);
	}

	/**
	 * Each per-parameter handler copies its slider into the field and the text box; only
	 * recognised ids reach ClearPreset, so any user slider move drops the preset selection.
	 */
	private void onMoveSlider(SeekBar seekBar) {

		switch (seekBar.getId()) {
		case R.id.sbReverb_Damping:
			onHfDampingSeekBar();
			break;
		case R.id.sbReverb_DryGain:
			onDryGainSeekBar();
			break;
		case R.id.sbReverb_PreDelay:
			onDelaySeekBar();
			break;
		case R.id.sbReverb_Reverb:
			onReverberanceSeekBar();
			break;
		case R.id.sbReverb_RoomSize:
			onRoomSizeSeekBar();
			break;
		case R.id.sbReverb_StereoWidth:
			onStereoWidthSeekBar();
			break;
		case R.id.sbReverb_ToneHigh:
			onToneHighSeekBar();
			break;
		case R.id.sbReverb_ToneLow:
			onToneLowSeekBar();
			break;
		case R.id.sbReverb_WetGain:
			onWetGainSeekBar();
			break;
		default:
			return;
		}
		ClearPreset();
	}

	private void onRoomSizeSeekBar() {
		// The flag stops setText from re-entering onRoomSizeText, which would parse the truncated
		// text back into the slider. If getDoubleValue returned 37.6, the box would show "37" and
		// the slider would otherwise snap to 37.0. The other slider handlers follow the same
		// pattern.
		mBlockTextChange = true;
		mRoomSize = sbRoomSize.getDoubleValue();
		etRoomSize.setText(String.format("%d", (int) mRoomSize));
		mBlockTextChange = false;
	}

	private void onDelaySeekBar() {
		mBlockTextChange = true;
		mDelay = sbDelay.getDoubleValue();
		etDelay.setText(String.format("%d", (int) mDelay));
		mBlockTextChange = false;
	}

	private void onReverberanceSeekBar() {
		mBlockTextChange = true;
		mReverberance = sbReverberance.getDoubleValue();
		etReverberance.setText(String.format("%d", (int) mReverberance));
		mBlockTextChange = false;
	}

	private void onHfDampingSeekBar() {
		mBlockTextChange = true;
		mHfDamping = sbHfDamping.getDoubleValue();
		etHfDamping.setText(String.format("%d", (int) mHfDamping));
		mBlockTextChange = false;
	}

	private void onToneLowSeekBar() {
		mBlockTextChange = true;
		mToneLow = sbToneLow.getDoubleValue();
		etToneLow.setText(String.format("%d", (int) mToneLow));
		mBlockTextChange = false;
	}

	private void onToneHighSeekBar() {
		mBlockTextChange = true;
		mToneHigh = sbToneHigh.getDoubleValue();
		etToneHigh.setText(String.format("%d", (int) mToneHigh));
		mBlockTextChange = false;
	}

	private void onWetGainSeekBar() {
		mBlockTextChange = true;
		mWetGain = sbWetGain.getDoubleValue();
		etWetGain.setText(String.format("%d", (int) mWetGain));
		mBlockTextChange = false;
	}

	private void onDryGainSeekBar() {
		mBlockTextChange = true;
		mDryGain = sbDryGain.getDoubleValue();
		etDryGain.setText(String.format("%d", (int) mDryGain));
		mBlockTextChange = false;
	}

	private void onStereoWidthSeekBar() {
		mBlockTextChange = true;
		mStereoWidth = sbStereoWidth.getDoubleValue();
		etStereoWidth.setText(String.format("%d", (int) mStereoWidth));
		mBlockTextChange = false;
	}

	private void onRoomSizeText() {
		// Raising the flag keeps sbRoomSize.setDoubleValue from firing onProgressChanged and
		// rewriting the box while the user types. Replacing the comma accepts decimal commas:
		// "7,5" becomes "7.5", is parsed to 7.5, and goes to TrapDouble with 0..100 before
		// reaching the slider. Empty or unparsable text leaves both the field and the slider at
		// their last values; the same holds for every text handler below.
		mBlockTextChange = true;
		try {
			mRoomSize = Effect.TrapDouble(Double.parseDouble(etRoomSize.getText().toString().replace(",", ".")), 0.0, 100.0);
			sbRoomSize.setDoubleValue(mRoomSize);
		} catch (NumberFormatException nfe) {
		}
		mBlockTextChange = false;
	}

	private void onDelayText() {
		mBlockTextChange = true;
		try {
			// Pre-delay is the one unsigned range above 100; its 0.0..200.0 bounds must stay in
			// step with DELAY_MIN, DELAY_MAX and the slider set-up.
			mDelay = Effect.TrapDouble(Double.parseDouble(etDelay.getText().toString().replace(",", ".")), 0.0, 200.0);
			sbDelay.setDoubleValue(mDelay);
		} catch (NumberFormatException nfe) {
		}
		mBlockTextChange = false;
	}

	private void onHfDampingText() {
		mBlockTextChange = true;
		try {
			mHfDamping = Effect.TrapDouble(Double.parseDouble(etHfDamping.getText().toString().replace(",", ".")), 0.0, 100.0);
			sbHfDamping.setDoubleValue(mHfDamping);
		} catch (NumberFormatException nfe) {
		}

		mBlockTextChange = false;
	}

	private void onToneLowText() {
		mBlockTextChange = true;
		try {
			mToneLow = Effect.TrapDouble(Double.parseDouble(etToneLow.getText().toString().replace(",", ".")), 0.0, 100.0);
			sbToneLow.setDoubleValue(mToneLow);
		} catch (NumberFormatException nfe) {
		}
		mBlockTextChange = false;
	}

	private void onToneHighText() {
		mBlockTextChange = true;
		try {
			mToneHigh = Effect.TrapDouble(Double.parseDouble(etToneHigh.getText().toString().replace(",", ".")), 0.0, 100.0);
			sbToneHigh.setDoubleValue(mToneHigh);
		} catch (NumberFormatException nfe) {
		}
		mBlockTextChange = false;
	}

	private void onWetGainText() {
		mBlockTextChange = true;
		try {
			// The gain handlers use -20.0..10.0; the explicit reset and return in this catch have
			// the same effect as the empty catches in the other handlers.
			mWetGain = Effect.TrapDouble(Double.parseDouble(etWetGain.getText().toString().replace(",", ".")), -20.0, 10.0);
			sbWetGain.setDoubleValue(mWetGain);
		} catch (NumberFormatException nfe) {
			mBlockTextChange = false;
			return;
		}
		mBlockTextChange = false;
	}

	private void onDryGainText() {
		mBlockTextChange = true;
		try {
			mDryGain = Effect.TrapDouble(Double.parseDouble(etDryGain.getText().toString().replace(",", ".")), -20.0, 10.0);
			sbDryGain.setDoubleValue(mDryGain);
		} catch (NumberFormatException nfe) {
		}
		mBlockTextChange = false;
	}

	private void onReverberanceText() {
		mBlockTextChange = true;
		try {
			mReverberance = Effect.TrapDouble(Double.parseDouble(etReverberance.getText().toString().replace(",", ".")), 0.0, 100.0);
			sbReverberance.setDoubleValue(mReverberance);
		} catch (NumberFormatException nfe) {
		}
		mBlockTextChange = false;
	}

	private void onStereoWidthText() {
		mBlockTextChange = true;
		try {
			mStereoWidth = Effect.TrapDouble(Double.parseDouble(etStereoWidth.getText().toString().replace(",", ".")), 0.0, 100.0);
			sbStereoWidth.setDoubleValue(mStereoWidth);
		} catch (NumberFormatException nfe) {
		}
		mBlockTextChange = false;
	}

	// Load/Save to preferences

	public void LoadSettings() {
		// Reads the values last written by SaveSettings; each default here applies only to a key
		// that was never saved. Values are stored as float, so the doubles come back at float
		// precision. Only the fields change, so callers must run transferDataToWindow to show
		// them, as the Load button does.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mRoomSize = settings.getFloat("Reverv_RoomSize", 75);
		mDelay = settings.getFloat("Reverv_Delay", 10);
		mReverberance = settings.getFloat("Reverv_Reverberance", 50);
		mHfDamping = settings.getFloat("Reverv_HfDamping", 50);
		mToneLow = settings.getFloat("Reverv_ToneLow", 100);
		mToneHigh = settings.getFloat("Reverv_ToneHigh", 100);
		mWetGain = settings.getFloat("Reverv_WetGain", -1);
		mDryGain = settings.getFloat("Reverv_DryGain", -1);
		mStereoWidth = settings.getFloat("Reverv_StereoWidth", 100);
		mWetOnly = settings.getBoolean("Reverv_WetOnly", false);
	}

	public void SaveSettings() {
		// commit writes before returning and returns a success flag, which is not used here. The
		// preset number is not stored, which is why the Load handler clears it.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("Reverv_RoomSize", (float) mRoomSize);
		editor.putFloat("Reverv_Delay", (float) mDelay);
		editor.putFloat("Reverv_Reverberance", (float) mReverberance);
		editor.putFloat("Reverv_HfDamping", (float) mHfDamping);
		editor.putFloat("Reverv_ToneLow", (float) mToneLow);
		editor.putFloat("Reverv_ToneHigh", (float) mToneHigh);
		editor.putFloat("Reverv_WetGain", (float) mWetGain);
		editor.putFloat("Reverv_DryGain", (float) mDryGain);
		editor.putFloat("Reverv_StereoWidth", (float) mStereoWidth);
		editor.putBoolean("Reverv_WetOnly", mWetOnly);
		editor.commit();
	}

	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Positions 1 to 9 each assign all nine numeric fields, and every value lies inside its
	 * control's range; for example, case 9 puts mDryGain at -20, the lower gain bound. No preset
	 * sets mWetOnly, so the check box keeps its state. mCurPresetNum is recorded before
	 * transferDataToWindow so the blocked refresh keeps the spinner on this preset instead of
	 * clearing it.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 means no preset; anything not listed leaves the values untouched
		switch (position) {
		case 1:
			mRoomSize = 70;
			mHfDamping = 99;
			mDelay = 20;
			mReverberance = 40;
			mToneLow = 100;
			mToneHigh = 50;
			mWetGain = -12;
			mDryGain = 0;
			mStereoWidth = 70;
			break;
		case 2:
			mRoomSize = 50;
			mHfDamping = 99;
			mDelay = 0;
			mReverberance = 50;
			mToneLow = 50;
			mToneHigh = 100;
			mWetGain = -1;
			mDryGain = -1;
			mStereoWidth = 70;
			break;
		case 3:
			mRoomSize = 16;
			mHfDamping = 0;
			mDelay = 8;
			mReverberance = 80;
			mToneLow = 0;
			mToneHigh = 100;
			mWetGain = -6;
			mDryGain = 0;
			mStereoWidth = 100;
			break;
		case 4:
			mRoomSize = 30;
			mHfDamping = 50;
			mDelay = 10;
			mReverberance = 50;
			mToneLow = 50;
			mToneHigh = 100;
			mWetGain = -1;
			mDryGain = -1;
			mStereoWidth = 100;
			break;
		case 5:
			mRoomSize = 30;
			mHfDamping = 50;
			mDelay = 10;
			mReverberance = 50;
			mToneLow = 100;
			mToneHigh = 0;
			mWetGain = -1;
			mDryGain = -1;
			mStereoWidth = 100;
			break;
		case 6:
			mRoomSize = 75;
			mHfDamping = 50;
			mDelay = 10;
			mReverberance = 40;
			mToneLow = 100;
			mToneHigh = 70;
			mWetGain = -1;
			mDryGain = -1;
			mStereoWidth = 70;
			break;
		case 7:
			mRoomSize = 85;
			mHfDamping = 50;
			mDelay = 10;
			mReverberance = 40;
			mToneLow = 100;
			mToneHigh = 80;
			mWetGain = 0;
			mDryGain = -6;
			mStereoWidth = 90;
			break;
		case 8:
			mRoomSize = 90;
			mHfDamping = 50;
			mDelay = 32;
			mReverberance = 60;
			mToneLow = 100;
			mToneHigh = 50;
			mWetGain = 0;
			mDryGain = -12;
			mStereoWidth = 100;
			break;
		case 9:
			mRoomSize = 90;
			mHfDamping = 50;
			mDelay = 16;
			mReverberance = 90;
			mToneLow = 100;
			mToneHigh = 0;
			mWetGain = 0;
			mDryGain = -20;
			mStereoWidth = 100;
			break;
		default:
			return;
		}
		mCurPresetNum = position;
		transferDataToWindow();
	}

	/**
	 * Load replaces the fields, clears the preset because loaded values need not match one, and
	 * only then refreshes the widgets so both changes are shown. Save first pulls the text boxes
	 * into the fields so the stored values match the screen; its parse result is not checked.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnReverb_Load:
			LoadSettings();
			ClearPreset();
			transferDataToWindow();
			break;

		case R.id.btnReverb_Save:
			transferDataFromWindow();
			SaveSettings();
			break;
		}

	}

	/**
	 * Reads the check box directly, which here equals isChecked. Toggling it does not clear the
	 * preset, consistent with no preset setting mWetOnly.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mWetOnly = cbWetOnly.isChecked();
	}

}
