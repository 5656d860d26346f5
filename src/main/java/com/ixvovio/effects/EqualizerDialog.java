/*
 * Dialog that edits the equalizer's eleven gains, preamp first. It uses vertical sliders limited
 * to -12..12 dB, a preset spinner, and buttons that save, load or reset gains in shared
 * preferences. The gains live in mBands, restored from the bundle on creation or after rotation.
 * transferDataToWindow pushes them to the sliders and transferDataFromWindow reads them back.
 * Moving a slider resets the spinner to its first entry, except while mBlockTextChange is set.
 * Listen hands the effect a copy of the gains; OK assigns the array itself and notifies the host
 * activity.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.MinMaxVerticalSeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Класс диалога настройки эквалайзера */
public class EqualizerDialog extends EffectDialog implements
        SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener, View.OnClickListener {

    private Equalizer mEffect; /** Ссылка на класс цифрового эквалайзера */

    private int mCurPresetNum; /** Текущий выбранный пресет */

    static public final int BANDS_NUM = 11; // количество ползунков в диалоге, первый - предусилитель

    /** Громкость полос эквалайзера от -12 до 12 дБ */
    private int[] mBands;

    /**
     * Slider bounds in dB, shared by the preamp and every band.
     */
    private final int DB_MIN = -12;
    private final int DB_MAX = 12;

    private DialogClickListener callback;

    /** Все ползунки */
    private MinMaxVerticalSeekBar[] mSeekBars;
    /** Все ярлыки ползунков */
    private TextView[] tvValues;

    /** Список всех ползунков */
    private final static int[] sliders =
            {R.id.sbEq_preamp, R.id.sbEq_band0, R.id.sbEq_band1, R.id.sbEq_band2, R.id.sbEq_band3, R.id.sbEq_band4, R.id.sbEq_band5, R.id.sbEq_band6,
             R.id.sbEq_band7,  R.id.sbEq_band8, R.id.sbEq_band9};

    /** Список всех ярлыков ползунков */
    private final static int[] values = {R.id.tvEq_preamp, R.id.tvEq_band0, R.id.tvEq_band1, R.id.tvEq_band2, R.id.tvEq_band3, R.id.tvEq_band4, R.id.tvEq_band5,
            R.id.tvEq_band6, R.id.tvEq_band7,  R.id.tvEq_band8, R.id.tvEq_band9};

    /** Названия пресетов */
    String[] presets_array;

    /** Элементы интерфейса: выпадающий список пресетов и кнопки "Загрузить", "Сбросить" и "Сохранить" */
    private Spinner spPresets;
    private Button btnLoadPreset;
    private Button btnResetPreset;
    private Button btnSavePreset;

    private AlertDialog alertDialog;

    public EqualizerDialog(){
        mBlockTextChange = false;
    }

    /**
     * Clones the effect's gains so edits stay in the dialog until Listen or OK, and starts on
     * spinner entry 0, which means no preset.
     */
    public static EqualizerDialog newInstance(Equalizer effect) {
        int [] bands = effect.mBands.clone();

        EqualizerDialog f = new EqualizerDialog();

        Bundle args = new Bundle();
        args.putIntArray("mBands", bands);
        args.putInt("mCurPresetNum", 0);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putIntArray("mBands", mBands);
        outState.putInt("mCurPresetNum", mCurPresetNum);
    }

    /**
     * Used for both a saved state and the creation arguments, since both store the same two keys.
     */
    private void setDataFromBundle(Bundle savedInstanceState){ //after rotate
        mBands = savedInstanceState.getIntArray("mBands");
        mCurPresetNum = savedInstanceState.getInt("mCurPresetNum");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // After rotation the saved state wins over the original arguments.
        if(savedInstanceState != null)
            setDataFromBundle(savedInstanceState);
        else
            if (getArguments() != null)
                setDataFromBundle(getArguments());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View viewDial = inflater.inflate(R.layout.equalizer_dialog, null);

        Activity activity = getActivity();
        // The host activity must implement DialogClickListener and be an EditActivity; otherwise
        // these casts throw.
        callback = (DialogClickListener) activity;

        mEffect = (Equalizer) ((EditActivity)activity).getCurEffect();
        // Without a current effect, the dialog dismisses itself and returns an empty dialog.
        if (mEffect == null){
            dismiss();
            return builder.create();
        }
        mEffect.setParentActivity(activity);

        mSeekBars = new MinMaxVerticalSeekBar[BANDS_NUM];
        tvValues = new TextView[BANDS_NUM];
        // Slider i and label i map to mBands[i]; index 0 is the preamp.
        for (int i = 0; i < BANDS_NUM; i++) {
            mSeekBars[i] = (MinMaxVerticalSeekBar) viewDial.findViewById(sliders[i]);
            mSeekBars[i].setMinimumValue(DB_MIN);
            mSeekBars[i].setMaximumValue(DB_MAX);
            mSeekBars[i].setOnSeekBarChangeListener(this);

            tvValues[i] = (TextView) viewDial.findViewById(values[i]);
        }

        presets_array = activity.getResources().getStringArray(R.array.effect_equalizer_array);
        List<String> presets = new ArrayList<String>();
        Collections.addAll(presets, presets_array);

        spPresets = (Spinner) viewDial.findViewById(R.id.spEq_Presets);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, presets);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spPresets.setAdapter(dataAdapter);
        spPresets.setOnItemSelectedListener(this);

        btnSavePreset = (Button) viewDial.findViewById(R.id.btnEq_Save);
        btnSavePreset.setOnClickListener(this);
        btnLoadPreset = (Button) viewDial.findViewById(R.id.btnEq_Load);
        btnLoadPreset.setOnClickListener(this);
        btnResetPreset = (Button) viewDial.findViewById(R.id.btnEq_Reset);
        btnResetPreset.setOnClickListener(this);

        // Button clicks go to this class, and EffectDialog routes them to OnPreview,
        // onPositiveButton and onNegativeButton.
        builder.setView(viewDial)
                .setTitle(mEffect.GetEffectName())
                .setPositiveButton(R.string.button_ok, this)
                .setNeutralButton(R.string.effect_listen, this)
                .setNegativeButton(R.string.button_cancel, this)
        ;

        alertDialog = builder.create();
        // Delayed by 10 ms so the sliders are set only after the dialog window exists.
        new Handler().postDelayed(new Runnable() { //to first draw dialog
            @Override
            public void run() { //after rotation data is transfering too fast, and windows is not created -> error
                transferDataToWindow();
            }
        }, 10);

        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog d = getDialog();
        // Stretches the dialog to fill the screen.
        if (null != d)
            d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Finds which slider moved and stores its rounded value. The label then shows text such as "+3
     * " followed by the dB unit.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { //correct if move slider or set data
        for (int i = 0; i < BANDS_NUM; i++) {
            if (seekBar == mSeekBars[i]) {
                mBands[i] = (int) Math.round(mSeekBars[i].getDoubleValue());
                tvValues[i].setText(String.format("%+d ", mBands[i]) + getResources().getString(R.string.unit_db));

                // Only changes not made by transferDataToWindow drop the preset selection.
                if (!mBlockTextChange)
                    ClearPreset();

                break;
            }
        }
        // Runs on every change, so OK and Listen follow the gains.
        checkDoNothing();
    }

    /**
     * Selecting entry 0 leads onItemSelected to return at once, so this cannot loop back into the
     * slider updates.
     */
    private void ClearPreset(){
        mCurPresetNum = 0;
        spPresets.setSelection(mCurPresetNum, false);
    }

    /**
     * Set by transferDataToWindow while it moves the sliders.
     */
    boolean mBlockTextChange;

    @Override
    protected boolean transferDataToWindow(){ //block preset reset while the sliders are set
        // Setting the sliders fires onProgressChanged; the flag keeps those calls from clearing
        // the chosen preset.
        mBlockTextChange = true;
        for (int i = 0; i < BANDS_NUM; i++) {
            mSeekBars[i].setDoubleValue(mBands[i]);
            Log.i("EQ to windows","band: " + i + " value = " + mBands[i]);
        }

        spPresets.setSelection(mCurPresetNum, false);
        checkDoNothing();
        mBlockTextChange = false;
        return true;
    }

    @Override
    protected boolean transferDataFromWindow(){
        // Reads the sliders again rather than trusting mBands.
        for (int i = 0; i < BANDS_NUM; i++) {
            mBands[i] = (int) Math.round(mSeekBars[i].getDoubleValue());
            Log.i("EQ from window","band: " + i + " value = " + mBands[i]);
        }
        return true;
    }

    @Override
    protected void OnPreview(){
        // Listen previews with a copy, so later slider moves do not change the previewed gains.
        transferDataFromWindow();
        // The effect gets its own copy of the bands.
        mEffect.mBands = mBands.clone();
        Preview(mEffect);
    }

    @Override
    protected void onPositiveButton(){
        transferDataFromWindow();
        // OK hands over the array itself, so the effect and the dialog share it from here on.
        mEffect.mBands = mBands;
        callback.onEffectDialogOkClick(mEffect);
    }

    @Override
    protected void onNegativeButton(){
        // The effect holds its own copy, so this clears only the dialog's bands.
        Arrays.fill(mBands, 0);
        // Cancel zeroes the dialog's gains and selects no preset.
        mCurPresetNum = 0;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) { //i - position
        // Entries 1 to 4 are presets; entry 0 and any other position leave the gains unchanged.
        int[] values = null;

        switch (i) {
            case 1:
                values = new int[] {50, 50, 50, 50, 50, 50, 50, 35, 35, 35, 30};
            break;
            case 2:
                values = new int[] {50, 75, 75, 75, 65, 55, 45, 35, 25, 25, 25};
            break;
            case 3:
                values = new int[] {50, 25, 25, 25, 45, 55, 75, 80, 80, 80, 90};
            break;
            case 4:
                values = new int[] {50, 40, 50, 60, 63, 65, 67, 65, 60, 60, 60};
            break;
            case 0:
            default:
                return;
        }

        // preset values are in percent of the -12..+12 dB range
        for (int j = 0; j < BANDS_NUM; j++) {
            // Percent maps onto -12..12 dB with truncation: 50 gives 0, 75 gives 6, 25 gives -6,
            // 35 gives -4 (8.4 is cut to 8), and 30 gives -5.
            mBands[j] =  (int) (24.*values[j]/100.) - 12;
            Log.i("EQ","band: " + j + " value = " + mBands[j]);
        }
        mCurPresetNum = i;

        // Pushes the preset gains to the sliders without clearing the preset just chosen.
        transferDataToWindow();
    }

    @Override
    public void onClick(View view) {
        // Save first reads the sliders; Load and Reset clear the preset before redrawing, so the
        // spinner shows no preset.
        switch (view.getId()){
            case R.id.btnEq_Save:
                transferDataFromWindow();
                SaveSettings();
                break;
            case R.id.btnEq_Load:
                LoadSettings();
                ClearPreset();
                transferDataToWindow();
                break;
            case R.id.btnEq_Reset:
                Reset();
                ClearPreset();
                transferDataToWindow();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Keys are EQ_0 to EQ_10; a missing key loads 0 dB.
     */
    public void LoadSettings(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        for (int i = 0; i < BANDS_NUM; i++)
            mBands[i] = prefs.getInt("EQ_" + Integer.toString(i), 0);
    }


    /**
     * apply writes the preferences asynchronously.
     */
    public void SaveSettings(){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        for (int i = 0; i < BANDS_NUM; i++) {
            editor.putInt("EQ_" + Integer.toString(i), mBands[i]);
        }
        editor.apply();
    }

    public void Reset(){
        for (int i = 0; i < BANDS_NUM; i++) {
            mBands[i] = 0;
        }
    }

    /**
     * OK and Listen are enabled only when at least one of the eleven gains is nonzero.
     */
    private void checkDoNothing() {

        Button btnOk = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btnPreview = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        boolean doNothing = true;
        for (int i = 0; i < BANDS_NUM; i++) {
            if(mBands[i] != 0){
                doNothing = false;
                break;
            }
        }

        if (doNothing) {
            btnOk.setEnabled(false);
            btnPreview.setEnabled(false);
        }
        else {
            btnOk.setEnabled(true);
            btnPreview.setEnabled(true);
        }
    }
}
