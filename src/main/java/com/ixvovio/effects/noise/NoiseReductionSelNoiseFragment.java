/*
 * Shows a waveform with a ruler, play and zoom buttons, and two time fields in which the user sets
 * a selection by start and either end time or duration, and lets the user play part of the sound.
 * State enters from the fragment arguments or saved state into fields, then goes to the waveform
 * view through transferDataToWindow. After that, view callbacks write positions back into the same
 * fields, and edits to the text fields are clamped to the sound's length and pushed to the view.
 * Playback runs on a background thread, and the view's display updates move the cursor along with
 * the audio track.
 */
package com.ixvovio.effects.noise;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixvovio.merge.INeedStop;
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
 * Serves as its own listener for button clicks, waveform view events, time-field focus and editor
 * actions, and the mode spinner, so every user input ends up in the fields below.
 */
public class NoiseReductionSelNoiseFragment extends Fragment implements INeedStop, View.OnClickListener, WavViewAndRuler.WavAndRulerListener, EditTextTime.TextTimeFocusChangeListener, AdapterView.OnItemSelectedListener, EditTextTime.EditorActionListener
{
	private final String TAG = "NoiseSelect";
	private Activity mActivity;
	
	/**
	 * Selection bounds and view offset are held in screen frames, while the play cursor is held in
	 * file frames; SoundFile converts between the two.
	 */
	private int mOffset;
	private double mZoom;
	private int mStartScreenPos;
	private int mEndScreenPos;
	private int mPlayFileFrame;

	/**
	 * Bounds of the current playback run in file frames, set by onPlay and read by
	 * onWavViewDisplayUpdate to place the cursor and detect the end.
	 */
	private int mPlayStartFileFrame;
	private int mPlayEndFrame;
	/**
	 * Volatile because the playback thread reads it to decide whether to report a failure after
	 * PlaySound returns.
	 */
	private volatile boolean mIsPlaying;
	private Handler mHandler;
	
	/**
	 * While true, focus-loss handling is skipped, so text fields changed by code are not read back
	 * as user input.
	 */
	private boolean mBlockChanges;	
	private TimeMode mCurTimeMode;
	
	private SoundFile mSoundFile;	
	/**
	 * Counts consecutive display updates during playback in which the cursor frame did not move.
	 */
	private int playHoldCount;	
	
	/**
	 * The integer values double as spinner positions and as the value stored in bundles.
	 */
	private enum TimeMode
	{
		EndTime(0),
		Duration(1);
		
		private final int value;
		
		TimeMode(int value)
		{
			this.value = value;
		}
		
		public static TimeMode fromValue(int value)
		{
			for(TimeMode c: TimeMode.values()) {
				if(c.getValue() == value)
					return c;
			}
			// Unknown values give null, which onCreateView replaces with EndTime.
			return null;
		}
		
		public int getValue() {
			return value;
		}
	}	
	
	/**
	 * Packs the initial view and selection state under the same keys that onSaveInstanceState
	 * writes and setDataFromBundle reads.
	 */
	public static NoiseReductionSelNoiseFragment newInstance(int offset, double zoom, int startScreen, int endScreen, int playFileFrame, int selectionTimeMode)
    {
		final NoiseReductionSelNoiseFragment fragment = new NoiseReductionSelNoiseFragment();
		final Bundle args = new Bundle();
        
		args.putInt("mOffset",  offset);
		args.putDouble("mZoom",  zoom);
		args.putInt("mStartScreenPos",  startScreen);
		args.putInt("mEndScreenPos",  endScreen);
		args.putInt("mPlayFileFrame",  playFileFrame);
		args.putInt("mCurTimeMode",  selectionTimeMode);
		
		fragment.setArguments(args);
		return fragment;
    }

