/*
 * Edits one value, the percent change of speed of the current change-speed effect, through a text
 * field and a slider that mirror each other. The starting value comes from the fragment arguments
 * and is kept across recreation in the saved state, while the effect itself is fetched from the
 * hosting activity. OK copies the value into the effect and passes it on only if the new length is
 * not below the sound file's minimum buffer size. Listen copies it and previews. The flag
 * mBlockTextChange stops one control's listener from reacting while code writes to it.
 */
package com.ixvovio.effects;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class ChangeSpeedDialog extends EffectDialog
        implements
        EditTextExtended.TextWatcherExtendedListener,
        SeekBar.OnSeekBarChangeListener {

	/**
	 * Bounds given to the input filter, the slider and TrapDouble. At -99 the length ratio in
	 * onPositiveButton is 100 / (100 - 99) = 100, whereas -100 would make its divisor zero.
	 */
	final int SPEED_MIN = -99;
	final int SPEED_MAX = 400;

    String[] vinylrpm_array;
	double mPercentChange;

	private DialogClickListener callback;
	private EffectChangeSpeed mEffect;
    AlertDialog alertDialog;

	private EditTextExtended etSpeed;
	private MinMaxSeekBar sbSpeed;
    boolean mBlockTextChange = false;


    public static ChangeSpeedDialog newInstance(EffectChangeSpeed effect) {
        double mPercentChange = effect.m_PercentChange;

        ChangeSpeedDialog dialog = new ChangeSpeedDialog();
        Bundle bundle = new Bundle();
        bundle.putDouble("mPercentChange", mPercentChange);

        dialog.setArguments(bundle);
        return dialog;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putDouble("mPercentChange", mPercentChange);
    }


    private void setDataFromBundle(Bundle bundle) {
        mPercentChange = bundle.getDouble("mPercentChange");
    }


	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state is read before the arguments, so a value the user changed before the
        // fragment was recreated is restored instead of the effect's original one.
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
        View view = inflater.inflate(R.layout.change_speed_dialog, null);

		// Set up variables to point to views
		FragmentActivity parent = getActivity();
		// Both casts need the host to be an EditActivity that implements DialogClickListener; any
		// other host throws ClassCastException here.
		callback = (DialogClickListener) parent;
		mEffect = (EffectChangeSpeed) ((EditActivity) parent).getCurEffect();

		// Without a current effect there is nothing to edit
		if (mEffect == null) {
			dismiss();
			return builder.create();
		}

		mEffect.setParentActivity(parent);
        // build the percent change speed editbox
		etSpeed = (EditTextExtended) view.findViewById(R.id.etChangeSpeed_Speed);
        InputFilter filterSpeed[] = new InputFilter[1];
        filterSpeed[0] = new InputFilterDoubleSignedMinMax(SPEED_MIN, SPEED_MAX);
        etSpeed.setFilters(filterSpeed);
        // Digits, both decimal separators and the minus sign can be typed. The comma is turned
        // into a point before parsing, which also lets text written by String.format in a comma
        // locale be read back.
        etSpeed.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etSpeed.setExtendedTextChangedListener(this);
        //build the same for seek bar
		sbSpeed = (MinMaxSeekBar) view.findViewById(R.id.sbChangeSpeed_Speed);
        sbSpeed.setMinimumValue(SPEED_MIN);
        sbSpeed.setMaximumValue(SPEED_MAX);
        sbSpeed.setOnSeekBarChangeListener(this);


		// Set up the buttons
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


	// This is where we put the data into the UI
	@Override
	protected boolean transferDataToWindow() {
		mBlockTextChange = true;
		sbSpeed.setDoubleValue(mPercentChange);
		// %.3f uses the default locale, so 12.5 may appear as 12,500 or 12.500; both parse back to
		// 12.5.
		etSpeed.setText(String.format("%.3f", mPercentChange));
		mBlockTextChange = false;
		return true;
	}

	// This is where we get data back from the UI
	@Override
	protected boolean transferDataFromWindow() {
        try {
            mPercentChange = Effect.TrapDouble(Double.parseDouble(
                    etSpeed.getText().toString().replace(",", ".")), SPEED_MIN, SPEED_MAX);
            return true;
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return false;
        }
	}

    @Override
    protected void onPositiveButton() {
        // If the text does not parse, the dialog stays open for the user to correct it.
        if (!transferDataFromWindow()) {
            setWantToCloseDialog(false);
            return;
        }
		mEffect.m_PercentChange = mPercentChange;
        // Playing at 100 + p percent speed scales the length by 100 / (100 + p). For example, p =
        // 100 gives 0.5, so 44100 frames become 22050, and p = -50 gives 2, so they become 88200.
        double percent_change = 100.0 / (100.0 + mPercentChange);// length ratio
        int buffer_len = (int) ((mEffect.mEndFrame - mEffect.mStartFrame) * percent_change);
        // When the result is shorter than the sound file's minimum buffer, only a message is shown
        // and the listener is not called.
        if (buffer_len < mEffect.getSoundFile().getMinAudioBufferSize()) {
            Toast.makeText(getContext(), getString(R.string.too_small_error), Toast.LENGTH_SHORT).show();
        } else {
            callback.onEffectDialogOkClick(mEffect);
        }
    }

    @Override
    protected void OnPreview() {
        // The return value is ignored. On unparsable text, mPercentChange keeps its last value,
        // the one set by the slider or by the last text that parsed, and that value is previewed.
        transferDataFromWindow();
        mEffect.m_PercentChange = mPercentChange;
        Preview(mEffect);
    }

    @Override
    public void onExtendTextChanged(View view, Editable s) {
        if (mBlockTextChange) return;
        int vid = ((EditTextExtended)view).getId();
        switch (vid) {
            case R.id.etChangeSpeed_Speed:
                onSpeedText();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set in code also arrives here, because fromUser is not checked; the flag is
        // what filters out changes made by this class.
        if (mBlockTextChange) return;
        onMoveSlider(seekBar);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    private void onMoveSlider(SeekBar seekBar) {
        int vid = seekBar.getId();
        switch (vid) {
            case R.id.sbChangeSpeed_Speed:
                onSpeedSeekBar();
                break;
        }
    }

    private void onSpeedSeekBar() {
        // The flag keeps the text listener from parsing the freshly formatted text and setting the
        // slider back.
        mBlockTextChange = true;
        mPercentChange = sbSpeed.getDoubleValue();
        etSpeed.setText(String.format("%.3f", mPercentChange));
        mBlockTextChange = false;
    }

    private void onSpeedText() {
        mBlockTextChange = true;
        try {
            mPercentChange = Effect.TrapDouble(Double.parseDouble(
                    etSpeed.getText().toString().replace(",", ".")), SPEED_MIN, SPEED_MAX);
            sbSpeed.setDoubleValue(mPercentChange);
        } catch (NumberFormatException e) {
            // Text that does not parse yet, such as an empty field or a lone minus sign, leaves
            // the value and the slider unchanged. The flag is lowered before the early return so
            // later edits are still handled.
            mBlockTextChange = false;
            return;

        }
        mBlockTextChange = false;
    }

}
