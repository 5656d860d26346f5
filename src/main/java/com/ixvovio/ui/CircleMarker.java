/*
 * Draws a ring-shaped marker at a point and tests whether a touch lands within it. The radii are
 * scaled once in the constructor, and the ring is one thick stroke that takes the border colour
 * while focused, with an optional thin inner ring. The marker starts hidden at (-1, -1), so
 * callers must set coordinates and make it visible before it draws or reports hits.
 */
package com.ixvovio.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public class CircleMarker {

    private long x, y;
    final float BORDER_WIDTH = 5f;
    private int mInRadius;
    private int mOutRadius;
    private Paint    BorderPaint    = new Paint();
    private Paint    BodyPaint      = new Paint();
    private Paint    BodySelectedPaint = new Paint();
    private boolean isFocused;
    private int     delta;
    private boolean isVisible;
    private float   mScale;
    private float mBodyRadus;

    private boolean showInternalRing;


    public CircleMarker(int inRadius, int outRadius,
                        float scale,
                        int colorBorder, int colorBody){

        isFocused = false;
        isVisible = false;
        x = -1;
        y = -1;
        // The cast truncates after scaling: 11 * 1.5 = 16.5 becomes 16.
        mInRadius         = (int) (inRadius * scale);
        mOutRadius        = (int) (outRadius * scale);
        mScale = scale;

        // This is the radius of the ring stroke's centre line, using integer division: inner 20
        // and outer 31 give (12 / 2) + 20 = 26, and the stroke width of 11 then covers about 20.5
        // to 31.5.
        mBodyRadus = ((mOutRadius - mInRadius + 1) / 2) + mInRadius;

        BorderPaint.setColor(colorBorder);
        BorderPaint.setStrokeWidth(BORDER_WIDTH);
        BorderPaint.setAntiAlias(true);
        BorderPaint.setStyle(Paint.Style.STROKE);

        BodyPaint.setColor(colorBody);
        BodyPaint.setStrokeWidth(mOutRadius - mInRadius);
        BodyPaint.setAntiAlias(true);
        BodyPaint.setStyle(Paint.Style.STROKE);

        BodySelectedPaint.setColor(colorBorder);
        BodySelectedPaint.setStrokeWidth(mOutRadius - mInRadius);
        BodySelectedPaint.setAntiAlias(true);
        BodySelectedPaint.setStyle(Paint.Style.STROKE);
    }

    public void setShowInternalRing(boolean show) {
        showInternalRing = show;
    }

    public void draw(Canvas canvas){
        if(isVisible) {
            if (isFocused)
                canvas.drawCircle((float)x, (float)y, mBodyRadus, BodySelectedPaint);
            else
                canvas.drawCircle((float)x, (float)y, mBodyRadus, BodyPaint);

            // The inner ring's radius is pushed out by half the border width so its stroke sits
            // just outside the inner radius.
            if (showInternalRing)
                canvas.drawCircle((float)x, (float)y, (float)mInRadius + BORDER_WIDTH/2, BorderPaint);
        }
    }

    public boolean getFocused(){
        return isFocused;
    }

    public boolean isVisible(){
        return isVisible;
    }

    public long getX() {
        return x;
    }

    public long getY() {
        return y;
    }

    public boolean isCollision(float Tx, float Ty){
        final double distRadius = Math.sqrt(Math.pow(x - Tx, 2) + Math.pow(y - Ty, 2));
        // Hits cover the whole disc, including the hollow centre, out to the outer radius plus
        // delta; delta is 0 until setDelta is called.
        return (isVisible && (distRadius <= mOutRadius + delta));
    }

    public void setDelta(int delta) {
        // delta is given in unscaled units and is scaled like the radii, truncating to int.
        this.delta = (int) (delta * mScale);
    }

    public void setFocused(boolean focused) {
        this.isFocused = focused;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    public void setX(long x) {
        this.x = x;
    }

    public void setY(long y) {
        this.y = y;
    }

    public int getWidth(){
        return 2 * mOutRadius;
    }

    public int getHeight(){
        return 2 * mOutRadius;
    }

}