	/**
	 * Stores the fields, which the view callbacks keep current, so a recreated fragment restores
	 * the same zoom, offset, selection, cursor and mode.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.i(TAG, "onSaveInstanceState: mZoom = " + mZoom);
		outState.putInt("mOffset",  mOffset);
		outState.putDouble("mZoom",  mZoom);
		outState.putInt("mStartScreenPos",  mStartScreenPos);
		outState.putInt("mEndScreenPos",  mEndScreenPos);
		outState.putInt("mPlayFileFrame",  mPlayFileFrame);
		outState.putInt("mCurTimeMode",  mCurTimeMode.getValue());
	}

	private void setDataFromBundle(Bundle args)
	{
		mOffset = args.getInt("mOffset");
		mZoom = args.getDouble("mZoom");
		mStartScreenPos = args.getInt("mStartScreenPos");
		mEndScreenPos = args.getInt("mEndScreenPos");
		mPlayFileFrame = args.getInt("mPlayFileFrame");
		// A missing key defaults to 0, which is EndTime.
		mCurTimeMode = TimeMode.fromValue(args.getInt("mCurTimeMode", 0));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(TAG, "OnCreateFragment");
		// Saved state takes priority over the creation arguments, so changes the user made survive
		// recreation.
		if (savedInstanceState != null)
		{
			Log.i(TAG, "onCreate: mZoom = " + mZoom);
			setDataFromBundle(savedInstanceState);
		}
		else if (getArguments() != null)
		{
			setDataFromBundle(getArguments());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "OnCreateView");
		Log.i(TAG, "onCreateView: mZoom = " + mZoom);

		// Returns no view when there is no host activity or no sound file loaded, so the remaining
		// setup never runs on null state.
		if(getActivity() == null)
			return null;

		mActivity = getActivity();
		final EditActivity activity = (EditActivity)getActivity();
		mSoundFile = activity.getSoundFile();
		if(mSoundFile == null)
			return null;

		// The audio track is set up and the play listener attached before any play button can be
		// pressed.
		mSoundFile.initAudioTrack();
		mSoundFile.setPlayListener(playListener);

		final View view = inflater.inflate(R.layout.merge_source_fragment, null);
		mWavViewAndRuler = (WavViewAndRuler)view.findViewById(R.id.wavview_and_ruler);
		mWavViewAndRuler.setPlayControlListener(this);
		mWavViewAndRuler.setSoundFile(mSoundFile);
		mWavViewAndRuler.setNarrowMode(true);
		mWavViewAndRuler.setBorders(15, 0, 15, 0);

		ibnPlay = (ImageButton)view.findViewById(R.id.ibnMainPlay);
		ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
		ibnPlay.setOnClickListener(this);
		ibnPrevious = (ImageButton)view.findViewById(R.id.ibnMainPrevious);
		ibnPrevious.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_backward));
		ibnPrevious.setOnClickListener(this);
		ibnNext = (ImageButton)view.findViewById(R.id.ibnMainNext);
		ibnNext.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_step_forward));
		ibnNext.setOnClickListener(this);

		ibnZoomIn = (ImageButtonWithInactive) view.findViewById(R.id.ibnMainZoomIn);
		ibnZoomIn.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_plus));
		ibnZoomIn.setOnClickListener(this);

		ibnZoomOut = (ImageButtonWithInactive) view.findViewById(R.id.ibnMainZoomOut);
		ibnZoomOut.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_search_minus));
		ibnZoomOut.setOnClickListener(this);

		ibnZoomSel = (ImageButtonWithInactive) view.findViewById(R.id.ibnMainZoomSel);
		ibnZoomSel.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_show_selected));
		ibnZoomSel.setOnClickListener(this);

		ibnZoomFit = (ImageButtonWithInactive) view.findViewById(R.id.ibnMainZoomFit);
		ibnZoomFit.setImageDrawable(getIconFontDrawable(AntonIcons.Icon.as_show_all));
		ibnZoomFit.setOnClickListener(this);

		etStartTime = (EditTextTime) view.findViewById(R.id.etSelectionStart);
		etStartTime.setFocusChangedListener(this);
		etStartTime.setEditorActionListener(this);

		etSecondTime = (EditTextTime) view.findViewById(R.id.etSelectionEnd);
		etSecondTime.setFocusChangedListener(this);
		etSecondTime.setEditorActionListener(this);

		mInfo = (TextView)view.findViewById(R.id.info);

		String[] array = getResources().getStringArray(R.array.merge_time_array);
		List<String> wordList = new ArrayList<>();
		Collections.addAll(wordList, array);

		spSecondTime = (Spinner)view.findViewById(R.id.spSecondTime);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item, wordList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSecondTime.setAdapter(adapter);
		spSecondTime.setOnItemSelectedListener(this);

		// Covers a mode value that fromValue could not map.
		if(mCurTimeMode == null)
			mCurTimeMode = TimeMode.EndTime;
		mIsPlaying = false;
		mHandler = new Handler();
		// Pushes the state into the view after a 10 ms delay. A second posted step then clamps
		// zoom to the view's minimum, because getMinZoom is read only after the view has been
		// reset with the saved state. For example, a saved zoom of 0.5 with a minimum of 1.0
		// becomes 1.0 and is sent back to the view.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				transferDataToWindow();

				mHandler.postDelayed(new Runnable() {
					public void run() {
						final double minZoom = mWavViewAndRuler.getMinZoom();
						Log.i(TAG, "onCreate: zoom = " + mZoom + " minZoom = " + minZoom);
						if (mZoom < minZoom)
						{
							mZoom = minZoom;
							mWavViewAndRuler.setZoomPub(mZoom);
						}
						invalidateOptionsMenu();
					}
				}, 10);
			}
		}, 10);

		return view;
	}

	private void UpdateFileInfo()
	{
		FragmentActivity act = getActivity();
		if(act == null)
			return;
		// Builds the info line from the original file name, a dash, and the helper's file
		// description.
		String aboutInfo = mSoundFile.getOriginalFile().getName() + " - ";
		aboutInfo += Helper.getFileDescription(act, mSoundFile);
		mInfo.setText(aboutInfo);
	}

    private Drawable getIconFontDrawable(IIcon icon)
    {
		return new IconicsDrawable(getActivity()).icon(icon).color(Color.LTGRAY).sizeDp(24);
	}
	
	private EditTextTime etStartTime;
	private EditTextTime etSecondTime;
	private View lastFocused;
	private Spinner spSecondTime;
	
	private ImageButton ibnPlay;
	private ImageButton ibnPrevious;
	private ImageButton ibnNext;

	private ImageButtonWithInactive ibnZoomIn;
	private ImageButtonWithInactive ibnZoomOut;
	private ImageButtonWithInactive ibnZoomSel;
	private ImageButtonWithInactive ibnZoomFit;

	private WavViewAndRuler mWavViewAndRuler;
	private TextView mInfo;

	/**
	 * mBlockChanges brackets the whole update so focus changes caused by writing the fields are
	 * ignored.
	 */
	private void transferDataToWindow()
	{
		mBlockChanges = true;
		mWavViewAndRuler.resetAfterOrientationChange(new BundleContainer(mSoundFile, mStartScreenPos, mEndScreenPos, mOffset, mZoom, true, mPlayFileFrame, 0));
		spSecondTime.setSelection(mCurTimeMode.getValue(), false);
		setStartSelectionText();
		setSecondSelectionText();
		UpdateFileInfo();
		mBlockChanges = false;
	}

