/*
 * Edits the two click-removal settings of the current ClickRemove effect, a threshold of 0 to 900
 * and a width of 0 to 40, each through an integer text field paired with a slider. Both start from
 * the effect's fields via the fragment arguments and survive recreation through the saved state.
 * OK writes them into the effect, stores them as preferences through AfterPromptUser and then
 * calls the activity's listener. Listen writes them and previews without storing them. Code that
 * sets a control raises mBlockTextChange so the text and slider listeners do not echo each other.
 */
package com.ixvovio.effects;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterIntMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class ClickRemoveDialog extends EffectDialog
	implements
		EditTextExtended.TextWatcherExtendedListener,
		SeekBar.OnSeekBarChangeListener {
    
    final int THRESHOLD_MIN = 0;
    /**
     * In ClickRemove a stretch counts as a click when its mean squared sample is at least
     * threshold / 10 times the local mean. So the default 200 means twenty times, and 900 means
     * ninety times.
     */
    final int THRESHOLD_MAX = 900;
    final int WIDTH_MIN = 0;
    /**
     * ClickRemove scans with rectWidth = width / 4, halving it each pass, and checks width /
     * rectWidth samples at a time. Width 20 gives checks of 4, 10 and 20 samples, while any width
     * below 4 makes rectWidth 0, so no pass runs.
     */
    final int WIDTH_MAX = 40;
	boolean mBlockTextChange = false;
    int mWidth;
    int mThreshold;


	private DialogClickListener callback;
	private ClickRemove mEffect;
    AlertDialog alertDialog;

	private EditTextExtended etThreshold;
	private EditTextExtended etMaxSpike;

	private MinMaxSeekBar sbThreshold;
	private MinMaxSeekBar sbMaxSpike;



    public static ClickRemoveDialog newInstance(ClickRemove effect) {
        int mThreshold = effect.mThresholdLevel;
        int mWidth = effect.mClickWidth;

        ClickRemoveDialog dialog = new ClickRemoveDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("mThreshold", mThreshold);
        bundle.putInt("mWidth", mWidth);

        dialog.setArguments(bundle);
        return dialog;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("mThreshold", mThreshold);
        savedInstanceState.putInt("mWidth", mWidth);
    }


    private void setDataFromBundle(Bundle bundle) {
        mThreshold = bundle.getInt("mThreshold");
        mWidth = bundle.getInt("mWidth");
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state is read first so values changed before recreation are not replaced by the
        // effect's originals.
        if (savedInstanceState != null) {
            setDataFromBundle(savedInstanceState);
        }
        else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }

		// Create a builder that we'll use to create the dialog window
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Stuff the layout resource into a view
		LayoutInflater inflater = getActivity().getLayoutInflater();
		@SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.clickremove_dialog, null);

		// Set up variables to point to views
		FragmentActivity parent = getActivity();
		// Both casts require an EditActivity host that implements DialogClickListener; any other
		// host throws a ClassCastException.
		callback = (DialogClickListener) parent;
		mEffect = (ClickRemove) ((EditActivity) parent).getCurEffect();

		// Without a current effect there is nothing to edit
		if(mEffect == null) {
			dismiss();
			return builder.create();
		}

		mEffect.setParentActivity(parent);
		etThreshold = (EditTextExtended) view.findViewById(R.id.etClickRemoval_Threshold);
        InputFilter filterThreshold[] = new InputFilter[1];
        filterThreshold[0] = new InputFilterIntMinMax(THRESHOLD_MIN, THRESHOLD_MAX);
        etThreshold.setFilters(filterThreshold);
		etThreshold.setExtendedTextChangedListener(this);
		sbThreshold = (MinMaxSeekBar) view.findViewById(R.id.sbClickRemoval_Threshold);
		sbThreshold.setMinimumValue(THRESHOLD_MIN);
		sbThreshold.setMaximumValue(THRESHOLD_MAX);
		sbThreshold.setOnSeekBarChangeListener(this);

		etMaxSpike= (EditTextExtended) view.findViewById(R.id.etClickRemoval_Width);
        InputFilter filterWidth[] = new InputFilter[1];
        filterWidth[0] = new InputFilterIntMinMax(WIDTH_MIN, WIDTH_MAX);
        etMaxSpike.setFilters(filterWidth);
        etMaxSpike.setExtendedTextChangedListener(this);
		sbMaxSpike = (MinMaxSeekBar) view.findViewById(R.id.sbClickRemoval_Width);
		sbMaxSpike.setMinimumValue(WIDTH_MIN);
		sbMaxSpike.setMaximumValue(WIDTH_MAX);
		sbMaxSpike.setOnSeekBarChangeListener(this);


		// Set up the buttons. A third button previews the effect.
        builder.setView(view)
			   .setTitle(mEffect.GetEffectName())
               .setNeutralButton(R.string.effect_listen, this)
			   .setPositiveButton(R.string.button_ok, this)
			   .setNegativeButton(R.string.button_cancel, this);

		alertDialog = builder.create();
        transferDataToWindow();
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}

	@Override
	protected boolean transferDataToWindow() {
		mBlockTextChange = true;
        // While the flag is up, any slider or text listener these setters trigger returns at once,
        // leaving mThreshold and mWidth as loaded.
        sbThreshold.setDoubleValue(mThreshold);
        sbMaxSpike.setDoubleValue(mWidth);
		etThreshold.setText(String.format("%d", mThreshold));
		etMaxSpike.setText(String.format("%d", mWidth));
		mBlockTextChange = false;
		return true;
	}

	// This is where we get data back from the UI
	@Override
	protected boolean transferDataFromWindow() {
		try {
			// Fields are parsed in order, so if the width text fails after the threshold parsed,
			// mThreshold already holds the new value while mWidth keeps its old one.
			// Integer.parseInt rejects empty text, spaces and decimals.
			mThreshold = Effect.TrapInt(Integer.parseInt(etThreshold.getText().toString()),THRESHOLD_MIN, THRESHOLD_MAX);
			mWidth = Effect.TrapInt(Integer.parseInt(etMaxSpike.getText().toString()),WIDTH_MIN, WIDTH_MAX);
			return true;
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPositiveButton() {
		// On a parse failure the dialog stays open for the user to correct the field.
		if (!transferDataFromWindow()) {
			setWantToCloseDialog(false);
			return;
		}
		mEffect.mThresholdLevel = mThreshold;
		mEffect.mClickWidth = mWidth;
		// AfterPromptUser writes both values under the preference keys that ClickRemove.Init
		// reads, so the next use starts from them. It then returns true, so the listener is
		// reached.
		if (mEffect.AfterPromptUser()) {
            callback.onEffectDialogOkClick(mEffect);
        }
	}

	@Override
	protected void OnPreview() {
		// The result is ignored, so on a parse failure the last good values, from the sliders or
		// earlier text, are previewed. Nothing is written to the preferences here.
		transferDataFromWindow();
		mEffect.mThresholdLevel = mThreshold;
		mEffect.mClickWidth = mWidth;
		Preview(mEffect);
	}

    @Override
    public void onExtendTextChanged(View view, Editable s) {
        if (mBlockTextChange) return;
        int vid = ((EditTextExtended)view).getId();
        switch (vid) {
            case R.id.etClickRemoval_Threshold:
                onThresholdText();
                break;
            case R.id.etClickRemoval_Width:
                onWidthText();
                break;
        }
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(mBlockTextChange) return;
		onMoveSlider(seekBar);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private void onMoveSlider(SeekBar seekBar) {
		int vid = seekBar.getId();
		switch (vid) {
			case R.id.sbClickRemoval_Threshold:
				onThresholdSeekBar();
				break;
			case R.id.sbClickRemoval_Width:
				onWidthSeekBar();
				break;
		}
	}

    private void onThresholdSeekBar() {
        mBlockTextChange = true;
        // The cast truncates the slider's double toward zero, so 12.9 becomes 12.
        mThreshold = (int) sbThreshold.getDoubleValue();
        etThreshold.setText(String.format("%d", mThreshold));
        mBlockTextChange = false;
    }

    private void onWidthSeekBar() {
        mBlockTextChange = true;
        mWidth = (int) sbMaxSpike.getDoubleValue();
        etMaxSpike.setText(String.format("%d", mWidth));
        mBlockTextChange = false;
    }

    private void onThresholdText() {
        mBlockTextChange = true;
        try {
            mThreshold = Effect.TrapInt(Integer.parseInt(etThreshold.getText().toString()), THRESHOLD_MIN, THRESHOLD_MAX);
            sbThreshold.setDoubleValue(mThreshold);
        } catch (NumberFormatException e) {
            // Text that does not parse, such as an empty field while typing, leaves mThreshold and
            // its slider unchanged. The flag is cleared before returning so later edits still
            // count.
            mBlockTextChange = false;
            return;

        }
        mBlockTextChange = false;
    }

    private void onWidthText() {
        mBlockTextChange = true;
        try {
            mWidth = Effect.TrapInt(Integer.parseInt(etMaxSpike.getText().toString()), WIDTH_MIN, WIDTH_MAX);
            sbMaxSpike.setDoubleValue(mWidth);
        } catch (NumberFormatException e) {
            // The width value and its slider likewise stay as they were until the text parses
            // again.
            mBlockTextChange = false;
            return;

        }
        mBlockTextChange = false;
    }
}
