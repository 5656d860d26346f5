/*
 * Shows an audio waveform, drawn by RenderWave, with start and end selection markers, a cursor
 * marker and per-channel buttons on top, and turns touches and pinches into WaveformListener
 * callbacks. The host pushes state in through setSoundFile, setParameters, setBorders, setChannel
 * and the marker setters; onDraw hands waveform rendering to RenderWave and then draws the buttons
 * and markers at computed heights. Each touch goes to the scale detector first, then the gesture
 * detector, then the raw down/move/up handling. The marker focused on ACTION_DOWN decides what
 * later moves report. The touch and pinch paths call mListener without a null check, so
 * setListener has to be called before the view receives input.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;
import java.util.ArrayList;

public class WaveformView extends View {
    private final String TAG = "Waveform";

    // Channel buttons
    float chButtonWidth, chButtonHeight;
    float textSize;
    int chButtonBackColor;
    int chButtonTextColor;
    int chButtonTextDisabledColor;
    /**
     * Reused across draws and rebuilt only when the number of buttons drawn changes, so ACTION_UP
     * hit-tests the buttons from the last draw.
     */
    private ArrayList<ChannelButton> mChannelButtons = new ArrayList<>(2);

    /**
     * Gates both the drawing of channel buttons and their hit-testing on ACTION_UP.
     */
    private boolean mChannelButtonsEnabled;

    /**
     * Start and end markers are drawn only while this is true; the value is also passed to
     * RenderWave.
     */
    private boolean mShowSelection;

    // Marker ids
    public final static int NOT_MARKER = 0;
    /**
     * Ids returned by getSender and passed to the listener's marker callbacks; NOT_MARKER (0)
     * means the touch hit no marker.
     */
    public final static int START_MARKER = 1;
    public final static int END_MARKER = 2;
    public final static int CURSOR_MARKER = 3;

    // Offsets between marker and touch position
    private float mDeltaStart, mDeltaEnd, mDeltaCursor;
    /**
     * Button labels when exactly two channels are shown, indexed by channel 0 or 1.
     */
    private static final String[] channal2Names = {"L", "R"};
    // Channel
    private int mChannel = -1;
    RenderWave mRenderWave;
    private Context context;
    // Listener
    private WaveformListener mListener;
    // Gesture detectors
    private GestureDetector mGestureDetector;
    /**
     * True between onScaleBegin and onScaleEnd, so onTouchEvent skips raw down/move/up handling
     * during a pinch.
     */
    private boolean mScaleInProgress = false;
    private ScaleGestureDetector mScaleGestureDetector;
    // Markers
    private RectMarker mCursorMarker;
    private Marker mStartMarker, mEndMarker;
    // Properties
    private boolean mIsNarrow;
    /**
     * Span and zoom as of the last zoom step sent to the listener; both are reset after each step,
     * so every waveformZoom call reports a change relative to the previous step.
     */
    private float mInitialScaleSpan;
    private double mInitalZoom;
    // Sound
    SoundFile mSoundFile;
    private float mDensity;
    /**
     * Number of buttons now held in mChannelButtons; it starts at 0, so the first
     * drawChannelButtons call always builds the list.
     */
    private int curChannels;
    private int mOffset;
    private int mStartScreenFrame, mEndScreenFrame, mCursorScreenFrame;
    private double mZoom;
    private boolean mShowCursor;
    private int mTopBorder, mBottomBorder, mRightBorder, mLeftBorder;

    /**
     * mDensity and context must be set before initMarkers and initChannelButtons, because both
     * read resources and the markers take the density.
     */
    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        this.context = context;
        mRenderWave = new RenderWave(context);
        // Init density
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDensity = metrics.density;
        initMarkers();

        // Init gesture listeners
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // A fling that ends over a marker returns false, so the raw handling in onTouchEvent
            // still runs; any other fling returns true, and onTouchEvent then unfocuses the
            // markers and returns.
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                int sender = getSender(e2);
                if (sender != NOT_MARKER)
                    return false;

                if (mListener != null)
                    mListener.waveformFling(vx);

                return true;
            }

            // A long press is reported only when it lands on a marker, and only if a listener is
            // set.
            public void onLongPress(MotionEvent e) {
                int sender = getSender(e);

                if (sender != NOT_MARKER && mListener != null)
                    mListener.markerLongPress(sender);
            }
        });
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScaleBegin(ScaleGestureDetector d) {
                mInitialScaleSpan = Math.abs(d.getCurrentSpanX());
                mInitalZoom = mZoom;
                mScaleInProgress = true;
                return true;
            }

            // Zoom steps fire only once the horizontal span has moved more than 40 px from the
            // base. Example: base 200, span now 250 gives 50 > 40, so waveformZoom(baseZoom,
            // focusX, 50) is called and the base becomes 250 and the current mZoom.
            public boolean onScale(ScaleGestureDetector d) {
                float fx = d.getFocusX();
                float spanNow = d.getCurrentSpanX();
                if (Math.abs(spanNow - mInitialScaleSpan) > 40) {
                    mListener.waveformZoom(mInitalZoom, fx, spanNow - mInitialScaleSpan);
                    // mZoom holds whatever the host last passed to setParameters, so the next step
                    // starts from the zoom the host applied.
                    mInitalZoom = mZoom;
                    mInitialScaleSpan = spanNow;
                }
                return true;
            }

            public void onScaleEnd(ScaleGestureDetector d) {
                mScaleInProgress = false;
                mListener.waveformZoomEnd();
            }
        });

        // With no sound file, onDraw draws nothing and getMaxFrame returns 0.
        mSoundFile = null;
        mOffset = 0;
        mStartScreenFrame = 0;
        mEndScreenFrame = 0;
        mCursorScreenFrame = 0;
        mZoom = 1.0;
        initChannelButtons();
    }

    /**
     * Stores the visible frame range, cursor, offset and zoom, and mirrors them into RenderWave,
     * which uses them to draw; the zoom stored here is also the base for pinch steps.
     */
    public void setParameters(int startScreenFrame, int endScreenFrame, int cursorScreenFrame, int offset,
                              double zoom) {
        mStartScreenFrame = startScreenFrame;
        mEndScreenFrame = endScreenFrame;
        mCursorScreenFrame = cursorScreenFrame;
        mOffset = offset;
        mZoom = zoom;

        mRenderWave.SetParameters(mStartScreenFrame, mEndScreenFrame, mCursorScreenFrame, mOffset, mZoom);
    }

    public void setChannelButtonsEnabled(boolean isEnabled) {
        mChannelButtonsEnabled = isEnabled;
    }

    public void setPlayScreenFrame(int screenFrame) {
        mRenderWave.setPlayScreenFrame(screenFrame);
    }

    public void setShowSelection(boolean isEnabled) {
        mShowSelection = isEnabled;
        mRenderWave.setShowSelection(mShowSelection);
    }

    /**
     * Button size and text size are 40 raw pixels, not scaled by density; only the corner value
     * passed when a button is created (10 * mDensity) scales.
     */
    private void initChannelButtons() {
        chButtonWidth = 40;
        chButtonHeight = chButtonWidth;
        textSize = chButtonWidth;

        // Colors
        chButtonBackColor = ContextCompat.getColor(context, R.color.sysGray);
        chButtonTextColor = ContextCompat.getColor(context, R.color.sysWhite);
        chButtonTextDisabledColor = ContextCompat.getColor(context, R.color.sysBlack);

    }

    /**
     * Reads mIsNarrow. Wide mode builds bitmap markers with normal and focused images; narrow mode
     * builds rectangle markers with bottom and top arrows and a delta of 10. The cursor is a
     * rectangle marker with arrows on both ends in either mode. Rebuilding drops earlier positions
     * and visibility, which setNarrowMode restores.
     */
    private void initMarkers() {
        if (!(mIsNarrow)) {
            mStartMarker = new SpriteMarker(BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.marker_left_normal),
                    BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.marker_left_focused), mDensity,
                    ContextCompat.getColor(context, R.color.WaveTimeCode));
            mEndMarker = new SpriteMarker(BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.marker_right_normal),
                    BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.marker_right_focused), mDensity,
                    ContextCompat.getColor(context, R.color.WaveTimeCode));
        } else {
            mStartMarker = new RectMarker(20, 40, 14, mDensity, ContextCompat.getColor(context,R.color.frequency_cursor2_focused),
                    ContextCompat.getColor(context,R.color.frequency_cursor2_circle), RectMarker.MarkerArrow.Bottom);
            mStartMarker.setDelta(10);
            mEndMarker = new RectMarker(20, 40, 14, mDensity, ContextCompat.getColor(context,R.color.frequency_cursor2_focused),
                    ContextCompat.getColor(context,R.color.frequency_cursor2_circle), RectMarker.MarkerArrow.Top);
            mEndMarker.setDelta(10);
        }
        mCursorMarker = new RectMarker(20, 40, 14, mDensity, ContextCompat.getColor(context,R.color.frequency_cursor_focused),
                ContextCompat.getColor(context,R.color.frequency_cursor_circle), RectMarker.MarkerArrow.Both);
    }

    /**
     * The scale detector sees every event, so it can track pinches even when the event is handled
     * later. The method always returns true, which keeps the rest of the gesture coming to this
     * view.
     */
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        // True when the gesture detector reports the event handled, as a fling away from the
        // markers does; focus is cleared so later moves don't drag a marker.
        if (mGestureDetector.onTouchEvent(event)) {
            unfocusAllMarkers();
            return true;
        }

        if (mScaleInProgress)
            return true;

        switch (event.getAction()) {
            // Records the gap between the hit marker's x and the finger so a drag keeps the grab
            // point. Example: marker at 300 and touch at 290 give a delta of 10; moving to 350
            // reports 360.
            case MotionEvent.ACTION_DOWN:
                Log.i("wave", "down x = " + event.getX());
                int sender = getSender(event);
                unfocusAllMarkers();
                switch (sender) {
                    case NOT_MARKER:
                        mListener.waveformTouchStart(event.getX());
                        break;
                    case START_MARKER:
                        mStartMarker.setFocused(true);
                        mListener.markerTouchStart(sender, mStartMarker.getX());
                        mDeltaStart = mStartMarker.getX() - event.getX();
                        break;
                    case END_MARKER:
                        mEndMarker.setFocused(true);
                        mListener.markerTouchStart(sender, mEndMarker.getX());
                        mDeltaEnd = mEndMarker.getX() - event.getX();
                        break;
                    case CURSOR_MARKER:
                        mCursorMarker.setFocused(true);
                        mListener.markerTouchStart(sender, mCursorMarker.getX());
                        mDeltaCursor = mCursorMarker.getX() - event.getX();
                        Log.i(TAG, "onTouchEvent: delta = " + mDeltaCursor + " mCursorMarker.getX() = " + mCursorMarker.getX());
                        break;
                }
                break;
            // Only the marker focused on ACTION_DOWN is moved. With none focused, the move is
            // forwarded as a waveform scroll.
            case MotionEvent.ACTION_MOVE:
                Log.i("wave", "move x = " + event.getX());
                if (mStartMarker.getFocused()) {
                    mListener.markerTouchMove(START_MARKER, event.getX() + mDeltaStart);
                } else if (mEndMarker.getFocused()) {
                    mListener.markerTouchMove(END_MARKER, event.getX() + mDeltaEnd);
                } else if (mCursorMarker.getFocused()) {
                    Log.i(TAG, "onTouchEvent: getX = " + event.getX() + " delta = " + mDeltaCursor);
                    mListener.markerTouchMove(CURSOR_MARKER, event.getX() + mDeltaCursor);
                } else {
                    // This is a scroll
                    mListener.waveformTouchMove(event.getX());
                }

                break;
            // The hit test uses the lift-off point, so markerTouchEnd fires only if the finger
            // lifts over a marker. A drag that ends off every marker and off every channel button
            // is reported as waveformTouchEnd.
            case MotionEvent.ACTION_UP:
                sender = getSender(event);
                unfocusAllMarkers();
                boolean handled = false;
                if (sender == NOT_MARKER) {
                    if (mChannelButtonsEnabled) {
                        for (ChannelButton cn : mChannelButtons) {
                            if (cn.isCollision(event.getX(), event.getY())) {
                                mListener.channelActionUp(cn.getChannel());
                                handled = true;
                                break;
                            }
                        }
                    }
                } else {
                    mListener.markerTouchEnd(sender);
                    handled = true;
                }

                if (!handled)
                    mListener.waveformTouchEnd();
                break;
        }
        return true;
    }

    /**
     * Clears focus on all three markers so that ACTION_MOVE treats the next motion as a scroll
     * until a marker is focused again.
     */
    private void unfocusAllMarkers() {
        mStartMarker.setFocused(false);
        mEndMarker.setFocused(false);
        mCursorMarker.setFocused(false);
    }

    /**
     * When markers overlap, start wins over end and end over cursor, so a cursor under a start
     * marker can't be grabbed there.
     */
    private int getSender(MotionEvent e) {
        if (mStartMarker.isCollision(e.getX(), e.getY())) {
            return START_MARKER;
        } else if (mEndMarker.isCollision(e.getX(), e.getY())) {
            return END_MARKER;
        } else if (mCursorMarker.isCollision(e.getX(), e.getY()))
            return CURSOR_MARKER;
        else {
            return NOT_MARKER;
        }
    }

    /**
     * Called only from onDraw after its null check, so mSoundFile is set here. Mono sound with no
     * channel selected gets no button.
     */
    private void drawChannelButtons(Canvas canvas) {

        if ((mSoundFile.getChannels() == 1) && (mChannel < 0))
            return;

        // One button when a single channel is selected, otherwise one per channel in the sound
        // file.
        int drawChalnels = (mChannel >= 0) ? 1 : mSoundFile.getChannels();// Use a single button when a channel is chosen
        float chButtonX, chButtonY;
        float chbWidth = getMeasuredWidth();
        float chbHeight = getMeasuredHeight() - mTopBorder - mBottomBorder;
        // Centred half a button width inside the right edge of the measured width.
        chButtonX = chbWidth - chButtonWidth / 2;

        float channel_separation = mRenderWave.getChannel_separation();
        String s;
        ChannelButton cb;

        // The list is cleared and rebuilt only when the button count changes; otherwise the
        // existing buttons get new positions and labels in place.
        boolean init = false;
        if (curChannels != drawChalnels) {
            curChannels = drawChalnels;
            mChannelButtons.clear();
            init = true;
        }

        if (curChannels != 1) {
            // Splits the height between the borders into equal lanes minus the gaps between them.
            // Example: 400 px, separation 10 and 2 channels give (400 - 10) / 2 = 195 px per lane.
            chbHeight = (float) ((chbHeight - ((curChannels - 1) * channel_separation)) / (1.0 * curChannels));
        }

        for (int i = 0; i < curChannels; i++) {
            if (mChannel < 0) {
                s = curChannels > 2 ? Integer.toString(i + 1) : channal2Names[i];
            } else {
                s = mSoundFile.getChannels() > 2 ? Integer.toString(mChannel) : channal2Names[mChannel];
            }
            // Each button sits 3/8 of its lane below the lane top. Continuing the example, channel
            // 0 is at top + 73.1 and channel 1 is at top + 205 + 73.1.
            chButtonY = (drawChalnels == 1) ? mTopBorder + (3 * chbHeight) / 8
                    : mTopBorder + (chbHeight + channel_separation) * i + (3 * chbHeight) / 8;
            int ch = (mChannel >= 0) ? mChannel : i;
            if (init) {
                cb = new ChannelButton(ch, chButtonX, chButtonY, chButtonWidth, chButtonHeight, 10 * mDensity,
                        chButtonBackColor, chButtonTextColor, chButtonTextDisabledColor,
                        s, textSize, (curChannels != 1) ? true : false);
                mChannelButtons.add(cb);
            } else {
                cb = mChannelButtons.get(i);
                cb.setProperties(ch, chButtonX, chButtonY, s);
            }

            // Enabled state comes from the sound file on every draw, so channel toggles show on
            // the next redraw.
            cb.setEnable(mSoundFile.isChannelEnabled(ch));
            cb.draw(canvas);

        }
    }

    /**
     * Without a listener, bIsResetDraw stays true. An IOException from RenderWave is printed and
     * the overlays are still drawn. Drawing order is waveform, channel buttons, selection markers,
     * cursor, then the waveformDraw callback.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSoundFile == null) {
            return;
        }

        boolean bIsResetDraw = true;
        try {
            if (mListener != null)
                bIsResetDraw = mListener.isResetDraw();

            mRenderWave.Draw(canvas, getMeasuredWidth(), getMeasuredHeight(), bIsResetDraw);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Draw channel buttons
        if (mChannelButtonsEnabled) {
            drawChannelButtons(canvas);
        }
        // Draw selection region
        if(mShowSelection) {
            if (!(mIsNarrow)) {
                // Wide mode insets markers by 4 dp from the top and bottom edges; at density 2
                // this is 8 px.
                int startXBias = (int) (4 * mDensity);
                int endXBias = (int) (4 * mDensity);

                setStartMarkerY(startXBias + getStartMarkerHeight() / 2);
                setEndMarkerY(getMeasuredHeight() - getEndMarkerHeight() / 2 - endXBias);
            } else {
                setStartMarkerY(getStartMarkerHeight() / 2);
                setEndMarkerY(getMeasuredHeight() - getEndMarkerHeight() / 2);

            }

            if (mStartMarker.isVisible())
                mStartMarker.draw(canvas);
            if (mEndMarker.isVisible())
                mEndMarker.draw(canvas);
        }
        if (mShowCursor && mCursorMarker.isVisible()) {
            // Centres the cursor in the area between the borders. Example: height 500, top 20 and
            // bottom 40 give (500 + 20 - 40) / 2 = 240, the midpoint of 20 to 460.
            setCursorMarkerY((getMeasuredHeight() + mTopBorder - mBottomBorder) / 2);
            mCursorMarker.draw(canvas);
        }

        if (mListener != null) {
            mListener.waveformDraw();
        }

    }

    /**
     * Does nothing if the mode is unchanged. Otherwise it captures each marker's x, millisecond
     * value and visibility, rebuilds the markers for the new mode, and puts those values back.
     */
    public void setNarrowMode(boolean isNarrow) {
        if (mIsNarrow == isNarrow)
            return;

        boolean visibleStart = mStartMarker.isVisible();
        boolean visibleEnd = mEndMarker.isVisible();
        boolean visibleCursor = mCursorMarker.isVisible();
        long startNbMs = mStartMarker.getX();
        long startMs = mStartMarker.getNbMs();
        long endNbMs = mEndMarker.getX();
        long endMs = mEndMarker.getNbMs();
        long cursorNbMs = mCursorMarker.getX();
        mIsNarrow = isNarrow;
        initMarkers();
        mStartMarker.setX(startNbMs, startMs);
        mEndMarker.setX(endNbMs, endMs);
        mCursorMarker.setX(cursorNbMs);
        mStartMarker.setVisible(visibleStart);
        mEndMarker.setVisible(visibleEnd);
        mCursorMarker.setVisible(visibleCursor);
    }

    public boolean hasSoundFile() {
        return mSoundFile != null;
    }

    public void setSoundFile(SoundFile soundFile) {
        mSoundFile = soundFile;
        mRenderWave.setSoundFile(mSoundFile);
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    /**
     * Returns 0 when no sound file is set, else the sound file's screen-frame count.
     */
    public int getMaxFrame() {
        if (mSoundFile == null)
            return 0;

        return mSoundFile.getScreenFrames();
    }

    public void setStartMarkerVisible(boolean visible) {
        mStartMarker.setVisible(visible);
    }

    public void setEndMarkerVisible(boolean visible) {
        mEndMarker.setVisible(visible);
    }

    public boolean isStartMarkerVisible() {
        return mStartMarker.isVisible();
    }

    public boolean isEndMarkerVisible() {
        return mEndMarker.isVisible();
    }

    public void setCursorMarkerVisible(boolean state) {
        Log.i(TAG, "setCursorMarkerVisible: state = " + state);
        mCursorMarker.setVisible(state);
    }

    public void setCursorMarkerEnabled(boolean isEnabled) {
        mShowCursor = isEnabled;
        mRenderWave.setCursorMarkerEnabled(mShowCursor);
    }

    /**
     * Sets the cursor marker's delta, the value that narrow mode sets to 10 for the start and end
     * markers.
     */
    public void setCursorDelta(int deltaPix) {
        mCursorMarker.setDelta(deltaPix);
    }

    public void setCursorMarkerX(int x) {
        mCursorMarker.setX(x);
    }

    public void setCursorMarkerY(int y) {
        mCursorMarker.setY(y);
    }

    public void setStartMarkerX(int offset, long msec) {
        mStartMarker.setX(offset, msec);
    }

    public void setStartMarkerY(int y) {
        mStartMarker.setY(y);
    }

    public void setEndMarkerX(int offset, long msec) {
        mEndMarker.setX(offset, msec);
    }

    public void setEndMarkerY(int y) {
        mEndMarker.setY(y);
    }

    public int getStartMarkerWidth() {
        return mStartMarker.getWidth();
    }

    public int getStartMarkerHeight() {
        return mStartMarker.getHeight();
    }

    public int getEndMarkerWidth() {
        return mEndMarker.getWidth();
    }

    public int getEndMarkerHeight() {
        return mEndMarker.getHeight();
    }

    /**
     * Forwarded to RenderWave; the top and bottom copies kept here drive the channel-button lanes
     * and the cursor height.
     */
    public void setBorders(int left, int top, int right, int bottom) {
        mRenderWave.setBorders(left, top, right, bottom);
        mTopBorder = top;
        mBottomBorder = bottom;
        mLeftBorder = left;
        mRightBorder = right;
    }

    /**
     * Negative shows all channels; this view and RenderWave both read the value.
     */
    public void setChannel(int channel) {
        mChannel = channel;
        mRenderWave.setChannel(mChannel);
    }

    public void setBorder(boolean state) {
        mRenderWave.setHasBorder(state);
    }

    public void setTicks(boolean ticks) {
        mRenderWave.setTicks(ticks);
    }

    public void setLogscale(boolean logscale) {
        mRenderWave.setLogscale(logscale);
    }

    /**
     * Falls back to 100 x 100 px: EXACTLY takes the given size, AT_MOST caps 100 at the limit, and
     * UNSPECIFIED keeps 100.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        int measuredWidth = 100, measuredHeight = 100;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY)
            measuredWidth = widthSize;
        else {
            if (widthMode == MeasureSpec.AT_MOST)
                measuredWidth = Math.min(measuredWidth, widthSize);
        }
        if (heightMode == MeasureSpec.EXACTLY)
            measuredHeight = heightSize;
        else {
            if (heightMode == MeasureSpec.AT_MOST)
                measuredHeight = Math.min(measuredHeight, heightSize);
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Positions are view x coordinates in pixels. Marker callbacks take the ids above, and
     * markerTouchMove gets the finger x plus the offset recorded on ACTION_DOWN.
     */
    public interface WaveformListener {
        boolean isResetDraw();

        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float x);

        void waveformDraw();

        /**
         * zoom is the base zoom of the step, focusPoint the pinch focus x, and scale the span
         * change in pixels since the previous step.
         */
        void waveformZoom(double zoom, float focusPoint, float scale);

        void waveformZoomEnd();

        void markerTouchStart(int marker, float pos);

        void markerTouchMove(int marker, float pos);

        void markerTouchEnd(int marker);

        void markerLongPress(int marker);

        /**
         * Receives the channel index of the button lifted over, which is the selected channel when
         * only one button is shown.
         */
        void channelActionUp(int channel);
    }
}
