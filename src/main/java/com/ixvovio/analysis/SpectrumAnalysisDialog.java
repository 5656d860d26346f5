/*
 * Shows the sound file of the host EditActivity as a full-screen dialog, with a spectrum view
 * above a narrow waveform strip with a ruler. The starting view state and the spectrum settings
 * arrive in the fragment arguments or saved state. The settings themselves are read from
 * SharedPreferences through SpectrumSettingsActivity. Callbacks from the widgets and the two views
 * update the fields and call updateDisplay. updateDisplay either starts the Updater AsyncTask,
 * which recomputes the spectrum in the background, or shows a refresh button. OK saves the
 * settings and reports the waveform view state to the host as an AnalysisEndListener.
 */
package com.ixvovio.analysis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.ui.AntonIcons;
import com.ixvovio.ui.ImageButtonWithInactive;
import com.ixvovio.ui.SpectrumView;
import com.ixvovio.ui.WavViewAndRuler;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The fragment registers itself as the listener for its buttons, check boxes, spinners, floor text
 * field, waveform strip and spectrum view. The shared callbacks below therefore branch on the view
 * id.
 */
public class SpectrumAnalysisDialog extends DialogFragment implements DialogInterface.OnClickListener,
		View.OnClickListener, WavViewAndRuler.WavAndRulerListener, CompoundButton.OnCheckedChangeListener, TextWatcher,
		AdapterView.OnItemSelectedListener, SpectrumView.SpectrumViewListener {

	// display params
	private Activity mActivity;

	/**
	 * Shown only while the inline settings panel is hidden; setMenuSettingsVisibility keeps the
	 * two mutually exclusive.
	 */
	private ImageButton ibnPreferences;

	private SpectrumView mSpectrumView;

	/**
	 * Made visible when a recompute is pending or has failed or been cancelled, and hidden while
	 * an Updater runs.
	 */
	private ImageButton ibnRefresh;

	private LinearLayout llSettingsMenu, llSelectionValues;

	private CheckBox cbGrid;

	private ImageButton ibnSelection;

	/**
	 * Greyed out or enabled by invalidateOptionsMenu according to the waveform strip's zoom limits
	 * and selection.
	 */
	private ImageButtonWithInactive ibnZoomIn, ibnZoomOut, ibnZoomSel;

	private TextView tvStartPos, tvEndPos;

	private Spinner spChannel;

	private Spinner spWindowSize;

	private Spinner spWindowFunction;

	private EditText etFloorDb;

	private CheckBox cbMenu;

	private View vSelectedEnd;

	// data params
	private int mOffset;
	/**
	 * Waveform zoom; raised to the strip's minimum zoom shortly after the dialog is created.
	 */
	private double mZoom;
	private int mStartScreenPos;
	private int mEndScreenPos;
	private int mPlayFileFrame;
	private boolean mShowSelection;
	private int mWindowSize;
	/**
	 * One-based window function number; spinner position p maps to p + 1.
	 */
	private int mWindowFuncNum;
	private boolean mDrawGrid;
	private boolean mShowSettings;
	/**
	 * Lowest level in dB shown by the spectrum; edited through etFloorDb.
	 */
	private float mSpecFloorDb;

	/**
	 * Set when the settings screen is opened so that onResume rereads the preferences; it is saved
	 * with the instance state so this survives recreation.
	 */
	private boolean mSettingsChanged;

	/**
	 * Zero-based channel index, equal to the channel spinner position and passed to both views.
	 */
	private int mCurChannel;

	private SoundFile mSoundFile;

	private AnalysisEndListener mEndListener;
	/**
	 * Created in onCreateDialog; every delayed step and retry in this class is posted to it.
	 */
	private Handler mHandler;

	private String[] mChannelsNames;

	/**
	 * Shared horizontal borders; the waveform strip adds the spectrum's vertical ruler width on
	 * the left so both time axes line up.
	 */
	private final int BORDER_LEFT = 5;
	private final int BORDER_RIGHT = 15;

	/**
	 * Largest FFT window size that fits in the file's frames; it stays 0 if none fits.
	 */
	private int maxSize;

	/**
	 * True while transferDataToWindow writes values into widgets, so the listener callbacks this
	 * triggers return without acting.
	 */
	private boolean mBlockTextChange = false;

	private final String TAG = "SpectrDial";

	/**
	 * When true, updateDisplay starts a recompute by itself; when false it only shows the refresh
	 * button. A successful Updater clears it.
	 */
	private boolean mFirstUpdate;
	/**
	 * True from Updater.onPreExecute to onPostExecute; updateDisplay polls it before starting
	 * another computation.
	 */
	private boolean updating = false;

	private WavViewAndRuler mWavViewAndRuler;

	/**
	 * Combines the caller's waveform view state with the current spectrum settings from the
	 * preferences. The bundle keys are the field names that setDataFromBundle reads back.
	 */
	public static SpectrumAnalysisDialog newInstance(Activity activity, int offset, double zoom, int startScreenPos,
			int endScreenPos, int playFileFrame, boolean showSelection) {
		int windowSize = SpectrumSettingsActivity.getWindowsSize(activity);
		int windowFunc = SpectrumSettingsActivity.getWindowFuncNum(activity);
		boolean drawGrid = SpectrumSettingsActivity.getDrawGrid(activity);
		boolean showSettings = SpectrumSettingsActivity.getShowSettingsInMenu(activity);
		float specFloorDb = SpectrumSettingsActivity.getSpecFloorDb(activity);

		SpectrumAnalysisDialog f = new SpectrumAnalysisDialog();

		// Supply activity input as an argument.
		Bundle bundle = new Bundle();

		bundle.putInt("mOffset", offset);
		bundle.putDouble("mZoom", zoom);
		bundle.putInt("mStartScreenPos", startScreenPos);
		bundle.putInt("mEndScreenPos", endScreenPos);
		bundle.putInt("mPlayFileFrame", playFileFrame);
		bundle.putBoolean("mShowSelection", showSelection);

		bundle.putInt("mWindowSize", windowSize);
		bundle.putInt("mWindowFuncNum", windowFunc);
		bundle.putBoolean("mDrawGrid", drawGrid);
		bundle.putBoolean("mShowSettings", showSettings);
		bundle.putFloat("mSpecFloorDb", specFloorDb);

		f.setArguments(bundle);

		f.setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		Log.i(TAG, "onSaveInstanceState: ");

		outBundle.putInt("mOffset", mOffset);
		outBundle.putDouble("mZoom", mZoom);
		outBundle.putInt("mStartScreenPos", mStartScreenPos);
		outBundle.putInt("mEndScreenPos", mEndScreenPos);
		outBundle.putInt("mPlayFileFrame", mPlayFileFrame);
		outBundle.putBoolean("mShowSelection", mShowSelection);

		outBundle.putInt("mWindowSize", mWindowSize);
		outBundle.putInt("mWindowFuncNum", mWindowFuncNum);
		outBundle.putBoolean("mDrawGrid", mDrawGrid);
		outBundle.putBoolean("mShowSettings", mShowSettings);
		outBundle.putFloat("mSpecFloorDb", mSpecFloorDb);

		outBundle.putBoolean("mSettingsChanged", mSettingsChanged);
	}

	/**
	 * Keys that are missing fall back to Bundle's defaults of 0 or false; for example, arguments
	 * from newInstance carry no mSettingsChanged, which leaves it false.
	 */
	private void setDataFromBundle(Bundle bundle) {
		Log.i(TAG, "setDataFromBundle: ");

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
		mSpecFloorDb = bundle.getFloat("mSpecFloorDb");

		mSettingsChanged = bundle.getBoolean("mSettingsChanged");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.i(TAG, "OnCreateDialog");
		if (savedInstanceState != null) {
			setDataFromBundle(savedInstanceState);
		} else if (getArguments() != null)
			setDataFromBundle(getArguments());

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

		// Get the layout inflater
		LayoutInflater inflater = mActivity.getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		final View view = inflater.inflate(R.layout.spectrumanalysis_dialog, null);

		// The host activity must be both an AnalysisEndListener and an EditActivity; otherwise
		// these casts throw ClassCastException.
		mEndListener = (AnalysisEndListener) mActivity;
		mSoundFile = ((EditActivity) mActivity).getSoundFile();

		// With no sound file, the dialog is dismissed and an empty dialog is returned. The view
		// fields stay null, which onResume checks.
		if (mSoundFile == null) {
			dismiss();

			Dialog d = builder.create();
			return d;
		}

		builder.setView(view).setCustomTitle(null).setPositiveButton(R.string.button_ok, this)
				.setNegativeButton(R.string.button_cancel, this);

		mSpectrumView = (SpectrumView) view.findViewById(R.id.spectrum);
		mSpectrumView.setSoundFile(mSoundFile);

		mSpectrumView.setBorders(BORDER_LEFT, 10, BORDER_RIGHT, 10);

		mSpectrumView.setSpectrumViewListener(this);

		mWavViewAndRuler = (WavViewAndRuler) view.findViewById(R.id.wavview_and_ruler);

		mWavViewAndRuler.setPlayControlListener(this);
		mWavViewAndRuler.setSoundFile(mSoundFile);

		mWavViewAndRuler.setNarrowMode(true);
		// Starts the strip after the spectrum's vertical ruler so that the two x axes match.
		mWavViewAndRuler.setBorders(BORDER_LEFT + mSpectrumView.getVRulerWidth(), 0, BORDER_RIGHT, 0);
		mWavViewAndRuler.setChannel(mCurChannel);

		ibnZoomIn = (ImageButtonWithInactive) view.findViewById(R.id.ibnMainZoomIn);

		ibnZoomIn.setImageDrawable(getIconFontDrawable(mActivity, FontAwesome.Icon.faw_search_plus));
		ibnZoomIn.setOnClickListener(this);

		ibnZoomOut = (ImageButtonWithInactive) view.findViewById(R.id.ibnMainZoomOut);
		ibnZoomOut.setImageDrawable(getIconFontDrawable(mActivity, FontAwesome.Icon.faw_search_minus));
		ibnZoomOut.setOnClickListener(this);

		ibnZoomSel = (ImageButtonWithInactive) view.findViewById(R.id.ibnMainZoomSel);
		ibnZoomSel.setImageDrawable(getIconFontDrawable(mActivity, AntonIcons.Icon.as_show_selected));
		ibnZoomSel.setOnClickListener(this);

		ibnSelection = (ImageButton) view.findViewById(R.id.ibnMainSelection);
		ibnSelection.setImageDrawable(getIconFontDrawable(mActivity, AntonIcons.Icon.as_select));
		ibnSelection.setOnClickListener(this);

		llSelectionValues = (LinearLayout) view.findViewById(R.id.llSelectionValues);

		cbGrid = (CheckBox) view.findViewById(R.id.cbGrid);
		cbGrid.setOnCheckedChangeListener(this);

		etFloorDb = (EditText) view.findViewById(R.id.etSpectrum_FloorDb);
		etFloorDb.addTextChangedListener(this);

		llSettingsMenu = (LinearLayout) view.findViewById(R.id.llSettingsMenu);

		tvStartPos = (TextView) view.findViewById(R.id.tvAnalysis_StartPos);
		tvEndPos = (TextView) view.findViewById(R.id.tvAnalysis_EndPos);

		vSelectedEnd = view.findViewById(R.id.vSelectionEnd);

		// Channel names are the channel string, a space and a zero-based index, such as "<channel>
		// 0" and "<channel> 1" for stereo.
		int mChannels = mSoundFile.getChannels();

		mChannelsNames = new String[mChannels];
		int i;
		for (i = 0; i < mChannels; ++i)
			mChannelsNames[i] = getResources().getString(R.string.channel) + " " + Integer.toString(i);

		ArrayList<String> chList = new ArrayList<String>();

		Collections.addAll(chList, mChannelsNames);

		spChannel = (Spinner) view.findViewById(R.id.spAnalysis_Channel);

		ArrayAdapter<String> adapterCh = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item,
				chList);
		adapterCh.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spChannel.setAdapter(adapterCh);
		spChannel.setOnItemSelectedListener(this);

		//----------------------

		// only window sizes that fit into the file are offered
		ArrayList<String> sizeList = new ArrayList<String>();

		// Only sizes that fit into the file are listed. If the sizes were 512, 1024, 2048 and 4096
		// and the file had 3000 frames, the spinner would show 512 to 2048 and maxSize would be
		// 2048. Spinner positions are later used as indices into FFT.getWindowSizes().
		int[] sizes = FFT.getWindowSizes();
		for (int size : sizes)
			if (mSoundFile.getFileFrames() >= size) {
				sizeList.add(Integer.toString(size));
				if (size > maxSize)
					maxSize = size;
			}

		spWindowSize = (Spinner) view.findViewById(R.id.spAnalysis_WindowSize);

		ArrayAdapter<String> adapterSize = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item,
				sizeList);
		adapterSize.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spWindowSize.setAdapter(adapterSize);
		spWindowSize.setOnItemSelectedListener(this);

		// Keeps a stored size that is too large for this file within the listed range.
		if (mWindowSize > maxSize)
			mWindowSize = maxSize;

		//----------------------

		ArrayList<String> funcList = new ArrayList<String>();
		// The list order defines the function numbers: position 0 is function 1.
		Collections.addAll(funcList, FFT.getWindowFunctions());

		spWindowFunction = (Spinner) view.findViewById(R.id.spAnalysis_WindowFunction);

		ArrayAdapter<String> adapterWF = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item,
				funcList);
		adapterWF.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spWindowFunction.setAdapter(adapterWF);
		spWindowFunction.setOnItemSelectedListener(this);

		ibnPreferences = (ImageButton) view.findViewById(R.id.ibnAnalysis_Preferences);
		ibnPreferences.setImageDrawable(getIconFontDrawable(mActivity, FontAwesome.Icon.faw_cog));
		ibnPreferences.setOnClickListener(this);

		cbMenu = (CheckBox) view.findViewById(R.id.cbSettingInMenu);
		cbMenu.setOnCheckedChangeListener(this);

		ibnRefresh = (ImageButton) view.findViewById(R.id.ibnRefresh);
		ibnRefresh.setImageDrawable(getIconFontDrawable(mActivity, FontAwesome.Icon.faw_refresh));
		ibnRefresh.setOnClickListener(this);

		Dialog d = builder.create();

		mHandler = new Handler();

		// fill the views once they exist, then clamp the zoom to what the view allows
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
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

						Log.i(TAG, "run: before invalidate menu");
						invalidateOptionsMenu();
					}
				}, 10);

			}
		}, 10);

		return d;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// You can do the assignment inside onAttach or onCreate,
		// i.e, before the activity is displayed
		Log.i(TAG, "onAttach: ");
		mActivity = activity;
	}

	/**
	 * Each icon is drawn light grey at 24 dp.
	 */
	private Drawable getIconFontDrawable(Context context, IIcon icon) {
		return new IconicsDrawable(context).icon(icon).color(Color.LTGRAY).sizeDp(24);
	}

	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = getDialog();
		if (dialog != null) {
			// Stretches the dialog window to the full screen; this can only be done once the
			// dialog exists in onStart.
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Copies the fields into the widgets and views without starting a recompute. The NoUpdate
	 * setters and mBlockTextChange keep the widget callbacks from treating these writes as user
	 * edits.
	 */
	private void transferDataToWindow() {
		Log.i(TAG, "transferDataToWindow: ");
		mBlockTextChange = true;

		spChannel.setSelection(mCurChannel, false);
		int sizePos = getWindowSizePos(mWindowSize);
		// The spinner may list fewer sizes than FFT offers, and getWindowSizePos returns -1 for an
		// unknown size; both cases leave the selection as it was.
		if (sizePos >= 0 && sizePos < spWindowSize.getCount()) // the spinner may hold fewer sizes than FFT offers
			spWindowSize.setSelection(sizePos, false);
		// Converts the one-based function number to a spinner position.
		spWindowFunction.setSelection(mWindowFuncNum - 1, false);

		setFloorDb();
		Log.i(TAG, "transferDataToWindow: mSpecFloorDb = " + mSpecFloorDb);
		mSpectrumView.setSpecFloorDbNoUpdate(mSpecFloorDb);

		cbGrid.setChecked(mDrawGrid);
		mSpectrumView.setDrawGridNoUpdate(mDrawGrid);

		setMenuSettingsVisibility();

		// Restores the waveform strip's offset, zoom, selection and play position in one call.
		mWavViewAndRuler.resetAfterOrientationChange(new BundleContainer(mSoundFile, mStartScreenPos, mEndScreenPos,
				mOffset, mZoom, mShowSelection, mPlayFileFrame, 0));

		setStartSelectionText();
		setEndSelectionText();

		mBlockTextChange = false;
	}

	/**
	 * Shows either the inline settings panel or the preferences button. The checkbox is synced
	 * here; when the value is unchanged, onCheckedChanged returns early.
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
	 * Linear search of the full FFT size list; returns the index or -1 when the size is not found.
	 */
	private int getWindowSizePos(int size) {
		int i;

		for (i = 0; i < FFT.getWindowSizes().length; ++i) {
			if (FFT.getWindowSizes()[i] == size)
				return i;
		}
		return -1;
	}

	/**
	 * Numbers are stored as strings and flags as booleans; apply() writes them asynchronously.
	 */
	private void savePreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("SpectrumAnalysis_WindowSize", Integer.toString(mWindowSize));
		editor.putString("SpectrumAnalysis_WindowFunction", Integer.toString(mWindowFuncNum));
		editor.putString("SpectrumAnalysis_Range", Float.toString(mSpecFloorDb));
		editor.putBoolean("SpectrumAnalysis_DrawGrid", mDrawGrid);
		editor.putBoolean("SpectrumAnalysis_ShowSettingsInMenu", mShowSettings);

		editor.apply();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			savePreferences();
			mEndListener.reportEnd(
					new SoundViewParams(mOffset, mZoom, mStartScreenPos, mEndScreenPos, mPlayFileFrame, mShowSelection));
		}
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	/**
	 * Updates the zoom buttons and selection widgets from the strip's state; it does not touch any
	 * activity options menu.
	 */
	private void invalidateOptionsMenu() {
		boolean isActive;

		isActive = !mWavViewAndRuler.isZoomMax();
		ibnZoomIn.setStateActive(isActive);

		isActive = !mWavViewAndRuler.isZoomMin();
		ibnZoomOut.setStateActive(isActive);

		isActive = mWavViewAndRuler.canFitSelection();
		ibnZoomSel.setStateActive(isActive);

		if (mShowSelection) {
			ibnSelection.setImageDrawable(getIconFontDrawable(mActivity, AntonIcons.Icon.as_remove_selection));

			llSelectionValues.setVisibility(View.VISIBLE);
			vSelectedEnd.setVisibility(View.VISIBLE);
		} else {
			ibnSelection.setImageDrawable(getIconFontDrawable(mActivity, AntonIcons.Icon.as_select));

			llSelectionValues.setVisibility(View.GONE);
			vSelectedEnd.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.ibnAnalysis_Preferences:
				savePreferences();
				startActivity(new Intent(mActivity, SpectrumSettingsActivity.class));
				Log.i(TAG, "onClick: start settings activity");

				mSettingsChanged = true;

				App.curFileFrames = mSoundFile.getFileFrames();
				break;

			case R.id.ibnRefresh:
				onRefresh();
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
			case R.id.ibnMainSelection:
				// Toggles the selection on or off.
				resetShowSelection(!mShowSelection);
				break;
		}
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop: ");
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume: ");

		// Without a sound file onCreateDialog set up no views, so there is nothing to refresh.
		if (mSpectrumView == null)
			return;

		// Without a settings change, the dialog redraws only when the spectrum's size differs from
		// its measured size, as after a layout change.
		if (!mSettingsChanged) {
			if (mSpectrumView.getCurWidth() != mSpectrumView.getMeasuredWidth()
					|| mSpectrumView.getCurHeight() != mSpectrumView.getMeasuredHeight()) {
				transferDataToWindow();
				updateDisplay();
			}
			return;
		}

		mSettingsChanged = false;

		int newWindowSize, newWindowFuncNum;
		boolean newDrawGrid, newShowSettings;
		float newSpecFloorDb;
		boolean mParamsChanged = false;

		// Each setting is compared exactly with the current value, and the display is rebuilt only
		// if at least one differs.
		newWindowSize = SpectrumSettingsActivity.getWindowsSize(mActivity);
		if (mWindowSize != newWindowSize) {
			mWindowSize = newWindowSize;
			mParamsChanged = true;
		}

		newWindowFuncNum = SpectrumSettingsActivity.getWindowFuncNum(mActivity);
		if (mWindowFuncNum != newWindowFuncNum) {
			mWindowFuncNum = newWindowFuncNum;
			mParamsChanged = true;
		}

		newDrawGrid = SpectrumSettingsActivity.getDrawGrid(mActivity);
		if (mDrawGrid != newDrawGrid) {
			mDrawGrid = newDrawGrid;
			mParamsChanged = true;
		}

		newShowSettings = SpectrumSettingsActivity.getShowSettingsInMenu(mActivity);
		if (mShowSettings != newShowSettings) {
			mShowSettings = newShowSettings;
			mParamsChanged = true;
		}

		newSpecFloorDb = SpectrumSettingsActivity.getSpecFloorDb(mActivity);
		Log.i(TAG, "onResume: specFloorDb = " + newSpecFloorDb + " mSpecFloorDb = " + mSpecFloorDb);
		if (mSpecFloorDb != newSpecFloorDb) {
			mSpecFloorDb = newSpecFloorDb;
			mParamsChanged = true;
		}

		if (mParamsChanged) {
			transferDataToWindow();
			updateDisplay();
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause: ");
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			imm.hideSoftInputFromWindow(etFloorDb.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	/**
	 * Updates the field and buttons first, then the strip.
	 */
	private void resetShowSelection(boolean showSelection) {
		onShowSelectionChanged(showSelection);
		mWavViewAndRuler.resetShowSelectionPub(showSelection);
	}

	private void setPlayFileFrame(int playFileFrame) {
		mPlayFileFrame = playFileFrame;

		mWavViewAndRuler.setPlayFileFramePub(playFileFrame);
	}

	// Public methods necessary for implementating WavAndRulerListener

	@Override
	public void onShortTouch(int fileFrame) {
		// The view reports the touched position as a file frame.
		setPlayFileFrame(fileFrame);

		// Redraws only the waveform strip, because moving the play position does not change the
		// spectrum.
		mWavViewAndRuler.updateDisplay();
	}

	@Override
	public void onStartMarkerLongPress() {
		// not used
	}

	@Override
	public void onEndMarkerLongPress() {
		// not used
	}

	/**
	 * The dialog has no playback, so the strip always sees it as stopped.
	 */
	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public void onShowSelectionChanged(boolean showSelection) {
		mShowSelection = showSelection;

		invalidateOptionsMenu();
	}

	@Override
	public void onChannelActionUp(int curChannel) {
		// not used
	}

	@Override
	public void onZoomChanged(double zoom) {
		mZoom = zoom;

		invalidateOptionsMenu();
		updateDisplay();
	}

	@Override
	public void onOffsetChanged(int offset) {
		mOffset = offset;

		updateDisplay();
	}

	@Override
	public void onStartScreenPosChanged(int screenPos) {
		mStartScreenPos = screenPos;

		invalidateOptionsMenu();
		setStartSelectionText();
	}

	@Override
	public void onFirstDisplayUpdate() {
		Log.i(TAG, "onFirstDisplayUpdate: ");
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mFirstUpdate = true;
				updateDisplay();
			}
		}, 1);
	}

	@Override
	public void onWavViewDisplayUpdate() {
		// not used
	}

	/**
	 * Converts the screen position to a file frame and then to whole milliseconds. For example,
	 * frame 22050 at 44100 Hz gives 1000 × 22050 / 44100 = 500 ms; the cast truncates any
	 * fraction.
	 */
	private void setStartSelectionText() {
		tvStartPos.setText(
				Helper.formatMsToTextMsLongFormat((long) (1000.0 * mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos)
						/ mSoundFile.getSampleRate())));
	}

	private void setEndSelectionText() {
		tvEndPos.setText(
				Helper.formatMsToTextMsLongFormat((long) (1000.0 * mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos)
						/ mSoundFile.getSampleRate())));
	}

	@Override
	public void onEndScreenPosChanged(int screenPos) {
		mEndScreenPos = screenPos;

		invalidateOptionsMenu();
		setEndSelectionText();
	}

	@Override
	public void onCursorScreenPosChanged(int screenPos) {
		// Unused

	}

	// End of public methods necessary for implementating WavAndRulerListener

	// public methods necessary for implementating CompoundButton.OnCheckedChangeListener
	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		if (mBlockTextChange)
			return;

		switch (btn.getId()) {
			case R.id.cbGrid:
				if (isChecked == mDrawGrid)
					return;
				else
					mDrawGrid = isChecked;

				// Grid changes only redraw the spectrum; no recomputation is needed.
				mSpectrumView.setDrawGrid(mDrawGrid);

				break;

			case R.id.cbSettingInMenu:
				if (isChecked == mShowSettings)
					return;
				else
					mShowSettings = isChecked;

				setMenuSettingsVisibility();

				break;
		}
	}
	// end of public methods necessary for implementating CompoundButton.OnCheckedChangeListener

	// public methods necessary for implementating TextWatcher
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// not used
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// not used
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mBlockTextChange)
			return;

		float floorDb;

		String st = etFloorDb.getText().toString();

		try {
			// Commas are accepted as decimal separators, so "-90,5" becomes -90.5. Unparsable
			// text is replaced by the current value at once, except an empty field or a lone sign
			// or separator, which may still be completed.
			floorDb = Float.parseFloat(st.replace(",", "."));
		} catch (Exception e) {
			// The pattern lets "", "-", ".", ",", "-." and "-," stay in the field. Any other
			// unparsable text is overwritten; the rewrite calls this method again with a value
			// equal to mSpecFloorDb, which returns at the equality check.
			if (!st.matches("-?[.,]?"))
				setFloorDb();
			return;
		}

		if (floorDb == mSpecFloorDb)
			return;

		mSpecFloorDb = floorDb;

		// An initialised spectrum only needs to be rescaled to the new floor; otherwise
		// updateDisplay goes through the normal recompute path.
		if (mSpectrumView.isInitialased())
			mSpectrumView.setSpecFloorDb(mSpecFloorDb);
		else
			updateDisplay();
	}

	/**
	 * Shows one decimal in the default locale, so the separator may be a comma, which
	 * afterTextChanged accepts.
	 */
	private void setFloorDb() {
		etFloorDb.setText(String.format("%.1f", mSpecFloorDb));
	}
	// end of public methods necessary for implementating TextWatcher

	// public methods necessary for implementating AdapterView.OnItemSelectedListener
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.spAnalysis_Channel:
				if (mCurChannel != position) {
					mCurChannel = position;

					mWavViewAndRuler.setChannel(mCurChannel);

					mWavViewAndRuler.updateDisplay();

					updateDisplay();
				}
				break;

			case R.id.spAnalysis_WindowSize:
				// The position is an index into the full FFT size list, not only the sizes shown
				// in the spinner.
				if (mWindowSize != FFT.getWindowSizes()[position]) {
					mWindowSize = FFT.getWindowSizes()[position];

					mWavViewAndRuler.updateDisplay();

					updateDisplay();
				}
				break;

			case R.id.spAnalysis_WindowFunction:
				// Converts the position back to the one-based function number.
				if (mWindowFuncNum != position + 1) {
					mWindowFuncNum = position + 1;

					mWavViewAndRuler.updateDisplay();

					updateDisplay();
				}
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// not used
	}
	// end of public methods necessary for implementating AdapterView.OnItemSelectedListener

	private void updateDisplay() {
		// a running update is stopped first and retried until it has finished
		if (updating) {
			// Asks the running computation to stop. Every 10 ms the dialog checks again, and once
			// the computation has finished it starts a new one with the current settings.
			mSpectrumView.setKeepUpdating(false);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!updating)
						onRefresh();
					else
						updateDisplay();
				}
			}, 10);
		} else {
			// Once mFirstUpdate is set, the dialog recomputes on its own; otherwise changes only
			// show the refresh button and the user decides when to recompute.
			if (mFirstUpdate)
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onRefresh();
					}
				}, 10);
			else
				ibnRefresh.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates a new task each time, because an AsyncTask instance can execute only once.
	 */
	private void onRefresh() {
		new Updater(mActivity, mSpectrumView).execute();
	}

	/**
	 * Recomputes the spectrum off the UI thread behind a cancellable progress dialog. The screen
	 * orientation is locked from start to finish, and the task toggles the outer updating flag and
	 * refresh button.
	 */
	class Updater extends AsyncTask<Void, Void, Boolean> {

		private Activity mActivity;
		private SpectrumView mSpectrumView;
		private ProgressDialog mProgressDialog;

		public Updater(Activity activity, SpectrumView spectrumView) {
			mActivity = activity;
			mSpectrumView = spectrumView;

			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			Helper.lockOrientation(mActivity);
			ibnRefresh.setVisibility(View.INVISIBLE);

			// The Cancel button and cancelling the progress dialog both clear this flag.
			// onPostExecute then treats the run as not completed.
			mSpectrumView.setKeepUpdating(true);
			updating = true;

			mProgressDialog.setTitle("");
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);

			mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSpectrumView.setKeepUpdating(false);
						}
					});

			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					mSpectrumView.setKeepUpdating(false);
				}
			});

			mProgressDialog.setMessage(mActivity.getString(R.string.updating));
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Passes the outer dialog's current settings and view state to the spectrum view; the
			// returned flag is the run's result.
			return mSpectrumView.SetParameters(mWindowFuncNum, mWindowSize, mCurChannel, mOffset, mZoom);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Errors while dismissing the progress dialog, for example after its window is gone,
			// are ignored so that the cleanup below still runs.
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			} catch (final Exception e) {
				// ignored
			} finally {
				mProgressDialog = null;
			}

			// A run counts as done only if it returned true and was not cancelled. A done run
			// clears mFirstUpdate and redraws; otherwise the refresh button is shown so the user
			// can retry.
			if (result && mSpectrumView.isKeepUpdating()) {
				mFirstUpdate = false;
				mSpectrumView.invalidate();
			} else
				ibnRefresh.setVisibility(View.VISIBLE);

			// Clearing this flag lets a pending updateDisplay poll start the next computation.
			updating = false;

			Helper.unlockOrientation(mActivity);
		}
	}

	@Override
	public void onNeedUpdate() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mFirstUpdate = true;
				updateDisplay();
			}
		}, 1);
	}
}
