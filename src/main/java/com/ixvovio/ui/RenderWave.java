/*
 * Paints the waveform window of a sound file onto a canvas, one lane per channel or a single
 * chosen lane. Callers set positions, borders and display options through the setters, then call
 * Draw. Draw fills the background and selection, copies each lane's draw values (one value, or a
 * min and max pair, per screen frame) into reusable buffers, and optionally maps them to dB. It
 * then turns them into per-pixel lines through NativeDrawCalculation and finally draws the play
 * and cursor lines. mSoundFile must be set before Draw.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;

/**
 * Draws the visible window of a sound file's draw data: one lane per channel (or the one chosen
 * channel), the selection shading, the waveform, the play line and the cursor line. Positions are
 * screen frames; the window starts at offset and spans maxScreenFrame * zoom frames over the width
 * between the borders, as in WavViewAndRuler.framesToPixels. NativeDrawCalculation turns each
 * lane's values into one vertical line per pixel column.
 */
public class RenderWave {
    private final float mChannelSeparation = 10;
    private int mStartScreenFrame, mEndScreenFrame, mCursorScreenFrame, mOffset, mPlayScreenFrame;
    private double mZoom = 1.0;
    private boolean mShowSelection, mCursorMarkerEnabled, mHasBorder, mTicks = true, mLogscale;
    private int mChannel = -1;
    private int mLeft, mTop, mRight, mBottom;
    private SoundFile mSoundFile;
    private final Paint mBackPaint, mSelBackPaint, mWavePaint, mSelWavePaint, mDisabledPaint, mPlayPaint,
            mCursorPaint, mCenterPaint, mBorderPaint;
    /**
     * Per-lane scratch buffers, reused across draws and only ever grown.
     */
    private short[] mLane, mLaneMax;

