package com.ixvovio.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ixvovio.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An axis with major ticks and labels and optional minor ticks, in the manner of Audacity's Ruler.
 * SetBounds gives its rectangle (right and bottom inclusive) and SetRange the values at its two
 * ends: the first value is at the left (horizontal) or top (vertical) end. Update picks a tick step
 * whose labels don't overlap; Draw draws the ticks and labels, DrawGrid the matching grid lines.
 * A horizontal ruler has its ticks at the bottom edge, or at the top when flipped; a vertical one
 * at its right edge with the labels to their left.
 */
public class Ruler {
    public enum Orientation {HORIZONTAL, VERTICAL}

    public enum RulerFormat {TimeFormat, RealFormat}

    private static final int MAJOR_TICK = 6, MINOR_TICK = 3, SPACING = 3;
    /** Time steps in seconds that make round labels */
    private static final double[] TIME_STEPS = {0.001, 0.002, 0.005, 0.01, 0.02, 0.05, 0.1, 0.2, 0.5,
            1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600, 7200, 18000, 36000};

    private Orientation mOrientation = Orientation.HORIZONTAL;
    private RulerFormat mFormat = RulerFormat.RealFormat;
    private boolean mLog, mMinor = true, mFlip, mLabelEdges, mUnitsFirst, mUnitsLast;
    private String mUnits = "";
    private int mLeft, mTop, mRight, mBottom;
    private double mMin, mMax = 1;
    private final Paint mTextPaint, mTickPaint, mGridPaint, mMinorGridPaint;
    private final ArrayList<Float> mMajorPos = new ArrayList<>(), mMinorPos = new ArrayList<>();
    private final ArrayList<String> mLabels = new ArrayList<>();

    public Ruler(View owner) {
        float density = owner.getResources().getDisplayMetrics().scaledDensity;
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(10 * density);
        mTextPaint.setColor(ContextCompat.getColor(owner.getContext(), R.color.ruler_text));
        mTickPaint = new Paint(mTextPaint);
        mGridPaint = new Paint();
        mGridPaint.setColor(ContextCompat.getColor(owner.getContext(), R.color.grid_line));
        mMinorGridPaint = new Paint(mGridPaint);
        mMinorGridPaint.setAlpha(mGridPaint.getAlpha() / 2);
    }

    public void SetOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public void SetFormat(RulerFormat format) {
        mFormat = format;
    }

    /**
     * A log ruler places values by their logarithm, with ticks at the powers of ten; its range must
     * be positive.
     */
    public void SetLog(boolean log) {
        mLog = log;
    }

    public void SetUnits(String units) {
        mUnits = units;
    }

    /**
     * Whether the units follow the label at the first and at the last end of the range.
     */
    public void SetUnitEdges(boolean first, boolean last) {
        mUnitsFirst = first;
        mUnitsLast = last;
    }

    public void SetMinor(boolean minor) {
        mMinor = minor;
    }

    public void SetFlip(boolean flip) {
        mFlip = flip;
    }

    /**
     * Whether the values at both ends get labels of their own.
     */
    public void SetLabelEdges(boolean labelEdges) {
        mLabelEdges = labelEdges;
    }

