/*
 * Draws a marker bitmap centred on (x, y) and prints the time from nbMs as text centred
 * horizontally on x, with its baseline at y. The focused bitmap replaces the normal one when focus
 * is set, and nothing is drawn unless the marker is visible. Hit testing uses the same centred
 * box, widened on every side by a scaled delta.
 */
package com.ixvovio.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ixvovio.helper.Helper;

//маркер, имеющий изображение и текст
public class SpriteMarker implements Marker {
	
	/**
	 * Static, so one Paint serves every SpriteMarker; each constructor sets its colour and text
	 * size.
	 */
	private static final Paint SpriteMarkerPaint = new Paint();

    private float scale;
    private Bitmap markerBitmap;
    private Bitmap markerBitmapFocused;
    private long delta        = 0;
    private boolean isFocused = false;
    private boolean isVisible = false;
    private long nbMs         = -1;
    private long x            = -1;
    private long y            = -1;

    public SpriteMarker(Bitmap markerbitmap, Bitmap markerbitmapfocused, float scale, int color) {

        this.markerBitmap = markerbitmap;
        this.markerBitmapFocused = markerbitmapfocused;
        this.scale = scale;
        SpriteMarkerPaint.setColor(color);
        // Text size scales with the given factor, e.g. 9*2 = 18 at scale 2.
        SpriteMarkerPaint.setTextSize(9 * scale);
        SpriteMarkerPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {

        if (isVisible == true) {

            if (isFocused == false) {
                canvas.drawBitmap(
                        markerBitmap, x - markerBitmap.getWidth() /2 , y - markerBitmap.getHeight()/ 2, SpriteMarkerPaint
                );
            }
            else {
                canvas.drawBitmap(
                        markerBitmapFocused, x - markerBitmap.getWidth() /2 , y - markerBitmap.getHeight()/ 2, SpriteMarkerPaint
                );
            }
            
            // nbMs stays -1 until setX(x, nbMs) supplies a time.
            String txt = Helper.formatMsToTextMs(nbMs);
            canvas.drawText(
            		txt, x - SpriteMarkerPaint.measureText(txt) / 2, y, SpriteMarkerPaint);
        }
    }

    @Override
    public boolean getFocused() {
        return isFocused;
    }

    @Override
    public long getNbMs() {
        return nbMs;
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
    public boolean isCollision(float coordx, float coordy) {

        // The bounds are strict; for a 20 px wide bitmap at x=100 with delta 6, coordx must lie
        // strictly between 84 and 116.
        return isVisible == true
                && coordx > x - delta - markerBitmap.getWidth() / 2 && coordx < x + delta + markerBitmap.getWidth() / 2
                && coordy > y - delta - markerBitmap.getHeight() / 2 && coordy < y + delta + markerBitmap.getHeight() / 2;
    }

    @Override
    public void setDelta(long delta) {
        // Stored in scaled pixels, truncated toward zero, e.g. 4 at scale 1.5 gives 6.
        this.delta = (long)(delta * scale);
    }

    @Override
    public void setFocused(boolean focused) {
        isFocused = focused;
    }

    @Override
    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * Moves the marker and changes its displayed time together; setX(long) moves it and keeps the
     * text.
     */
    @Override
    public void setX(long x, long nbMs) {
        this.x = x;
        this.nbMs = nbMs;
    }

    @Override
    public void setX(long x) {
        this.x = x;
    }

    @Override
    public void setY(long y) {
        this.y = y;
    }

    @Override
    public int getWidth() {
        return markerBitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return markerBitmap.getHeight();
    }
}
