/*
 * Defines a marker that can be drawn, shown or hidden, focused, positioned and sized, and
 * hit-tested against touch coordinates.
 */
package com.ixvovio.ui;

import android.graphics.Canvas;

public interface Marker {
    void setVisible(boolean visible);

    void setFocused(boolean focused);

    void setX(long x);

    void setX(long x, long z);

    void setY(long y);

    long getX();

    long getY();

    int getWidth();

    int getHeight();

    void draw(Canvas canvas);

    boolean getFocused();

    boolean isVisible();

    boolean isCollision(float x, float y);

    long getNbMs();

    void setDelta(long delta);
}
