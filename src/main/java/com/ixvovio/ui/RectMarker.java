/*
 * Draws a rectangular marker centred on (x, y) on a Canvas: two filled side bands, a thin outline,
 * optional arrow triangles above or below, and an outer border while focused. The constructor
 * multiplies the given sizes by the scale, and setDelta applies the same scale to the hit margin.
 * isCollision tests a point against the scaled rectangle grown by that margin. Nothing is drawn or
 * hit until setVisible(true), and the position starts at -1.
 */
package com.ixvovio.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixvovio.helper.Helper;

public class RectMarker implements Marker {
    final float BORDER_WIDTH = 4.0f;
    final int CURSOR_HEIGHT = 8;
    final int CURSOR_WIDTH = 8;

    private Paint mBorderPaint = new Paint();
    private Paint mBodyPaint = new Paint();
    private Paint mBodyLine = new Paint();
    private int mOutWidth;
    private int mInWidth;
    private int mHeight;
    private boolean isFocused = false;
    private boolean isVisible = false;
    /**
     * X position
     */
    private long x = -1;
    /**
     * Y position
     */
    private long y = -1;
    /**
     * Set together with x by the two-argument setX and returned by getNbMs; it stays -1 until
     * then.
     */
    private long nbMs = -1;
    /**
     * Scale
     */
    private float mScale;
    /**
     * Extra hit area around the marker for collision checks.
     */
    private long delta;
    private MarkerArrow mMarkerArrow;

    public RectMarker(int inwidth, int width, int height, float scale, int border, int body, MarkerArrow markerArrow) {
        // Scaled sizes are truncated to int; for example, width 20 at scale 1.5 gives 30.
        mOutWidth = (int) (width * scale);
        mInWidth = (int) (inwidth * scale);
        mHeight = (int) (height * scale);
        mScale = scale;
        mMarkerArrow = markerArrow;

        mBorderPaint.setColor(border);
        mBorderPaint.setStrokeWidth(BORDER_WIDTH);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);

        // body
        mBodyPaint.setColor(body);
        mBodyPaint.setStrokeWidth(1.0f);
        mBodyPaint.setAntiAlias(true);
        mBodyPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mBodyLine.setColor(body);
        mBodyLine.setStrokeWidth(2.0f);
        mBodyLine.setAntiAlias(true);
        mBodyLine.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void draw(Canvas canvas) {
        if (isVisible) {
            // Worked case: mOutWidth 30, mInWidth 20, x 100 give x1 85, x2 115 and w 5. That fills
            // the bands 85–90 and 110–115 and leaves the inner 20 pixels open.
            float outwidth2 = mOutWidth / 2.0f;
            float height2 = mHeight / 2.0f;
            float x1 = x - outwidth2;
            float x2 = x + outwidth2;
            float w = (mOutWidth - mInWidth) / 2.0f;
            // Top and bottom are each pulled in by 2 pixels from the scaled height.
            float y1 = y - height2 + 2;
            float y2 = y + height2 - 2;
            canvas.drawRect(x1, y1, x1 + w, y2, mBodyPaint);
            canvas.drawRect(x2 - w, y1, x2, y2, mBodyPaint);
            // The 2-pixel outline spans the full outer rectangle, framing the open middle between
            // the bands.
            canvas.drawRect(x1, y1, x2, y2, mBodyLine);
            // Arrows
            if ((mMarkerArrow == MarkerArrow.Both) || (mMarkerArrow == MarkerArrow.Bottom)) {
                // The arrow size is a fixed 8 and is not multiplied by mScale, unlike the
                // rectangle.
                Helper.drawMarkerTriangleBottom(canvas, x, y2, (float) 8, (float) 8, mBodyPaint);
            }
            if ((mMarkerArrow == MarkerArrow.Both) || (mMarkerArrow == MarkerArrow.Top)) {
                Helper.drawMarkerTriangleTop(canvas, x, y1, (float) 8, (float) 8, mBodyPaint);
            }

            if (isFocused) {
                // The focus border sits 2 pixels outside the outline and uses the 4-pixel stroke.
                canvas.drawRect(x1 - 2.0f, y1 - 2.0f, x2 + 2.0f, y2 + 2.0f, mBorderPaint);
            }
        }
    }

    @Override
    public boolean getFocused() {
        return isFocused;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    @Override
    public long getX() {
        return x;
    }

    @Override
    public long getY() {
        return y;
    }

    @Override
    public boolean isCollision(float mx, float my) {
        // mOutWidth / 2 and mHeight / 2 are integer divisions, and the comparisons are strict, so
        // points on the edge miss. For example, x 100, delta 6 and mOutWidth 31 give half 15, so a
        // hit needs 79 < mx < 121.
        return isVisible && ((mx > (x - delta - mOutWidth / 2)) && (mx < (x + delta + mOutWidth / 2)) &&
                (my > (y - delta - mHeight / 2)) && (my < (y + delta + mHeight / 2)));
    }

    @Override
    public void setDelta(long delta) {
        // The margin is scaled by the constructor's scale and truncated; for example, 4 at scale
        // 1.5 becomes 6.
        this.delta = (long) (delta * mScale);
    }

    @Override
    public void setFocused(boolean isFocused) {
        this.isFocused = isFocused;
    }

    @Override
    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    @Override
    public void setX(long x, long nbMs) {
        this.x = x;
        this.nbMs = nbMs;
    }

    @Override
    public void setX(long x_) {
        x = x_;
    }

    @Override
    public void setY(long y_) {
        y = y_;
    }

    @Override
    public int getWidth() {
        return mOutWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public long getNbMs() {
        return nbMs;
    }

    public enum MarkerArrow {
        None, Top, Bottom, Both
    }
}
