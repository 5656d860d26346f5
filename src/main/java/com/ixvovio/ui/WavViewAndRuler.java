/*
 * Shows a sound file as a zoomable, scrollable waveform with a time ruler above it, and keeps the
 * two in step. Positions are held in screen frames: mOffset is the first visible frame, and mZoom
 * is the fraction of mMaxScreenFrame spread across mMaxPixelWidth pixels. Touch, marker, fling and
 * pinch callbacks from both child views become new offset, zoom, selection or cursor values.
 * updateDisplay then pushes these values to both children and invalidates them, and waveformDraw
 * keeps calling it while a fling, an offset goal or playback is still active. Most methods
 * dereference the sound file, so it must be set first.
 */
package com.ixvovio.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.ixvovio.App;
import com.ixvovio.R;
import com.ixvovio.helper.BundleContainer;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;

/**
 * Listens to both children, so gestures on either one arrive here; the ruler's start, move and
 * fling callbacks reuse the waveform handlers, so both surfaces pan the same way.
 */
public class WavViewAndRuler extends LinearLayout implements WaveformView.WaveformListener, MainTimeRuler.RulerListener{
    private final String TAG = "WaveViewAndRuler";
    private WaveformView mWaveformView;
    private MainTimeRuler mTimeRuler;
    /**
     * Offset the view eases towards. Each updateDisplay closes part of the gap to mOffset, and
     * waveformDraw keeps updating while the two differ.
     */
    private int mOffsetGoal;
    /**
     * Signed fling speed in screen frames; zero means no fling. Each update adds a third of it to
     * the offset and shrinks it according to the time elapsed.
     */
    private int mFlingVelocity;
    /**
     * Divisor from velocity to the offset step of one update; a velocity of 900 moves the view by
     * 300 frames.
     */
    public static final int FlingRate = 3;
    private boolean mShowSelection;
    /**
     * Selection bounds in screen frames. Drags clamp them to 0..mMaxScreenFrame, and
     * markerTouchMove keeps start at or before end; the Pub setters store whatever they are given.
     */
    private int mStartScreenPos;
    private int mEndScreenPos;
    private boolean mCursorMarkerEnabled;
    private boolean mCursorVisible;
    private int mCursorScreenPos;  // the cursor
    /**
     * First visible screen frame; trapOffset keeps it between 0 and mMaxScreenFrame minus the
     * visible span.
     */
    private int mOffset;
    /**
     * Fraction of mMaxScreenFrame visible at once: 1.0 shows everything, and smaller values zoom
     * in.
     */
    private double mZoom;
    /**
     * Deepest zoom allowed, recomputed from the pixel width by setScreenVariables and
     * updateMaxScreenFrames.
     */
    private double mMinZoom;
    private int mMaxScreenFrame;
    /**
     * Set when a pinch ends, so the next move re-anchors the drag at the current finger position
     * instead of jumping from the anchor taken before the pinch.
     */
    private boolean mScaleJustEnded;
    /**
     * Pixel margins; touch x values have mBorderLeft subtracted before conversion to frames, and
     * marker x values get it added back.
     */
    private int mBorderLeft;
    private int mBorderTop;
    private int mBorderRight;
    private int mBorderBottom;

    /**
     * Fling deceleration: the velocity loses this many frames per 50 ms elapsed.
     */
    private final int FlingSlowdown = 20;
    /**
     * Easing divisor: each update covers a fifth of the remaining distance to the offset goal.
     */
    private final int OffsetMoveSlowdown = 5;

    /**
     * Values captured at touch start, so each move is computed from the start of the gesture
     * rather than by summing per-move deltas.
     */
    private int mTouchInitialOffset;
    private int mTouchInitialStartPos;
    private int mTouchInitialEndPos;
    private int mTouchInitialCursor;
    private int mTouchStart;

    /**
     * True while a finger is down; it suspends fling and easing in updateDisplay and makes
     * setOffsetGoalNoUpdate ignore new goals.
     */
    private boolean mTouchDragging;
    /**
     * Last visibility sent to the waveform for each marker, so updateDisplay calls the setters
     * only on a change.
     */
    private boolean mStartVisible;
    private boolean mEndVisible;
    /**
     * Time the current touch started; a touch shorter than 200 ms counts as a tap.
     */
    private long mWaveformTouchStartMsec;
    /**
     * Drawable width in pixels; it stays -1 until first read, and updateDisplay reads it again
     * while it is not positive.
     */
    private int mMaxPixelWidth = -1;
    /**
     * Pending full-redraw request, handed to the waveform once through isResetDraw.
     */
    private boolean mResetDraw;

    /**
     * Time of the previous updateDisplay; the fling slowdown is scaled by the time since then.
     */
    private long lastUpdateTime;

    /**
     * True while the current drag moves the whole selection rather than panning the view.
     */
    boolean mMoveSelection = false;
    private SoundFile mSoundFile;
    // Listener
    private WavAndRulerListener mWavAndRulerListener;
    private Handler mHandler;

    /**
     * Callbacks to the owner. The position callbacks come only from the private setters, and only
     * when a value actually changes.
     */
    public interface WavAndRulerListener {
        boolean isPlaying();
        void onFirstDisplayUpdate();
        void onWavViewDisplayUpdate();
        void onShowSelectionChanged(boolean showSelection);
        void onZoomChanged(double zoom);
        void onOffsetChanged(int offset);
        void onCursorScreenPosChanged(int pos);
        void onStartScreenPosChanged(int pos);
        void onEndScreenPosChanged(int pos);
        void onStartMarkerLongPress();
        void onEndMarkerLongPress();
        void onShortTouch(int fileFrame);
        void onChannelActionUp(int channel);
    }

