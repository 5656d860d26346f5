package com.ixvovio.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extension of VerticalSeekBar that allows any minimum/maximum value to be set, instead of 0/Max.
 */
public class MinMaxVerticalSeekBar extends VerticalSeekBar {
    /**
     * The defaults give a 0 to 10 range with the thumb starting at 7.5.
     */
    private final double INITIAL_MINIMUM_VALUE = 0, INITIAL_MAXIMUM_VALUE = 10, INITIAL_FLOAT_VALUE = 7.5;

    private double minimumValue = INITIAL_MINIMUM_VALUE;
    private double maximumValue = INITIAL_MAXIMUM_VALUE;

    public MinMaxVerticalSeekBar(Context context) {
        super(context);
        initialize();
    }

    public MinMaxVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public MinMaxVerticalSeekBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initialize();
    }

    /**
     * Uses whatever max the parent holds at construction time. With 100, the progress becomes 75.
     */
    private void initialize(){
        setDoubleValue(INITIAL_FLOAT_VALUE);
    }

    /**
     * Modifies the step count of the current seek bar. Note that this controls the ticks of the seekbar itself, so be careful when using it.
     *
     * @param step The step size to use.
     */
    public void setStep(double step){
        // The tick count comes from the current range, so 0 to 10 with step 0.5 gives 20 ticks.
        // Call it again after changing either bound.
        double value = getDoubleValue();
        setMax((int) (Math.abs(maximumValue - minimumValue) / step));
        setDoubleValue(value);
    }

    /**
     * Modifies the minimum value that the seek bar can be set to.
     *
     * @param minimum A valid number, must be less than the maximum value.
     */
    public void setMinimumValue(final double minimum){
        // Cannot exceed the maximum. The old progress is reapplied against the new range, so the
        // thumb stays put while its value changes.
        minimumValue = (minimum > maximumValue) ? maximumValue : minimum;
        setDoubleValue(getDoubleValue());
    }

    /**
     * Returns the minimum value of this seek bar.
     *
     * @return The minimum value of this seek bar.
     */
    public double getMinimumValue(){
        return minimumValue;
    }

    /**
     * Modifies the maximum value that the seek bar can be set to.
     *
     * @param maximum A valid number, must be greater than the minimum value.
     */
    public void setMaximumValue(final double maximum){
        maximumValue = (maximum < minimumValue) ? minimumValue : maximum;
        setDoubleValue(getDoubleValue());
    }

    /**
     * Returns the maximum value of this seek bar.
     *
     * @return The maximum value of this seek bar.
     */
    public double getMaximumValue(){
        return maximumValue;
    }

    /**
     * Updates the slider thumb to the given double value.
     *
     * @param value The updated double value to use.
     */
    public void setDoubleValue(double value){
        if (value < minimumValue){
            value = minimumValue;
        }
        if (value > maximumValue){
            value = maximumValue;
        }
        // The cast truncates: value 7.5 in 0 to 10 with max 100 gives 75. When the range is zero,
        // the result is progress 0.
        setProgress((int) (getMax() * ((value - minimumValue) / currentRange())));
    }

    /**
     * Returns the double value that's represented by the current position of the thumb in the seekbar.
     *
     * @return The double value represented by the current thumb's position in the seekbar.
     */
    public double getDoubleValue(){
        // The inverse of setDoubleValue, apart from truncation. A round trip can lose up to one
        // step.
        return currentRange() * currentPercentage() + minimumValue;
    }

    /**
     * @return The currently defined range (maximum - minimum).
     */
    private double currentRange(){
        return maximumValue - minimumValue;
    }

    /**
     * @return The percentage that the current progress is away from the initial point (0).
     */
    private double currentPercentage(){
        return getProgress() / (double) getMax();
    }

}