	/**
	 * Enables each zoom button only when the view can act on it. Fit-all shares zoom-out's
	 * condition: both are inactive once the view is at minimum zoom.
	 */
	private void invalidateOptionsMenu()
	{
		boolean canZoomIn = !mWavViewAndRuler.isZoomMax();
		ibnZoomIn.setStateActive(canZoomIn);
		boolean canZoomout = !mWavViewAndRuler.isZoomMin();
		ibnZoomOut.setStateActive(canZoomout);
		boolean canZoomSel = mWavViewAndRuler.canFitSelection();
		ibnZoomSel.setStateActive(canZoomSel);
		boolean canZoomFit = !mWavViewAndRuler.isZoomMin();
		ibnZoomFit.setStateActive(canZoomFit);
	}
	
	@Override
	public void onClick(View v)
    {
		final int id = v.getId();
		switch (id)
		{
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
	 * Runs one playback of the copied block range at minimum priority. PlaySound blocks until it
	 * finishes. On a failed result while still flagged as playing, or on any exception, it posts
	 * handlePause to the UI thread through mHandler.
	 */
	private final class PlayThread extends Thread {
      	private Blocks playBlocks;
        public PlayThread(Blocks playBlocks) {
        	this.playBlocks = playBlocks;
        }
        public void run() {
        	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try
			{
				mSoundFile.getAudioTrack().play();
				boolean isOk = mSoundFile.PlaySound(playBlocks);
				if(!isOk && mIsPlaying)
				{
					Runnable doneRunnable = new Runnable() { public void run() { handlePause(); }};
					mHandler.post(doneRunnable);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Runnable doneRunnable = new Runnable() { public void run() { handlePause(); }};
				mHandler.post(doneRunnable);
			}
        }
    }      

	/**
	 * A second press while playing pauses instead. Otherwise it chooses an end frame from where
	 * the cursor sits relative to the selection, copies that block range and starts a PlayThread.
	 */
	public synchronized void onPlay() {
        if (mIsPlaying) {
            handlePause();
        	return;
        }
        
        AudioTrack at = mSoundFile.getAudioTrack();
        if (at == null)
            return;
        
        int bytewidth = mSoundFile.getBytewidth();
        // Only sample widths from 0 to 4 bytes are played.
        if(bytewidth < 0 || bytewidth > 4)
        	return;
               
        mPlayStartFileFrame = mPlayFileFrame;     
        int file_start_frame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
        int offset_end_frame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
        // Restarts from frame 0 when the cursor is on the last file frame, or on the selection end
        // when the selection reaches the last screen frame.
        if(mPlayStartFileFrame == mSoundFile.getFileFrames()-1 || 
        		mPlayStartFileFrame == mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos) &&
        		mEndScreenPos == mSoundFile.getMaxScreenFrame())
        	mPlayStartFileFrame = 0;
        
        // Plays up to the next boundary. With the selection at file frames 2000..5000, a start at
        // 1000 ends at 2000, a start at 3000 ends at 5000, and a start at 6000 plays to the last
        // frame of the file.
        if(mPlayStartFileFrame < file_start_frame)
        	mPlayEndFrame = file_start_frame;
        else if(mPlayStartFileFrame >= offset_end_frame)
        	mPlayEndFrame = mSoundFile.getFileFrames()-1;
        else
        	mPlayEndFrame = offset_end_frame;

        // The byte count uses two bytes per sample per channel. A range smaller than the track's
        // minimum buffer is refused with a toast instead of being played.
        int play_size_bytes = (mPlayEndFrame-mPlayStartFileFrame)*mSoundFile.getChannels()*2;
        if(play_size_bytes < mSoundFile.getMinAudioBufferSize())
        {
        	Toast.makeText(getActivity(), R.string.too_shot_play, Toast.LENGTH_SHORT).show();
        	return;
        }
        
		Blocks playBlocks = mSoundFile.getBlocks().copy(mPlayStartFileFrame, mPlayEndFrame);        
        PlayThread playThread = new PlayThread(playBlocks);
        // The flag is set before the thread starts, so the thread's failure check and the play
        // listener see playback as active.
        mIsPlaying = true;
        enableDisableButtons();
        mWavViewAndRuler.updateDisplay();
        playThread.start();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Spinner position 1 means Duration and any other position means EndTime. The second field
		// is rewritten only when the mode actually changes.
		TimeMode spMode = (position == 1)? TimeMode.Duration : TimeMode.EndTime;
		if(mCurTimeMode != spMode)
		{
			mCurTimeMode = spMode;
			setSecondSelectionText();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Stops the track only if it was playing, then pushes the current cursor frame to the view so
	 * the cursor stays where playback stopped.
	 */
	@Override
	public synchronized void handlePause() {
        if (mSoundFile.getAudioTrack() != null && mIsPlaying)
        	mSoundFile.getAudioTrack().stop();
        setPlayFileFrame(mPlayFileFrame);
        mIsPlaying = false;
        enableDisableButtons();
	}	
	
	/**
	 * Answers with mIsPlaying, so once handlePause or handleStopPlay clears the flag, the listener
	 * reports that playback is no longer active.
	 */
	final SoundFile.SoundFilePlayListener playListener = new SoundFile.SoundFilePlayListener() {
		@Override
		public boolean reportBufferUpdate() {
			return mIsPlaying;
		}
	};	
	
	private void enableDisableButtons() {
		if (mIsPlaying) {
			ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_pause));
		} else {
			ibnPlay.setImageDrawable(getIconFontDrawable(FontAwesome.Icon.faw_play));
		}
	}
	
	/**
	 * Steps the cursor back one boundary. From at or before the selection start it goes to file
	 * frame 0. From past the selection end it goes to the selection end. From inside the selection
	 * it goes to the selection start.
	 */
	private void onStartPlayPos()
	{
		if(mIsPlaying)
		{
			handleStopPlay();
		}
		int start_file_frame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
		int offset_end_frame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);

		if(mPlayFileFrame <= start_file_frame)
		{
			setPlayFileFrame(0);
			mWavViewAndRuler.setOffsetGoal(0);
		}
		else if(mPlayFileFrame > offset_end_frame)
		{
			setPlayFileFrame(offset_end_frame);
			mWavViewAndRuler.setOffsetGoalEnd();
		}
		else
		{
			setPlayFileFrame(start_file_frame);
			mWavViewAndRuler.setOffsetGoalStart();
		}
		mWavViewAndRuler.updateDisplay();
	}	
	
	/**
	 * Unlike handlePause, it leaves the cursor position in the view unchanged.
	 */
	private synchronized void handleStopPlay()
	{
        if (mSoundFile.getAudioTrack() != null && mIsPlaying)
        	mSoundFile.getAudioTrack().stop();
        mIsPlaying = false;
        enableDisableButtons();
	}
	
	/**
	 * Steps the cursor forward one boundary. From before the selection it goes to the selection
	 * start. From at or past the selection end it goes to the last file frame. From inside the
	 * selection it goes to the selection end.
	 */
	private void onEndPlayPos()
	{
		if(mIsPlaying)
		{
			handleStopPlay();
		}
		
		int start_file_frame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
		int offset_end_frame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);

		if(mPlayFileFrame < start_file_frame)
		{
			setPlayFileFrame(start_file_frame);
			mWavViewAndRuler.setOffsetGoalStart();
		}
		else if(mPlayFileFrame >= offset_end_frame)
		{
			setPlayFileFrame(mSoundFile.getFileFrames()-1);
			mWavViewAndRuler.setOffsetGoal(mSoundFile.getMaxScreenFrame());
		}
		else
		{
			setPlayFileFrame(offset_end_frame);
			mWavViewAndRuler.setOffsetGoalEnd();
		}
		mWavViewAndRuler.updateDisplay();
	}	
	