    public WavViewAndRuler(Context context) {
        super(context);
        init();
    }

    public WavViewAndRuler(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WavViewAndRuler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All constructors end here. The borders are still zero at this point, so setBorders must be
     * called to apply real margins.
     */
    private void init(){
        inflate(getContext(), R.layout.wavviewandruler, this);
        setFocusable(false);
        mWaveformView = (WaveformView)findViewById(R.id.waveform);
        mWaveformView.setListener(this);
        mWaveformView.setBorders(mBorderLeft, 0, mBorderRight, mBorderBottom + 10);
        mWaveformView.setStartMarkerVisible(true);
        mWaveformView.setEndMarkerVisible(true);
        mWaveformView.setCursorMarkerVisible(true);
        mStartVisible = true;
        mEndVisible = true;
        mCursorVisible = true;
        mTimeRuler = (MainTimeRuler)findViewById(R.id.timeruler);
        mTimeRuler.setBorders(mBorderLeft, mBorderTop + 10, mBorderRight, 20);
        mTimeRuler.setListener(this);
        // Handler() binds to the constructing thread's looper; resetAfterOrientationChange uses it
        // to defer work.
        mHandler = new Handler();
        mResetDraw = true;
        lastUpdateTime = System.currentTimeMillis();
    }
    /**
     * Only raises the flag; the waveform receives it on its next isResetDraw call.
     */
    public void resetDraw(){
        mResetDraw = true;
    }

    /**
     * A null file is passed on to the waveform but leaves mMaxScreenFrame at its previous value.
     */
    public void setSoundFile(SoundFile soundFile){
        mSoundFile = soundFile;
        mWaveformView.setSoundFile(mSoundFile);
        if (mSoundFile != null) {
            mMaxScreenFrame = mSoundFile.getMaxScreenFrame();
        }
    }

    public boolean hasSoundFile() {
        return (mSoundFile != null) ? true : false;
    }

    public void setPlayControlListener(WavAndRulerListener listener){
        mWavAndRulerListener = listener;
    }

    public void setChannelButtonsEnabled(boolean channelButtonsEnabled) {
        mWaveformView.setChannelButtonsEnabled(channelButtonsEnabled);
    }

    public void setCursorMarkerEnabled(boolean enabled){
        mCursorMarkerEnabled = enabled;
        mWaveformView.setCursorMarkerEnabled(enabled);
        mTimeRuler.setCursorMarkerEnabled(enabled);
    }

    public void setBorders(int left, int top, int right, int bottom){
        mBorderLeft = left;
        mBorderTop = top;
        mBorderRight = right;
        mBorderBottom = bottom;
        mTimeRuler.setBorders(mBorderLeft, mBorderTop + 10, mBorderRight, 20);
        mWaveformView.setBorders(mBorderLeft, 0, mBorderRight, mBorderBottom + 10);
    }


    /**
     * Exact comparison, true only at full zoom-out, for example after fitProject or after a zoom
     * clamped to 1.0.
     */
    public boolean isZoomMin() {
        return mZoom == 1.0;
    }

    /**
     * Compares with a freshly computed minimum, so it holds only while the width and file are the
     * same as when the zoom was clamped.
     */
    public boolean isZoomMax() {
        return mZoom == getMinZoom();
    }

    /**
     * Frames covered by half the width: width 1001, 100000 frames and zoom 0.5 give 500 pixels,
     * which is 25000 frames.
     */
    public int getHalfDisplayFrames(){
        return (pixelsToScreenFrames(mMaxPixelWidth/2));
    }

    /**
     * Restores a saved view state; mSoundFile must already be set because it is read here. Only
     * the offset is clamped, and setting the goal to the offset and the fling to zero leaves
     * nothing to animate. Values are stored directly, without the per-value change callbacks.
     */
    public void setSoundViewParams(SoundViewParams soundViewParams){
        if (soundViewParams != null) {
            mMaxScreenFrame = mSoundFile.getMaxScreenFrame();
            mZoom = soundViewParams.getZoom();
            mStartScreenPos = soundViewParams.getStartScreenPos();
            mEndScreenPos = soundViewParams.getEndScreenPos();
            mOffset = soundViewParams.getOffset();
            mOffset = trapOffset(mOffset);
            mOffsetGoal = mOffset;
            setPlayFileFrameNoUpdate(soundViewParams.getPlayFileFrame());
            mFlingVelocity = 0;
            setShowSelectionNoUpdate(soundViewParams.isShowSelection());
            updateDisplay();
        }
    }

    /**
     * Call after the file's frame count changes; the offset and selection are not re-clamped to
     * the new size.
     */
    public void updateMaxScreenFrames(){
        mMaxScreenFrame = mSoundFile.getMaxScreenFrame();
        mMinZoom = getMinZoom();
    }

    public int getMaxScreenFrame(){
        return mMaxScreenFrame;
    }

    /**
     * Largest offset that still fills the view: 100000 frames at zoom 0.25 give 100000 − 25000 =
     * 75000.
     */
    public int getMaxOffset(){
        return mMaxScreenFrame - (int)(mMaxScreenFrame * mZoom);
    }

    public int getMaxScreenWidth(){
        return pixelsToScreenFrames(mMaxPixelWidth);
    }

    /**
     * Rebuilds state from a saved bundle once the view is recreated; the bundle's sound file must
     * be non-null because it is read right away. Marker visibility flags start as true, and
     * updateDisplay hides any marker that turns out to be off screen.
     */
    public void resetAfterOrientationChange(final BundleContainer bc){
        mSoundFile = bc.getSoundFile();
        setSoundFile(mSoundFile);
        mMaxScreenFrame = mSoundFile.getMaxScreenFrame();
        mZoom = bc.getZoom();
        mStartScreenPos = bc.getStartScreenPos();
        mEndScreenPos = bc.getEndScreenPos();
        mOffset = bc.getOffset();
        mOffsetGoal = mOffset;
        setPlayFileFrameNoUpdate(bc.getPlayFileFrame());
        mFlingVelocity = 0;
        setShowSelectionNoUpdate(bc.isShowSelection());
        mStartVisible = true;
        mEndVisible = true;
        mCursorVisible = true;
        mCursorScreenPos = bc.getCursorPos();
        // Deferred so the view has been measured before the screen variables are read
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // The width is read first, so the redraw and the minimum zoom use measured pixels;
                // the owner hears about it only after the full redraw has been requested.
                setScreenVariables();
                updateDisplayWithDrawReset();
                if(mWavAndRulerListener != null){
                    mWavAndRulerListener.onFirstDisplayUpdate();
                }
            }
        }, 1);
    }

    /**
     * Turning a selection on collapses both bounds onto the frame at the view's centre. Those
     * changes reach the listener, but the show flag change does not.
     */
    public void resetShowSelectionPub(boolean showSelection){
        if(showSelection) {
            resetPositions();
        }
        setShowSelectionNoUpdate(showSelection);
        updateDisplay();
    }

    public void setShowSelectionPub(boolean showSelection){
        setShowSelectionNoUpdate(showSelection);
        updateDisplay();
    }

    /**
     * The listener is told after the redraw, even if the flag did not change.
     */
    private void setShowSelection(boolean showSelection){
        setShowSelectionPub(showSelection);
        if(mWavAndRulerListener != null){
            mWavAndRulerListener.onShowSelectionChanged(showSelection);
        }
    }

    /**
     * Both markers follow the flag here; updateDisplay may later hide either one again if it lies
     * off screen.
     */
    private void setShowSelectionNoUpdate(boolean showSelection){
        if(showSelection){
            mWaveformView.setStartMarkerVisible(true);
            mWaveformView.setEndMarkerVisible(true);
        }else{
            mWaveformView.setStartMarkerVisible(false);
            mWaveformView.setEndMarkerVisible(false);
        }
        mShowSelection = showSelection;
        mWaveformView.setShowSelection(mShowSelection);
        mTimeRuler.setShowSelection(mShowSelection);
    }

    /**
     * zoom clamps, re-centres and redraws when the value changes; the extra updateDisplay here
     * runs even when it does not.
     */
    public void setZoomPub(double zoom){
        zoom(zoom);
        updateDisplay();
    }

    /**
     * The private setters store a value and notify the listener only when it differs; the Pub
     * setters store and redraw without notifying.
     */
    private void setZoom(double zoom){
        if(mZoom != zoom){
            mZoom = zoom;
            if(mWavAndRulerListener != null){
                mWavAndRulerListener.onZoomChanged(zoom);
            }
        }
    }

    /**
     * Sets offset and goal together so easing does not pull the view back; the value is not
     * clamped.
     */
    public void setOffsetPub(int offset){
        mOffset = offset;
        mOffsetGoal = mOffset;
        updateDisplay();
    }

    private void setOffset(int offset){
        if(mOffset != offset){
            mOffset = offset;
            if(mWavAndRulerListener != null){
                mWavAndRulerListener.onOffsetChanged(offset);
            }
        }
    }

    public void setCursorPosPub(int pos){
        mCursorScreenPos = pos;
        updateDisplay();
    }

    private void setCursorScreenPos(int pos){
        if(mCursorScreenPos != pos){
            mCursorScreenPos = pos;
            if(mWavAndRulerListener != null){
                mWavAndRulerListener.onCursorScreenPosChanged(pos);
            }
        }
    }

    public void setStartScreenPosPub(int pos){
        mStartScreenPos = pos;
        updateDisplay();
    }

    private void setStartScreenPos(int pos){
        if(mStartScreenPos != pos){
            mStartScreenPos = pos;
            if(mWavAndRulerListener != null){
                mWavAndRulerListener.onStartScreenPosChanged(pos);
            }
        }
    }

    public void setEndScreenPosPub(int pos){
        mEndScreenPos = pos;
        updateDisplay();
    }

    public void setEndScreenPos(int pos){
        if(mEndScreenPos != pos){
            mEndScreenPos = pos;
            if(mWavAndRulerListener != null){
                mWavAndRulerListener.onEndScreenPosChanged(pos);
            }
        }
    }

    private void setPlayFileFrameNoUpdate(int fileFrame){
        setPlayFileFramePub(fileFrame);
    }

    /**
     * Neither this method nor setPlayFileFrameNoUpdate redraws. The waveform gets the position in
     * screen frames and the ruler in file frames, so mSoundFile must be set.
     */
    public void setPlayFileFramePub(int fileFrame){
        mWaveformView.setPlayScreenFrame(mSoundFile.fileFrameToScreenFrame(fileFrame));
        mTimeRuler.setPlayback(fileFrame);
    }

    public void setChannel(int channel){
        resetDraw();
        mWaveformView.setChannel(channel);
    }

    /**
     * Narrow mode turns ticks off; leaving narrow mode does not turn them back on here.
     */
    public void setNarrowMode(boolean narrowMode){
        if(narrowMode){
            mWaveformView.setTicks(false);
        }
        mWaveformView.setNarrowMode(narrowMode);
    }

    /**
     * With a selection shown, only the start moves to 0. Otherwise a new selection runs from 0 to
     * the last visible frame: offset 20000 and zoom 0.25 on 100000 frames give 0..45000.
     */
    public void selectToStart() {
        if (mShowSelection) {
            setStartScreenPos(0);
            updateDisplay();
        } else {
            setStartScreenPos(0);
            setEndScreenPos((int)(mOffset + mMaxScreenFrame*mZoom));
            setShowSelection(true);
        }
    }

    /**
     * Otherwise a new selection runs from the first visible frame to the end of the file.
     */
    public void selectToEnd() {
        if (mShowSelection) {
            setEndScreenPos(mMaxScreenFrame);
            updateDisplay();
        } else {
            setStartScreenPos(mOffset);
            setEndScreenPos(mMaxScreenFrame);
            setShowSelection(true);
        }
    }

    public void selectAll(){
        setStartScreenPos(0);
        setEndScreenPos(mMaxScreenFrame);
        setShowSelection(true);
    }

    /**
     * False when no selection is shown or when it already spans the whole file.
     */
    public boolean canFitSelection(){
        return (mShowSelection && (mStartScreenPos != 0 || mEndScreenPos != mSoundFile.getMaxScreenFrame())) ? true : false;
    }

    /**
     * Zooms so the selection fills the view and scrolls to its start. A selection narrower than
     * the deepest zoom allows is centred instead: with 100000 frames, min zoom 0.01 (1000 visible)
     * and selection 40000..40200, the padding is (1000 − 200) / 2 = 400 and the goal becomes
     * 39600. The offset is set straight to the goal, so nothing eases.
     */
    public void fitSelection(){
        if(canFitSelection()){
            double zoom = 1.0 * (mEndScreenPos - mStartScreenPos) / mMaxScreenFrame;
            int offset;
            if (zoom < mMinZoom) {
                setZoom(mMinZoom);
                offset = (int)((mMaxScreenFrame * mZoom - mEndScreenPos + mStartScreenPos) / 2.0);
                if (mStartScreenPos < offset) {
                    mOffsetGoal = 0;
                } else {
                    mOffsetGoal = trapOffset(mStartScreenPos - offset);
                }
            } else {
                setZoom(zoom);
                mOffsetGoal = mStartScreenPos;
            }
            setOffset(mOffsetGoal);
            updateDisplay();
        }
    }

    /**
     * Whole file visible from frame 0, reported to the listener and applied without easing.
     */
    public void fitProject() {
        setZoom(1.0);
        mOffsetGoal = 0;
        setOffset(mOffsetGoal);
        updateDisplay();
    }

    /**
     * Halves the visible span; zoomOut doubles it. Both are clamped in zoom.
     */
    public void zoomIn() {
        zoom(mZoom / 2.0);
    }

    public void zoomOut() {
        zoom(mZoom * 2.0);
    }

    /**
     * Clamps to mMinZoom..1.0 and keeps the centre frame fixed by moving the offset half the
     * change in visible frames. Example: 100000 frames, offset 0, zoom 1.0 to 0.5 gives 0 + 0.5 ×
     * 100000 / 2 = 25000, which shows 25000..75000. The offset is then kept between 0 and the last
     * full window.
     */
    private void zoom(double zoom){
        if (zoom > 1.0) {
            zoom = 1.0;
        }
        if (zoom < mMinZoom) {
            zoom = mMinZoom;
        }
        if (zoom == mZoom) {
            return;
        }
        int maxScreenFrame = mSoundFile.getMaxScreenFrame();
        int offset = (int)(mOffset + (mZoom - zoom) * maxScreenFrame / 2.0);
        if (offset + zoom * maxScreenFrame > maxScreenFrame) {
            offset = maxScreenFrame - (int)(zoom * maxScreenFrame);
        }
        if (offset < 0) {
            offset = 0;
        }
        mOffsetGoal = offset;
        setOffset(offset);
        setZoom(zoom);
        // The frame-per-pixel scale has changed, so the full-redraw flag is raised along with the
        // update.
        updateDisplayWithDrawReset();
    }

    @Override
    public void rulerTouchStart(float x) {
        // Same as on wav
        waveformTouchStart(x);
    }

    @Override
    public void rulerTouchMove(float x) {
        // Same as on wav
        waveformTouchMove(x);
    }

    /**
     * Ends a ruler drag. A tap under 200 ms (timed from waveformTouchStart) jumps to centre the
     * tapped point, reading x as a fraction of the file: x 0.5, zoom 0.2 and 100000 frames give
     * 50000 − 10000 = 40000.
     */
    @Override
    public void rulerTouchEnd(float x) {
        mTouchDragging = false;
        mOffsetGoal = mOffset;
        if (System.currentTimeMillis() - mWaveformTouchStartMsec < 200) {
            mOffsetGoal = trapOffset((int)(mMaxScreenFrame * x - mMaxScreenFrame * mZoom / 2.0));
            setOffset(mOffsetGoal);
            updateDisplay();
        }
    }

    @Override
    public void rulerFling(float velocity) {
        waveformFling(velocity);
    }

    /**
     * Refreshes width and minimum zoom, then requests another update, which invalidates the views
     * again, while the offset is easing, the owner reports playback or a fling remains.
     */
    @Override
    public void waveformDraw() {
        setScreenVariables();
        if (mOffsetGoal != mOffset)
            updateDisplay();
        else if (mWavAndRulerListener != null && mWavAndRulerListener.isPlaying())
            updateDisplay();
        else if (mFlingVelocity != 0)
            updateDisplay();
    }

    /**
     * The width excludes both borders, and the minimum zoom depends on it, so both are refreshed
     * together; before measuring, the measured width is 0.
     */
    private void setScreenVariables() {
        mMaxPixelWidth = mWaveformView.getMeasuredWidth() - mBorderLeft - mBorderRight;
        mMinZoom = getMinZoom();
        Log.i("WavView", "setScreenVariables: mMaxPixelWidth = " + mMaxPixelWidth);
    }

    private void clearTimeRulesFocus(){
        mTimeRuler.setMoveButtonFocused(false);
        mMoveSelection = false;
    }

    /**
     * Decides what the drag will do. The selection is moved only when fully zoomed out, a
     * selection is shown, the touch lies strictly inside it and it does not cover the whole file;
     * any other touch pans from the current offset. Starting a touch stops any fling.
     */
    @Override
    public void waveformTouchStart(float x) {
        Log.i("WaveViewAndRuler", "waveformTouchStart: ");
        mTouchStart = pixelsToScreenFrames(trapScreenPixel(Math.round(x - mBorderLeft)));
        if(mZoom != 1.0 || mShowSelection == false
                || mTouchStart <= mStartScreenPos || mTouchStart >= mEndScreenPos
                || (mStartScreenPos == 0 && mEndScreenPos == mMaxScreenFrame)){
            mMoveSelection = false;
            mTouchInitialOffset = mOffset;
            clearTimeRulesFocus();
        } else {
            mMoveSelection = true;
            mTouchInitialStartPos = mStartScreenPos;
            mTouchInitialEndPos = mEndScreenPos;
            mTimeRuler.setMoveButtonFocused(true);
        }
        mTouchDragging = true;
        mFlingVelocity = 0;
        mWaveformTouchStartMsec = System.currentTimeMillis();
    }

    /**
     * In move mode both bounds shift by the same frame delta but are clamped separately, so the
     * length shrinks at the file edges. When panning, the offset is the anchor offset plus the
     * frames moved leftward, so a rightward drag scrolls back; after a pinch both anchors are
     * taken again first.
     */
    @Override
    public void waveformTouchMove(float x) {
        Log.i("WaveViewAndRuler", "waveformTouchMove: ");
        if(mMoveSelection) {
            if (mScaleJustEnded) {
                mTouchStart = pixelsToScreenFrames(trapScreenPixel(Math.round(x - mBorderLeft)));
                mScaleJustEnded = false;
            }
            int offsetScreenFrames = pixelsToScreenFrames(Math.round(x - mBorderLeft)) - mTouchStart;
            int newStartPos = mTouchInitialStartPos + offsetScreenFrames;
            int newEndPos = mTouchInitialEndPos + offsetScreenFrames;
            setStartScreenPos(trapScreenFrame(newStartPos));
            setEndScreenPos(trapScreenFrame(newEndPos));
            updateDisplay();
        } else {
            clearTimeRulesFocus();
            int newOffset;
            if (mScaleJustEnded) {
                mTouchInitialOffset = mOffset;
                mTouchStart = pixelsToScreenFrames(trapScreenPixel(Math.round(x - mBorderLeft)));
                mScaleJustEnded = false;
            }
            newOffset = trapOffset(mTouchInitialOffset + mTouchStart -
                    pixelsToScreenFrames(trapScreenPixel(Math.round(x - mBorderLeft))));

            // Redraws only when the clamped offset really changed, so dragging past an edge does
            // nothing.
            if (newOffset != mOffset) {
                mOffsetGoal = newOffset;
                setOffset(mOffsetGoal);
                updateDisplay();
            }
        }
    }

    /**
     * Releases the drag and fixes the goal at the current offset. A tap under 200 ms restores the
     * bounds saved at touch start in move mode, then reports the tapped point to the listener as a
     * file frame. Exceptions are printed and dropped.
     */
    @Override
    public void waveformTouchEnd() {
        try{
            Log.i("WaveViewAndRuler", "waveformTouchEnd: ");
            mTouchDragging = false;
            mOffsetGoal = mOffset;
            clearTimeRulesFocus();
            if(System.currentTimeMillis() - mWaveformTouchStartMsec < 200){
                if(mMoveSelection){
                    setStartScreenPos(trapScreenFrame(mTouchInitialStartPos));
                    setEndScreenPos(trapScreenFrame(mTouchInitialEndPos));
                }
                if(mWavAndRulerListener != null && mSoundFile != null)
                    mWavAndRulerListener.onShortTouch(mSoundFile.screenFrameToFileFrameWithCorrection(mTouchStart + mOffset));
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Forces move mode regardless of zoom or touch position; later moves go through
     * waveformTouchMove with mMoveSelection already true.
     */
    @Override
    public void moveSelectionTouchStart(float x) {
        Log.i("WaveViewAndRuler", "moveSelectionTouchStart: ");
        mTouchStart = pixelsToScreenFrames(trapScreenPixel(Math.round(x - mBorderLeft)));
        mMoveSelection = true;
        mTouchInitialStartPos = mStartScreenPos;
        mTouchInitialEndPos = mEndScreenPos;
        mTouchDragging = true;
        mFlingVelocity = 0;
        updateDisplay();
    }

    @Override
    public void moveSelectionTouchMove(float x) {
        waveformTouchMove(x);
    }

    @Override
    public void moveSelectionTouchEnd() {
        Log.i("WaveViewAndRuler", "moveSelectionTouchEnd: ");
        clearTimeRulesFocus();

        mTouchDragging = false;
        mOffsetGoal = mOffset;
        updateDisplay();
    }

    /**
     * Ignored in move mode or at zoom 1.0, where the maximum offset is 0. The speed is negated, so
     * a positive vx lowers the offset, and scaled by the square root of zoom: vx 1000 at zoom 0.25
     * gives −500.
     */
    @Override
    public void waveformFling(float vx) {
        Log.i("WaveViewAndRuler", "waveformFling: ");
        if(mMoveSelection){
            clearTimeRulesFocus();
            return;
        }
        clearTimeRulesFocus();
        if (mZoom == 1.0) {
            return;
        }
        mTouchDragging = false;
        mOffsetGoal = mOffset;
        mFlingVelocity = (int)(-vx * Math.sqrt(mZoom));
        updateDisplay();
    }

    /**
     * Pinch zoom about x. The new zoom is scale times the share of visible frames left after
     * subtracting y in frames, then clamped. The frame under x is taken at the old zoom and again
     * at the new one, and the offset grows by the difference so that frame stays put: 500 pixels,
     * width 1001, 100000 frames, zoom 0.5 to 0.25 give 25000 − 12500 = 12500.
     */
    @Override
    public void waveformZoom(double scale, float x, float y) {
        Log.i("WaveViewAndRuler", "waveformZoom: ");
        double zoom;

        int maxScreenFrame = mSoundFile.getMaxScreenFrame();
        int originScreenFrames = pixelsToScreenFrames(Math.round(x - mBorderLeft));
        int logScreenFrames = pixelsToScreenFrames(Math.round(y));
        zoom = mZoom * maxScreenFrame;
        zoom = scale * (zoom - logScreenFrames) / zoom;
        if (zoom > 1.0) {
            zoom = 1.0;
        }
        if (zoom < mMinZoom) {
            zoom = mMinZoom;
        }
        if (zoom == mZoom) {
            return;
        }

        setZoom(zoom);
        int offset = mOffset + originScreenFrames - pixelsToScreenFrames(Math.round(x - mBorderLeft));
        if (offset + mZoom * maxScreenFrame > maxScreenFrame) {
            offset = maxScreenFrame - (int)(mZoom * maxScreenFrame);
        }
        if (offset < 0) {
            offset = 0;
        }
        mOffsetGoal = offset;
        setOffset(offset);
        updateDisplayWithDrawReset();
    }

    /**
     * Returns 1.0 without a file. Otherwise the result is width over screen frames in draw modes
     * other than 0, and a fifth of that in mode 0: 1000 pixels and 100000 frames give 0.01 or
     * 0.002.
     */
    public double getMinZoom(){
        if(mSoundFile == null)
            return 1.0;
        if (mSoundFile.getDrawMode() != 0) {
            return (1.0 * mMaxPixelWidth / mSoundFile.getScreenFrames());
        } else {
            return (0.2 * mMaxPixelWidth / mSoundFile.getScreenFrames());
        }
    }

    /**
     * Captures anchors for start, end and cursor alike, because marker is read only while moving;
     * x is not clamped here.
     */
    @Override
    public void markerTouchStart(int marker, float x) {
        Log.i("WaveViewAndRuler", "markerTouchStart: ");
        clearTimeRulesFocus();
        mTouchDragging = true;
        mTouchStart = pixelsToScreenFrames(Math.round(x - mBorderLeft));
        mTouchInitialStartPos = mStartScreenPos;
        mTouchInitialEndPos = mEndScreenPos;
        mTouchInitialCursor = mCursorScreenPos;
    }

    /**
     * Marker 1 is the start, 2 the end and any other value the cursor. Each one moves by the frame
     * distance from the touch start and is clamped to the file.
     */
    public void markerTouchMove(int marker, float x) {
        Log.i("WaveViewAndRuler", "markerTouchMove: ");
        int deltaTrap = pixelsToScreenFrames(Math.round(x - mBorderLeft)) - mTouchStart;
        Log.i("WavView", "markerTouchMove: delta = " + (pixelsToScreenFrames(Math.round(x - mBorderLeft)) - mTouchStart));
        Log.i("WavView", "markerTouchMove: delta trap = " + deltaTrap);

        if (marker == 1) {
            int len = mTouchInitialEndPos - mTouchInitialStartPos;
            setStartScreenPos(trapScreenFrame(mTouchInitialStartPos + deltaTrap));
            // With the hold option the end follows at the length captured at touch start, clamped,
            // so the range shrinks near the file end; without it the end is pushed only when the
            // start passes it.
            if (App.holdSelRangeOnStartMove) {
                setEndScreenPos(trapScreenFrame(mStartScreenPos + len));
            } else {
                if(mStartScreenPos > mEndScreenPos){
                    setEndScreenPos(mStartScreenPos);
                }
            }
        } else if (marker == 2) {
            setEndScreenPos(trapScreenFrame(mTouchInitialEndPos + deltaTrap));
            // If the end is dragged before the start, the hold option stops the end at the start;
            // otherwise the start is pulled back with it.
            if (mEndScreenPos < mStartScreenPos) {
                if (App.holdSelRangeOnStartMove) {
                    setEndScreenPos(mStartScreenPos);
                } else {
                    setStartScreenPos(mEndScreenPos);
                }
            }
        } else {
            Log.i("WavView", "markerTouchMove: maxFrame = " + mMaxScreenFrame + " max = " + mSoundFile.getMaxScreenFrame());
            Log.i("WavView", "markerTouchMove: pos = " + (mTouchInitialCursor + deltaTrap));
            Log.i("WavView", "markerTouchMove: pos = " + trapScreenFrame(mTouchInitialCursor + deltaTrap));
            setCursorScreenPos(trapScreenFrame(mTouchInitialCursor + deltaTrap));
        }
        updateDisplay();
    }

    /**
     * After release the view eases so the dragged marker sits at the centre.
     */
    public void markerTouchEnd(int marker) {
        Log.i("WaveViewAndRuler", "markerTouchEnd: ");
        clearTimeRulesFocus();
        mTouchDragging = false;

        if (marker == 1) {
            setOffsetGoalStart();
        } else if (marker == 2) {
            setOffsetGoalEnd();
        } else {
            setOffsetGoalCursor();
        }
    }

    /**
     * Long presses on the cursor, or any marker other than 1 or 2, are not reported.
     */
    public void markerLongPress(int marker) {
        clearTimeRulesFocus();
        if (marker == 1) {
            if(mWavAndRulerListener != null)
                mWavAndRulerListener.onStartMarkerLongPress();
        } else if (marker == 2) {
            if(mWavAndRulerListener != null)
                mWavAndRulerListener.onEndMarkerLongPress();
        }
    }

    /**
     * Read-and-clear: each reset request is reported once.
     */
    @Override
    public boolean isResetDraw() {
        boolean reset = mResetDraw;
        mResetDraw = false;
        return reset;
    }

    @Override
    public void waveformZoomEnd() {
        mScaleJustEnded = true;
    }

    @Override
    public void channelActionUp(int channel) {
        if(mWavAndRulerListener != null)
            mWavAndRulerListener.onChannelActionUp(channel);
    }

    /**
     * Maps a pixel distance to frames at the current zoom, dividing by width minus one so the last
     * pixel lands on the last visible frame: 500 pixels, width 1001, 100000 frames, zoom 0.5 give
     * 25000. Returns 0 without a file or when the width is 0.
     */
    public int pixelsToScreenFrames(int pixels) {
        if (mMaxPixelWidth == 0 || mSoundFile == null) {
            return 0;
        } else {
            int dx = (int)Math.round(1.0 * pixels * mSoundFile.getMaxScreenFrame() * mZoom / (mMaxPixelWidth - 1));
            return dx;
        }
    }

    /**
     * Inverse of pixelsToScreenFrames: 25000 frames at the same settings give back 500 pixels.
     */
    public int framesToPixels(int frames) {
        if (mSoundFile == null) {
            return 0;
        } else {
            int dx = (int)Math.round(1.0 * frames * (mMaxPixelWidth - 1) / (mSoundFile.getMaxScreenFrame()*mZoom));
            return dx;
        }
    }

    /**
     * At 44100 Hz, 22050 frames come to 0.5 s.
     */
    private double fileFramesToSeconds(int gFrames){
        if (mSoundFile == null) {
            return 0;
        }
        return (gFrames / (1.0 * mSoundFile.getSampleRate()));
    }

    /**
     * Converts a screen frame to a file frame, then to whole milliseconds (truncated): 22050 file
     * frames at 44100 Hz give 500.
     */
    private int frameToMillisec(int picTimeRulerFrame){
        if (mSoundFile == null) {
            return 0;
        }
        return (int)(fileFramesToSeconds(mSoundFile.screenFrameToFileFrameWithCorrection(picTimeRulerFrame)) * 1000);
    }

    public void updateDisplayWithDrawReset(){
        resetDraw();
        updateDisplay();
    }

    /**
     * Advances any fling or easing by one step, pushes positions to both children, hides markers
     * that fall outside the width and invalidates both views. It is synchronized and logs the
     * caller's stack on every call.
     */
    public synchronized void updateDisplay() {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        Log.d("WavViewAndRuler", Helper.buildStackTraceString(stackTraceElements));

        int dx;

        if(mMaxPixelWidth <= 0)
            setScreenVariables();
        if(mWavAndRulerListener != null){
            mWavAndRulerListener.onWavViewDisplayUpdate();
        }

        int lastOffset;
        int lastDelta;
        int lastFrames = 0;

        long elapsedMsec = System.currentTimeMillis() - lastUpdateTime;
        // No automatic scrolling while a finger is down; the touch handlers set the offset
        // directly.
        if (!mTouchDragging) {
            if (mFlingVelocity != 0) {
                // Slow the fling down in proportion to the time since the last update
                lastFrames = (int)((elapsedMsec * FlingSlowdown) / 50);
                // Example: 25 ms since the last update gives 25 × 20 / 50 = 10, so a velocity of
                // 900 moves the offset by 300 and drops to 890.
                lastDelta = mFlingVelocity / FlingRate;
                if (mFlingVelocity > lastFrames) {
                    mFlingVelocity -= lastFrames;
                } else if (mFlingVelocity < -lastFrames) {
                    mFlingVelocity += lastFrames;
                } else {
                    mFlingVelocity = 0;
                }

                lastOffset = mOffset + lastDelta;

                // Hitting either end of the file stops the fling.
                if (lastOffset > mMaxScreenFrame - (int)(mMaxScreenFrame*mZoom)) {
                    lastOffset = mMaxScreenFrame - (int)(mMaxScreenFrame*mZoom);
                    mFlingVelocity = 0;
                }
                if (lastOffset < 0) {
                    lastOffset = 0;
                    mFlingVelocity = 0;
                }
                // The goal follows the fling so easing does not pull the view back once the fling
                // stops.
                mOffsetGoal = lastOffset;
                setOffset(lastOffset);
            } else {
                // Move the offset gradually towards the goal
                dx = mOffsetGoal - mOffset;
                // The step is a fifth of the gap above 5 frames, and 1 frame otherwise: a gap of
                // 100 moves 20 and leaves 80; a gap of 3 moves 1.
                if (dx > OffsetMoveSlowdown)
                    dx = dx / OffsetMoveSlowdown;
                else if (dx > 0)
                    dx = 1;
                else if (dx < -OffsetMoveSlowdown)
                    dx = dx / OffsetMoveSlowdown;
                else if (dx < 0)
                    dx = -1;
                else
                    dx = 0;

                setOffset(mOffset + dx);
            }
        }
        // The waveform takes screen frames; the ruler below takes the same positions as file
        // frames.
        mWaveformView.setParameters(
                mStartScreenPos,
                mEndScreenPos,
                mCursorScreenPos,
                mOffset,
                mZoom);

        if (mSoundFile != null) {
            mTimeRuler.SetParameters(
                    mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos),
                    mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos),
                    mSoundFile.screenFrameToFileFrameWithCorrection(mCursorScreenPos),
                    mSoundFile.screenFrameToFileFrameWithCorrection(mOffset),
                    mZoom, mSoundFile.getFileFrames(), mSoundFile.getSampleRate());
        }

        // Pixels relative to the left border; they go negative or beyond the width when a marker
        // is scrolled out of view.
        int startX = framesToPixels(mStartScreenPos - mOffset);		//  screen position of the starting marker
        int endX = framesToPixels(mEndScreenPos - mOffset);
        // Visibility is recomputed only while a selection is shown; otherwise
        // setShowSelectionNoUpdate has already hidden both markers.
        if(mShowSelection){
            if (startX < 0 || startX > mMaxPixelWidth) {
                if (mStartVisible) {
                    mStartVisible = false;
                    mWaveformView.setStartMarkerVisible(false);
                }
            } else {
                if (!mStartVisible) {
                    mStartVisible = true;
                    mWaveformView.setStartMarkerVisible(true);
                }
            }

            if (endX < 0 || endX > mMaxPixelWidth) {
                if (mEndVisible) {
                    mEndVisible = false;
                    mWaveformView.setEndMarkerVisible(false);
                }
            } else {
                if (!mEndVisible) {
                    mEndVisible = true;
                    mWaveformView.setEndMarkerVisible(true);
                }
            }
        }
        // Positions are sent even for hidden markers, with the border added back.
        if (mSoundFile != null) {
            mWaveformView.setStartMarkerX(startX + mBorderLeft, mSoundFile.screenFrameToTime(mStartScreenPos));
            mWaveformView.setEndMarkerX(endX + mBorderLeft, mSoundFile.screenFrameToTime(mEndScreenPos));
        }

        int cursorX = framesToPixels(mCursorScreenPos - mOffset);
        // Cursor visibility is tracked only while the cursor marker is enabled, but its position
        // is always sent.
        if (mCursorMarkerEnabled) {
            if (cursorX < 0 || cursorX > mMaxPixelWidth) {
                if (mCursorVisible) {
                    mCursorVisible = false;
                    mWaveformView.setCursorMarkerVisible(false);
                }
            } else {
                if (!mCursorVisible) {
                    mCursorVisible = true;
                    mWaveformView.setCursorMarkerVisible(true);
                }
            }
        }
        mWaveformView.setCursorMarkerX(cursorX + mBorderLeft);

        mWaveformView.invalidate();

        mTimeRuler.invalidate();

        // Recorded last, so the next fling step measures the time from this update.
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Puts both bounds on the frame at the view's centre, notifying the listener of each change.
     */
    private void resetPositions() {
        setStartScreenPos(pixelsToScreenFrames(mMaxPixelWidth / 2) + mOffset);
        setEndScreenPos(mStartScreenPos);
    }

    /**
     * Example: 100000 frames at zoom 0.25 limit the offset to 0..75000.
     */
    private int trapOffset(int offset){
        int max = mMaxScreenFrame - (int)(mMaxScreenFrame * mZoom);
        if (offset < 0) {
            offset = 0;
        } else if (offset > max) {
            offset = max;
        }
        return offset;
    }

    /**
     * Keeps a frame within 0..mMaxScreenFrame inclusive.
     */
    private int trapScreenFrame(int screenFrame) {
        if (screenFrame < 0) {
            screenFrame = 0;
        } else if (screenFrame > mMaxScreenFrame) {
            screenFrame = mMaxScreenFrame;
        }
        return screenFrame;
    }

    /**
     * Keeps a pixel within 0..width−1.
     */
    private int trapScreenPixel(int x) {
        if (x < 0) {
            x = 0;
        } else if (x > mMaxPixelWidth - 1) {
            x = mMaxPixelWidth - 1;
        }
        return x;
    }

    /**
     * A goal that centres the start marker: start 60000 with 25000 frames per half-width gives
     * 35000, which setOffsetGoalNoUpdate then clamps.
     */
    public void setOffsetGoalStart() {
        setOffsetGoal(mStartScreenPos - pixelsToScreenFrames(mMaxPixelWidth/2));
    }

    public void setOffsetGoalEnd() {
        setOffsetGoal(mEndScreenPos - pixelsToScreenFrames(mMaxPixelWidth/2));
    }

    public void setOffsetGoalCursor() {
        setOffsetGoal(mCursorScreenPos - pixelsToScreenFrames(mMaxPixelWidth/2));
    }

    /**
     * Centres the given frame instead of a marker.
     */
    public void setOffsetGoalPub(int offset){
        setOffsetGoal(offset - pixelsToScreenFrames(mMaxPixelWidth/2));
    }

    public void setOffsetGoal(int offset) {
        setOffsetGoalNoUpdate(offset);
        updateDisplay();
    }

    /**
     * Ignored while a finger is down, so the drag keeps control; otherwise the goal is clamped and
     * left for updateDisplay to ease towards.
     */
    public void setOffsetGoalNoUpdate(int offset) {

        if (mTouchDragging) {
            return;
        }

        mOffsetGoal = trapOffset(offset);
    }
}
