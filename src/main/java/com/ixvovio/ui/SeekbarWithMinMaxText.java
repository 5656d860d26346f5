/*
 * Compound view that inflates a layout holding a MinMaxSeekBar and three labels for the minimum,
 * maximum and current value. It registers itself as the bar's listener, refreshes the value label
 * on each progress change, and then forwards each event to an optional outside listener. Range,
 * step and value are handed to the inner bar. Labels use mFraction decimal places, and the min and
 * max labels are formatted only when their setters run, so setFraction must come first to affect
 * them.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvovio.R;

public class SeekbarWithMinMaxText extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    private MinMaxSeekBar mSeekbar;
    /**
     * Max value
     */
    private TextView tvMax;
    /**
     * Min value
     */
    private TextView tvMin;
    /**
     * Value
     */
    private TextView tvValue;
    /**
     * Fraction number count
     */
    private int mFraction;
    /**
     * Outside listener; while null, events only update the value label.
     */
    SeekBar.OnSeekBarChangeListener mSeekBarChangeListener;

    public SeekbarWithMinMaxText(Context context) {
        super(context);
        init(null);
    }

    public SeekbarWithMinMaxText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SeekbarWithMinMaxText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * attrs is not read here; the layout is inflated into this view, and the casts require the
     * layout's ids to name those widget types.
     */
    private void init(AttributeSet attrs) {
        inflate(getContext(), R.layout.seekbar_with_minmax_text, this);
        mSeekbar = (MinMaxSeekBar) findViewById(R.id.minmaxSeekbar);
        mSeekbar.setOnSeekBarChangeListener(this);
        tvMin = (TextView) findViewById(R.id.tvMin);
        tvMax = (TextView) findViewById(R.id.tvMax);
        tvValue = (TextView) findViewById(R.id.tvValue);
    }

    public void setFraction(int fraction) {
        mFraction = fraction;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        mSeekBarChangeListener = onSeekBarChangeListener;
    }

    public void setStep(double step) {
        mSeekbar.setStep(step);
    }

    public void setMinimumValue(double min) {
        mSeekbar.setMinimumValue(min);
        // With fraction 2 and minimum 0.5 the pattern is "%.2f", which shows "0.50" in the default
        // locale. The text is read back from the bar, so it shows the value the bar stored.
        tvMin.setText(String.format("%." + Integer.toString(mFraction) + "f", mSeekbar.getMinimumValue()));
    }

    public double getMinimumValue() {
        return mSeekbar.getMinimumValue();
    }

    public void setMaximumValue(double max) {
        mSeekbar.setMaximumValue(max);
        // Like the minimum label, this shows the bar's stored maximum, formatted with the current
        // mFraction.
        tvMax.setText(String.format("%." + Integer.toString(mFraction) + "f", mSeekbar.getMaximumValue()));
    }

    public double getMaximumValue() {
        return mSeekbar.getMaximumValue();
    }

    public void setDoubleValue(double value) {
        mSeekbar.setDoubleValue(value);
    }

    public double getDoubleValue() {
        return mSeekbar.getDoubleValue();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label shows the bar's double value, while the raw int progress is passed on to the
        // listener unchanged.
        tvValue.setText(String.format("%." + Integer.toString(mFraction) + "f", mSeekbar.getDoubleValue()));
        if (mSeekBarChangeListener != null) {
            // The inner bar is passed on instead of the seekBar argument, so outside listeners
            // always receive the MinMaxSeekBar.
            mSeekBarChangeListener.onProgressChanged(mSeekbar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mSeekBarChangeListener != null) {
            mSeekBarChangeListener.onStartTrackingTouch(mSeekbar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mSeekBarChangeListener != null) {
            mSeekBarChangeListener.onStopTrackingTouch(mSeekbar);
        }
    }
}
