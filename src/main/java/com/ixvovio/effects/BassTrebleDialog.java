/*
 * Edits the bass, treble and output-level gains and a normalize flag for a BassTreble effect,
 * keeping each text field and its seek bar in step. Values come from the arguments built by
 * newInstance or from saved state, and transferDataToWindow puts them on screen. Text, slider and
 * checkbox listeners mirror each change into the partner widget while mBlockTextChange makes the
 * echo callbacks from those updates return early. UpdateUI then re-reads the fields to set the
 * buttons and message. OK and Listen copy the parsed, clamped values into the effect object held
 * by the activity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

/**
 * Registered as the listener for the text fields, seek bars, checkbox and dialog buttons, so each
 * callback dispatches on the widget id.
 */
public class BassTrebleDialog extends EffectDialog implements
        EditTextExtended.TextWatcherExtendedListener, SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener
{
    private DialogClickListener callback;
    AlertDialog alertDialog;

    /**
     * The same bounds feed the input filter, the seek bar range and the clamp for bass; changing
     * one place alone would let typed values and slider positions disagree.
     */
    final int BASS_MIN = -15;
    final int BASS_MAX = 15;

    final int TREBLE_MIN = -15;
    final int TREBLE_MAX = 15;

    /**
     * Level tops out at 0, and UpdateUI also rejects a positive level while normalizing.
     */
    final int LEVEL_MIN = -30;
    final int LEVEL_MAX = 0;


    private BassTreble mEffect;

    /**
     * Working copies of the settings; they reach mEffect only on OK or Listen, so cancelling
     * without listening leaves the effect as it was.
     */
    double mBass;
    double mTreble;
    double mLevel;
    boolean mbNormalize;

    private EditTextExtended etBass;
    private EditTextExtended etTreble;
    private EditTextExtended etLevel;
    private MinMaxSeekBar sbBass;
    private MinMaxSeekBar sbTreble;
    private MinMaxSeekBar sbLevel;
    private CheckBox cbNormalize;

    private TextView tvMessage;

    // Create a new instance of BassTrebleDialog
    public static BassTrebleDialog newInstance(BassTreble effect)
    {
        double mBass = effect.dB_bass;
        double mTreble = effect.dB_treble;
        double mLevel = effect.dB_level;
        boolean mbNormalize = effect.mbNormalize;

        // Settings travel in the arguments Bundle so a recreated fragment still has them; the keys
        // must match those read in setDataFromBundle.
        BassTrebleDialog b_dialog = new BassTrebleDialog();
        Bundle args = new Bundle();
        args.putDouble("mBass", mBass);
        args.putDouble("mTreble", mTreble);
        args.putDouble("mLevel", mLevel);
        args.putBoolean("mbNormalize", mbNormalize);

        b_dialog.setArguments(args);

        return b_dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);
        // onCreateDialog prefers this saved state over the original arguments, so edits survive
        // recreation such as a rotation.
        outstate.putDouble("mBass", mBass);
        outstate.putDouble("mTreble", mTreble);
        outstate.putDouble("mLevel", mLevel);
        outstate.putBoolean("mbNormalize", mbNormalize);
    }

    private void setDataFromBundle(Bundle input)
    {
        // A key absent from the Bundle reads as 0.0 or false.
        mBass = input.getDouble("mBass");
        mTreble = input.getDouble("mTreble");
        mLevel = input.getDouble("mLevel");
        mbNormalize = input.getBoolean("mbNormalize");
    }

    // Build the dialog.  Here we'll inflate the layout and apply a few
    // attributes.
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
            setDataFromBundle(savedInstanceState);
        else if (getArguments() != null)
            setDataFromBundle(getArguments());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Set up the custom view for the dialog.
        LayoutInflater inflate = getActivity().getLayoutInflater();
        View view = inflate.inflate(R.layout.basstreble_dialog, null);

        FragmentActivity owner = getActivity();
        // The hosting activity must implement DialogClickListener and be an EditActivity, or these
        // casts throw ClassCastException.
        callback = (DialogClickListener) owner;

        mEffect = (BassTreble) ((EditActivity) owner).getCurEffect();
        // With no current effect the fragment dismisses itself, but onCreateDialog must still
        // return a Dialog, so an empty one is built.
        if (mEffect == null)
        {
            dismiss();
            return builder.create();
        }

        mEffect.setParentActivity(owner);

        etBass = (EditTextExtended) view.findViewById(R.id.etBassTreble_Bass);
        etBass.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(BASS_MIN,BASS_MAX)});
        // Only digits, separators and minus can be typed, and the filter rejects out-of-range
        // values; the comma is allowed because it is turned into a dot before parsing.
        etBass.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etBass.setExtendedTextChangedListener(this);

        sbBass = (MinMaxSeekBar) view.findViewById(R.id.sbBassTreble_Bass);
        sbBass.setMinimumValue(BASS_MIN);
        sbBass.setMaximumValue(BASS_MAX);
        sbBass.setOnSeekBarChangeListener(this);

        etTreble = (EditTextExtended) view.findViewById(R.id.etBassTreble_Treble);
        etTreble.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(TREBLE_MIN,TREBLE_MAX)});
        etTreble.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etTreble.setExtendedTextChangedListener(this);

        sbTreble = (MinMaxSeekBar) view.findViewById(R.id.sbBassTreble_Treble);
        sbTreble.setMinimumValue(TREBLE_MIN);
        sbTreble.setMaximumValue(TREBLE_MAX);
        sbTreble.setOnSeekBarChangeListener(this);

        etLevel = (EditTextExtended) view.findViewById(R.id.etBassTreble_Level);
        etLevel.setFilters(new InputFilter[]{new InputFilterDoubleSignedMinMax(LEVEL_MIN,LEVEL_MAX)});
        etLevel.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        etLevel.setExtendedTextChangedListener(this);

        sbLevel = (MinMaxSeekBar) view.findViewById(R.id.sbBassTreble_Level);
        sbLevel.setMinimumValue(LEVEL_MIN);
        sbLevel.setMaximumValue(LEVEL_MAX);
        sbLevel.setOnSeekBarChangeListener(this);

        cbNormalize = (CheckBox) view.findViewById(R.id.cbBassTrebleNormalize);
        cbNormalize.setOnCheckedChangeListener(this);

        tvMessage = (TextView) view.findViewById(R.id.tvBassTrebleMessage);

        builder.setView(view)
                .setTitle(mEffect.GetEffectName())
                .setNeutralButton(R.string.effect_listen, this)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);

        alertDialog = builder.create();

        // Deferred so the dialog's buttons exist when UpdateUI runs
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                transferDataToWindow();
            }
        }, 10);

        // Touching outside the dialog does not cancel it, so a stray tap cannot discard edits.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    protected boolean transferDataToWindow()
    {
        // Setting the widgets fires the seek bar, text and checkbox listeners; the flag makes them
        // return early so they do not reparse fields that are only partly updated.
        mBlockTextChange = true;

        sbBass.setDoubleValue(mBass);
        sbTreble.setDoubleValue(mTreble);
        sbLevel.setDoubleValue(mLevel);
        etBass.setText(String.format("%.1f", mBass));
        etTreble.setText(String.format("%.1f", mTreble));
        etLevel.setText(String.format("%.1f", mLevel));
        cbNormalize.setChecked(mbNormalize);

        mBlockTextChange = false;

        // Needed here because the blocked listeners skipped their own UpdateUI calls.
        UpdateUI();

        return true;
    }

    /**
     * Parses the fields afresh instead of using the working fields; a half-typed entry such as a
     * lone "-" fails to parse and leaves buttons and message unchanged.
     */
    private void UpdateUI()
    {
        double bass;
        double treble;
        double level;

        try
        {
            // Double.parseDouble accepts only a dot, while String.format("%.1f") uses the default
            // locale and can write 2,5 for 2.5.
            String str = etBass.getText().toString().replace(",", ".");
            bass = Double.parseDouble(str);
            bass = Effect.TrapDouble(bass, BASS_MIN, BASS_MAX);

            str = etTreble.getText().toString().replace(",", ".");
            treble = Double.parseDouble(str);
            treble = Effect.TrapDouble(treble, TREBLE_MIN, TREBLE_MAX);

            str = etLevel.getText().toString().replace(",", ".");
            level = Double.parseDouble(str);
            level = Effect.TrapDouble(level, LEVEL_MIN, LEVEL_MAX);
        }
        catch (NumberFormatException e)
        {
            return;
        }
        boolean normalize = cbNormalize.isChecked();

        // Level only matters when normalizing, so its field and slider are disabled otherwise.
        etLevel.setEnabled(normalize);
        sbLevel.setEnabled(normalize);

        Button bOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button bPreview = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        // Example: bass 0.0, treble 0.0 and normalize off changes nothing, so OK is disabled but
        // Listen stays available.
        if (bass == 0 && treble == 0 && !normalize)
        {
            bOk.setEnabled(false);
            bPreview.setEnabled(true);
            tvMessage.setText(R.string.effect_basstreble_nochange);
        }
        else if (level > 0 && normalize)
        {
            // A positive level with normalize on disables both OK and Listen.
            bOk.setEnabled(false);
            bPreview.setEnabled(false);
            tvMessage.setText(R.string.effect_basstreble_max0db);
        }
        else
        {
            bOk.setEnabled(true);
            bPreview.setEnabled(true);
            tvMessage.setText("");
        }
    }

    /**
     * Stores clamped values into the working fields; on a parse failure it returns false, and only
     * the fields parsed before the failing one hold new values.
     */
    protected boolean transferDataFromWindow()
    {
        try
        {
            String str = etBass.getText().toString().replace(",", ".");
            mBass = Double.parseDouble(str);
            mBass = Effect.TrapDouble(mBass, BASS_MIN, BASS_MAX);

            str = etTreble.getText().toString().replace(",", ".");
            mTreble = Double.parseDouble(str);
            mTreble = Effect.TrapDouble(mTreble, TREBLE_MIN, TREBLE_MAX);

            str = etLevel.getText().toString().replace(",", ".");
            mLevel = Double.parseDouble(str);
            mLevel = Effect.TrapDouble(mLevel, LEVEL_MIN, LEVEL_MAX);

            mbNormalize = cbNormalize.isChecked();

        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected void onPositiveButton()
    {
        if (!transferDataFromWindow()) {
            // Asks the base class to keep the dialog open so the entry can be corrected.
            setWantToCloseDialog(false);
            return;
        }

        mEffect.dB_bass = mBass;
        mEffect.dB_treble = mTreble;
        mEffect.dB_level = mLevel;
        mEffect.mbNormalize = mbNormalize;

        // The effect's AfterPromptUser must return true before the activity is told to apply it;
        // otherwise the callback is skipped.
        if (mEffect.AfterPromptUser())
            callback.onEffectDialogOkClick(mEffect);
    }

    protected void OnPreview()
    {
        // On a parse failure Listen does nothing and the effect keeps its earlier settings.
        if (!transferDataFromWindow())
            return;

        mEffect.dB_bass = mBass;
        mEffect.dB_treble = mTreble;
        mEffect.dB_level = mLevel;
        mEffect.mbNormalize = mbNormalize;

        Preview(mEffect);
    }


    @Override
    public void onExtendTextChanged(View v, Editable s)
    {

        if (mBlockTextChange)
            return;

        // An id not listed returns before UpdateUI.
        switch (((EditTextExtended) v).getId())
        {
            case R.id.etBassTreble_Level:
                onLevelText();
                break;
            case R.id.etBassTreble_Bass:
                onBassText();
                break;
            case R.id.etBassTreble_Treble:
                onTrebleText();
                break;
            default:
                return;
        }

        UpdateUI();
    }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
    {
        // Also fires for setDoubleValue calls made by this class, hence the guard; fromUser is not
        // consulted.
        if (mBlockTextChange)
            return;
        onMoveSlider(sb);
    }

    @Override
    public void onStartTrackingTouch(SeekBar sb)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar sb)
    {
    }

    private void onMoveSlider(SeekBar sb)
    {

        switch (sb.getId())
        {
            case R.id.sbBassTreble_Bass:
                onBassSeekBar();
                break;
            case R.id.sbBassTreble_Treble:
                onTrebleSeekBar();
                break;
            case R.id.sbBassTreble_Level:
                onLevelSeekBar();
                break;
            default:
                return;
        }

        UpdateUI();
    }

    private void onBassSeekBar()
    {
        // The guard stops etBass.setText from re-entering onBassText and writing the one-decimal
        // text back into mBass and the slider.
        mBlockTextChange = true;
        mBass = (double) sbBass.getDoubleValue();
        etBass.setText(String.format("%.1f", mBass));
        mBlockTextChange = false;
    }

    private void onTrebleSeekBar()
    {
        mBlockTextChange = true;
        mTreble = (double) sbTreble.getDoubleValue();
        etTreble.setText(String.format("%.1f", mTreble));
        mBlockTextChange = false;
    }

    private void onLevelSeekBar()
    {
        mBlockTextChange = true;
        mLevel = (double) sbLevel.getDoubleValue();
        etLevel.setText(String.format("%.1f", mLevel));
        mBlockTextChange = false;
    }

    private void onBassText()
    {
        mBlockTextChange = true;
        try
        {
            // An empty or lone "-" entry throws here, leaving mBass and the slider as they were
            // while typing continues.
            mBass = Double.parseDouble(etBass.getText().toString().replace(",","."));
            mBass = Effect.TrapDouble(mBass, BASS_MIN, BASS_MAX);
            sbBass.setDoubleValue(mBass);
        }
        catch (NumberFormatException e)
        {
            // The flag must be cleared on this path too, or every later listener callback would be
            // ignored.
            mBlockTextChange = false;
            return;
        }
        mBlockTextChange = false;
    }

    private void onTrebleText()
    {
        mBlockTextChange = true;
        try
        {
            mTreble = Double.parseDouble(etTreble.getText().toString().replace(",","."));
            mTreble = Effect.TrapDouble(mTreble, TREBLE_MIN, TREBLE_MAX);
            sbTreble.setDoubleValue(mTreble);
        }
        catch (NumberFormatException e)
        {
            mBlockTextChange = false;
            return;
        }
        mBlockTextChange = false;
    }

    private void onLevelText()
    {
        mBlockTextChange = true;
        try
        {
            mLevel = Double.parseDouble(etLevel.getText().toString().replace(",","."));
            mLevel = Effect.TrapDouble(mLevel, LEVEL_MIN, LEVEL_MAX);
            sbLevel.setDoubleValue(mLevel);
        }
        catch (NumberFormatException e)
        {
            mBlockTextChange = false;
            return;
        }
        mBlockTextChange = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, boolean arg1)
    {
        if (mBlockTextChange)
            return;
        // Reads the checkbox rather than arg1; both hold the new state.
        mbNormalize = cbNormalize.isChecked();
        UpdateUI();
    }

    /**
     * Shared re-entrancy guard; true only while this class itself is updating widgets.
     */
    boolean mBlockTextChange = false;
}
