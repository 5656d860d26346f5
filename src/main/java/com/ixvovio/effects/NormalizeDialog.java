/*
 * Edits the Normalize settings (DC removal, gain to a target level between -50 and 0, and
 * independent stereo handling) for the activity's current EffectNormalize. Settings travel from
 * the effect through fragment arguments or saved state into the fields, from the fields into the
 * controls in transferDataToWindow, and back through the checkbox and text listeners. UpdateUI
 * enables the controls and buttons that fit the current choices. OK copies the fields to the
 * effect and calls AfterPromptUser; Listen copies them and previews.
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleSignedMinMax;

// Dialog for the Normalize effect.

public class NormalizeDialog extends EffectDialog implements CompoundButton.OnCheckedChangeListener,
        EditTextExtended.TextWatcherExtendedListener {

    /**
     * Bounds passed to Effect.TrapDouble whenever the level text is read.
     */
    private final int LEVEL_MIN = -50;
    private final int LEVEL_MAX = 0;

    /**
     * Working copies of the effect settings; onSaveInstanceState saves them, and OK or Listen copy
     * them into mEffect.
     */
    private boolean mDC;
    private boolean mGain;
    private boolean mStereoInd;
    private double mLevel;
    private EffectNormalize mEffect;

    private EditTextExtended etLevel;
    private CheckBox cbDC;
    private CheckBox cbGain;
    private CheckBox cbStereoInd;
    private TextView tvWarning;
    private AlertDialog alertDialog;
    private DialogClickListener callback;
    /**
     * True while transferDataToWindow fills the controls, so the checkbox and text listeners
     * ignore those programmatic changes.
     */
    boolean mBlockTextChange = false;

    public static NormalizeDialog newInstance(EffectNormalize effect) {
        boolean mDC = effect.mDC;
        boolean mGain = effect.mGain;
        boolean mStereoInd = effect.mStereoInd;
        double mLevel = effect.mLevel;
        NormalizeDialog f = new NormalizeDialog();

        // Supply the effect settings as arguments.
        Bundle args = new Bundle();
        args.putBoolean("mDC", mDC );
        args.putBoolean("mGain", mGain);
        args.putBoolean("mStereoInd", mStereoInd);
        args.putDouble("mLevel", mLevel);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mDC", mDC );
        outState.putBoolean("mGain", mGain);
        outState.putBoolean("mStereoInd", mStereoInd);
        outState.putDouble("mLevel", mLevel);
    }

    private void setDataFromBundle(Bundle savedInstanceState) {
        mDC = savedInstanceState.getBoolean("mDC" );
        mGain = savedInstanceState.getBoolean("mGain");
        mStereoInd = savedInstanceState.getBoolean("mStereoInd");
        mLevel = savedInstanceState.getDouble("mLevel");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state takes precedence over the arguments, so edits made before recreation
        // survive.
        if (savedInstanceState != null)
            setDataFromBundle(savedInstanceState);
        else if (getArguments() != null)
            setDataFromBundle(getArguments());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view =
                getActivity().getLayoutInflater().inflate(R.layout.normalize_dialog, null);

        FragmentActivity context = getActivity();
        callback = (DialogClickListener) context;
        // The host must be an EditActivity implementing DialogClickListener; with no current
        // effect the dialog dismisses itself and still returns a dialog.
        mEffect = (EffectNormalize) ((EditActivity) context).getCurEffect();
        if (mEffect == null) {
            dismiss();
            return builder.create();
        }
        mEffect.setParentActivity(context);

        etLevel = (EditTextExtended) view.findViewById(R.id.etNormalize_Level);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilterDoubleSignedMinMax(-50.0, 0.0);
        etLevel.setFilters(FilterArray);

        // A comma is accepted as decimal separator; each parse in this class replaces it with a
        // dot, so "-1,5" reads as -1.5.
        etLevel.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));

        etLevel.setExtendedTextChangedListener(this);

        cbDC = (CheckBox)view.findViewById(R.id.cbNormalize_RemoveDC);
        cbDC.setOnCheckedChangeListener(this);

        cbGain = (CheckBox)view.findViewById(R.id.cbNormalize_MaxAmplitude);
        cbGain.setOnCheckedChangeListener(this);

        cbStereoInd = (CheckBox)view.findViewById(R.id.cbNormalize_StereoIndependet);
        cbStereoInd.setOnCheckedChangeListener(this);

        SoundFile f = mEffect.getSoundFile();
        // The checkbox is hidden for a single channel or when not all channels are enabled; its
        // field still keeps and passes on its value.
        if(f.getChannels() == 1 || !f.isAllChannelsEnabled())
            cbStereoInd.setVisibility(View.GONE);

        tvWarning = (TextView) view.findViewById(R.id.tvNormalize_Warning);

        // Set the layout, title and buttons for the dialog
        builder.setView(view)
                .setTitle(mEffect.GetEffectName())
                .setNeutralButton(R.string.effect_listen, this)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);

        this.alertDialog = builder.create();

        Handler mHandler = new Handler();
        // Deferred so it runs after the dialog is shown: UpdateUI takes the buttons from
        // alertDialog.getButton, which returns them only once the dialog has been set up.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                transferDataToWindow();
            }
        }, 10);       // wait 10 ms

        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    @Override
    protected boolean transferDataToWindow() {
        // Without the block, setText would re-parse the two-decimal text into mLevel, so -3.456
        // would become -3.46 before the user touched anything.
        mBlockTextChange = true;
        cbDC.setChecked(mDC);
        cbGain.setChecked(mGain);
        cbStereoInd.setChecked(mStereoInd);
        // Formats with the default locale, which may produce a comma; the parses accept that.
        etLevel.setText(String.format("%.2f", (float)mLevel));
        mBlockTextChange = false;
        // Runs once after the block is lifted, so the enabled states and warning match the filled
        // values.
        UpdateUI();
        return true;
    }

    @Override
    protected boolean transferDataFromWindow() {
        mDC  = cbDC.isChecked();
        mGain  = cbGain.isChecked();
        mStereoInd  = cbStereoInd.isChecked();
        // Empty or partial text such as "-" throws NumberFormatException, and the last valid level
        // is kept.
        try {
            mLevel = Effect.TrapDouble(Double.parseDouble(etLevel.getText().toString().replace(",",".")), LEVEL_MIN, LEVEL_MAX);
        } catch (NumberFormatException e) {
            // keep the previous level
        }
        return true;
    }

    @Override
    protected void onPositiveButton() {
        transferDataFromWindow();
        mEffect.mDC  = mDC;
        mEffect.mGain  = mGain;
        mEffect.mStereoInd  = mStereoInd;
        mEffect.mLevel  = mLevel;

        // The host is told only when the effect accepts the new settings.
        if (mEffect.AfterPromptUser()) {
            callback.onEffectDialogOkClick(mEffect);
        }
    }

    @Override
    protected void OnPreview() {
        // Same copy as OK but without AfterPromptUser, so the effect is previewed with these
        // settings without being confirmed.
        transferDataFromWindow();
        mEffect.mDC  = mDC;
        mEffect.mGain  = mGain;
        mEffect.mStereoInd  = mStereoInd;
        mEffect.mLevel  = mLevel;

        Preview(mEffect);
    }

    void UpdateUI() {
        boolean state = false;
        Button okButton, previewButton;
        boolean gain = cbGain.isChecked();
        // Level and stereo choice only matter when gain is on, so they are disabled with it.
        etLevel.setEnabled(gain);
        cbStereoInd.setEnabled(gain);
        okButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        previewButton = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
        state |= gain;

        state |= cbDC.isChecked();

        // At least one of gain or DC removal must be checked for OK and Listen to be enabled; with
        // both off there is nothing to apply.
        if (!state) {
            okButton.setEnabled(false);
            previewButton.setEnabled(false);
        }
        else {
            okButton.setEnabled(true);
            previewButton.setEnabled(true);
        }

        double level;
        try {
            level = Effect.TrapDouble(Double.parseDouble(etLevel.getText().toString().replace(",",".")), LEVEL_MIN, LEVEL_MAX);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Unparsable text leaves the buttons as set above and the warning as it was.
            return;
        }
        // A level above 0 disables both buttons whatever the checkboxes say and shows the warning.
        if( level > LEVEL_MAX) {
            okButton.setEnabled(false);
            previewButton.setEnabled(false);
            tvWarning.setVisibility(View.VISIBLE);
        }
        else
            tvWarning.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mBlockTextChange)
            return;

        // All three checkboxes share this listener; the view id picks the field to update.
        switch(buttonView.getId()) {
            case R.id.cbNormalize_MaxAmplitude:
                mGain = cbGain.isChecked();
                break;
            case R.id.cbNormalize_RemoveDC:
                mDC  = cbDC.isChecked();
                break;
            case R.id.cbNormalize_StereoIndependet:
                mStereoInd  = cbStereoInd.isChecked();
                break;
        }
        UpdateUI();
    }

    @Override
    public void onExtendTextChanged(View v, Editable s) {
        if (!mBlockTextChange) {
            try {
                mLevel = Effect.TrapDouble(Double.parseDouble(etLevel.getText().toString().replace(",", ".")), LEVEL_MIN, LEVEL_MAX);
            } catch (NumberFormatException e) {
                // A failed parse skips UpdateUI, so the buttons and warning keep their last state
                // while the text is incomplete.
                return;
            }
            UpdateUI();
        }
    }
}
