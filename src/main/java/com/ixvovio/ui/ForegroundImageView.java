package com.ixvovio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView that draws its foreground drawable (android:foreground) over the image, as a
 * shade over the cover behind the file list.
 */
public class ForegroundImageView extends AppCompatImageView {
    private final Drawable mForeground;

    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        android.content.res.TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.foreground});
        mForeground = a.getDrawable(0);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mForeground != null) {
            mForeground.setBounds(0, 0, getWidth(), getHeight());
            mForeground.draw(canvas);
        }
    }
}