	private void setOffset(int offset)
	{
		onOffsetChanged(offset);
		mWavViewAndRuler.setOffsetPub(offset);
	}
	
	private void resetShowSelection(boolean show)
	{
		onShowSelectionChanged(show);
		mWavViewAndRuler.resetShowSelectionPub(show);
	}
	
	/**
	 * Keeps the field and the view's cursor in step; every cursor move in this class goes through
	 * here.
	 */
	private void setPlayFileFrame(int value)
	{
		mPlayFileFrame = value;
		mWavViewAndRuler.setPlayFileFramePub(value);
	}
	
	/**
	 * A tap on the waveform pauses any playback before moving the cursor to the tapped frame.
	 */
	@Override
	public void onShortTouch(int newFileFrame)
	{
		if(mIsPlaying)
		{
			handlePause();
		}
		
		setPlayFileFrame(newFileFrame);
		mWavViewAndRuler.updateDisplay();
	}	
	
	@Override
	public void onCursorScreenPosChanged(int cursorFrame)
	{
	}	
	
	@Override
	public void onStartMarkerLongPress()
	{
	}	
	
	@Override
	public void onEndMarkerLongPress()
	{
	}
	
	@Override
	public void onChannelActionUp(int channelNo)
	{
	}	
	
	/**
	 * While playing, places the cursor at the track's playback head plus the start frame, and
	 * scrolls so the cursor sits half a display width from the left edge. For example, a head
	 * position of 4410 with online resampling and a factor of 2 gives 8820 plus
	 * mPlayStartFileFrame. Playback stops at mPlayEndFrame, or after more than 500 updates in a
	 * row with no cursor movement.
	 */
	@Override
	public void onWavViewDisplayUpdate()
	{
		Log.i(TAG, "onWavViewDisplayUpdate: ");
		try
		{
			if(mIsPlaying)
			{
				Log.i(TAG, "onWavViewDisplayUpdate: playing");
				int old_play_file_frame = mPlayFileFrame;
				AudioTrack at = mSoundFile.getAudioTrack();
				int cur_playHeadPosition = at.getPlaybackHeadPosition();

				int correctCorrection = cur_playHeadPosition;
				if(mSoundFile.isOnlineResample())
					correctCorrection *= mSoundFile.getSampleRateFactor();

				int correctedPlayFileFrame = correctCorrection+mPlayStartFileFrame;
				setPlayFileFrame(correctedPlayFileFrame);
				int new_cursorScreenPos = mSoundFile.fileFrameToScreenFrame(mPlayFileFrame);
				mWavViewAndRuler.setOffsetGoalNoUpdate(new_cursorScreenPos - mWavViewAndRuler.getHalfDisplayFrames());
				if(mPlayFileFrame >= mPlayEndFrame)
				{
					handleStopPlay();
					setPlayFileFrame(mPlayEndFrame);
				}
				else if(old_play_file_frame == mPlayFileFrame)
				{
					playHoldCount += 1;
					if(playHoldCount  > 500)
					{
						handleStopPlay();
						playHoldCount = 0;
					}
				}
				else
				{
					playHoldCount = 0;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	@Override
	public boolean isPlaying()
	{
		return mIsPlaying;
	}	
	
	@Override
	public void onShowSelectionChanged(boolean value)
	{
	}

	/**
	 * Keeps the zoom field current for saving, and refreshes the zoom buttons because their states
	 * depend on the zoom.
	 */
	@Override
	public void onZoomChanged(double zoom)
	{
		mZoom = zoom;
		invalidateOptionsMenu();
	}

	@Override
	public void onOffsetChanged(int value)
	{
		mOffset = value;
	}	
	
	/**
	 * A moved start marker changes what fit-selection can do and, in Duration mode, the shown
	 * duration.
	 */
	@Override
	public void onStartScreenPosChanged(int value)
	{
		mStartScreenPos = value;
		invalidateOptionsMenu();
		setStartSelectionText();
	}	
	
	@Override
	public void onFirstDisplayUpdate()
	{
		Log.i(TAG, "onFirstDisplayUpdate: ");
	}

	private void setStartSelectionText()
	{
		// In Duration mode the second field shows end minus start, so moving the start changes it
		// too.
		etStartTime.setTimeMilliseconds(mSoundFile.screenFrameToTime(mStartScreenPos));
		if(mCurTimeMode == TimeMode.Duration)
			etSecondTime.setTimeMilliseconds(mSoundFile.screenFrameToTime(mEndScreenPos - mStartScreenPos));
	}

	private void setSecondSelectionText()
	{
		if(mCurTimeMode == TimeMode.EndTime)
			etSecondTime.setTimeMilliseconds(mSoundFile.screenFrameToTime(mEndScreenPos));
		else if(mCurTimeMode == TimeMode.Duration)
			etSecondTime.setTimeMilliseconds(mSoundFile.screenFrameToTime(mEndScreenPos - mStartScreenPos));
	}
	
	@Override
	public void onEndScreenPosChanged(int value)
	{
		mEndScreenPos = value;
		invalidateOptionsMenu();
		setSecondSelectionText();
	}	
	
	/**
	 * Gaining focus only records which time field was focused. Losing focus commits that field's
	 * text through the setter that matches its role and the current mode.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus)
		{
			if(v instanceof EditTextTime)
			{
				lastFocused = v;
			}	
			return;
		}
		
		Log.i(TAG, "onFocusChange v.id = " + v.getId());
		if(mBlockChanges)
			return;
		
		mBlockChanges = true;
		
		switch (v.getId())
		{
			case R.id.etSelectionStart:
				Log.i(TAG, "onFocusChange start");
				setStartTime();
				break;
			case R.id.etSelectionEnd:
				Log.i(TAG, "onFocusChange end");
				if(mCurTimeMode == TimeMode.EndTime)
				{
					setEndTime();
				}
				else if(mCurTimeMode == TimeMode.Duration)
				{
					setDuration();
				}
				break;
		}
		
		mBlockChanges = false;
	}	
	
	@Override
	public boolean onEditorAction(EditTextTime v, TextView tw, int actionId, KeyEvent event) {
		// 6 is the platform's IME_ACTION_DONE value. Returning false leaves the action to the
		// field's default handling.
		if(actionId == 6)
		{
			switch (v.getId())
			{
				case R.id.etSelectionStart:
					Log.i(TAG, "enter start");
					setStartTime();
					break;
				case R.id.etSelectionEnd:
					Log.i(TAG, "enter end");
					if(mCurTimeMode == TimeMode.EndTime)
					{
						setEndTime();
					}
					else if(mCurTimeMode == TimeMode.Duration)
					{
						setDuration();
					}					
					break;
			}
		}
		return false;
	}
	
	/**
	 * Clamps the typed start to 0..maxTime, then keeps the end consistent with the current mode
	 * and writes the result back to the fields and the view. It returns true only if nothing had
	 * to be corrected. For example, in EndTime mode with a max of 10000 ms, a start of 12000 and
	 * an end of 8000 become 10000 and 10000, and the method returns false.
	 */
	public boolean setStartTime()
	{
		long newStartTime = etStartTime.getTimeMilliseconds();
		long maxTime = mSoundFile.getMaxTime();
		boolean timeStartModified = false;
		boolean timeEndModified = false;
		long newEndTime;
		
		if(mCurTimeMode == TimeMode.EndTime)
		{
			newEndTime = etSecondTime.getTimeMilliseconds();
			if(newStartTime < 0)
			{
				newStartTime = 0;
				timeStartModified = true;
			}
			else if(newStartTime > maxTime)
			{
				newStartTime = maxTime;
				timeStartModified = true;
			}
			
			if(newEndTime < newStartTime)
			{
				newEndTime = newStartTime;
				timeEndModified = true;
			}
			
			if(timeEndModified)
			{
				etSecondTime.setTimeMilliseconds(newEndTime);
				mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(newEndTime));
				mEndScreenPos = mSoundFile.timeToScreenFrame(newEndTime);
			}
		}
		else
		{
			long duration = etSecondTime.getTimeMilliseconds();
			if(newStartTime < 0)
			{
				newStartTime = 0;
				timeStartModified = true;
			}
			else if(newStartTime > maxTime)
			{
				newStartTime = maxTime;
				timeStartModified = true;
			}
			
			// In Duration mode the duration is shortened so the end stays inside the file. For
			// example, a start of 4000 with a duration of 8000 and a max of 10000 gives a duration
			// of 6000.
			if(newStartTime + duration > maxTime)
			{
				duration = maxTime - newStartTime;
				timeEndModified = true;
			}
			newEndTime = newStartTime + duration;
						
			if(timeEndModified)
			{
				etSecondTime.setTimeMilliseconds(duration);
				mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(newEndTime));
				mEndScreenPos = mSoundFile.timeToScreenFrame(newEndTime);
			}
		}
		
		etStartTime.setTimeMilliseconds(newStartTime);
		mStartScreenPos = mSoundFile.timeToScreenFrame(newStartTime);
		mWavViewAndRuler.setStartScreenPosPub(mSoundFile.timeToScreenFrame(newStartTime));
		invalidateOptionsMenu();
		return !(timeStartModified||timeEndModified);
	}
	
	/**
	 * Clamps the end to 0..maxTime and then to no earlier than the start, and returns true only if
	 * the typed value was used unchanged.
	 */
	public boolean setEndTime()
	{
		Log.i(TAG, "setEndTime: ");
		long startTime = etStartTime.getTimeMilliseconds();
		long endTime = etSecondTime.getTimeMilliseconds();
		long maxTime = mSoundFile.getMaxTime();
		boolean isModified = false;
		
		if(endTime < 0)
		{
			endTime = 0;
			isModified = true;
		}
		else if(endTime > maxTime)
		{
			endTime = maxTime;
			isModified = true;
		}
		if(endTime < startTime)
		{
			endTime = startTime;
			isModified = true;
		}
		
		etSecondTime.setTimeMilliseconds(endTime);
		mStartScreenPos = mSoundFile.timeToScreenFrame(startTime);
		mEndScreenPos = mSoundFile.timeToScreenFrame(endTime);
		mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(endTime));
		
		invalidateOptionsMenu();
		return !isModified;
	}

	/**
	 * Returns true when the duration survived, even if the start had to move. For example, with a
	 * max of 10000, a start of 7000 and a duration of 5000 give an end of 10000 and a start of
	 * 5000, and the method returns true. A duration of 15000 pins the start at 0 and cuts the
	 * duration to 10000, and the method returns false.
	 */
	public boolean setDuration()
	{
		Log.i(TAG, "setDuration: ");
		long duration = etSecondTime.getTimeMilliseconds();
		long startTime = etStartTime.getTimeMilliseconds();
		long maxTime = mSoundFile.getMaxTime();
		
		// Keep the end inside the file; the start moves back to preserve the duration if needed
		long endTime = startTime + duration;
		if(endTime > maxTime)
			endTime = maxTime;
		long newStartTime = endTime - duration;
		if(newStartTime < 0)
			newStartTime = 0;
		
		boolean isModifiedStart = false;
		boolean isModifiedDuration = false;
		
		if(startTime != newStartTime)
		{
			startTime = newStartTime;
			isModifiedStart = true;
		}
		long newDuration = endTime - startTime;
		if(duration != newDuration)
		{
			duration = newDuration;
			isModifiedDuration = true;
		}
		
		if(isModifiedStart)
		{
			etStartTime.setTimeMilliseconds(startTime);
			mWavViewAndRuler.setStartScreenPosPub(mSoundFile.timeToScreenFrame(startTime));
			mStartScreenPos = mSoundFile.timeToScreenFrame(startTime);
		}
		
		etSecondTime.setTimeMilliseconds(duration);
		endTime = startTime+duration;
		mEndScreenPos = mSoundFile.timeToScreenFrame(endTime); 
		mWavViewAndRuler.setEndScreenPosPub(mSoundFile.timeToScreenFrame(endTime));
		
		invalidateOptionsMenu();
		return !isModifiedDuration;
	}	
	
	/**
	 * These getters expose the current state, for example so the owner can create a new instance
	 * with the same values.
	 */
	public int getStartScreenPos()
	{
		return mStartScreenPos;
	}
	
	public int getEndScreenPos()
	{
		return mEndScreenPos;
	}
	
	public int getOffset()
	{
		return mOffset;
	}

	public double getZoom()
	{
		return mZoom;
	}
	
	public int getPlayFileFrame()
	{
		return mPlayFileFrame;
	}
	
	public int getCurTimeMode()
	{
		return mCurTimeMode.getValue();
	}

	/**
	 * Reads the selection back from the text fields without clamping. In Duration mode the end is
	 * the start plus the duration converted to screen frames.
	 */
	public void transferDataFromWindow()
	{
		mStartScreenPos = mSoundFile.timeToScreenFrame(etStartTime.getTimeMilliseconds());
		if(mCurTimeMode == TimeMode.EndTime)
			mEndScreenPos = mSoundFile.timeToScreenFrame(etSecondTime.getTimeMilliseconds());
		else
			mEndScreenPos = mStartScreenPos + mSoundFile.timeToScreenFrame(etSecondTime.getTimeMilliseconds());
		
	}	
}
