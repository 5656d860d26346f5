/*
 * An ImageButton that shows an inactive state by dimming its drawable to alpha 100 and restores
 * alpha 255 when made active.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButtonWithInactive extends ImageButton {

    private boolean mStateActive;

    public ImageButtonWithInactive(Context context) {
        super(context);
    }

    public ImageButtonWithInactive(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButtonWithInactive(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable always counts as active; its alpha is not touched here.
        mStateActive = true;
    }

    public void setStateActive(boolean active){
        if(mStateActive != active) {
            // The alpha is chosen from the old state before it is updated below, so going from
            // active to inactive dims to 100.
            getDrawable().setAlpha(mStateActive ? 100 : 255);
            invalidate();
        }
        mStateActive = active;
    }

    public boolean isStateActive() {
        return mStateActive;
    }
}
