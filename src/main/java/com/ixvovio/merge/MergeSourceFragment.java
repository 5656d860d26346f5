/*
 * Shows the second sound file of EditActivity as a waveform, and lets the user select a region by
 * dragging markers or by typing a start time and either an end time or a duration, zoom the view
 * and play audio. The waveform view reports marker, zoom, offset and display-update events back
 * through listener callbacks, and the fragment mirrors them into its fields and time fields.
 * Selection, offset, zoom, play frame and time mode use the same bundle keys for the arguments
 * from newInstance and for saved state, so both paths restore through setDataFromBundle. Playback
 * copies the frame range into blocks and plays them on a PlayThread, while display updates poll
 * the audio track's head to move the cursor and detect the end. The volatile mIsPlaying flag is
 * shared between the UI thread and the play thread.
 */
package com.ixvovio.merge;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.helper.BundleContainer;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.AntonIcons;
import com.ixvovio.ui.EditTextTime;
import com.ixvovio.ui.ImageButtonWithInactive;
import com.ixvovio.ui.WavViewAndRuler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Requires its host activity to be an EditActivity, because onCreateView casts to it to fetch the
 * second sound file; with no such file it creates no view.
 */
public class MergeSourceFragment extends Fragment
        implements INeedStop, View.OnClickListener, WavViewAndRuler.WavAndRulerListener,
        EditTextTime.TextTimeFocusChangeListener, AdapterView.OnItemSelectedListener,
        EditTextTime.EditorActionListener {

    /**
     * The int values double as the spinner positions: transferDataToWindow selects item
     * getValue(), and onItemSelected maps position 0 and 1 back to these constants.
     */
    private enum TimeMode {
        EndTime(0),    // default
        Duration(1);

        private final int value;

        TimeMode(int value) {
            this.value = value;
        }

        /**
         * Returns null for any value other than 0 or 1, which is why onCreateView falls back to
         * EndTime when the mode is still null.
         */
        public static TimeMode fromValue(int value) {
            for (TimeMode timeMode : TimeMode.values()) {
                if (timeMode.getValue() == value) {
                    return timeMode;
                }
            }

            return null;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Set to whichever time field last gained focus; it is only written in onFocusChange.
     */
    private View lastFocused;
    /**
     * Volatile because the play thread and the sound file's play listener read it while the UI
     * thread clears it in handlePause and handleStopPlay.
     */
    private volatile boolean mIsPlaying;
    private SoundFile mSoundFile;
    private int mOffset;
    private double mZoom;
    /**
     * Selection bounds in screen frames, converted to file frames with
     * screenFrameToFileFrameWithCorrection before playback and to milliseconds for the time
     * fields.
     */
    private int mStartScreenPos;
    private int mEndScreenPos;
    /**
     * Current cursor position in file frames, pushed to the waveform view by setPlayFileFrame.
     */
    private int mPlayFileFrame;
    /**
     * File frame playback began at; the playback head position is added to it to get the current
     * frame.
     */
    private int mPlayStartFileFrame;
    private int mPlayEndFrame;
    private Handler mHandler;
    /**
     * Counts consecutive display updates during playback in which the play frame did not move;
     * past 500 playback is stopped.
     */
    private int playHoldCount;
    private WavViewAndRuler mWavViewAndRuler;
    private ImageButton ibnPlay;
    private ImageButton ibnPrevious;
    private ImageButton ibnNext;
    private ImageButtonWithInactive ibnZoomIn;
    private ImageButtonWithInactive ibnZoomOut;
    private ImageButtonWithInactive ibnZoomSel;
    private ImageButtonWithInactive ibnZoomFit;
    private Activity mActivity;
    private EditTextTime etStartTime;
    private EditTextTime etSecondTime;
    private TextView mInfo;
    private Spinner spSecondTime;
    private TimeMode mCurTimeMode;
    /**
     * While true, onFocusChange ignores focus loss, so programmatic updates of the time fields do
     * not write back into the selection and the handler cannot re-enter itself.
     */
    private boolean mBlockChanges;
    private final String TAG = "MergeSource";

    /**
     * Tells the sound file whether playback should go on.
     */
    final SoundFile.SoundFilePlayListener playListener = new SoundFile.SoundFilePlayListener() {

        public boolean reportBufferUpdate() {
            return mIsPlaying;
        }
    };

    /**
     * Builds the initial state: no offset, zoom 1.0, cursor at frame 0, EndTime mode, and the
     * given selection in screen frames.
     */
    public static MergeSourceFragment newInstance(int startScreenPos, int endScreenPos) {
        MergeSourceFragment fragment = new MergeSourceFragment();
        Bundle args = new Bundle();

        args.putInt("mOffset", 0);
        args.putDouble("mZoom", 1.0);
        args.putInt("mStartScreenPos", startScreenPos);
        args.putInt("mEndScreenPos", endScreenPos);
        args.putInt("mPlayFileFrame", 0);
        args.putInt("mCurTimeMode", TimeMode.EndTime.getValue());

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState: mZoom = " + mZoom);

        outState.putInt("mOffset", mOffset);
        outState.putDouble("mZoom", mZoom);
        outState.putInt("mStartScreenPos", mStartScreenPos);
        outState.putInt("mEndScreenPos", mEndScreenPos);
        outState.putInt("mPlayFileFrame", mPlayFileFrame);
        // Stores the mode as its int value; setDataFromBundle turns it back with fromValue.
        outState.putInt("mCurTimeMode", mCurTimeMode.getValue());
    }

    private void setDataFromBundle(Bundle bundle) {
        mOffset = bundle.getInt("mOffset");
        mZoom = bundle.getDouble("mZoom");
        mStartScreenPos = bundle.getInt("mStartScreenPos");
        mEndScreenPos = bundle.getInt("mEndScreenPos");
        mPlayFileFrame = bundle.getInt("mPlayFileFrame");
        // A bundle without the mode key yields EndTime.
        mCurTimeMode = TimeMode.fromValue(bundle.getInt("mCurTimeMode", TimeMode.EndTime.getValue()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "OnCreateFragment");

        // Saved state wins over the arguments, so after recreation the fragment resumes with the
        // current zoom and selection rather than the ones it was created with.
        if (savedInstanceState != null) {
            Log.i(TAG, "onCreate: mZoom = " + mZoom);
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "OnCreateView");

        Log.i(TAG, "onCreateView: mZoom = " + mZoom);

        // Returning null leaves the fragment without a view when it is not attached or the
        // activity has no second sound file.
        if (getActivity() == null) {
            return null;
        }
        mActivity = getActivity();

        mSoundFile = ((EditActivity)getActivity()).getSecondSoundFile();
        if (mSoundFile == null) {
            return null;
        }
        // The audio track is prepared and the listener installed before any view exists, so onPlay
        // can rely on getAudioTrack and on playListener.
        mSoundFile.initAudioTrack();
        mSoundFile.setPlayListener(playListener);
        View rootView = inflater.inflate(R.layout.merge_source_fragment, null);

        mWavViewAndRuler = rootView.findViewById(R.id.wavview_and_ruler);
        mWavViewAndRuler.setPlayControlListener(this);
        mWavViewAndRuler.setSoundFile(mSoundFile);
        mWavViewAndRuler.setNarrowMode(true);
        mWavViewAndRuler.setBorders(15, 0, 15, 0);

        ibnPlay = rootView.findViewById(R.id.ibnMainPlay);
        ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
        ibnPlay.setOnClickListener(this);
        ibnPrevious = rootView.findViewById(R.id.ibnMainPrevious);
        ibnPrevious.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_backward));
        ibnPrevious.setOnClickListener(this);
        ibnNext = rootView.findViewById(R.id.ibnMainNext);
        ibnNext.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_forward));
        ibnNext.setOnClickListener(this);

        ibnZoomIn = rootView.findViewById(R.id.ibnMainZoomIn);
        ibnZoomIn.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_plus));
        ibnZoomIn.setOnClickListener(this);
        ibnZoomOut = rootView.findViewById(R.id.ibnMainZoomOut);
        ibnZoomOut.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_minus));
        ibnZoomOut.setOnClickListener(this);
        ibnZoomSel = rootView.findViewById(R.id.ibnMainZoomSel);
        ibnZoomSel.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_show_selected));
        ibnZoomSel.setOnClickListener(this);
        ibnZoomFit = rootView.findViewById(R.id.ibnMainZoomFit);
        ibnZoomFit.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_show_all));
        ibnZoomFit.setOnClickListener(this);

        etStartTime = rootView.findViewById(R.id.etSelectionStart);
        etStartTime.setFocusChangedListener(this);
        etStartTime.setEditorActionListener(this);

        etSecondTime = rootView.findViewById(R.id.etSelectionEnd);
        etSecondTime.setFocusChangedListener(this);
        etSecondTime.setEditorActionListener(this);

        mInfo = rootView.findViewById(R.id.info);

        String[] secondSelection = getResources().getStringArray(R.array.merge_time_array);
        List<String> selection = new ArrayList<>();
        Collections.addAll(selection, secondSelection);

        spSecondTime = rootView.findViewById(R.id.spSecondTime);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item,
                selection);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSecondTime.setAdapter(dataAdapter);
        spSecondTime.setOnItemSelectedListener(this);

        // Covers a mode that fromValue could not resolve, so later comparisons and getValue calls
        // have a mode.
        if (mCurTimeMode == null) {
            mCurTimeMode = TimeMode.EndTime;
        }

        // Each new view starts stopped; playback state is not part of the saved bundle.
        mIsPlaying = false;
        mHandler = new Handler();

        // The first post applies the restored state to the view; the nested post runs after that
        // and raises the zoom to the view's minimum. For example, a zoom of 1.0 from newInstance
        // with getMinZoom returning 2.5 is set to 2.5 before the zoom buttons are refreshed.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                transferDataToWindow();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        double minZoom = mWavViewAndRuler.getMinZoom();
                        Log.i(TAG, "onCreate: zoom = " + mZoom + " minZoom = " + minZoom);
                        if (mZoom < minZoom) {
                            mZoom = minZoom;
                            mWavViewAndRuler.setZoomPub(mZoom);
                        }
                        invalidateOptionsMenu();
                    }
                }, 10);
            }
        }, 10);

        return rootView;
    }

    /**
     * Shows the file name followed by the helper's description of the sound file; skipped when the
     * fragment is detached.
     */
    private void UpdateFileInfo() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            String lengthStr = mSoundFile.getOriginalFile().getName() + " - " +
                    Helper.getFileDescription(activity, mSoundFile);
            mInfo.setText(lengthStr);
        }
    }

    private Drawable getIconFontDrawable(IIcon iIcon) {
        return new IconicsDrawable(getActivity()).icon(iIcon).color(Color.LTGRAY).sizeDp(24);
    }

    /**
     * Pushes the fields into the waveform view, spinner and time fields in one go, with
     * mBlockChanges raised so the text changes are not read back as user edits.
     */
    private void transferDataToWindow() {
        mBlockChanges = true;

        mWavViewAndRuler.resetAfterOrientationChange(
                new BundleContainer(mSoundFile, mStartScreenPos, mEndScreenPos, mOffset, mZoom, true, mPlayFileFrame, 0));

        // Selection without animation; if onItemSelected fires it finds the same mode and changes
        // nothing.
        spSecondTime.setSelection(mCurTimeMode.getValue(), false);
        setStartSelectionText();
        setSecondSelectionText();

        UpdateFileInfo();

        mBlockChanges = false;
    }

    /**
     * Greys out zoom buttons that would have no effect; fit-to-project uses the same condition as
     * zoom out, since both are pointless once the view is at minimum zoom.
     */
    private void invalidateOptionsMenu() {
        boolean zoomInEnabled = !mWavViewAndRuler.isZoomMax();
        ibnZoomIn.setStateActive(zoomInEnabled);
        boolean zoomOutEnabled = !mWavViewAndRuler.isZoomMin();
        ibnZoomOut.setStateActive(zoomOutEnabled);

        boolean canFitSelection = mWavViewAndRuler.canFitSelection();
        ibnZoomSel.setStateActive(canFitSelection);

        boolean fitEnabled = !mWavViewAndRuler.isZoomMin();
        ibnZoomFit.setStateActive(fitEnabled);
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.ibnMainPlay:
            onPlay();
            break;
        case R.id.ibnMainPrevious:
            onStartPlayPos();
            break;
        case R.id.ibnMainNext:
            onEndPlayPos();
            break;
        case R.id.ibnMainZoomIn:
            mWavViewAndRuler.zoomIn();
            break;
        case R.id.ibnMainZoomOut:
            mWavViewAndRuler.zoomOut();
            break;
        case R.id.ibnMainZoomSel:
            mWavViewAndRuler.fitSelection();
            break;
        case R.id.ibnMainZoomFit:
            mWavViewAndRuler.fitProject();
            break;
        }
    }

    /**
     * Toggles playback: a second press pauses. Synchronized with handlePause and handleStopPlay so
     * start and stop do not interleave.
     */
    public synchronized void onPlay() {
        if (mIsPlaying) {
            handlePause();
            return;
        }
        if (mSoundFile.getAudioTrack() == null) {
            return;
        }

        final int bytewidth = mSoundFile.getBytewidth();
        // Playback is only attempted for a byte width between 0 and 4 inclusive.
        if (bytewidth < 0 || bytewidth > 4) {
            return;
        }

        mPlayStartFileFrame = mPlayFileFrame;
        int start = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
        int end = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);

        // And binds tighter than or: playback restarts from frame 0 when the cursor is on the last
        // file frame, or when it sits at the selection end and that end is the last screen frame.
        if (mPlayStartFileFrame == mSoundFile.getFileFrames() - 1 ||
                mPlayStartFileFrame == mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos) &&
                        mEndScreenPos == mSoundFile.getMaxScreenFrame()) {
            mPlayStartFileFrame = 0;
        }

        // Play up to the next boundary after the cursor. With the selection at file frames 1000 to
        // 5000, a cursor at 200 plays to 1000, a cursor at 3000 plays to 5000, and a cursor at
        // 6000 plays to the last file frame.
        if (mPlayStartFileFrame < start) {
            mPlayEndFrame = start;
        } else if (mPlayStartFileFrame >= end) {
            mPlayEndFrame = mSoundFile.getFileFrames() - 1;
        } else {
            mPlayEndFrame = end;
        }

        // Estimates the bytes to play as frames times channels times 2 and refuses ranges smaller
        // than the track's minimum buffer; for example 500 frames in stereo give 2000 bytes, which
        // are rejected against a 4096-byte minimum.
        int sndLenInSam = mPlayEndFrame - mPlayStartFileFrame;
        if (sndLenInSam * mSoundFile.getChannels() * 2 < mSoundFile.getMinAudioBufferSize()) {
            String err = getResources().getString(R.string.too_shot_play);
            Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
            return;
        }

        // The thread receives only the frames between the chosen start and end.
        Blocks blocks = mSoundFile.getBlocks().copy(mPlayStartFileFrame, mPlayEndFrame);
        PlayThread playThread = new PlayThread(blocks);

        // Set before the thread starts, so playListener reports true from the first buffer onward.
        mIsPlaying = true;

        enableDisableButtons();
        mWavViewAndRuler.updateDisplay();

        playThread.start();
    }

    /**
     * Positions other than 0 and 1 leave the mode as EndTime; the second field is rewritten only
     * when the mode actually changes.
     */
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        TimeMode newTimeMode = TimeMode.EndTime;

        switch (i) {
            case 0:
                newTimeMode = TimeMode.EndTime;
                break;
            case 1:
                newTimeMode = TimeMode.Duration;
                break;
        }

        if (mCurTimeMode != newTimeMode) {
            mCurTimeMode = newTimeMode;
            setSecondSelectionText();
        }
    }

    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Plays one range of blocks on a background thread and posts any outcome that changes the UI
     * to mHandler, so buttons and toasts are touched on the thread that created the handler.
     */
    private class PlayThread extends Thread {

        private Blocks playBlocks;

        public PlayThread(Blocks playBlocks) {
            super();
            this.playBlocks = playBlocks;
        }

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            try {
                mSoundFile.getAudioTrack().play();
                // A false result while the flag is still set means playback ended without a user
                // stop, so the UI is switched to paused; when the flag is already cleared the user
                // stopped it and nothing more is done.
                if (!mSoundFile.PlaySound(playBlocks) && mIsPlaying) {
                    Runnable err = new Runnable() {
                        public void run() {
                            handlePause();
                        }
                    };
                    mHandler.post(err);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Runnable err = new Runnable() {
                    public void run() {
                        handleStopPlay();
                        Toast.makeText(mActivity, R.string.play_exception, Toast.LENGTH_SHORT).show();
                    }
                };
                mHandler.post(err);
            }
        }
    }

    /**
     * Stops the track only while playing, then re-sends the current play frame to the view so the
     * cursor stays where playback reached before the flag is cleared.
     */
    public synchronized void handlePause() {
        if (mSoundFile.getAudioTrack() != null && mIsPlaying) {
            mSoundFile.getAudioTrack().stop();
        }

        setPlayFileFrame(mPlayFileFrame);

        mIsPlaying = false;

        enableDisableButtons();
    }

    /**
     * Only the play button reflects the state: a pause icon while playing, a play icon otherwise.
     */
    private void enableDisableButtons() {
            if (mIsPlaying) {
                ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_pause));
            } else {
                ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
            }
    }

    /**
     * Moves the play position back: to the file start if it is at or before
     * the selection start, to the selection end if it is past the selection,
     * otherwise to the selection start.
     */
    private void onStartPlayPos() {
        // Any running playback is stopped before the cursor jumps.
        if (mIsPlaying) {
            handleStopPlay();
        }

        // With the selection at file frames 1000 to 5000, a cursor at 800 goes to 0, one at 6000
        // goes to 5000, and one at 3000 goes to 1000.
        int start = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
        int end = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);

        if (mPlayFileFrame <= start ) {
            setPlayFileFrame(0);
            mWavViewAndRuler.setOffsetGoal(0);
        } else if (mPlayFileFrame > end) {
            setPlayFileFrame(end);
            mWavViewAndRuler.setOffsetGoalEnd();
        } else {
            setPlayFileFrame(start);
            mWavViewAndRuler.setOffsetGoalStart();
        }

        mWavViewAndRuler.updateDisplay();
    }

    /**
     * Like handlePause but without re-sending the play frame, for callers that set the frame
     * themselves afterwards.
     */
    private synchronized void handleStopPlay() {
        if (mSoundFile.getAudioTrack() != null && mIsPlaying) {
            mSoundFile.getAudioTrack().stop();
        }

        mIsPlaying = false;

        enableDisableButtons();
    }

    /**
     * Moves the cursor forward. With the selection at file frames 1000 to 5000, a cursor at 800
     * goes to 1000, one at 3000 goes to 5000, and one at 5000 or beyond goes to the last file
     * frame, scrolling the view to the end.
     */
    private void onEndPlayPos() {
        if (mIsPlaying) {
            handleStopPlay();
        }

        int start = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
        int end = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);

        if (mPlayFileFrame < start ) {
            setPlayFileFrame(start);
            mWavViewAndRuler.setOffsetGoalStart();
        } else if (mPlayFileFrame >= end) {
            setPlayFileFrame(mSoundFile.getFileFrames() - 1);
            mWavViewAndRuler.setOffsetGoal(mSoundFile.getMaxScreenFrame());
        } else {
            setPlayFileFrame(end);
            mWavViewAndRuler.setOffsetGoalEnd();
        }

        mWavViewAndRuler.updateDisplay();
    }

    private void setOffset(int offset) {
        onOffsetChanged(offset);
        mWavViewAndRuler.setOffsetPub(offset);
    }

    private void resetShowSelection(boolean showSelection) {
        onShowSelectionChanged(showSelection);
        mWavViewAndRuler.resetShowSelectionPub(showSelection);
    }

    /**
     * Keeps the field and the waveform view's cursor in step; every cursor move in this class goes
     * through here.
     */
    private void setPlayFileFrame(int playFileFrame) {
        mPlayFileFrame = playFileFrame;
        mWavViewAndRuler.setPlayFileFramePub(mPlayFileFrame);
    }

    /**
     * A tap pauses playback and moves the cursor to the reported position.
     */
    public void onShortTouch(int screenX) {
        if (mIsPlaying) {
            handlePause();
        }

        setPlayFileFrame(screenX);
        mWavViewAndRuler.updateDisplay();
    }

    public void onCursorScreenPosChanged(int cursorPos) {

    }

    public void onShowSelectionChanged(boolean showSelection) {

    }

    public void onFirstDisplayUpdate() {
        Log.i(TAG, "onFirstDisplayUpdate: ");
    }

    /**
     * Called on each waveform redraw; while playing it derives the cursor from the track, keeps it
     * centred, and stops at the end frame or after the cursor stalls.
     */
    public void onWavViewDisplayUpdate() {
        Log.i(TAG, "onWavViewDisplayUpdate: ");

        if (mIsPlaying) {
            Log.i(TAG, "onWavViewDisplayUpdate: playing");
            int oldPlayFileFrame = mPlayFileFrame;
            // The playback head counts played frames; with online resampling they are scaled by
            // the sample rate factor, so a head at 4410 with a factor of 2 puts the cursor 8820
            // file frames after the play start.
            int frames = mSoundFile.getAudioTrack().getPlaybackHeadPosition();
            if (mSoundFile.isOnlineResample()) {
                frames *= mSoundFile.getSampleRateFactor();
            }

            setPlayFileFrame(mPlayStartFileFrame + frames);

            int screenPos = mSoundFile.fileFrameToScreenFrame(mPlayFileFrame);
            // Scrolls so the cursor sits half a display width from the left edge, without forcing
            // a redraw.
            mWavViewAndRuler.setOffsetGoalNoUpdate(screenPos - mWavViewAndRuler.getHalfDisplayFrames());
            // Reaching or passing the end frame stops playback and clamps the cursor to the end
            // frame, since the last head reading can run past it.
            if (mPlayFileFrame >= mPlayEndFrame) {
                handleStopPlay();
                setPlayFileFrame(mPlayEndFrame);
            } else if (oldPlayFileFrame == mPlayFileFrame) {
                // More than 500 consecutive updates without movement are treated as stalled
                // playback and stopped.
                playHoldCount++;
                if (playHoldCount > 500) {
                    handleStopPlay();
                    playHoldCount = 0;
                }
            } else {
                playHoldCount = 0;
            }
        }
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * Records zoom for saved state and refreshes which zoom buttons apply.
     */
    public void onZoomChanged(double zoom) {
        mZoom = zoom;

        invalidateOptionsMenu();
    }

    /**
     * Only recorded, so the scroll position survives recreation.
     */
    public void onOffsetChanged(int offset) {
        mOffset = offset;
    }

    /**
     * Besides the start field, setStartSelectionText also refreshes the duration in Duration mode,
     * because the duration depends on the start.
     */
    public void onStartScreenPosChanged(int startScreenPos) {
        mStartScreenPos = startScreenPos;

        invalidateOptionsMenu();
        setStartSelectionText();
    }

    public void onStartMarkerLongPress() {

    }

    /**
     * Times come from screen frames; in Duration mode the second field shows end minus start
     * converted to time.
     */
    private void setStartSelectionText() {
        etStartTime.setTimeMilliseconds(mSoundFile.screenFrameToTime(mStartScreenPos));
        if (mCurTimeMode == TimeMode.Duration) {
            etSecondTime.setTimeMilliseconds(mSoundFile.screenFrameToTime(mEndScreenPos - mStartScreenPos));
        }
    }

    /**
     * Shows either the end time or the selection length, depending on the spinner's mode.
     */
    private void setSecondSelectionText() {
        if (mCurTimeMode == TimeMode.EndTime) {
            etSecondTime.setTimeMilliseconds(mSoundFile.screenFrameToTime(mEndScreenPos));
        } else if (mCurTimeMode == TimeMode.Duration) {
            etSecondTime.setTimeMilliseconds(mSoundFile.screenFrameToTime(mEndScreenPos - mStartScreenPos));
        }
    }

    public void onEndScreenPosChanged(int endScreenPos) {
        mEndScreenPos = endScreenPos;

        invalidateOptionsMenu();
        setSecondSelectionText();
    }

    public void onEndMarkerLongPress() {

    }

    public void onChannelActionUp(int channelNumber) {

    }

    /**
     * Gaining focus only records the field; losing focus applies the typed value to the selection.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (v instanceof EditTextTime) {
                lastFocused = v;
            }
            return;
        }

        Log.i(TAG, "onFocusChange v.id = " + v.getId());

        if (mBlockChanges) {
            return;
        }
        // Raised while the setters run, since they rewrite the time fields and could otherwise
        // trigger this handler again.
        mBlockChanges = true;

        switch (v.getId()) {
            case R.id.etSelectionStart:
                Log.i(TAG, "onFocusChange start");
                setStartTime();
                break;
            case R.id.etSelectionEnd:
                Log.i(TAG, "onFocusChange end");
                if (mCurTimeMode == TimeMode.EndTime) {
                    setEndTime();
                } else if (mCurTimeMode == TimeMode.Duration) {
                    setDuration();
                }
                break;
        }
        mBlockChanges = false;
    }

    /**
     * Applies a value when the keyboard's done action is pressed, in the same way as focus loss;
     * it always returns false and never consumes the action.
     */
    public boolean onEditorAction(EditTextTime v, TextView textView, int actionID, KeyEvent event) {
        if (actionID == EditorInfo.IME_ACTION_DONE) {
            switch (v.getId()) {
                case R.id.etSelectionStart:
                    Log.i(TAG, "enter start");
                    setStartTime();
                    break;
                case R.id.etSelectionEnd:
                    Log.i(TAG, "enter end");
                    if (mCurTimeMode == TimeMode.EndTime) {
                        setEndTime();
                    } else if (mCurTimeMode == TimeMode.Duration) {
                        setDuration();
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Clamps the typed start to 0 through the file's max time and keeps the second field
     * consistent, returning true only when nothing had to be corrected. In EndTime mode an end
     * before the start is raised to the start; in Duration mode the duration is cut so start plus
     * duration stays within the file.
     */
    public boolean setStartTime() {
        long startTime = etStartTime.getTimeMilliseconds();
        long maxTime = mSoundFile.getMaxTime();

        boolean wasAutoCorrected = false;
        boolean wasAutoCorrectedEnd = false;
        long secondTime;

        if (mCurTimeMode == TimeMode.EndTime) {
            secondTime = etSecondTime.getTimeMilliseconds();

            if (startTime < 0) {
                startTime = 0;
                wasAutoCorrected = true;
            } else if (startTime > maxTime) {
                startTime = maxTime;
                wasAutoCorrected = true;
            }

            // Example: start 4000 ms and end 3000 ms give an end of 4000 ms, and the method
            // returns false.
            if (secondTime < startTime) {
                secondTime = startTime;
                wasAutoCorrectedEnd = true;
            }

            if (wasAutoCorrectedEnd) {
                etSecondTime.setTimeMilliseconds(secondTime);
                mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(secondTime));
                mEndScreenPos = mSoundFile.timeToScreenFrame(secondTime);
            }
        } else {
            long duration = etSecondTime.getTimeMilliseconds();

            if (startTime < 0) {
                startTime = 0;
                wasAutoCorrected = true;
            } else if (startTime > maxTime) {
                startTime = maxTime;
                wasAutoCorrected = true;
            }

            // Example: with a max time of 10000 ms, a start of 9000 ms and a duration of 3000 ms,
            // the duration becomes 1000 ms and the end lands on 10000 ms.
            if (startTime + duration > maxTime) {
                duration = maxTime - startTime;
                wasAutoCorrectedEnd = true;
            }

            secondTime = startTime + duration;

            if (wasAutoCorrectedEnd) {
                etSecondTime.setTimeMilliseconds(duration);
                mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(secondTime));
                mEndScreenPos = mSoundFile.timeToScreenFrame(secondTime);
            }
        }

        // The start is written back even when unchanged, so the field shows the clamped value and
        // the view's start marker follows.
        etStartTime.setTimeMilliseconds(startTime);
        mStartScreenPos = mSoundFile.timeToScreenFrame(startTime);

        mWavViewAndRuler.setStartScreenPosPub(mSoundFile.timeToScreenFrame(startTime));
        invalidateOptionsMenu();
        return !(wasAutoCorrected || wasAutoCorrectedEnd);
    }

    /**
     * Clamps the typed end to 0 through the max time and then to no earlier than the start, for
     * example 12000 ms with a max of 10000 ms becomes 10000 ms. Both positions are recomputed from
     * the fields, but only the end marker is sent to the view. Returns true when no correction was
     * needed.
     */
    public boolean setEndTime() {
        Log.i(TAG, "setEndTime: ");

        long startTime = etStartTime.getTimeMilliseconds();
        long endTime = etSecondTime.getTimeMilliseconds();

        boolean wasAutoCorrected = false;
        long maxTime = mSoundFile.getMaxTime();

        if (endTime < 0) {
            endTime = 0;
            wasAutoCorrected = true;
        } else if (endTime > maxTime) {
            endTime = maxTime;
            wasAutoCorrected = true;
        }
        if (endTime < startTime) {
            endTime = startTime;
            wasAutoCorrected = true;
        }

        etSecondTime.setTimeMilliseconds(endTime);

        mStartScreenPos = mSoundFile.timeToScreenFrame(startTime);
        mEndScreenPos = mSoundFile.timeToScreenFrame(endTime);

        mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(endTime));
        invalidateOptionsMenu();
        return !wasAutoCorrected;
    }

    /**
     * Keeps the typed duration when possible by moving the start back, and shortens it only when
     * the file is too short. With a max of 10000 ms, a start of 8000 ms and a duration of 5000 ms,
     * the end clamps to 10000 ms and the start moves to 5000 ms, and the method returns true. With
     * a start of 0 and a duration of 12000 ms, the start stays at 0, the duration becomes 10000
     * ms, and it returns false.
     */
    public boolean setDuration() {
        Log.i(TAG, "setDuration: ");

        boolean wasAutoCorrected1 = false;
        boolean wasAutoCorrected2 = false;
        long duration = etSecondTime.getTimeMilliseconds();

        long startTime = etStartTime.getTimeMilliseconds();
        long maxTime = mSoundFile.getMaxTime();
        long endTime = startTime + duration;

        if (endTime > maxTime) {
            endTime = maxTime;
        }
        startTime = endTime - duration;
        if (startTime < 0) {
            startTime = 0;
        }
        // Compares with the field rather than a saved copy, because startTime has been overwritten
        // by then.
        if (etStartTime.getTimeMilliseconds() != startTime) {
            wasAutoCorrected1 = true;
        }

        if (duration != endTime - startTime) {
            wasAutoCorrected2 = true;
        }

        duration = endTime - startTime;

        if (wasAutoCorrected1) {
            etStartTime.setTimeMilliseconds(startTime);
            mWavViewAndRuler.setStartScreenPosPub(mSoundFile.timeToScreenFrame(startTime));
            mStartScreenPos = mSoundFile.timeToScreenFrame(startTime);
        }
        // The duration field and end marker are always rewritten; the start is only pushed to the
        // view when it moved.
        etSecondTime.setTimeMilliseconds(duration);
        mEndScreenPos = mSoundFile.timeToScreenFrame(endTime);
        mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(endTime));
        invalidateOptionsMenu();
        return !wasAutoCorrected2;
    }

    /**
     * Expose the selection in screen frames.
     */
    public int getStartScreenPos() {
        return mStartScreenPos;
    }

    public int getEndScreenPos() {
        return mEndScreenPos;
    }

    /**
     * Rebuilds the selection from the time fields alone. In Duration mode the duration is
     * converted to screen frames on its own and added to the start, so each part is converted
     * separately rather than the summed time.
     */
    public void transferWindowToData() {
        mStartScreenPos = mSoundFile.timeToScreenFrame(etStartTime.getTimeMilliseconds());
        if (mCurTimeMode == TimeMode.EndTime) {
            mEndScreenPos = mSoundFile.timeToScreenFrame(etSecondTime.getTimeMilliseconds());
        } else {
            mEndScreenPos = mStartScreenPos + mSoundFile.timeToScreenFrame(etSecondTime.getTimeMilliseconds());
        }
    }
}
