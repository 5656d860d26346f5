/*
 * Draws a horizontal time ruler for an audio clip measured in frames, and reports touches on it to
 * a RulerListener. The top band shows the whole clip, with the zoomed visible window, selection
 * ticks, cursor and playback position on it. Below the band, a Ruler draws time labels, and a move
 * button covers the selection. The caller pushes state through SetParameters, setBorders,
 * setPlayback, setCursorPos and setShowSelection. Each onDraw recomputes the drawable width and
 * ruler range, and stores the button rectangle that isPosOnMoveButton later tests. A press that
 * starts on the button drives the moveSelection callbacks; any other press drives the ruler
 * callbacks.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixvovio.R;
import com.ixvovio.helper.Helper;

public class MainTimeRuler extends View {

    /**
     * Grip geometry in pixels: the grip is 23 px wide, and every 5 px it draws a group of two
     * lines plus a shadow line.
     */
    final int moveMarkerWidth = 23;
    final int moveMarkerStep = 5;
    final int moveMarkerYBorder = 2;

    private Paint mZoomedSpacePaint;
    private Paint mPlaybackTrianglePaint;
    private Paint mPlaybackLinePaint;
    private Paint mSelectionMarkPaint;
    private Paint mBorderLinePaint;
    private Paint mCursorTrianglePaint;
    private Paint mCursorLinePaint;
    private Paint mMoveSelectButtonPaint;
    private Paint mMoveSelectButtonFocusedPaint;

    private Paint mSelectionLinePaint;
    private Paint mVertlinePaint;
    private Paint mVertlineShadowPaint;

    private int mPlaybackPos;
    private int mCursorPos;
    private boolean mShowCursor;
    private boolean mShowSelection;
    Ruler timeRuler;
    private int mSelectionStart;
    private int mSelectionEnd;
    /**
     * Fixed pixel heights of the top band, its inner stroke and the gap above the ruler; they are
     * not scaled by mDensity.
     */
    final int mScrollHeight = 10;
    final int mPlaybackHeight = 10;
    final int mScrollContentHeight = 6;
    final int mRulerSpacing = 6;
    Context mContext;
    /**
     * First frame shown in the zoomed view, in frames.
     */
    private int mOffset;
    /**
     * Fraction of maxFrames that is visible: with maxFrames 1000 and zoom 0.25, the window spans
     * 250 frames.
     */
    private double mZoom;
    private GestureDetector mGestureDetector;
    private float mDensity;
    private int mBorderLeft;
    private int mBorderTop;
    private int mBorderRight;
    private int mBorderBottom;
    private int mSampleRate;
    private int maxFrames;
    /**
     * Drawable width between the left and right borders, set in onDraw and used by every
     * frame-to-pixel conversion.
     */
    private int mWidth;
    private RulerListener mListener;
    /**
     * Button rectangle cached by the last onDraw, so hit tests match what was drawn.
     */
    private boolean isMoveButtonVisible;
    private int mMoveButtonStartPos;
    private int mMoveButtonEndPos;
    private int mMoveButtonTop;
    private int mMoveButtonBottom;
    /**
     * Touch slop in pixels that widens the button's hit area on every side.
     */
    private int mMoveButtonDelta=10;
    /**
     * When false, the focused paint is never used, even while the button is being dragged.
     */
    private boolean isFocusEnable=true;

    public MainTimeRuler(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        timeRuler = new Ruler(this);
        timeRuler.SetFormat(Ruler.RulerFormat.TimeFormat);
        // Only onFling is overridden, so the detector forwards just the horizontal fling velocity.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (mListener != null) {
                    mListener.rulerFling(vx);
                }
                return true;
            }
        });

        mOffset = 0;
        mPlaybackPos = -1;

        mSelectionStart = 0;
        mSelectionEnd = 0;

        mDensity = 1.0f;
        mZoom = 1.0;

        mBorderLeft = 0;
        mBorderTop = 0;
        mBorderRight = 0;
        mBorderBottom = 0;
        // A sample rate of 1 keeps framesToSeconds from dividing by zero before SetParameters
        // runs.
        mSampleRate = 1;

        mZoomedSpacePaint = new Paint();
        mZoomedSpacePaint.setAntiAlias(true);
        mZoomedSpacePaint.setStrokeWidth(6f);
        mZoomedSpacePaint.setAlpha(255);
        mZoomedSpacePaint.setColor(ContextCompat.getColor(mContext, R.color.timeruler_screen));

        mPlaybackTrianglePaint = new Paint();
        mPlaybackTrianglePaint.setAntiAlias(false);
        mPlaybackTrianglePaint.setColor(ContextCompat.getColor(mContext, R.color.playback_indicator));

        mPlaybackLinePaint = new Paint();
        mPlaybackLinePaint.setAntiAlias(false);
        mPlaybackLinePaint.setStrokeWidth(3f);
        mPlaybackLinePaint.setColor(ContextCompat.getColor(mContext, R.color.playback_indicator));

        mSelectionMarkPaint = new Paint();
        mSelectionMarkPaint.setAntiAlias(false);
        mSelectionMarkPaint.setStrokeWidth(3f);
        mSelectionMarkPaint.setColor(ContextCompat.getColor(mContext, R.color.selection_onruler));

        mBorderLinePaint = new Paint();
        mBorderLinePaint.setAntiAlias(false);
        mBorderLinePaint.setStrokeWidth(1f);
        mBorderLinePaint.setColor(ContextCompat.getColor(mContext, R.color.selection_border));
        mBorderLinePaint.setStyle(Paint.Style.STROKE);

        mCursorTrianglePaint = new Paint();
        mCursorTrianglePaint.setAntiAlias(false);
        mCursorTrianglePaint.setColor(ContextCompat.getColor(mContext, R.color.cursor_indicator));

        mCursorLinePaint = new Paint();
        mCursorLinePaint.setAntiAlias(false);
        mCursorLinePaint.setStrokeWidth(2f);
        mCursorLinePaint.setColor(ContextCompat.getColor(mContext, R.color.cursor_indicator));

        initMoveButtonPaints(context);
    }

    private void initMoveButtonPaints(Context context) {
        mMoveSelectButtonPaint = new Paint();
        mMoveSelectButtonPaint.setStyle(Paint.Style.FILL);
        mMoveSelectButtonPaint.setColor(ContextCompat.getColor(context, R.color.move_button));
        mMoveSelectButtonPaint.setStrokeWidth(1f);

        mMoveSelectButtonFocusedPaint = new Paint();
        mMoveSelectButtonFocusedPaint.setStyle(Paint.Style.FILL);
        mMoveSelectButtonFocusedPaint.setColor(ContextCompat.getColor(context, R.color.move_button_focused));
        mMoveSelectButtonFocusedPaint.setStrokeWidth(1f);

        mVertlinePaint = new Paint();
        mVertlinePaint.setStyle(Paint.Style.STROKE);
        mVertlinePaint.setColor(ContextCompat.getColor(context, R.color.move_button_vertline));
        mVertlinePaint.setStrokeWidth(1f);

        mVertlineShadowPaint = new Paint();
        mVertlineShadowPaint.setStyle(Paint.Style.STROKE);
        mVertlineShadowPaint.setColor(ContextCompat.getColor(context, R.color.move_button_vertline_shadow));
        mVertlineShadowPaint.setStrokeWidth(1f);

        mSelectionLinePaint = new Paint();
        mSelectionLinePaint.setAntiAlias(false);
        mSelectionLinePaint.setColor(ContextCompat.getColor(mContext, R.color.selection_onruler));
    }

    public void setListener(RulerListener rl) {
        mListener = rl;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // When the release ends a fling, rulerFling is called and the ACTION_UP handling
        // below is skipped, apart from ending a drag of the move button.
        boolean wasMoveButtonFocused = isMoveButtonFocused;
        // SimpleOnGestureListener returns false for the other gestures, so in practice this branch
        // runs only for the release that ends a fling.
        if (mGestureDetector.onTouchEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP && wasMoveButtonFocused) {
                setMoveButtonFocused(false);
                if (mListener != null) {
                    mListener.moveSelectionTouchEnd();
                }
            }
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The hit test uses the rectangle from the previous draw, plus the slop.
                if (isPosOnMoveButton(event.getX(), event.getY())) {
                    setMoveButtonFocused(true);
                    if (mListener != null) {
                        mListener.moveSelectionTouchStart(event.getX());
                    }
                } else {
                    setMoveButtonFocused(false);
                    if (mListener != null) {
                        mListener.rulerTouchStart(event.getX());
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Focus changes only on down and up, so the route chosen at ACTION_DOWN holds for
                // the whole drag.
                if(isMoveButtonFocused){
                    if (mListener != null) {
                        mListener.moveSelectionTouchMove(event.getX());
                    }
                }else{
                    if (mListener != null) {
                        mListener.rulerTouchMove(event.getX());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                setMoveButtonFocused(false);
                // moveSelectionTouchEnd is sent when the drag started on the button.
                // rulerTouchEnd is always sent too.
                if (mListener != null && wasMoveButtonFocused) {
                    mListener.moveSelectionTouchEnd();
                }
                if (mListener != null) {
                    // Unlike the other callbacks, this one gets x as a fraction of the drawable
                    // width: with left border 10, width 200 and x 110, it passes 0.5.
                    mListener.rulerTouchEnd((float) (1.0 * (event.getX() - mBorderLeft) / mWidth));
                }
                break;
        }
        return true;
    }

    private boolean isMoveButtonFocused;

    /**
     * Redraws only on a real change, so repeated calls with the same state cost nothing.
     */
    public void setMoveButtonFocused(boolean moveButtonFocused) {
        if (isMoveButtonFocused != moveButtonFocused) {
            isMoveButtonFocused = moveButtonFocused;
            invalidate();
        }
    }

    public interface RulerListener {
        void rulerTouchStart(float x);
        void rulerTouchMove(float x);
        void rulerTouchEnd(float x);
        void rulerFling(float vx);
        void moveSelectionTouchStart(float x);
        void moveSelectionTouchMove(float x);
        void moveSelectionTouchEnd();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int X;

        // The ruler's bounds and time range are rebuilt on every draw from the current parameters.
        initTimeRuler(getMeasuredWidth(), getMeasuredHeight());

        timeRuler.getHeight("0,0");

        mWidth = getMeasuredWidth() - mBorderLeft - mBorderRight;
        canvas.drawRect(mBorderLeft, mBorderTop, mBorderLeft + mWidth, mBorderTop + mScrollHeight, mBorderLinePaint);

        // The band's content starts 2 px inside the outline drawn above.
        int bandTop = mBorderTop + 2 + 0;
        int bandHeight = mScrollContentHeight;

        // Draw audio area
        int x1 = framesToPixelsOnZoomline(mOffset);
        // On the band, the full clip spans mWidth; with maxFrames 1000, width 200, offset 500 and
        // zoom 0.25, the window runs from x 100 to x 150.
        int x2 = framesToPixelsOnZoomline((int) (mOffset + (maxFrames * mZoom)));
        canvas.drawLine(mBorderLeft + x1, bandTop + (bandHeight / 2), mBorderLeft + x2, bandTop + (bandHeight / 2), mZoomedSpacePaint);
        // Selection edges appear as short ticks at their positions in the whole clip, not in the
        // zoomed view.
        if (mShowSelection) {
            x1 = framesToPixelsOnZoomline(mSelectionStart);
            canvas.drawLine(mBorderLeft + x1, bandTop, mBorderLeft + x1, bandTop + bandHeight, mSelectionMarkPaint);
            x1 = framesToPixelsOnZoomline(mSelectionEnd);
            canvas.drawLine(mBorderLeft + x1, bandTop, mBorderLeft + x1, bandTop + bandHeight, mSelectionMarkPaint);
        }

        if (mShowCursor) {
            // Draw the cursor indicator
            x1 = framesToPixelsOnZoomline(mCursorPos);
            canvas.drawLine(mBorderLeft + x1, bandTop - 0, mBorderLeft + x1, bandTop - 0 + bandHeight, mCursorLinePaint);

            // X is measured in the zoomed view: with offset 500, zoom 0.25, width 200 and cursor
            // 600, X = 100*200/250 = 80. The triangle is drawn only when X falls inside the view.
            X = framesToPixels(mCursorPos - mOffset);
            if (X >= 0 && X <= mWidth) {
                Helper.drawMarkerTriangleBottom(canvas, mBorderLeft + X, getMeasuredHeight() - mBorderBottom, 12, 11, mCursorTrianglePaint);
            }
        }

        // Draw the playback indicator
        x1 = framesToPixelsOnZoomline(mPlaybackPos);
        canvas.drawLine(mBorderLeft + x1, bandTop - 0, mBorderLeft + x1, bandTop - 0 + bandHeight, mPlaybackLinePaint);
        // A position left of the window gives a negative X, so no triangle is drawn.
        X = framesToPixels(mPlaybackPos - mOffset);
        if (X >= 0 && X <= mWidth) {
            Helper.drawMarkerTriangleBottom(canvas, mBorderLeft + X, getMeasuredHeight() - mBorderBottom, 10, 10, mPlaybackTrianglePaint);
        }

        // The ruler is drawn after the band and before the move button, so the button paints over
        // the ruler.
        timeRuler.Draw(canvas);

        int selectionStartX = 0;
        int selectionEndX = 0;
        if (mShowSelection) {
            selectionStartX = framesToPixels(mSelectionStart - mOffset) + mBorderLeft;
            selectionEndX = framesToPixels(mSelectionEnd - mOffset) + mBorderLeft;
            int selectionMinX = mBorderLeft;
            int selectionMaxX = mWidth + mBorderLeft - 1;
            // The button shows when at least one selection edge is inside the view and the
            // selection is not the whole clip (0 to maxFrames-1). A selection that spans past both
            // sides of the view gets no button.
            if ((selectionStartX >= selectionMinX && selectionStartX <= selectionMaxX
                    || selectionEndX >= selectionMinX && selectionEndX <= selectionMaxX)
                    && !(mSelectionStart == 0 && mSelectionEnd == (maxFrames - 1))) {
                isMoveButtonVisible = true;
                mMoveButtonStartPos = selectionStartX;
                mMoveButtonEndPos = selectionEndX;
                // Since at least one edge is inside, at most one side needs clamping, which is why
                // an else-if is enough.
                if (selectionStartX < mBorderLeft) {
                    mMoveButtonStartPos = mBorderLeft;
                } else if (selectionEndX > selectionMaxX) {
                    mMoveButtonEndPos = selectionMaxX;
                }
                // The button runs from under the top band to the bottom of the view.
                mMoveButtonTop = mBorderTop + mScrollHeight;
                mMoveButtonBottom = getMeasuredHeight();
                canvas.drawRect(mMoveButtonStartPos, mMoveButtonTop, mMoveButtonEndPos, mMoveButtonBottom, (isMoveButtonFocused&&isFocusEnable)? mMoveSelectButtonFocusedPaint:mMoveSelectButtonPaint);
                // An edge line is drawn only for an edge that lies within the view.
                if (selectionStartX >= selectionMinX) {
                    canvas.drawLine(selectionStartX, mMoveButtonTop, selectionStartX, mMoveButtonBottom, mSelectionLinePaint);
                }
                if (selectionEndX <= selectionMaxX) {
                    canvas.drawLine(selectionEndX, mMoveButtonTop, selectionEndX, mMoveButtonBottom, mSelectionLinePaint);
                }
                // The grip needs the unclamped selection width to be at least 23 px.
                int markerWidth = selectionEndX - selectionStartX;
                if (markerWidth >= moveMarkerWidth) {
                    int moveMarkerTop = getMeasuredHeight() - mBorderBottom + moveMarkerYBorder;
                    int moveMarkerBottom = getMeasuredHeight() - moveMarkerYBorder;
                    // This centres the grip: with edges at 100 and 200, it starts at (300-23)/2 =
                    // 138. The groups then sit at 138, 143 and so on up to 158, each with lines at
                    // +0 and +1 and a shadow at +2, covering 138 to 160.
                    int moveMarkerX = (selectionEndX + selectionStartX - moveMarkerWidth) / 2;
                    for(int i = 0; i<moveMarkerWidth; i+=moveMarkerStep){
                        int x = moveMarkerX+i;
                        // Each grip line is clipped to the visible pixel range.
                        if (x >= selectionMinX && x < selectionMaxX) {
                            canvas.drawLine(x, moveMarkerTop, x, moveMarkerBottom, mVertlinePaint);
                        }
                        x = moveMarkerX+i+1;
                        if (x >= selectionMinX && x < selectionMaxX) {
                            canvas.drawLine(x, moveMarkerTop, x, moveMarkerBottom, mVertlinePaint);
                        }
                        x = moveMarkerX+i+2;
                        if (x >= selectionMinX && x < selectionMaxX) {
                            canvas.drawLine(x, moveMarkerTop, x, moveMarkerBottom, mVertlineShadowPaint);
                        }
                    }
                }
            } else {
                // Hiding the button here makes isPosOnMoveButton return false until a later draw
                // shows it again.
                isMoveButtonVisible = false;
            }
        }
    }

    /**
     * The vertical test spans the whole view height plus slop, not just the button's top edge.
     * With edges at 50 and 80 and slop 10, x must lie strictly between 40 and 90.
     */
    public boolean isPosOnMoveButton(float x, float y) {
        return isMoveButtonVisible && x > mMoveButtonStartPos - mMoveButtonDelta && x < mMoveButtonEndPos + mMoveButtonDelta &&
                y > 0 - mMoveButtonDelta && y < getMeasuredHeight() + mMoveButtonDelta;
    }

    /**
     * Maps a frame index over the whole clip, used for the top band.
     */
    private int framesToPixelsOnZoomline(int frames) {
        return (int) Math.round((double) (frames) * mWidth / maxFrames);
    }

    /**
     * Maps a frame count relative to the visible window of maxFrames*mZoom frames, used for the
     * zoomed view.
     */
    private int framesToPixels(int frames) {
        return (int) Math.round((double) (frames) * mWidth / (maxFrames * mZoom));
    }

    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    public void setCursorPos(int pos) {
        mCursorPos = pos;
    }

    public void setCursorMarkerEnabled(boolean enabled) {
        mShowCursor = enabled;
    }

    public void setShowSelection(boolean visible) {
        mShowSelection = visible;
        // Clearing visibility at once makes hit tests fail without waiting for a redraw.
        if (!visible) {
            isMoveButtonVisible = false;
        }
    }

    /**
     * Start, end, cursor, offset and maxFrames are in frames. Nothing is redrawn here; the values
     * take effect on the next onDraw.
     */
    public void SetParameters(int start, int end, int cursorPos, int offset, double zoom, int maxFrames, int sampleRate) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mCursorPos = cursorPos;
        mOffset = offset;
        mZoom = zoom;
        this.maxFrames = maxFrames;
        mSampleRate = sampleRate;
    }

    /**
     * Pixel insets used both by onMeasure for the desired height and by onDraw for placement.
     */
    public void setBorders(int left, int top, int right, int bottom) {
        mBorderLeft = left;
        mBorderTop = top;
        mBorderRight = right;
        mBorderBottom = bottom;
    }

    private void initTimeRuler(int width, int height) {
        // The ruler sits below the top band and the spacing, and the minus one makes its right and
        // bottom bounds inclusive.
        timeRuler.SetBounds(mBorderLeft,
                mBorderTop + mScrollHeight + mRulerSpacing,
                width - mBorderRight - 1,
                height - mBorderBottom - 1);
        double secStart = framesToSeconds(mOffset);
        // With sample rate 44100, offset 44100, maxFrames 441000 and zoom 0.5, the range runs from
        // 1.0 to 6.0 seconds.
        double secEnd = secStart + framesToSeconds((int) Math.round(maxFrames * mZoom));
        Log.i("Ruler", "Start " + secStart + " End " + secEnd);
        timeRuler.SetRange(secStart, secEnd);
        timeRuler.Update();
    }

    private double framesToSeconds(int frames) {
        return frames / (1.0 * mSampleRate);
    }

    /**
     * The desired height is the ruler's label height plus the band, spacing and borders, and the
     * width defaults to 100. EXACTLY takes the given size, AT_MOST caps the desired size, and
     * UNSPECIFIED keeps it.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = timeRuler.getHeight("0,0") + mBorderTop + mScrollHeight + mRulerSpacing + mBorderBottom;
        int width = 100;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, heightSize);
        }

        setMeasuredDimension(width, height);
    }
}
