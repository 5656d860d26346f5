/*
 * Turns a captured waveform into line segments and draws them. updateVisualizer stores the newest
 * bytes and asks for a redraw, and onDraw joins each pair of neighbouring samples with one
 * segment, spread evenly across the view's width.
 */
package com.ixvovio.player.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.ixvovio.R;

/**
 * Draws the last bytes a Visualizer captured (unsigned 8-bit samples, 128 = silence) as a line
 * across the view.
 */
public class VisualizerGoodView extends View {
    private byte[] mBytes;
    private float[] mPoints;
    private final Paint mForePaint = new Paint();

    public VisualizerGoodView(Context context) {
        super(context);
        mForePaint.setStrokeWidth(2f);
        mForePaint.setAntiAlias(true);
        mForePaint.setColor(ContextCompat.getColor(context, R.color.play_progress_end));
    }

    /**
     * postInvalidate may be called from any thread. The array is kept by reference, so the next
     * capture simply replaces it.
     */
    public void updateVisualizer(byte[] bytes) {
        mBytes = bytes;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At least two samples are needed for one segment, and the x step divides by length - 1.
        if (mBytes == null || mBytes.length < 2) {
            return;
        }
        // Each segment takes four floats (x0, y0, x1, y1). The array only grows, so captures of
        // equal or shorter length reuse it.
        if (mPoints == null || mPoints.length < mBytes.length * 4) {
            mPoints = new float[mBytes.length * 4];
        }
        float w = getWidth(), h = getHeight();
        for (int i = 0; i < mBytes.length - 1; i++) {
            mPoints[i * 4] = w * i / (mBytes.length - 1);
            // Adding 128 and casting back to byte centres the unsigned sample on 0. Unsigned 128
            // (stored as -128) gives 0 and y = h/2; 255 (stored as -1) gives 127, near the bottom;
            // 0 gives -128 and y = 0.
            mPoints[i * 4 + 1] = h / 2 + ((byte) (mBytes[i] + 128)) * (h / 2) / 128;
            mPoints[i * 4 + 2] = w * (i + 1) / (mBytes.length - 1);
            mPoints[i * 4 + 3] = h / 2 + ((byte) (mBytes[i + 1] + 128)) * (h / 2) / 128;
        }
        canvas.drawLines(mPoints, 0, (mBytes.length - 1) * 4, mForePaint);
    }
}