    public RenderWave(Context context) {
        mBackPaint = paint(context, R.color.wave_background);
        mSelBackPaint = paint(context, R.color.wave_selection_background);
        mWavePaint = paint(context, R.color.wave_normal);
        mSelWavePaint = paint(context, R.color.wave_selected);
        mDisabledPaint = paint(context, R.color.wave_disabled);
        mPlayPaint = paint(context, R.color.wave_play_line);
        mPlayPaint.setStrokeWidth(2);
        mCursorPaint = paint(context, R.color.cursor_indicator);
        mCenterPaint = paint(context, R.color.wave_center_line);
        mBorderPaint = paint(context, R.color.wave_center_line);
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    private static Paint paint(Context context, int color) {
        Paint p = new Paint();
        p.setColor(ContextCompat.getColor(context, color));
        return p;
    }

    public void SetParameters(int startScreenFrame, int endScreenFrame, int cursorScreenFrame, int offset, double zoom) {
        mStartScreenFrame = startScreenFrame;
        mEndScreenFrame = endScreenFrame;
        mCursorScreenFrame = cursorScreenFrame;
        mOffset = offset;
        mZoom = zoom;
    }

    public void setPlayScreenFrame(int screenFrame) {
        mPlayScreenFrame = screenFrame;
    }

    public void setShowSelection(boolean showSelection) {
        mShowSelection = showSelection;
    }

    public void setSoundFile(SoundFile soundFile) {
        mSoundFile = soundFile;
    }

    public void setCursorMarkerEnabled(boolean enabled) {
        mCursorMarkerEnabled = enabled;
    }

    public void setBorders(int left, int top, int right, int bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    /**
     * -1 draws every channel in its own lane; a channel index draws only that channel.
     */
    public void setChannel(int channel) {
        mChannel = channel;
    }

    public void setHasBorder(boolean hasBorder) {
        mHasBorder = hasBorder;
    }

    /**
     * Ticks are the centre line of each lane and lines at half scale.
     */
    public void setTicks(boolean ticks) {
        mTicks = ticks;
    }

    /**
     * Shows amplitudes in dB (-60..0 dB over half a lane) instead of linearly.
     */
    public void setLogscale(boolean logscale) {
        mLogscale = logscale;
    }

    public float getChannel_separation() {
        return mChannelSeparation;
    }

    private int framesToPixels(int frames, int width) {
        // Maps screen frames to pixels so the window's frame span fits width - 1 pixels: with a
        // max screen frame of 1000, zoom 0.5 and width 501, frame 250 lands on pixel 250.
        return (int) Math.round(1.0 * frames * (width - 1) / (mSoundFile.getMaxScreenFrame() * mZoom));
    }

    /**
     * The whole window is drawn on every call from the current draw data, so there is no cached
     * picture for resetDraw to throw away.
     */
    public void Draw(Canvas canvas, int w, int h, boolean resetDraw) throws IOException {
        int width = w - mLeft - mRight;
        int height = h - mTop - mBottom;
        int channels = mSoundFile.getChannels();
        // A single chosen channel gets the whole height as one lane.
        int lanes = mChannel < 0 ? channels : 1;
        // Nothing is drawn without room for at least two columns or without draw data.
        if (width <= 1 || height <= 0 || mSoundFile.getMaxScreenFrame() <= 0)
            return;
        // Separations sit only between lanes: height 210 with two lanes and a separation of 10
        // gives lanes of 100.
        int laneHeight = (int) ((height - (lanes - 1) * mChannelSeparation) / lanes);

        // Visible screen frames, clamped to the draw data
        int first = Math.max(0, mOffset);
        // One frame more than the span so the last column has data, limited to the frames left
        // after first.
        int count = Math.max(0, Math.min(mSoundFile.getScreenFrames() - first,
                (int) Math.round(mSoundFile.getMaxScreenFrame() * mZoom) + 1));
        int selStart = framesToPixels(mStartScreenFrame - mOffset, width);
        int selEnd = framesToPixels(mEndScreenFrame - mOffset, width);

        canvas.drawRect(mLeft, mTop, mLeft + width, mTop + height, mBackPaint);
        // Selection shading is skipped when it lies wholly off screen and is clipped to the width
        // otherwise.
        if (mShowSelection && selEnd >= 0 && selStart < width)
            canvas.drawRect(mLeft + Math.max(selStart, 0), mTop, mLeft + Math.min(selEnd + 1, width), mTop + height, mSelBackPaint);

        // A non-zero draw mode uses the min and max gain arrays and calculatewaveminmax; mode 0
        // uses the single gain array.
        boolean minMax = mSoundFile.getDrawMode() != 0;
        // Sized to count, which depends on zoom and width; smaller buffers are replaced and larger
        // ones kept.
        if (mLane == null || mLane.length < count) {
            mLane = new short[count];
            mLaneMax = new short[count];
        }
        for (int lane = 0; lane < lanes; lane++) {
            int ch = mChannel < 0 ? lane : mChannel;
            float top = mTop + lane * (laneHeight + mChannelSeparation);
            canvas.save();
            // Translating lets the ticks, wave lines and border use lane-local coordinates;
            // restore below undoes it before the next lane.
            canvas.translate(mLeft, top);
            if (mTicks) {
                canvas.drawLine(0, laneHeight / 2f, width, laneHeight / 2f, mCenterPaint);
                canvas.drawLine(0, laneHeight / 4f, width, laneHeight / 4f, mCenterPaint);
                canvas.drawLine(0, 3 * laneHeight / 4f, width, 3 * laneHeight / 4f, mCenterPaint);
            }
            if (count > 0) {
                // The draw data interleaves the channels per screen frame
                short[] src = minMax ? mSoundFile.getMinGains() : mSoundFile.getGains();
                for (int i = 0; i < count; i++) {
                    // Frame first + i of channel ch sits at index (first + i) * channels + ch:
                    // frame 5 of channel 1 in stereo is index 11.
                    mLane[i] = scale(src[(first + i) * channels + ch]);
                    if (minMax)
                        mLaneMax[i] = scale(mSoundFile.getMaxGains()[(first + i) * channels + ch]);
                }
                int color = mWavePaint.getColor();
                float[] lines = minMax
                        ? NativeDrawCalculation.calculatewaveminmax(mLane, mLaneMax, 0, count, width, laneHeight, color, 0, 1.0f, false)
                        : NativeDrawCalculation.calculatewave(mLane, 0, count, width, laneHeight, color, 0, 1.0f, false);
                if (lines != null) {
                    // Disabled channels are drawn in the disabled colour and get no selection
                    // highlight.
                    boolean enabled = mSoundFile.isChannelEnabled(ch);
                    canvas.drawLines(lines, enabled ? mWavePaint : mDisabledPaint);
                    if (mShowSelection && enabled && selEnd >= 0 && selStart < width) {
                        int from = Math.max(selStart, 0), to = Math.min(selEnd, width - 1);
                        // Each column's line is four floats, so this redraws only the columns
                        // from..to over the plain wave in the selection colour.
                        canvas.drawLines(lines, 4 * from, 4 * (to - from + 1), mSelWavePaint);
                    }
                }
            }
            if (mHasBorder)
                canvas.drawRect(0, 0, width - 1, laneHeight - 1, mBorderPaint);
            canvas.restore();
        }

        int playX = framesToPixels(mPlayScreenFrame - mOffset, width);
        // The play and cursor lines span the full height across all lanes and are drawn only when
        // inside the window.
        if (playX >= 0 && playX < width)
            canvas.drawLine(mLeft + playX, mTop, mLeft + playX, mTop + height, mPlayPaint);
        int cursorX = framesToPixels(mCursorScreenFrame - mOffset, width);
        if (mCursorMarkerEnabled && cursorX >= 0 && cursorX < width)
            canvas.drawLine(mLeft + cursorX, mTop, mLeft + cursorX, mTop + height, mCursorPaint);
    }

    private short scale(short value) {
        // Zero is returned as is, since its log would be minus infinity; linear mode passes every
        // value through.
        if (!mLogscale || value == 0)
            return value;
        double db = 20 * Math.log10(Math.abs(value) / 32768.0);
        // dB from -60 to 0 maps to 0..1 and anything quieter maps to 0: a value of 3277 is about
        // -20 dB, level 0.667, giving 21845.
        double level = Math.max(0, (db + 60) / 60);
        return (short) Math.round(Math.signum(value) * level * 32767);
    }
}
