package com.ixvovio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Extension of SeekBar that allows any minimum/maximum value to be set, instead of 0/Max.
 */
public class MinMaxSeekBar extends SeekBar {

    /**
     * By default the range is 0 to 10 and the thumb starts at 7.5.
     */
    private final double INITIAL_MINIMUM_VALUE = 0, INITIAL_MAXIMUM_VALUE = 10, INITIAL_FLOAT_VALUE = 7.5;

    private double minimumValue = INITIAL_MINIMUM_VALUE;
    private double maximumValue = INITIAL_MAXIMUM_VALUE;

    public MinMaxSeekBar(Context context) {
        super(context);
        initialize();
    }

    public MinMaxSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public MinMaxSeekBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initialize();
    }

    /**
     * Runs with the SeekBar's current max, so with a max of 100 the progress becomes 75.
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
    	// Sets the tick count from the current range: 0 to 10 with step 0.5 gives a max of 20. It
    	// is not recomputed when the bounds change later.
    	setMax((int) (Math.abs(maximumValue - minimumValue) / step));
    }
    
    /**
     * Modifies the minimum value that the seek bar can be set to.
     *
     * @param minimum A valid number, must be less than the maximum value.
     */
    public void setMinimumValue(final double minimum){
    	// A minimum above the maximum is clamped to it. Re-applying the value keeps the thumb
    	// where it was, so the value it represents shifts with the new range.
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
    	// Progress is truncated toward zero: value 7.5 in 0 to 10 with max 100 gives 75. When
    	// minimum equals maximum, the value maps to progress 0.
    	setProgress((int) (getMax() * ((value - minimumValue) / currentRange())));
    }
    
    /**
     * Returns the double value that's represented by the current position of the thumb in the seekbar.
     *
     * @return The double value represented by the current thumb's position in the seekbar.
     */
    public double getDoubleValue(){
    	// Linear in progress. Because the setter truncates, reading back a set value can return up
    	// to one step less.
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
