/*
 * Shows the merge destination sound file as a waveform with a movable cursor and lets the user set
 * that cursor by touch, by buttons or by typing a time. It can also preview playback around the
 * cursor. Cursor, offset, zoom and play frame come from saved state or fragment arguments in
 * onCreate. They are pushed into WavViewAndRuler after two posted delays and kept current through
 * the WavAndRulerListener callbacks. A PlayThread feeds a range of blocks to the sound file, while
 * onWavViewDisplayUpdate reads the audio track head on the UI side to move the play marker and to
 * end playback. mIsPlaying is shared by the UI, the play thread and the play listener.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.material_design_iconic_typeface_library.MaterialDesignIconic;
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

public class MergeDestinationFragment extends Fragment
        implements INeedStop, View.OnClickListener, WavViewAndRuler.WavAndRulerListener,
                   EditTextTime.TextTimeFocusChangeListener, EditTextTime.EditorActionListener {
    private final String TAG = "MergeSource";

    /**
     * Cursor position in screen frames; converted with screenFrameToFileFrameWithCorrection
     * whenever it bounds playback.
     */
    private int mCursorPos;
    private int mOffset;
    private double mZoom;
    private int mPlayFileFrame;     // in file frames
    /**
     * Volatile because PlayThread and the play listener read it off the UI thread while the UI
     * thread changes it.
     */
    private volatile boolean mIsPlaying;
    private Activity mActivity;
    private Handler mHandler;
    private SoundFile mDestinationSoundFile;
    private View lastFocused;

    private WavViewAndRuler mWavViewAndRuler;
    private EditTextTime etMergeTime;
    private TextView mInfo;
    private ImageButton ibnPlay;
    private ImageButton ibnNext;
    private ImageButton ibnPrevious;
    private ImageButtonWithInactive ibnZoomIn;
    private ImageButtonWithInactive ibnZoomOut;
    private ImageButtonWithInactive ibnZoomFit;
    private ImageButton btnStart;
    private ImageButton btnEnd;

    /**
     * Set while this fragment itself writes into the view and time field, so onFocusChange does
     * not feed those writes back into the cursor.
     */
    private boolean mBlockChanges;
    /**
     * Playback bounds in file frames; the start is added to the audio track head position to get
     * the current play frame.
     */
    private int mPlayEndFrame;
    private int mPlayStartFileFrame;
    /**
     * Counts consecutive display updates in which the play frame did not move; once it passes 500
     * playback is stopped.
     */
    private int playHoldCount;
    /**
     * Handed to the sound file in onCreateView; reportBufferUpdate answers with mIsPlaying, so it
     * turns false as soon as playback is paused or stopped.
     */
    final SoundFile.SoundFilePlayListener playListener = new SoundFile.SoundFilePlayListener() {

        @Override
        public boolean reportBufferUpdate() {
            return mIsPlaying;
        }
    };


    /**
     * The keys written here must match those read in setDataFromBundle and written in
     * onSaveInstanceState.
     */
    public static MergeDestinationFragment newInstance(int mCursorPos, int mOffset, double mZoom, int mPlayFileFrame) {
        MergeDestinationFragment fragment = new MergeDestinationFragment();

        // provide arguments to the fragment
        Bundle args = new Bundle();
        args.putInt("mCursorPos", mCursorPos);
        args.putInt("mOffset", mOffset);
        args.putDouble("mZoom", mZoom);
        args.putInt("mPlayFileFrame", mPlayFileFrame);
        fragment.setArguments(args);


        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mCursorPos", mCursorPos);
        outState.putInt("mOffset", mOffset);
        outState.putDouble("mZoom", mZoom);
        outState.putInt("mPlayFileFrame", mPlayFileFrame);
    }

    /**
     * Absent keys read as 0 or 0.0; a zoom of 0 is later raised to the view's minimum zoom in
     * onCreateView.
     */
    private void setDataFromBundle(Bundle savedInstanceState){
        mOffset = savedInstanceState.getInt("mOffset");
        mZoom = savedInstanceState.getDouble("mZoom");
        mPlayFileFrame = savedInstanceState.getInt("mPlayFileFrame");
        mCursorPos = savedInstanceState.getInt("mCursorPos");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "OnCreateDialog");
        // Saved state wins over the arguments, so after recreation the user's last view is
        // restored rather than the initial one.
        if (savedInstanceState != null) {
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when there is no host activity or the host has no sound file; nothing
        // below runs then.
        if (getActivity() == null) {
            return null;
        }

        mActivity = getActivity();
        // The host must be an EditActivity, otherwise this cast throws.
        mDestinationSoundFile = ((EditActivity)getActivity()).getSoundFile();
        if (mDestinationSoundFile == null) {
            return null;
        }
        mDestinationSoundFile.initAudioTrack();

        mDestinationSoundFile.setPlayListener(playListener);

        View view = inflater.inflate(R.layout.merge_destination_fragment, null);

        mWavViewAndRuler = view.findViewById(R.id.wavview_and_ruler);
        mWavViewAndRuler.setPlayControlListener(this);
        mWavViewAndRuler.setSoundFile(mDestinationSoundFile);
        mWavViewAndRuler.setNarrowMode(true);
        mWavViewAndRuler.setBorders(15, 0, 15, 0);
        mWavViewAndRuler.setCursorMarkerEnabled(true);


        ibnPlay = view.findViewById(R.id.ibnMainPlay);
        ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
        ibnPlay.setOnClickListener(this);

        ibnPrevious = view.findViewById(R.id.ibnMainPrevious);
        ibnPrevious.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_backward));
        ibnPrevious.setOnClickListener(this);

        ibnNext = view.findViewById(R.id.ibnMainNext);
        ibnNext.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_forward));
        ibnNext.setOnClickListener(this);

        ibnZoomIn = view.findViewById(R.id.ibnMainZoomIn);
        ibnZoomIn.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_plus));
        ibnZoomIn.setOnClickListener(this);

        ibnZoomOut = view.findViewById(R.id.ibnMainZoomOut);
        ibnZoomOut.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_minus));
        ibnZoomOut.setOnClickListener(this);

        ibnZoomFit = view.findViewById(R.id.ibnMainZoomFit);
        ibnZoomFit.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_show_all));
        ibnZoomFit.setOnClickListener(this);

        btnStart = view.findViewById(R.id.btnToStart);
        btnStart.setImageDrawable(getIconFontDrawable(MaterialDesignIconic.Icon.gmi_long_arrow_tab));
        btnStart.setOnClickListener(this);

        btnEnd = view.findViewById(R.id.btnToEnd);
        btnEnd.setImageDrawable(getIconFontDrawable(MaterialDesignIconic.Icon.gmi_long_arrow_tab));
        btnEnd.setOnClickListener(this);

        etMergeTime = view.findViewById(R.id.etSelectionStart);
        etMergeTime.setFocusChangedListener(this);
        etMergeTime.setEditorActionListener(this);

        mInfo = view.findViewById(R.id.info);

        mIsPlaying = false;
        mHandler = new Handler();

        // Two chained 10 ms posts: the first restores the view from the fields, the second clamps
        // the zoom to getMinZoom on the restored view. For example, a zoom of 0 with a minimum of
        // 0.5 becomes 0.5 and is pushed back to the view before the zoom buttons are refreshed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                transferDataToWindow();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        double minZoom = mWavViewAndRuler.getMinZoom();
                        Log.i(TAG, "onCreate: zoom = " + mZoom + " minZoom = " + minZoom);

                        if(mZoom < minZoom){
                            mZoom = minZoom;
                            mWavViewAndRuler.setZoomPub(mZoom);
                        }
                        mWavViewAndRuler.updateDisplay();

                        invalidateOptionsMenu();
                    }
                },10);
            }
        }, 10);

        return view;
    }

    private void UpdateFileInfo(){
        FragmentActivity activity = getActivity();
        if(activity != null) {
            String str = mDestinationSoundFile.getOriginalFile().getName() + " - " + Helper.getFileDescription(activity, mDestinationSoundFile);
            mInfo.setText(str);
        }
    }

    private Drawable getIconFontDrawable(IIcon icon){
        return new IconicsDrawable(getActivity())
                .icon(icon)
                .color(Color.LTGRAY)
                .sizeDp(24);
    }

    /**
     * Selection bounds are passed as 0 and 0 and selection display as false, because this screen
     * only uses the cursor and the play marker.
     */
    private void transferDataToWindow(){
        mBlockChanges = true;
        mWavViewAndRuler.resetAfterOrientationChange(new BundleContainer(mDestinationSoundFile, 0,0, mOffset,mZoom,false, mPlayFileFrame, mCursorPos));
        setCursorText();
        UpdateFileInfo();
        mBlockChanges = false;
    }

    /**
     * Zoom-fit is disabled under the same condition as zoom-out, since at minimum zoom the whole
     * file already fits.
     */
    private void invalidateOptionsMenu(){
        boolean value = !mWavViewAndRuler.isZoomMax();
        ibnZoomIn.setStateActive(value);
        value = !mWavViewAndRuler.isZoomMin();
        ibnZoomOut.setStateActive(value);
        value = !mWavViewAndRuler.isZoomMin();
        ibnZoomFit.setStateActive(value);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
            case R.id.btnToStart:
                setCursorPos(0);
                break;
            case R.id.btnToEnd:
                // Moves the cursor to the last screen frame, which is the end of the file.
                setCursorPos(mDestinationSoundFile.getMaxScreenFrame());
                break;
        }
    }

    private void setCursorPos(int pos){
        mCursorPos = pos;
        mWavViewAndRuler.setCursorPosPub(mCursorPos);
        setCursorText();
    }

    /**
     * Toggles playback. When starting, it plays from the play marker to the cursor if the marker
     * lies before it, otherwise to the file end. Example: marker 1000 and cursor at file frame
     * 5000 plays 1000..5000; marker 6000 plays 6000..fileFrames-1.
     */
    public synchronized void onPlay() {

        if (mIsPlaying) {
            handlePause();
            return;
        }

        if(mDestinationSoundFile.getAudioTrack() == null){
            return;
        }

        // Playback is refused for a byte width outside 0..4.
        int bytewidth = mDestinationSoundFile.getBytewidth();
        if(bytewidth < 0 || bytewidth > 4){
            return;
        }

        mPlayStartFileFrame = mPlayFileFrame;

        int destKeySTime =  mDestinationSoundFile.screenFrameToFileFrameWithCorrection(mCursorPos);

        // Restarts from frame 0 when the marker sits on the last file frame, or sits on the cursor
        // while the cursor is at the end, because either case would leave nothing to play.
        if(mPlayStartFileFrame == mDestinationSoundFile.getFileFrames()-1 ||
           mPlayStartFileFrame == destKeySTime && mCursorPos == mDestinationSoundFile.getMaxScreenFrame()){
            mPlayStartFileFrame = 0;
        }

        if(mPlayStartFileFrame < destKeySTime){
            mPlayEndFrame = destKeySTime;
        }else{
            mPlayEndFrame = mDestinationSoundFile.getFileFrames()-1;
        }

        // Estimates the range in bytes as frames × channels × 2, whatever the byte width. Example:
        // 100 stereo frames give 400 bytes; if that is below the track's minimum buffer size, only
        // a toast is shown.
        boolean tooshort = (mPlayEndFrame - mPlayStartFileFrame) * mDestinationSoundFile.getChannels() * 2 < mDestinationSoundFile.getMinAudioBufferSize();
        if(tooshort){
            Toast.makeText(getActivity(), R.string.too_shot_play, Toast.LENGTH_SHORT).show();
            return;
        }

        Blocks playBlocks = mDestinationSoundFile.getBlocks().copy(mPlayStartFileFrame, mPlayEndFrame);


        PlayThread playThread = new PlayThread(playBlocks);


        // Set before the thread starts so the play listener answers true from the first buffer.
        mIsPlaying = true;
        enableDisableButtons();
        mWavViewAndRuler.updateDisplay();
        Log.i(TAG, "onPlay: mPlayStartFileFrame = " + mPlayStartFileFrame + " mPlayEndFrame = " + mPlayEndFrame);
        Log.i(TAG, "Play from " + 1.0 * mPlayStartFileFrame / mDestinationSoundFile.getSampleRate() + " to " + 1.0 * mPlayEndFrame / mDestinationSoundFile.getSampleRate());
        playThread.start();


    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On gaining focus, remembers the time field. On losing it, commits the typed time unless
        // a programmatic update is under way.
        if (hasFocus) {
            if (v instanceof EditTextTime) {
                lastFocused = v;
            }
        } else {
            Log.i(TAG, "onFocusChange v.id = " + v.getId());
            if (mBlockChanges) {
                return;
            }
            mBlockChanges = true;
            if (v.getId() == R.id.etSelectionStart) {
                Log.i(TAG, "onFocusChange setPosition");
                setPositionTime();
            }
            mBlockChanges = false;
        }
    }

    /**
     * Clamps the typed milliseconds into [0, getMaxTime], writes the clamped value back to the
     * field, and moves the cursor to the matching screen frame. Example: 90000 ms typed with a
     * maximum of 60000 ms shows 60000 and puts the cursor at the end.
     */
    private void setPositionTime(){
        long timeSTime = etMergeTime.getTimeMilliseconds();
        long maxTime = mDestinationSoundFile.getMaxTime();

        if(timeSTime < 0){
            timeSTime = 0;
        }else if(timeSTime > maxTime){
            timeSTime = maxTime;
        }


        etMergeTime.setTimeMilliseconds(timeSTime);

        mCursorPos = mDestinationSoundFile.timeToScreenFrame(timeSTime);
        mWavViewAndRuler.setCursorPosPub(mDestinationSoundFile.timeToScreenFrame(timeSTime));
    }


    @Override
    public boolean onEditorAction(EditTextTime v, TextView view, int actionId, KeyEvent event) {
        // Only the Done action commits the time; returning false leaves the editor's default
        // handling in place.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (v.getId() == R.id.etSelectionStart) {
                Log.i(TAG, "enter start");
                setPositionTime();
            }
        }

        return false;
    }

    @Override
    public synchronized void handlePause() {
        if(mDestinationSoundFile.getAudioTrack() != null) {
            if (mIsPlaying) {
                mDestinationSoundFile.getAudioTrack().stop();
            }
        }
        setPlayFileFrame(mPlayFileFrame);
        mIsPlaying = false;

        enableDisableButtons();
    }

    private void enableDisableButtons() {
        if (mIsPlaying) {
            ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_pause));
        } else {
            ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
        }
    }

    /**
     * Steps back: from a marker at or before the cursor it jumps to frame 0, otherwise to the
     * cursor. The view then scrolls toward the new marker. Example: cursor at 5000, marker at 7000
     * goes to 5000; pressed again, it goes to 0.
     */
    private void onStartPlayPos() {
        if(mIsPlaying){
            handleStopPlay();
        }
        int destCursorFFrame = mDestinationSoundFile.screenFrameToFileFrameWithCorrection(mCursorPos);
        if (mPlayFileFrame <=  destCursorFFrame){
            setPlayFileFrame(0);
        }else{
            setPlayFileFrame(destCursorFFrame);
        }
        mWavViewAndRuler.setOffsetGoalPub(mDestinationSoundFile.fileFrameToScreenFrame(mPlayFileFrame));

    }

    /**
     * Unlike handlePause, it does not push the play frame to the view; callers set the frame
     * themselves afterwards.
     */
    private synchronized void handleStopPlay(){
        if(mDestinationSoundFile.getAudioTrack() != null) {
            if (mIsPlaying)
                mDestinationSoundFile.getAudioTrack().stop();
        }

        mIsPlaying = false;
        enableDisableButtons();
    }

    /**
     * Steps forward, mirroring onStartPlayPos: from before the cursor to the cursor, otherwise to
     * the last file frame.
     */
    private void onEndPlayPos() {
        if(mIsPlaying){
            handleStopPlay();
        }
        int destSCursorFFrame = mDestinationSoundFile.screenFrameToFileFrameWithCorrection(mCursorPos);
        if (mPlayFileFrame <  destSCursorFFrame){
            setPlayFileFrame(destSCursorFFrame);
        }else{
            setPlayFileFrame(mDestinationSoundFile.getFileFrames() - 1);
        }

        mWavViewAndRuler.setOffsetGoalPub(mDestinationSoundFile.fileFrameToScreenFrame(mPlayFileFrame));
    }

    /**
     * Updates the offset field before the view, so the stored offset already matches when the view
     * redraws.
     */
    private void setOffset(int offset){
        onOffsetChanged(offset);
        mWavViewAndRuler.setOffsetPub(offset);
    }

    private void resetShowSelection(boolean selection){
        mWavViewAndRuler.resetShowSelectionPub(selection);
        onShowSelectionChanged(selection);
    }

    private void setPlayFileFrame(int frame){
        mPlayFileFrame = frame;
        mWavViewAndRuler.setPlayFileFramePub(frame);
    }

    //
   // WavViewAndRuler.WavAndRulerListener interface 
   //

    @Override
    public void onFirstDisplayUpdate(){
        Log.i(TAG, "onFirstDisplayUpdate: ");
    }

    /**
     * A tap pauses any running playback and moves the play marker to the tapped file frame.
     */
    @Override
    public void onShortTouch(int fileFrame) {
        if(mIsPlaying) {
            handlePause();
        }
        setPlayFileFrame(fileFrame);
        mWavViewAndRuler.updateDisplay();
    }

    /**
     * While playing, turns the audio track head into a file frame and aims the view offset half a
     * display before it, which keeps the marker centred. It stops at the end frame, or when the
     * frame has not moved for over 500 updates.
     */
    @Override
    public void onWavViewDisplayUpdate(){
        Log.i(TAG, "onWavViewDisplayUpdate: ");
        if(mIsPlaying){
            Log.i(TAG, "onWavViewDisplayUpdate: playing");
            int oldPlayingFrame = mPlayFileFrame;
            // The head counts frames since play() started the track; adding the start frame gives
            // the file position. Example: start 1000 and head 2000 give frame 3000.
            int buffPos = mDestinationSoundFile.getAudioTrack().getPlaybackHeadPosition();

            // With online resampling the track runs at another rate, so the head is scaled by
            // getSampleRateFactor to get file frames.
            if(mDestinationSoundFile.isOnlineResample()) {
                buffPos = buffPos * mDestinationSoundFile.getSampleRateFactor();
            }

            setPlayFileFrame((buffPos + mPlayStartFileFrame));
            int screenframe = mDestinationSoundFile.fileFrameToScreenFrame(mPlayFileFrame);
            int goalOffset = screenframe - mWavViewAndRuler.getHalfDisplayFrames();
            mWavViewAndRuler.setOffsetGoalNoUpdate(goalOffset);

            if(mPlayFileFrame >= mPlayEndFrame){   // stop play

                Log.i(TAG, "onWavViewDisplayUpdate: play end");
                handleStopPlay();
                // Snaps the marker exactly onto the end, since the head can overshoot it between
                // updates.
                setPlayFileFrame(mPlayEndFrame);
            }else if(oldPlayingFrame == mPlayFileFrame) {   // hold play
                playHoldCount ++;
                if (playHoldCount > 500) {
                    Log.i(TAG, "onWavViewDisplayUpdate: too long play nothing");
                    handleStopPlay();
                    playHoldCount = 0;
                }
            }else{
                playHoldCount = 0;
            }
        }
    }

    @Override
    public boolean isPlaying(){
        return mIsPlaying;
    }

    @Override
    public void onChannelActionUp(int channel_number) {

    }

    @Override
    public void onStartScreenPosChanged(int newPos) {

    }

    @Override
    public void onEndScreenPosChanged(int newPos) {

    }

    @Override
    public void onShowSelectionChanged(boolean showSelection) {

    }

    // events to adapt zoom buttons
    @Override
    public void onZoomChanged(double newZoom) {
        mZoom = newZoom;
        invalidateOptionsMenu();
    }

    @Override
    public void onOffsetChanged(int newOffset) {
        mOffset = newOffset;
    }

    /**
     * Cursor moves made in the view are mirrored into the field and the time text.
     */
    @Override
    public void onCursorScreenPosChanged(int newPos) {
        Log.i(TAG, "onCursorScreenPosChanged: screenFrames = " + mDestinationSoundFile.getScreenFrames());
        Log.i(TAG, "onCursorScreenPosChanged: pos = " + newPos);
        mCursorPos = newPos;
        invalidateOptionsMenu();
        setCursorText();
    }

    @Override
    public void onStartMarkerLongPress() {

    }

    @Override
    public void onEndMarkerLongPress() {

    }

    private void setCursorText(){
        // update time
        etMergeTime.setTimeMilliseconds(mDestinationSoundFile.screenFrameToTime(mCursorPos));
    }

    public int getCursorPos() {
        return mCursorPos;
    }

    /**
     * Runs playback off the UI thread. Any UI reaction is posted through mHandler, because
     * handlePause changes views.
     */
    private class PlayThread extends Thread{
        private Blocks playBlocks;
        public PlayThread(Blocks playBlocks0){
            playBlocks = playBlocks0;
        }
        public void run(){
            // Playback runs at minimum thread priority.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            try {
                mDestinationSoundFile.getAudioTrack().play();
                Log.i(TAG, "run: playBocks count = " + playBlocks.getCount());
                boolean result = mDestinationSoundFile.PlaySound(playBlocks);

                // A false result counts as a failure only while still playing; after a user pause,
                // mIsPlaying is already false and no second pause is posted.
                if(result == false) {
                    if(mIsPlaying){
                        Runnable runPause = new Runnable() {
                            @Override
                            public void run() {
                                handlePause();
                                Log.e(TAG, "run: play Error");
                            }
                        };

                        mHandler.post(runPause);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Runnable runEmpty = new Runnable() {
                    @Override
                    public void run() {
                        handlePause();
                    }
                };

                mHandler.post(runEmpty);

            }

        }
    }

    /**
     * Reads the typed time straight into the cursor, without the clamping that setPositionTime
     * applies.
     */
    public void transferWindowToData() {
        mCursorPos = mDestinationSoundFile.timeToScreenFrame(etMergeTime.getTimeMilliseconds());
    }
}