    public void SetBounds(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public void SetRange(double min, double max) {
        mMin = min;
        mMax = max;
    }

    private int length() {
        return mOrientation == Orientation.HORIZONTAL ? mRight - mLeft : mBottom - mTop;
    }

    /**
     * Position of a value along the ruler, in pixels from its first end.
     */
    private float position(double value) {
        double t = mLog ? Math.log(value / mMin) / Math.log(mMax / mMin) : (value - mMin) / (mMax - mMin);
        return (float) (t * length());
    }

    public void Update() {
        mMajorPos.clear();
        mMinorPos.clear();
        mLabels.clear();
        int len = length();
        double lo = Math.min(mMin, mMax), hi = Math.max(mMin, mMax);
        if (len <= 0 || hi <= lo)
            return;
        if (mLog) {
            for (double d = Math.pow(10, Math.floor(Math.log10(lo))); d <= hi; d *= 10) {
                if (d >= lo)
                    addMajor(d, d);
                for (int k = 2; mMinor && k < 10; k++)
                    if (d * k >= lo && d * k <= hi)
                        mMinorPos.add(position(d * k));
            }
            return;
        }
        // The smallest round step whose labels keep apart; a label needs its width plus spacing
        // along a horizontal ruler, twice the text height along a vertical one.
        double step = 0;
        for (int i = 0; i < 60; i++) {
            step = niceStep(i);
            if (step < (hi - lo) / 1000)
                continue;
            float room = mOrientation == Orientation.HORIZONTAL
                    ? mTextPaint.measureText(label(hi, step) + mUnits) + 4 * SPACING
                    : 2 * getTextHeight();
            if (step * len / (hi - lo) >= room)
                break;
        }
        for (double v = Math.ceil(lo / step) * step; v <= hi + step * 1e-9; v += step)
            addMajor(v, step);
        if (mMinor) {
            double minor = step / (mFormat == RulerFormat.TimeFormat && step >= 60 ? 4 : 5);
            for (double v = Math.ceil(lo / minor) * minor; v <= hi; v += minor)
                mMinorPos.add(position(v));
        }
        if (mLabelEdges) {
            mMajorPos.add(0, position(mMin));
            mLabels.add(0, label(mMin, step));
            addMajor(mMax, step);
        }
    }

    private double niceStep(int i) {
        if (mFormat == RulerFormat.TimeFormat)
            return TIME_STEPS[Math.min(i, TIME_STEPS.length - 1)];
        return new double[]{1, 2, 5}[i % 3] * Math.pow(10, i / 3 - 6);
    }

    private void addMajor(double value, double step) {
        mMajorPos.add(position(value));
        mLabels.add(label(value, step));
    }

    /**
     * Time labels are [h:]m:ss with as many decimals as the step needs; real labels have the
     * step's decimals (at least one), in the default locale.
     */
    private String label(double value, double step) {
        int decimals = Math.max(0, (int) Math.ceil(-Math.log10(step) - 1e-9));
        if (mFormat == RulerFormat.TimeFormat) {
            long whole = (long) Math.floor(value + 1e-9);
            double frac = value - whole;
            String s = whole >= 3600
                    ? String.format(Locale.US, "%d:%02d:%02d", whole / 3600, whole / 60 % 60, whole % 60)
                    : String.format(Locale.US, "%d:%02d", whole / 60, whole % 60);
            if (decimals > 0)
                s += String.format(Locale.US, "%." + decimals + "f", frac).substring(1);
            return s;
        }
        return String.format("%." + Math.max(decimals, mLog ? 0 : 1) + "f", value);
    }

    private int getTextHeight() {
        Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
        return fm.descent - fm.ascent;
    }

    public void Draw(Canvas canvas) {
        for (float p : mMinorPos)
            tick(canvas, p, MINOR_TICK);
        Rect bounds = new Rect();
        for (int i = 0; i < mMajorPos.size(); i++) {
            float p = mMajorPos.get(i);
            tick(canvas, p, MAJOR_TICK);
            String text = mLabels.get(i);
            if ((i == 0 && mUnitsFirst) || (i == mMajorPos.size() - 1 && mUnitsLast))
                text += " " + mUnits;
            mTextPaint.getTextBounds(text, 0, text.length(), bounds);
            float x, y;
            if (mOrientation == Orientation.HORIZONTAL) {
                x = mLeft + p - bounds.width() / 2f;
                x = Math.max(mLeft, Math.min(x, mRight - bounds.width()));
                y = mFlip ? mTop + MAJOR_TICK + SPACING - mTextPaint.ascent()
                        : mBottom - MAJOR_TICK - SPACING - mTextPaint.descent();
            } else {
                x = mRight - MAJOR_TICK - SPACING - bounds.width();
                y = mTop + p - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
                y = Math.max(mTop - mTextPaint.ascent(), Math.min(y, mBottom - mTextPaint.descent()));
            }
            canvas.drawText(text, x, y, mTextPaint);
        }
    }

    private void tick(Canvas canvas, float p, int size) {
        if (mOrientation == Orientation.HORIZONTAL) {
            float y = mFlip ? mTop : mBottom;
            canvas.drawLine(mLeft + p, y, mLeft + p, mFlip ? y + size : y - size, mTickPaint);
        } else {
            canvas.drawLine(mRight, mTop + p, mRight - size, mTop + p, mTickPaint);
        }
    }

    /**
     * Lines across a plot of the given length at the ticks' positions, the plot starting at
     * (xOffset, yOffset): vertical lines for a horizontal ruler, horizontal ones for a vertical.
     */
    public void DrawGrid(Canvas canvas, int length, boolean minor, boolean major, int xOffset, int yOffset) {
        if (minor)
            for (float p : mMinorPos)
                gridLine(canvas, p, length, xOffset, yOffset, mMinorGridPaint);
        if (major)
            for (float p : mMajorPos)
                gridLine(canvas, p, length, xOffset, yOffset, mGridPaint);
    }

    private void gridLine(Canvas canvas, float p, int length, int xOffset, int yOffset, Paint paint) {
        if (mOrientation == Orientation.HORIZONTAL)
            canvas.drawLine(xOffset + p, yOffset, xOffset + p, yOffset + length, paint);
        else
            canvas.drawLine(xOffset, yOffset + p, xOffset + length, yOffset + p, paint);
    }

    /**
     * The room a label like sample needs across the ruler: for a vertical ruler its width with the
     * units, the tick and the spacing.
     */
    public int getWidth(String sample) {
        return (int) Math.ceil(mTextPaint.measureText(sample + " " + mUnits)) + MAJOR_TICK + 2 * SPACING;
    }

    /**
     * The room a label like sample needs across a horizontal ruler: its height, the tick and the
     * spacing.
     */
    public int getHeight(String sample) {
        return getTextHeight() + MAJOR_TICK + 2 * SPACING;
    }
}
