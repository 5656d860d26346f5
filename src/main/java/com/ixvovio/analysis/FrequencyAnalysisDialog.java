/*
 * Shows a frequency plot for a chosen range of the sound file that the hosting EditActivity is
 * editing, in a full-screen dialog with a small waveform view for picking the range. newInstance
 * packs the view state and the saved analysis settings into arguments, and onCreateDialog restores
 * them, builds the widgets and posts a deferred transfer of that state into the widgets before the
 * first plot. Selection callbacks from WavViewAndRuler keep the range length between the window
 * size and MAX_LEN, then call updateDisplay. updateDisplay computes short ranges at once on the UI
 * thread and hands longer ones to the Updater background task. OK saves the settings and reports
 * the final view state back through AnalysisEndListener.
 */
package com.ixvovio.analysis;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.ixvovio.App;
import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.helper.BundleContainer;
import com.ixvovio.helper.Helper;
import com.ixvovio.settings.EditorPreferenceActivity;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.ui.FrequencyView;
import com.ixvovio.ui.ImageButtonWithInactive;
import com.ixvovio.ui.WavViewAndRuler;

import java.util.ArrayList;
import java.util.Collections;

/*
 * Dialog for single pick plot frequency analysis
 */

public class FrequencyAnalysisDialog extends DialogFragment implements DialogInterface.OnClickListener,
		View.OnClickListener, WavViewAndRuler.WavAndRulerListener,
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
	/**
	 * Measured in file frames (24 * 1024 = 24576). A selection shorter than this is computed
	 * synchronously on the UI thread; a longer one goes to Updater or waits for the refresh
	 * button.
	 */
	public static final int MAX_SYNC_UPD_LEN = 24 * 1024; // do updates less than this length in online mode

	/**
	 * Set in onAttach, which must run before onCreateDialog because the builder, inflater and
	 * listener casts all use it.
	 */
	private Activity mActivity;
	private AnalysisEndListener mEndListener;
	/**
	 * True while transferDataToWindow sets the widgets from code, so that onCheckedChanged ignores
	 * those programmatic checkbox changes.
	 */
	private boolean mBlockTextChange = false;
	private SoundFile mSoundFile;
	private WavViewAndRuler mWavViewAndRuler;
	private ImageButtonWithInactive ibnZoomIn, ibnZoomOut;
	private ImageButton ibnRefresh;
	private FrequencyView mFreqView;

	private int mWindowSize;
	/**
	 * One-based: it matches spinner position plus one.
	 */
	private int mWindowFuncNum;
	/**
	 * A value of 0 or more is a real channel index; -1 means the average entry and -2 the sum
	 * entry of the channel spinner.
	 */
	private int mCurChannel;
	private boolean mDrawGrid;
	private boolean mLogAxis;
	private int mOffset;
	private double mZoom;
	private int mStartScreenPos, mEndScreenPos;
	private int mPlayFileFrame;
	private boolean mShowSelection;
	private boolean mShowSettings;
	/**
	 * Set just before the settings activity starts and cleared in onResume, which reloads the
	 * settings only when it is true.
	 */
	private boolean mSettingsChanged;

	private final String TAG = "FreqDial";

	private Spinner spChannel;
	private Spinner spWindowFunction;
	private Spinner spWindowSize;
	private String[] mChannelsNames;
	private TextView tvStartPos, tvEndPos;
	private ImageButton ibnPreferences;
	private CheckBox cbMenu, cbGrid, cbLogAxis;
	private LinearLayout llSettingsMenu;

	/**
	 * Upper bound on the selection length in file frames (256 * 1024 = 262144); longer selections
	 * are cut back to this length.
	 */
	private final int MAX_LEN = 256 * 1024;
	/**
	 * Largest FFT window size that still fits in the file. It starts at 0 and is found while the
	 * window size spinner is filled.
	 */
	private int maxSize;
	/**
	 * Set by onFirstDisplayUpdate so that the first updateDisplay for a long range starts the
	 * background calculation by itself instead of only showing the refresh button.
	 */
	private boolean mFirstUpdate;
	/**
	 * True while an Updater runs; a further updateDisplay then cancels the running calculation
	 * instead of starting another.
	 */
	private boolean mUpdating;
	private Handler mHandler;

	/**
	 * Reads the stored window size, window function, grid, menu and log axis settings, and puts
	 * them into the fragment arguments together with the caller's offset, zoom, selection and play
	 * position. The key names must match those read by setDataFromBundle.
	 */
	public static FrequencyAnalysisDialog newInstance(Activity activity, int offset, double zoom,
													  int startScreenPos, int endScreenPos, int playFileFrame, boolean showSelection) {
		int windowSize = FrequencySettingsActivity.getWindowsSize(activity);
		int windowFuncNum = FrequencySettingsActivity.getWindowFuncNum(activity);
		boolean drawGrid = FrequencySettingsActivity.getDrawGrid(activity);
		boolean showSettingsInMenu = FrequencySettingsActivity.getShowSettingsInMenu(activity);
		boolean logAxis = FrequencySettingsActivity.getLogAxis(activity);

		FrequencyAnalysisDialog dialog = new FrequencyAnalysisDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("mOffset", offset);
		bundle.putDouble("mZoom", zoom);
		bundle.putInt("mStartScreenPos", startScreenPos);
		bundle.putInt("mEndScreenPos", endScreenPos);
		bundle.putInt("mPlayFileFrame", playFileFrame);
		bundle.putBoolean("mShowSelection", showSelection);
		bundle.putInt("mWindowSize", windowSize);
		bundle.putInt("mWindowFuncNum", windowFuncNum);
		bundle.putBoolean("mDrawGrid", drawGrid);
		bundle.putBoolean("mShowSettings", showSettingsInMenu);
		bundle.putBoolean("mLogAxis", logAxis);
		dialog.setArguments(bundle);
		return dialog;
	}

	/**
	 * Saves the same keys as newInstance and also mSettingsChanged, so a settings round trip that
	 * is still pending survives recreation of the fragment.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mOffset", mOffset);
		outState.putDouble("mZoom", mZoom);
		outState.putInt("mStartScreenPos", mStartScreenPos);
		outState.putInt("mEndScreenPos", mEndScreenPos);
		outState.putInt("mPlayFileFrame", mPlayFileFrame);
		outState.putBoolean("mShowSelection", mShowSelection);
		outState.putInt("mWindowSize", mWindowSize);
		outState.putInt("mWindowFuncNum", mWindowFuncNum);
		outState.putBoolean("mDrawGrid", mDrawGrid);
		outState.putBoolean("mShowSettings", mShowSettings);
		outState.putBoolean("mLogAxis", mLogAxis);
		outState.putBoolean("mSettingsChanged", mSettingsChanged);
	}

	/**
	 * Keys missing from the bundle fall back to Bundle's defaults of 0 or false; this is why
	 * mSettingsChanged starts false when the values come from the arguments.
	 */
	private void setDataFromBundle(Bundle bundle) {
		mOffset = bundle.getInt("mOffset");
		mZoom = bundle.getDouble("mZoom");
		mStartScreenPos = bundle.getInt("mStartScreenPos");
		mEndScreenPos = bundle.getInt("mEndScreenPos");
		mPlayFileFrame = bundle.getInt("mPlayFileFrame");
		mShowSelection = bundle.getBoolean("mShowSelection");
		mWindowSize = bundle.getInt("mWindowSize");
		mWindowFuncNum = bundle.getInt("mWindowFuncNum");
		mDrawGrid = bundle.getBoolean("mDrawGrid");
		mShowSettings = bundle.getBoolean("mShowSettings");
		mLogAxis = bundle.getBoolean("mLogAxis");
		mSettingsChanged = bundle.getBoolean("mSettingsChanged");
	}

	/**
	 * Saved state takes precedence over the arguments, so values changed in the dialog survive a
	 * rotation. The host must be an EditActivity that implements AnalysisEndListener, or the casts
	 * throw.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.i(TAG, "OnCreateDialog");
		if (savedInstanceState != null) {
			setDataFromBundle(savedInstanceState);
		} else {
			if (getArguments() != null) {
				setDataFromBundle(getArguments());
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		LayoutInflater lInflater = mActivity.getLayoutInflater();
		View view = lInflater.inflate(R.layout.frequencyanalysis_dialog, null);
		mEndListener = (AnalysisEndListener) mActivity;

		mSoundFile = ((EditActivity) mActivity).getSoundFile();
		// With no sound file there is nothing to analyse, so the fragment dismisses itself and
		// returns an empty dialog.
		if (mSoundFile == null) {
			dismiss();
			return builder.create();
		}

		builder.setView(view)
				.setCustomTitle(null)
				.setPositiveButton(R.string.button_ok, this)
				.setNegativeButton(R.string.button_cancel, this);

		mWavViewAndRuler = (WavViewAndRuler) view.findViewById(R.id.wavview_and_ruler);
		mWavViewAndRuler.setPlayControlListener(this);
		mWavViewAndRuler.setSoundFile(mSoundFile);
		mWavViewAndRuler.setNarrowMode(true);
		mWavViewAndRuler.setBorders(15, 0, 15, 0);
		mWavViewAndRuler.setChannel(mCurChannel);
		ibnZoomIn = (ImageButtonWithInactive) view.findViewById(R.id.ibnMainZoomIn);
		ibnZoomIn.setImageDrawable(
				getIconFontDrawable(FontAwesome.Icon.faw_search_plus));
		ibnZoomIn.setOnClickListener(this);
		ibnZoomOut = (ImageButtonWithInactive) view.findViewById(R.id.ibnMainZoomOut);
		ibnZoomOut.setImageDrawable(
				getIconFontDrawable(FontAwesome.Icon.faw_search_minus));
		ibnZoomOut.setOnClickListener(this);

		cbGrid = (CheckBox) view.findViewById(R.id.cbGrid);
		cbGrid.setOnCheckedChangeListener(this);

		mFreqView = (FrequencyView) view.findViewById(R.id.frequency);
		mFreqView.setSoundFile(mSoundFile);
		mFreqView.setBorders(10, 10, 10, 10);
		tvStartPos = (TextView) view.findViewById(R.id.tvAnalysis_StartPos);
		tvEndPos = (TextView) view.findViewById(R.id.tvAnalysis_EndPos);

		llSettingsMenu = (LinearLayout) view.findViewById(R.id.llSettingsMenu);

		// fill the channel spinner
		int numChannels = mSoundFile.getChannels();
		// With more than one channel, two extra entries (average and sum) follow the real
		// channels; for stereo the list is channel 0, channel 1, average, sum.
		int extras = 0;
		if (numChannels > 1) {
			extras = 2;
		}
		mChannelsNames = new String[numChannels + extras];
		int i;
		for (i = 0; i < numChannels; i++) {
			mChannelsNames[i] = getResources().getString(R.string.channel) + " " + Integer.toString(i);
		}
		if (numChannels > 1) {
			mChannelsNames[i] = getResources().getString(R.string.frequencyanalysis_average);
			mChannelsNames[i + 1] = getResources().getString(R.string.frequencyanalysis_sum);
		}
		ArrayList<String> labelsList = new ArrayList<String>();
		Collections.addAll(labelsList, mChannelsNames);
		spChannel = (Spinner) view.findViewById(R.id.spAnalysis_Channel);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_spinner_item, labelsList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spChannel.setAdapter(adapter);
		spChannel.setOnItemSelectedListener(this);

		// fill DFT window size spinner
		labelsList = new ArrayList<String>();
		// Only window sizes no larger than the file are offered, so a spinner position can index a
		// shorter list than FFT.getWindowSizes().
		int[] windowSizes = FFT.getWindowSizes();
		for (int windowSize : windowSizes) {
			if (mSoundFile.getFileFrames() >= windowSize) {
				labelsList.add(Integer.toString(windowSize));
				if (windowSize > maxSize) {
					maxSize = windowSize;
				}
			}
		}
		spWindowSize = (Spinner) view.findViewById(R.id.spAnalysis_WindowSize);
		adapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_spinner_item, labelsList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spWindowSize.setAdapter(adapter);
		spWindowSize.setOnItemSelectedListener(this);
		// Clamps the stored window size to the largest size that fits this file. If no size fits,
		// maxSize stays 0 and so does mWindowSize.
		if (mWindowSize > maxSize) {
			mWindowSize = maxSize;
		}

		// fill DFT window function spinner
		labelsList = new ArrayList<String>();
		Collections.addAll(labelsList, FFT.getWindowFunctions());
		spWindowFunction = (Spinner) view.findViewById(R.id.spAnalysis_WindowFunction);
		adapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_spinner_item, labelsList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spWindowFunction.setAdapter(adapter);
		spWindowFunction.setOnItemSelectedListener(this);

		ibnPreferences = (ImageButton) view.findViewById(R.id.ibnAnalysis_Preferences);
		ibnPreferences.setImageDrawable(
				getIconFontDrawable(FontAwesome.Icon.faw_cog));
		ibnPreferences.setOnClickListener(this);
		cbMenu = (CheckBox) view.findViewById(R.id.cbSettingInMenu);
		cbMenu.setOnCheckedChangeListener(this);

		cbLogAxis = (CheckBox) view.findViewById(R.id.cbLogAxis);
		cbLogAxis.setOnCheckedChangeListener(this);

		ibnRefresh = (ImageButton) view.findViewById(R.id.ibnRefresh);
		ibnRefresh.setImageDrawable(
				getIconFontDrawable(FontAwesome.Icon.faw_refresh));
		ibnRefresh.setOnClickListener(this);

		AlertDialog dialog = builder.create();
		mHandler = new Handler();
		// Runs in two steps, each 10 ms later. The first step copies the state into the widgets.
		// The second step comes after the ruler has been reset: it raises the zoom to the view's
		// minimum if needed, refreshes the zoom buttons and draws the first plot.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {// defer transferring the data to the views and the first display update
				transferDataToWindow();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						double minZoom = mWavViewAndRuler.getMinZoom();
						Log.i(TAG, "onCreate: zoom = " + mZoom + " minZoom = " + minZoom);
						if (mZoom < minZoom) {
							mZoom = minZoom;
							mWavViewAndRuler.setZoomPub(mZoom);
						}
						invalidateOptionsMenu();
						updateDisplay();
					}
				}, 10);
			}
		}, 10);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(TAG, "onAttach: ");
		mActivity = activity;
	}

	/**
	 * Builds a 24 dp light gray icon from the FontAwesome font for the image buttons.
	 */
	private Drawable getIconFontDrawable(IIcon iconFontSymbol) {
		return new IconicsDrawable(mActivity)
				.icon(iconFontSymbol)
				.color(Color.LTGRAY)
				.sizeDp(24);
	}

	/**
	 * The window only exists once the dialog has been shown, so the full-screen layout is applied
	 * here and not in onCreateDialog.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Dialog d = getDialog();
		if (d != null) {
			d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Must run after the views are built. It blocks checkbox callbacks while it works and corrects
	 * the selection length before passing it to the waveform view.
	 */
	private void transferDataToWindow() {
		mBlockTextChange = true;
		// Turns a negative channel code back into a spinner position as channels minus 1 minus
		// code. For stereo, -1 gives 2 (average) and -2 gives 3 (sum).
		spChannel.setSelection(mCurChannel < 0 ? mSoundFile.getChannels() - 1 - mCurChannel : mCurChannel, false);
		int pos = getWindowSizePos(mWindowSize);
		// getWindowSizePos returns an index into the full size table, and the spinner may hold
		// fewer entries, so out-of-range indices are skipped.
		if (pos >= 0 && pos < spWindowSize.getCount()) {
			spWindowSize.setSelection(pos, false);
		}
		spWindowFunction.setSelection(mWindowFuncNum - 1, false);
		cbGrid.setChecked(mDrawGrid);
		mFreqView.setDrawGridNoUpdate(mDrawGrid);
		setMenuSettingsVisibility();
		cbLogAxis.setChecked(mLogAxis);

		// check current selection length and if needed correct it
		int startFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
		int endFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
		int len = endFrame - startFrame;
		// A selection shorter than the window is widened from the start by a full window length.
		// One longer than MAX_LEN is cut to MAX_LEN. In both cases the end is kept at or below the
		// last screen frame.
		if (len < mWindowSize) {// less than minimum - expand to minimum by len
			Log.i(TAG, "len < mWindowSize");
			mEndScreenPos = mStartScreenPos + mSoundFile.fileFrameToScreenFrame(mWindowSize);
			if (mEndScreenPos > mSoundFile.getMaxScreenFrame() - 1) {
				mEndScreenPos = mSoundFile.getMaxScreenFrame() - 1;
			}
		} else if (len > MAX_LEN) {// check max value and narrow if needed, by changing end
			Log.i(TAG, "len > maxLen");
			mEndScreenPos = mStartScreenPos + mSoundFile.fileFrameToScreenFrame(MAX_LEN);
			if (mEndScreenPos > mSoundFile.getMaxScreenFrame() - 1) {
				mEndScreenPos = mSoundFile.getMaxScreenFrame() - 1;
			}
		}

		mWavViewAndRuler.resetAfterOrientationChange(new BundleContainer(mSoundFile,
				mStartScreenPos, mEndScreenPos, mOffset, mZoom, mShowSelection, mPlayFileFrame, 0));
		setStartSelectionText();
		setEndSelectionText();
		mBlockTextChange = false;
	}

	/**
	 * Either the settings row is shown inline or the cog button is, never both. The checkbox is
	 * synced too; when this is called from onCheckedChanged, the new state equals mShowSettings,
	 * so the nested callback returns at once.
	 */
	private void setMenuSettingsVisibility() {
		if (mShowSettings) {
			llSettingsMenu.setVisibility(View.VISIBLE);
			ibnPreferences.setVisibility(View.GONE);
			cbMenu.setChecked(true);
		} else {
			llSettingsMenu.setVisibility(View.GONE);
			ibnPreferences.setVisibility(View.VISIBLE);
			cbMenu.setChecked(false);
		}
	}

	/**
	 * Returns the index in FFT's full window size table, or -1 when the size is not in it.
	 */
	private int getWindowSizePos(int windowSize) {
		for (int i = 0; i < FFT.getWindowSizes().length; i++) {
			if (FFT.getWindowSizes()[i] == windowSize) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Writes the current analysis settings to the default shared preferences; the window size and
	 * function are stored as strings. apply() writes them asynchronously.
	 */
	private void savePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("FrequencyAnalysis_WindowSize", Integer.toString(mWindowSize));
		editor.putString("FrequencyAnalysis_WindowFunction", Integer.toString(mWindowFuncNum));
		editor.putBoolean("FrequencyAnalysis_DrawGrid", mDrawGrid);
		editor.putBoolean("FrequencyAnalysis_ShowSettingsInMenu", mShowSettings);
		editor.putBoolean("FrequencyAnalysis_LogAxis", mLogAxis);
		editor.apply();
	}

	/**
	 * Only the OK button saves the settings and reports the offset, zoom, selection and play
	 * position; Cancel just closes the dialog and keeps the stored settings.
	 */
	@Override
	public void onClick(DialogInterface dialog, int id) {
		if (id == DialogInterface.BUTTON_POSITIVE) {
			savePreferences();
			mEndListener.reportEnd(new SoundViewParams(mOffset, mZoom, mStartScreenPos, mEndScreenPos,
					mPlayFileFrame, mShowSelection));
		}
	}

	/**
	 * Turns each zoom button off when the waveform view is already at that zoom limit.
	 */
	private void invalidateOptionsMenu() {
		boolean b;
		b = !mWavViewAndRuler.isZoomMax();
		ibnZoomIn.setStateActive(b);
		b = !mWavViewAndRuler.isZoomMin();
		ibnZoomOut.setStateActive(b);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Saves the current values first, so the settings screen opens with them. It also sets the
		// flag that makes onResume reload them, and stores the file length in App before the
		// screen opens.
		case R.id.ibnAnalysis_Preferences:
			savePreferences();
			Intent intent = new Intent(mActivity, FrequencySettingsActivity.class);
			startActivity(intent);
			mSettingsChanged = true;
			App.curFileFrames = mSoundFile.getFileFrames();
			// settings are processed in onResume
			break;
		case R.id.ibnMainZoomIn:
			mWavViewAndRuler.zoomIn();
			break;
		case R.id.ibnMainZoomOut:
			mWavViewAndRuler.zoomOut();
			break;
		case R.id.ibnRefresh:
			onRefresh();
			break;
		default:
			break;
		}
	}

	/**
	 * onResume also runs when the dialog first appears; the flag check limits the reload to a
	 * return from the settings screen. The widgets and plot are refreshed only if at least one
	 * setting differs.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume: ");
		if (!mSettingsChanged) {// if from settings - process them
			return;
		}
		boolean changed = false;
		mSettingsChanged = false;
		int newWindowSize = FrequencySettingsActivity.getWindowsSize(mActivity);
		if (mWindowSize != newWindowSize) {
			mWindowSize = newWindowSize;
			changed = true;
		}
		int windowFuncNum = FrequencySettingsActivity.getWindowFuncNum(mActivity);
		if (mWindowFuncNum != windowFuncNum) {
			mWindowFuncNum = windowFuncNum;
			changed = true;
		}
		boolean drawGrid = FrequencySettingsActivity.getDrawGrid(mActivity);
		if (mDrawGrid != drawGrid) {
			mDrawGrid = drawGrid;
			changed = true;
		}
		boolean showSettingsInMenu = FrequencySettingsActivity.getShowSettingsInMenu(mActivity);
		if (mShowSettings != showSettingsInMenu) {
			mShowSettings = showSettingsInMenu;
			changed = true;
		}
		boolean logAxis = FrequencySettingsActivity.getLogAxis(mActivity);
		if (mLogAxis != logAxis) {
			mLogAxis = logAxis;
			changed = true;
		}
		if (changed) {
			this.transferDataToWindow();
			this.updateDisplay();
		}
	}

	private void setPlayFileFrame(int playFrame) {
		mPlayFileFrame = playFrame;
		mWavViewAndRuler.setPlayFileFramePub(mPlayFileFrame);
	}

	/**
	 * Moving the play cursor redraws only the waveform; the frequency plot does not depend on it.
	 */
	@Override
	public void onShortTouch(int newPlayFrame) {
		setPlayFileFrame(newPlayFrame);
		mWavViewAndRuler.updateDisplay();
	}

	@Override
	public void onShowSelectionChanged(boolean showSelection) {
		mShowSelection = showSelection;
		invalidateOptionsMenu();
	}

	@Override
	public void onWavViewDisplayUpdate() {
	}

	@Override
	public void onChannelActionUp(int newChannel) {
	}

	@Override
	public void onStartMarkerLongPress() {
	}

	@Override
	public void onEndMarkerLongPress() {
	}

	/**
	 * Called once the waveform has drawn for the first time. A 1 ms post marks the first update
	 * and redraws, so a long range starts its background calculation without a tap on refresh.
	 */
	@Override
	public void onFirstDisplayUpdate() {
		Log.i(TAG, "onFirstDisplayUpdate: ");
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mFirstUpdate = true;
				updateDisplay();
			}
		}, 1);
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public void onCursorScreenPosChanged(int screenPos) {
	}

	@Override
	public void onZoomChanged(double zoom) {
		mZoom = zoom;
		invalidateOptionsMenu();
	}

	@Override
	public void onOffsetChanged(int offset) {
		mOffset = offset;
	}

	/**
	 * Reacts to the start marker being moved. The editor preference chooses one of two ways to
	 * keep the range valid; the corrected positions are written back to the view only when they
	 * differ from what the view reported.
	 */
	@Override
	public void onStartScreenPosChanged(int pos) {
		// check current selection length and if needed - correct it
		int startFrame = mSoundFile.screenFrameToFileFrameWithCorrection(pos);
		int maxScreenFrame = mSoundFile.getMaxScreenFrame();
		boolean update = false;
		// Hold mode keeps the range and only limits the start. For example, with 10000 file
		// frames, a start at frame 9000 leaves 999 frames to the right; with a 1024 window the
		// start snaps to the max screen frame minus the screen length of 1024 frames. The end is
		// not changed here.
		if (EditorPreferenceActivity.getIsHoldSelRangeOnStartMove(mActivity)) {// check on right border shift - to preserve
			// range
			int right = mSoundFile.getFileFrames() - 1 - startFrame;
			int newStartPos = (mWindowSize > right) ? maxScreenFrame - mSoundFile.fileFrameToScreenFrame(mWindowSize) : pos;
			if (mStartScreenPos != newStartPos) {
				mStartScreenPos = newStartPos;
				setStartSelectionText();
				update = true;
			}
			if (mStartScreenPos != pos) {
				mWavViewAndRuler.setStartScreenPosPub(mStartScreenPos);
				update = true;
			}
		} else {
			int endFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
			int len = endFrame - startFrame;
			int newEndPos = mEndScreenPos;
			int newStartPos = pos;
			// Too short: the end moves to start plus one window. If that passes the right edge,
			// the end is pinned there and the start is pushed back by one window. Too long: the
			// end moves to start plus MAX_LEN, clamped to the edge.
			if (len < mWindowSize) {// less than minimum - expand to minimum by len
				Log.i(TAG, "len < mWindowSize");
				int minLen = mSoundFile.fileFrameToScreenFrame(mWindowSize);
				newEndPos = pos + minLen;
				if (newEndPos > maxScreenFrame) {// right limit - reduce start pos
					Log.i(TAG, "right limit");
					newEndPos = maxScreenFrame;
					newStartPos = newEndPos - minLen;
				}
			} else if (len > MAX_LEN) {// check max value and narrow if needed, by changing end
				Log.i(TAG, "len > maxLen");
				newEndPos = pos + mSoundFile.fileFrameToScreenFrame(MAX_LEN);
				if (newEndPos > maxScreenFrame) {
					newEndPos = maxScreenFrame;
				}
			}
			if (newEndPos != mEndScreenPos) {
				mEndScreenPos = newEndPos;
				setEndSelectionText();
				mWavViewAndRuler.setEndScreenPosPub(mEndScreenPos);
				update = true;
			}
			if (mStartScreenPos != newStartPos) {
				mStartScreenPos = newStartPos;
				setStartSelectionText();
				update = true;
			}
			if (mStartScreenPos != pos) {
				mWavViewAndRuler.setStartScreenPosPub(mStartScreenPos);
				update = true;
			}
		}
		if (update) {
			invalidateOptionsMenu();
			updateDisplay();
		}
	}

	/**
	 * Converts the start to milliseconds as 1000 times the frame over the sample rate, truncated.
	 * For example, frame 44100 at 44100 Hz gives 1000 ms.
	 */
	private void setStartSelectionText() {
		long startMs = (long) (1000.0 * mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos) / mSoundFile.getSampleRate());
		tvStartPos.setText(Helper.formatMsToTextMsLongFormat(startMs));
	}

	private void setEndSelectionText() {
		long endMs = (long) (1000.0 * mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos) / mSoundFile.getSampleRate());
		tvEndPos.setText(Helper.formatMsToTextMsLongFormat(endMs));
	}

	/**
	 * Mirrors onStartScreenPosChanged for the end marker, but here the start moves. Too short: the
	 * start becomes the end minus one window; below 0 it becomes 0 and the end becomes one window.
	 * Too long: the start becomes the end minus MAX_LEN, clamped at 0.
	 */
	@Override
	public void onEndScreenPosChanged(int pos) {
		// check current selection length and if needed correct it
		int firstFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
		int lastFrame = mSoundFile.screenFrameToFileFrameWithCorrection(pos);
		int len = lastFrame - firstFrame;
		int newEndPos = pos;
		int newStartPos = mStartScreenPos;
		if (len < mWindowSize) {// less than minimum - expand to minimum by len
			Log.i(TAG, "len < mWindowSize");
			int minLen = mSoundFile.fileFrameToScreenFrame(mWindowSize);
			newStartPos = pos - minLen;
			if (newStartPos < 0) {// left limit - reduce end pos
				newStartPos = 0;
				newEndPos = newStartPos + minLen;
			}
		} else if (len > MAX_LEN) {// check max value and narrow if needed, by changing start
			Log.i(TAG, "len > maxLen");
			newStartPos = pos - mSoundFile.fileFrameToScreenFrame(MAX_LEN);
			if (newStartPos < 0) {
				newStartPos = 0;
			}
		}
		boolean update = false;
		if (newStartPos != mStartScreenPos) {
			mStartScreenPos = newStartPos;
			setStartSelectionText();
			mWavViewAndRuler.setStartScreenPosPub(mStartScreenPos);
			update = true;
		}
		if (newEndPos != mEndScreenPos) {
			mEndScreenPos = newEndPos;
			setEndSelectionText();
			update = true;
		}
		// The end goes back to the view only when the corrected value differs from what the view
		// reported.
		if (mEndScreenPos != pos) {
			mWavViewAndRuler.setEndScreenPosPub(mEndScreenPos);
			update = true;
		}
		if (update) {
			invalidateOptionsMenu();
			updateDisplay();
		}
	}

	/**
	 * Ignores changes made by transferDataToWindow and changes that match the current state. The
	 * grid only needs the view to redraw, but the log axis is passed to SetParameters, so it needs
	 * a full updateDisplay.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (mBlockTextChange) {
			return;
		}
		switch (buttonView.getId()) {
		case R.id.cbGrid:
			if (isChecked == mDrawGrid) {
				return;
			}
			mDrawGrid = isChecked;
			mFreqView.setDrawGrid(isChecked);
			break;
		case R.id.cbLogAxis:
			if (isChecked == mLogAxis) {
				return;
			}
			mLogAxis = isChecked;
			updateDisplay();
			break;
		case R.id.cbSettingInMenu:
			if (isChecked == mShowSettings) {
				return;
			}
			mShowSettings = isChecked;
			setMenuSettingsVisibility();
			break;
		default:
			break;
		}
	}

	/**
	 * The equality checks stop a recalculation when a spinner reports the entry that is already
	 * selected.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		switch (parent.getId()) {
		case R.id.spAnalysis_Channel:
			if (mCurChannel != pos) {
				mCurChannel = pos;
				int numChannels = mSoundFile.getChannels();
				// Positions past the real channels become negative codes through Java's
				// sign-keeping remainder. For stereo, position 2 gives (-2 % 2) - 1 = -1 (average)
				// and position 3 gives (-3 % 2) - 1 = -2 (sum).
				if (mCurChannel >= numChannels) {// average or sum - coded as negative channel numbers
					mCurChannel = ((-mCurChannel) % numChannels) - 1;
				}
				mWavViewAndRuler.setChannel(mCurChannel);
				mWavViewAndRuler.updateDisplay();
				Log.i(TAG, "spChannel");
				this.updateDisplay();
			}
			break;
		case R.id.spAnalysis_WindowSize:
			if (mWindowSize != FFT.getWindowSizes()[pos]) {
				mWindowSize = FFT.getWindowSizes()[pos];
				// check current selection length and if needed correct it
				int startFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
				int endFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos);
				int len = endFrame - startFrame;
				// A larger window can make the selection too short, so the end is moved to start
				// plus window in file frames, capped at the last frame. The start never moves
				// here.
				if (len < mWindowSize) {// less than minimum - expand end
					int lastFrame = startFrame + mWindowSize;
					if (lastFrame >= mSoundFile.getFileFrames()) {
						lastFrame = mSoundFile.getFileFrames() - 1;
					}
					mEndScreenPos = mSoundFile.fileFrameToScreenFrame(lastFrame);
					setEndSelectionText();
					mWavViewAndRuler.setEndScreenPosPub(mEndScreenPos);
				}
				mWavViewAndRuler.updateDisplay();
				Log.i(TAG, "spWindowSize");
				this.updateDisplay();
			}
			break;
		case R.id.spAnalysis_WindowFunction:
			// The spinner is zero-based and the window function number one-based.
			if (mWindowFuncNum != pos + 1) {
				mWindowFuncNum = pos + 1;
				mWavViewAndRuler.updateDisplay();
				Log.i(TAG, "spWindowFunction");
				this.updateDisplay();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Joins the stack trace elements with no separator between them; null or empty input gives an
	 * empty string.
	 */
	private static String buildStackTraceString(StackTraceElement[] elements) {
		StringBuilder sb = new StringBuilder();
		if (null != elements && elements.length > 0) {
			for (StackTraceElement stackTraceElement : elements) {
				sb.append(stackTraceElement.toString());
			}
		}
		return sb.toString();
	}

	/**
	 * Background task for selections too long for a synchronous update. It copies every parameter
	 * when it is created, so later changes to the dialog's fields do not affect a running
	 * calculation. Each refresh needs a new instance.
	 */
	class Updater extends AsyncTask<Void, Void, Boolean> {
		private Activity mAtivity;
		private FrequencyView mFreqView;
		private int mWindowSize;
		private int mWindowFuncNum;
		private int mCurChannel;
		private int mStartScreenPos, mEndScreenPos;
		private boolean mLogAxis;
		private ProgressDialog mProgressDialog;

		public Updater(Activity a, FrequencyView frequencyView, int windowFuncNum, int windowSize, int curChannel,
					   int startScreenPos,
					   int endScreenPos, boolean logAxis) {
			mAtivity = a;
			mFreqView = frequencyView;
			mWindowSize = windowSize;
			mWindowFuncNum = windowFuncNum;
			mCurChannel = curChannel;
			mStartScreenPos = startScreenPos;
			mEndScreenPos = endScreenPos;
			mLogAxis = logAxis;
			mProgressDialog = new ProgressDialog(mAtivity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		/**
		 * Locks the orientation and hides the refresh button while the task runs. The progress
		 * dialog's Cancel button and back-key cancel both clear the view's keep-updating flag;
		 * onPostExecute reads that flag to decide whether to draw.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Helper.lockOrientation(mAtivity);
			ibnRefresh.setVisibility(View.INVISIBLE);
			mFreqView.setKeepUpdating(true);
			mUpdating = true;
			mProgressDialog.setTitle("");
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mFreqView.setKeepUpdating(false);
						}
					});
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mFreqView.setKeepUpdating(false);
				}
			});
			mProgressDialog.setMessage(mAtivity.getString(R.string.updating));
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			return mFreqView.SetParameters(mWindowFuncNum, mWindowSize, mCurChannel, mStartScreenPos, mEndScreenPos,
					mLogAxis);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Any exception from dismissing the progress dialog is swallowed, and the reference is
			// always cleared.
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (Exception e) {
			} finally {
				mProgressDialog = null;
			}
			// Draws only if the calculation succeeded and was not cancelled. If the view is not
			// ready yet, it checks once more after 10 ms and otherwise offers the refresh button.
			// mUpdating is cleared and the orientation unlocked on every path.
			if (success && mFreqView.isKeepUpdating()) {
				mFirstUpdate = false;
				if (mFreqView.isReadyToDraw()) {
					mFreqView.invalidate();
				} else {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (mFreqView.isReadyToDraw()) {
								mFreqView.invalidate();
							} else {
								ibnRefresh.setVisibility(View.VISIBLE);
							}
						}
					}, 10);
				}
			} else {
				ibnRefresh.setVisibility(View.VISIBLE);
			}
			mUpdating = false;
			Helper.unlockOrientation(mAtivity);
		}
	}

	/**
	 * Chooses how to recompute from the selection length in file frames. At 44100 Hz, half a
	 * second (22050 frames) is below 24576 and is computed at once; one second (44100 frames) goes
	 * to the background path.
	 */
	private void updateDisplay() {
		Log.i(TAG, "updateDisplay: ");
		int firstFrame = mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos);
		int fftLen = mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos) - firstFrame;
		if (fftLen < MAX_SYNC_UPD_LEN) {
			Log.i(TAG, "updateDisplay: online update");
			ibnRefresh.setVisibility(View.INVISIBLE);
			if (mFreqView.SetParameters(mWindowFuncNum, mWindowSize, mCurChannel, mStartScreenPos, mEndScreenPos,
					mLogAxis)) {
				mFreqView.PlotPaint();
				mFirstUpdate = false;
				mFreqView.invalidate();
			}
		} else {
			// A call while Updater runs cancels it, the first call after opening starts it
			// automatically, and any later call only shows the refresh button for the user to
			// start it.
			if (mUpdating) {// second invocation - kill it
				mFreqView.setKeepUpdating(false);
			} else if (mFirstUpdate) {// first update of opening dialog
				mFirstUpdate = false;
				onRefresh();
			} else {
				ibnRefresh.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Creates a fresh Updater each time, since an AsyncTask instance can be executed only once.
	 */
	private void onRefresh() {
		Log.i(TAG, "refresh");
		Updater rUpdater = new Updater(mActivity, mFreqView, mWindowFuncNum, mWindowSize, mCurChannel, mStartScreenPos,
				mEndScreenPos, mLogAxis);
		rUpdater.execute();
	}
}
