/*
 * Builds a vertical layout with a SeekBar on top and a row of equal-width labels below it.
 * setIntervals has to run before the bar means anything: it sets both the labels and the bar's
 * range. The row has one label per interval, and progress is read and written straight through to
 * the inner SeekBar.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

/**
 * A SeekBar with one stop per interval and the intervals' labels in a row under it; the progress
 * is the index of the chosen interval.
 */
public class SeekbarWithIntervals extends LinearLayout {
    private SeekBar mSeekbar;
    private LinearLayout mLabels;

    public SeekbarWithIntervals(Context context) {
        super(context);
        init();
    }

    public SeekbarWithIntervals(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Adding the bar first puts it above the labels in the vertical layout; both views fill the
     * width.
     */
    private void init() {
        setOrientation(VERTICAL);
        mSeekbar = new SeekBar(getContext());
        addView(mSeekbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mLabels = new LinearLayout(getContext());
        addView(mLabels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Every label gets weight 1 and width 0, so the labels share the row equally. With four
     * intervals the max is 3, so progress runs 0..3 and each value is the index of one label.
     */
    public void setIntervals(List<String> intervals) {
        mLabels.removeAllViews();
        for (String interval : intervals) {
            TextView label = new TextView(getContext());
            label.setText(interval);
            label.setGravity(Gravity.CENTER);
            mLabels.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        mSeekbar.setMax(intervals.size() - 1);
    }

    public int getProgress() {
        return mSeekbar.getProgress();
    }

    public void setProgress(int progress) {
        mSeekbar.setProgress(progress);
    }
}
