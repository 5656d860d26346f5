/*
 * Draws a rounded rectangle with centred text on an Android Canvas and tests whether a touch point
 * falls on it. The position is a centre point (X, Y) plus a width and height. draw and isCollision
 * work out the edges from these on each call, so setX, setY and setProperties take effect at the
 * next draw or hit test. The enabled flag only picks the text paint, while visibility gates both
 * drawing and hits.
 */
package com.ixvovio.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class ChannelButton {

    // Body parameters
    private Paint mBodyPaint   = new Paint();

    // Text Parameters
    private Paint mTextPaint = new Paint();
    private Paint mTextDisabledPaint = new Paint();
    private final Rect textBounds = new Rect();
    private String mText;
    private float  mTextSize;

    // Button parameters
    private int mChannel;
    /**
     * X and Y are the centre, not the top-left corner; delta widens only the hit area on each
     * side, not the drawn body.
     */
    private float mWidth, mHeight, X, Y, delta;
    private boolean isVisible, isEnable;

    public ChannelButton(int channel, float centrX, float centrY, float width, float height, float delta,
                         int bodyColor, int textColor, int textDisabledColor, String text,
                         float textSize, boolean enable){

        mChannel = channel;
        X = centrX;
        Y = centrY;
        mWidth = width;
        mHeight = height;
        this.delta = delta;
        mText = text;
        isEnable = enable;
        isVisible = true;

        mTextSize = textSize;
        mTextPaint.setColor(textColor);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);

        mTextDisabledPaint.setColor(textDisabledColor);
        mTextDisabledPaint.setAntiAlias(true);
        mTextDisabledPaint.setTextSize(mTextSize);
        mTextDisabledPaint.setAntiAlias(true);

        mBodyPaint.setColor(bodyColor);
        mBodyPaint.setStrokeWidth(1);
        mBodyPaint.setAntiAlias(true);
        mBodyPaint.setStyle(Paint.Style.FILL_AND_STROKE);


    }

    public void draw(Canvas canvas){
        if(isVisible) {
            float wd = mWidth / 2, hg = mHeight / 2;
            float mLeft = X - wd, mRight = X + wd, mTop = Y - hg, mBottom = Y + hg;
            // The corner radius is a fixed 3 pixels; centre (100, 50) with size 80x30 gives the
            // rectangle 60,35 to 140,65.
            canvas.drawRoundRect(new RectF(mLeft, mTop, mRight, mBottom), 3, 3, mBodyPaint);

            Paint textPaint;
            if (isEnable)
                textPaint = mTextPaint;
            else
                textPaint = mTextDisabledPaint;
            drawTextCentred(canvas, textPaint, mText, X, Y);
        }
    }

    /**
     * Canvas.drawText puts the baseline at its y argument, and getTextBounds gives bounds relative
     * to that baseline, so subtracting the bounds' exact centre puts the text's visual centre at
     * (cx, cy): bounds with top -20 and bottom 0 put the baseline at cy + 10. textBounds is
     * overwritten on each call.
     */
    public void drawTextCentred(Canvas canvas, Paint paint, String text, float cx, float cy) {
            paint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
    }

    public boolean isVisible(){
        return isVisible;
    }

    /**
     * The comparisons are strict, so a point exactly on the widened edge misses: with X = 200,
     * width 100 and delta 10, x must lie strictly between 140 and 260. The enabled flag is not
     * checked.
     */
    public boolean isCollision(float x, float y){
        return  (isVisible &&
                 ( x > (X - delta - mWidth/2) ) && ( x < (X + delta + mWidth/2) ) &&
                 ( y > (Y - delta - mHeight/2) ) && ( y < (Y + delta + mHeight/2)) );
    }

    public void setDelta(float delta) {
        this.delta = delta;
    }

    public void setVisible(boolean visible) { isVisible = visible; }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    public void setX(float cX) {
        this.X = cX;
    }

    public void setY(float cY) {
        this.Y = cY;
    }

    public void setProperties(int channel, float cX, float cY, String text){
        mChannel = channel;
        X = cX;
        Y = cY;
        mText = text;
    }

    public float getWidth(){
        return mWidth;
    }

    public float getHeight(){
        return mHeight;
    }

    public void setText(String text) { mText = text; }

    public int getChannel() { return mChannel; }

}
