/*
 * Edits three noise removal parameters: sensitivity, gain and frequency smoothing. Each is shown
 * as a text field paired with a seek bar, and the two are kept in step. Values start from saved
 * state or from the arguments built by newInstance, transferDataToWindow pushes them into the
 * views, and they are then updated from whichever control the user changes. The mBlockTextChange
 * flag is raised around every update the code makes itself, so the other control's listener
 * ignores the echo instead of feeding it back. The hosting dialog calls transferDataFromWindow and
 * then the getters when the user confirms.
 */
package com.ixvovio.effects.noise;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.ixvovio.R;
import com.ixvovio.effects.Effect;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleSignedMinMax;
import com.ixvovio.ui.MinMaxSeekBar;

public class NoiseReductionParamsFragment extends Fragment
        implements
        EditTextExtended.TextWatcherExtendedListener,
        SeekBar.OnSeekBarChangeListener
{

    private final String TAG = "NoiseRemoveParams";

    private Activity mActivity;
    private boolean mBlockTextChange;
    private double mSensitivity;
    private double mGain;
    private double mFreq;
    /**
     * Whether to keep the noise instead of the signal. Its radio group is hidden, so the value
     * only passes through from the arguments to isLeaveNoise.
     */
    private boolean mbLeaveNoise;

    private RadioGroup rgKeepSignalOrNoise;
    private RadioButton rbKeepSignal;
    private RadioButton rbKeepNoise;

    /**
     * These ranges are shared by the input filters, the seek bar limits and the parsing of typed
     * text, so all three agree: sensitivity -20 to 20, gain 0 to 48, frequency 0 to 1000.
     */
    private final int SENSITIVITY_MIN = -20;
    private final int SENSITIVITY_MAX = 20;
    private final int GAIN_MIN = 0;
    private final int GAIN_MAX = 48;
    private final int FREQ_MIN = 0;
    private final int FREQ_MAX = 1000;

    private EditTextExtended etSensitivity;
    private EditTextExtended etGain;
    private EditTextExtended etFreq;

    private MinMaxSeekBar sbSensitivity;
    private MinMaxSeekBar sbGain;
    private MinMaxSeekBar sbFreq;


    // экземпляр фрагмента
    public static NoiseReductionParamsFragment newInstance(double sensitivity,  double mGain, double freq, boolean leaveNoise) {

        NoiseReductionParamsFragment frag = new NoiseReductionParamsFragment();
        Bundle args = new Bundle();
        // The keys are the same as in onSaveInstanceState, so setDataFromBundle can read either
        // source.
        args.putDouble("mSensitivity",sensitivity );
        args.putDouble("mGain",mGain );
        args.putDouble("mFreq", freq);
        args.putBoolean("mbLeaveNoise", leaveNoise);
        frag.setArguments(args);
        return frag;

    }

    // запись данных при ротации
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // The fields are updated on each valid edit, so a rotation keeps the latest values even
        // before transferDataFromWindow is called.
        savedInstanceState.putDouble("mSensitivity",mSensitivity);
        savedInstanceState.putDouble("mGain", mGain);
        savedInstanceState.putDouble("mFreq", mFreq);
        savedInstanceState.putBoolean("mbLeaveNoise", mbLeaveNoise);

    }

    // чтение данных
    private void setDataFromBundle(Bundle bundle) {

        mSensitivity = bundle.getDouble("mSensitivity");
        mGain = bundle.getDouble("mGain");
        mFreq = bundle.getDouble("mFreq");
        mbLeaveNoise = bundle.getBoolean("mbLeaveNoise");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments; with neither, the fields stay at 0 and
        // false.
        if (savedInstanceState != null) {

            setDataFromBundle(savedInstanceState);

        } else if (getArguments() != null) {

            setDataFromBundle(getArguments());

        }
    }

    // создание фрагмента
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (getActivity() == null) {
            return null;
        }
        else {

            mActivity = getActivity();
        }

        View view = inflater.inflate(R.layout.noise_removal_params_fragment, null);


        etSensitivity = (EditTextExtended) view.findViewById(R.id.etNoiseRem_Sensitivity);

        etSensitivity.setFilters(new InputFilter[] { // фильтры

                new InputFilterDoubleSignedMinMax(SENSITIVITY_MIN, SENSITIVITY_MAX)

        });

        // The comma is allowed along with the dot because the parsing code turns it into a dot.
        etSensitivity.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-")); // возможные символы
        etSensitivity.setExtendedTextChangedListener(this); // расширенный TextChangedListener

        etGain = (EditTextExtended) view.findViewById(R.id.etNoiseRem_Gain);
        etGain.setFilters(new InputFilter[] { // фильтры

                new InputFilterDoubleSignedMinMax(GAIN_MIN, GAIN_MAX)

        });
        etGain.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-")); // возможные символы
        etGain.setExtendedTextChangedListener(this); // расширенный TextChangedListener

        etFreq = (EditTextExtended) view.findViewById(R.id.etNoiseRem_Freq);
        etFreq.setFilters(new InputFilter[] { // фильтры

                new InputFilterDoubleSignedMinMax(FREQ_MIN, FREQ_MAX)

        });
        etFreq.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-")); // возможные символы
        etFreq.setExtendedTextChangedListener(this); // расширенный TextChangedListener

        sbSensitivity = (MinMaxSeekBar) view.findViewById(R.id.sbNoiseRem_Sensitivity);
        sbSensitivity.setMinimumValue(SENSITIVITY_MIN);
        sbSensitivity.setMaximumValue(SENSITIVITY_MAX);
        sbSensitivity.setOnSeekBarChangeListener(this);

        sbGain = (MinMaxSeekBar) view.findViewById(R.id.sbNoiseRem_Gain);
        sbGain.setMinimumValue(GAIN_MIN);
        sbGain.setMaximumValue(GAIN_MAX);
        sbGain.setOnSeekBarChangeListener(this);

        sbFreq = (MinMaxSeekBar) view.findViewById(R.id.sbNoiseRem_Freq);
        sbFreq.setMinimumValue(FREQ_MIN);
        sbFreq.setMaximumValue(FREQ_MAX);
        sbFreq.setOnSeekBarChangeListener(this);

        rgKeepSignalOrNoise = (RadioGroup) view.findViewById(R.id.rgNoiseRem_KeepSignalOrNoise);
        rbKeepSignal = (RadioButton) view.findViewById(R.id.rbNoiseRem_KeepSignal);
        rbKeepNoise = (RadioButton) view.findViewById(R.id.rbNoiseRem_KeepNoise);

        //TODO: подумать над тем, можно ли применить этот режим
        rgKeepSignalOrNoise.setVisibility(View.GONE);

        // The views are filled here, before this view is returned.
        transferDataToWindow(); // загрузка данных в окно

        return view;

    }
    // загрузка данных в окно
    protected boolean transferDataToWindow() {


        // Raised so that setting the progress and text below does not trigger onProgressChanged or
        // onExtendTextChanged and overwrite the values being loaded.
        mBlockTextChange = true;

        // настройка значений окна из данных
        sbSensitivity.setDoubleValue(mSensitivity);
        sbGain.setDoubleValue(mGain);
        sbFreq.setDoubleValue(mFreq);

        // %.1f uses the default locale, so 2.5 may appear as "2,5"; the parsers replace the comma
        // to read it back.
        etSensitivity.setText(String.format("%.1f",mSensitivity));
        etGain.setText(String.format("%.1f",mGain));
        etFreq.setText(String.format("%.1f",mFreq));

        rbKeepSignal.setChecked(!mbLeaveNoise);
        rbKeepNoise.setChecked(mbLeaveNoise);

        mBlockTextChange = false;

        return true;

    }

    // считываем из полей ввода
    public void transferDataFromWindow() {

        try {

            // A field that does not parse, such as an empty one or a lone minus, leaves the
            // previous value in place; a parsed value is passed through TrapDouble with the same
            // range bounds.
            mSensitivity = Effect.TrapDouble(Double.parseDouble(etSensitivity.getText().toString().replace(",", ".")), SENSITIVITY_MIN, SENSITIVITY_MAX);

        } catch (NumberFormatException e) {

            e.printStackTrace();
        }

        try {

            mGain = Effect.TrapDouble(Double.parseDouble(etGain.getText().toString().replace(",", ".")), GAIN_MIN, GAIN_MAX);

        } catch (NumberFormatException e) {

            e.printStackTrace();
        }

        try {

            mFreq = Effect.TrapDouble(Double.parseDouble(etFreq.getText().toString().replace(",", ".")), FREQ_MIN, FREQ_MAX);

        } catch (NumberFormatException e) {

            e.printStackTrace();
        }

        // With the radio group hidden, this returns whatever transferDataToWindow set from
        // mbLeaveNoise.
        mbLeaveNoise = rbKeepNoise.isChecked();

        return;
    }

    public double getSensitivity() {
        return mSensitivity;
    }

    public double getGain() {
        return mGain;
    }

    public double getFreq() {
        return mFreq;
    }

    public boolean isLeaveNoise() {
        return mbLeaveNoise;
    }

    @Override
    public void onExtendTextChanged(View view, Editable s) {

        // Skips changes this fragment makes itself while the flag is raised.
        if (mBlockTextChange) {
            return;
        }

        switch (view.getId()) {

            case R.id.etNoiseRem_Sensitivity:
                onSensitivityText();
                break;

            case R.id.etNoiseRem_Gain:
                onGainText();
                break;

            case R.id.etNoiseRem_Freq:
                onFreqText();
                break;

            default:
                break;

        }

    }

    // реакция на изменение прогрессов, перенаправляем на собственную функцию
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Skips progress changes caused by the text handlers or transferDataToWindow, which raise
        // the flag before moving a slider.
        if (mBlockTextChange) {
            return;
        }

        onMoveSlider(seekBar);
    }

    // перенаправляем события на нужные обработчики
    private void onMoveSlider(SeekBar seekBar) {

        switch (seekBar.getId()) {

            case R.id.sbNoiseRem_Sensitivity:
                onSensitivitySeekBar();
                break;

            case R.id.sbNoiseRem_Gain:
                onGainSeekBar();
                break;

            case R.id.sbNoiseRem_Freq:
                onFreqSeekBar();
                break;

            default:
                break;
        }

    }

    // обработчики событий
    private void onSensitivitySeekBar() {

        // The flag keeps this text update from reaching onSensitivityText, which would otherwise
        // parse the one-decimal text and set the slider again.
        mBlockTextChange = true;
        mSensitivity = sbSensitivity.getDoubleValue();
        etSensitivity.setText(String.format("%.1f",mSensitivity));
        mBlockTextChange = false;

        return;
    }

    private void onGainSeekBar() {

        mBlockTextChange = true;
        mGain = sbGain.getDoubleValue();
        etGain.setText(String.format("%.1f",mGain));
        mBlockTextChange = false;

        return;
    }

    private void onFreqSeekBar() {

        mBlockTextChange = true;
        mFreq = sbFreq.getDoubleValue();
        etFreq.setText(String.format("%.1f",mFreq));
        mBlockTextChange = false;

        return;
    }

    private void onSensitivityText() {

        // The flag stops setDoubleValue from calling back into onProgressChanged. Both exits lower
        // it again, so a half-typed value such as "-" only skips the slider update.
        mBlockTextChange = true;
        try {

            mSensitivity = Effect.TrapDouble(Double.parseDouble(etSensitivity.getText().toString().replace(",", ".")), SENSITIVITY_MIN, SENSITIVITY_MAX);
            sbSensitivity.setDoubleValue(mSensitivity);
        } catch (NumberFormatException e) {

            mBlockTextChange = false;
            return;
        }

        mBlockTextChange = false;

        return;
    }

    private void onGainText() {

        // Same guard as in onSensitivityText: the slider moves without echoing back into the text
        // field.
        mBlockTextChange = true;
        try {

            mGain = Effect.TrapDouble(Double.parseDouble(etGain.getText().toString().replace(",", ".")), GAIN_MIN, GAIN_MAX);
            sbGain.setDoubleValue(mGain);
        } catch (NumberFormatException e) {

            mBlockTextChange = false;
            return;
        }


        mBlockTextChange = false;

        return;

    }

    private void onFreqText() {

        // Same guard as in onSensitivityText, here for the frequency slider and field.
        mBlockTextChange = true;
        try {

            mFreq = Effect.TrapDouble(Double.parseDouble(etFreq.getText().toString().replace(",", ".")), FREQ_MIN, FREQ_MAX);
            sbFreq.setDoubleValue(mFreq);
        } catch (NumberFormatException e) {

            mBlockTextChange = false;
            return;
        }

        mBlockTextChange = false;

        return;

    }

    // пустые функции чтобы соответствовать контракту OnSeekBarChangeListener
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
