/*
 * Edits a time selection (start, end, derived duration) and a play position, all in milliseconds
 * within 0 to mMaxTime. newInstance packs the initial values and the stored hold-duration flag
 * into arguments, and onCreateDialog loads them back or loads the saved state instead. When a time
 * field loses focus, onFocusChange calls the matching setter, which clamps the entry, adjusts the
 * linked fields and writes any corrected value back, while mBlockChanges keeps those writes from
 * re-entering the handler. On OK, checkTimes re-applies the field that was focused last, and the
 * values are then handed to EditActivity.
 */
package com.ixvovio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextTime;

public class StartEndSelectionDialog extends DialogFragment
		implements DialogInterface.OnClickListener, EditTextTime.TextTimeFocusChangeListener {
	private final String TAG = "SelectionDial";

	private EditTextTime etStartTime, etEndTime, etDuration, etPlayTime;
	private long mStartTime, mEndTime, mMaxTime, mPlayTime;
	private Activity mActivity;
	private Handler mHandler;
	/**
	 * True while fields are being written by code, so that focus-loss handling is skipped until
	 * the writes finish.
	 */
	private boolean mBlockChanges;
	private ImageView ivHoldDuration;
	/**
	 * When set, editing start or end moves the other end so the duration stays fixed; it is stored
	 * under "Selection_HoldDuration".
	 */
	private boolean mHoldDuration;
	/**
	 * Last time field that gained focus; it may still hold focus when OK is pressed and so never
	 * fired a focus loss, which checkTimes makes up for.
	 */
	private View lastFocused;

	public static final int ICON_SIZE = 24;

	public static StartEndSelectionDialog newInstance(Activity activity, long startTime, long endTime, long maxTime,
			long audioTime) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// The hold choice comes from default shared preferences, so it carries over between
		// dialogs; savePreferences writes it back on OK.
		boolean holdDuration = preferences.getBoolean("Selection_HoldDuration", false);

		StartEndSelectionDialog dialog = new StartEndSelectionDialog();

		Bundle b = new Bundle();
		b.putBoolean("mHoldDuration", holdDuration);
		b.putLong("mStartTime", startTime);
		b.putLong("mEndTime", endTime);
		b.putLong("mMaxTime", maxTime);
		b.putLong("mPlayTime", audioTime);
		dialog.setArguments(b);

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(TAG, "onSaveInstanceState ");
		// Copies the current field contents so that edits not yet applied on focus loss survive
		// recreation; mMaxTime and mHoldDuration are not shown in fields and come straight from
		// the members.
		transferWindowToData();
		outState.putLong("mStartTime", mStartTime);
		outState.putLong("mEndTime", mEndTime);
		outState.putLong("mMaxTime", mMaxTime);
		outState.putLong("mPlayTime", mPlayTime);
		outState.putBoolean("mHoldDuration", mHoldDuration);
	}

	private void setDataFromBundle(Bundle savedInstanceState) {
		mStartTime = savedInstanceState.getLong("mStartTime");
		mEndTime = savedInstanceState.getLong("mEndTime");
		mMaxTime = savedInstanceState.getLong("mMaxTime");
		mPlayTime = savedInstanceState.getLong("mPlayTime");
		mHoldDuration = savedInstanceState.getBoolean("mHoldDuration");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Saved state wins over arguments because it holds the edits made before recreation.
		if (savedInstanceState != null) { // recreate from data
			// get values from savedInstanceState
			setDataFromBundle(savedInstanceState);
		}

		else if (getArguments() != null) {
			// load from arguments
			setDataFromBundle(getArguments());
		}

		mActivity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.selection_dialog, null);

		builder.setView(view).setTitle(R.string.selection_name).setPositiveButton(R.string.button_ok, this)
				.setNegativeButton(R.string.button_cancel, this);

		etStartTime = (EditTextTime) view.findViewById(R.id.etSelectionStart);
		etStartTime.setFocusChangedListener(this);
		etEndTime = (EditTextTime) view.findViewById(R.id.etSelectionEnd);
		etEndTime.setFocusChangedListener(this);
		etDuration = (EditTextTime) view.findViewById(R.id.etSelectionDuration);
		etDuration.setFocusChangedListener(this);
		etPlayTime = (EditTextTime) view.findViewById(R.id.etAudioPosition);
		etPlayTime.setFocusChangedListener(this);

		ivHoldDuration = (ImageView) view.findViewById(R.id.cbSelectionHoldDuration);
		ivHoldDuration.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mHoldDuration = !mHoldDuration;
				ivHoldDuration.setImageDrawable(
						getIconFontDrawable(mHoldDuration ? FontAwesome.Icon.faw_lock : FontAwesome.Icon.faw_unlock_alt));
			}
		});

		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();
		mHandler = new Handler();
		// fill the fields shortly after the dialog is created
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				transferDataToWindow();
			}
		}, 10);

		dialog.setCanceledOnTouchOutside(false);
		setRetainInstance(false);
		return dialog;
	}

	private Drawable getIconFontDrawable(IIcon iconFontIcon) {
		return new IconicsDrawable(getContext()).icon(iconFontIcon).color(Color.LTGRAY).sizeDp(ICON_SIZE);
	}

	private void transferDataToWindow() {
		mBlockChanges = true;
		etStartTime.setTimeMilliseconds(mStartTime);
		etEndTime.setTimeMilliseconds(mEndTime);
		// Duration is never stored; for example, start 2000 and end 5000 show 3000.
		etDuration.setTimeMilliseconds(mEndTime - mStartTime);
		etPlayTime.setTimeMilliseconds(mPlayTime);
		ivHoldDuration.setImageDrawable(
				getIconFontDrawable(mHoldDuration ? FontAwesome.Icon.faw_lock : FontAwesome.Icon.faw_unlock_alt));
		mBlockChanges = false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// get values from windows
			if (!checkTimes())
				Toast.makeText(mActivity, R.string.some_values_changed, Toast.LENGTH_SHORT).show();
			savePreferences();

			// The cast requires the host activity to be EditActivity.
			EditActivity activity = (EditActivity) getActivity();
			activity.setStartFileTime(mStartTime);
			activity.setEndFileTime(mEndTime);
			activity.setPlayFileTime(mPlayTime);
			activity.setShowSelection(true);
			activity.invalidateOptionsMenu();
		}
	}

	private void savePreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("Selection_HoldDuration", mHoldDuration);

		editor.apply();
	}

	// implements Interface for duration fields lose field
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus only records the field; the values are applied when focus is lost.
		if (hasFocus) {
			if (v instanceof EditTextTime)
				lastFocused = v;
			return;
		}
		Log.i(TAG, "onFocusChange v.id = " + v.getId());
		if (mBlockChanges)
			return;
		mBlockChanges = true;
		switch (v.getId()) {
		case R.id.etSelectionDuration:
			Log.i(TAG, "onFocusChange duration");
			setDuration();
			break;
		case R.id.etSelectionStart:
			Log.i(TAG, "onFocusChange start");
			setStartTime();
			break;
		case R.id.etSelectionEnd:
			Log.i(TAG, "onFocusChange end");
			setEndTime();
			break;
		case R.id.etAudioPosition:
			Log.i(TAG, "onFocusChange play");
			setPlayTime();
			break;
		}
		mBlockChanges = false;
	}

	/**
	 * Clamps the entered start to 0..mMaxTime; with hold on, the end moves to the new start plus
	 * the old duration, and if that passes mMaxTime the end is pinned there and the start pulled
	 * back. Example: max 10000, start 1000, end 4000, enter 8000 gives end 10000, start 7000.
	 * Without hold, an end before the new start is raised to it. Returns true only if the start
	 * was not clamped and the end did not move.
	 */
	public boolean setStartTime() {
		long time = etStartTime.getTimeMilliseconds();
		long duration = mEndTime - mStartTime;
		boolean changed = false, endChanged = false;

		if (time < 0) {
			changed = true;
			time = 0;
		} else if (time > mMaxTime) {
			changed = true;
			time = mMaxTime;
		}
		if (mHoldDuration) {
			endChanged = mEndTime != time + duration;
			mEndTime = time + duration;
			if (mEndTime > mMaxTime) {
				changed = endChanged = true;
				mEndTime = mMaxTime;
				time = mEndTime - duration;
			}
		}
		if (mEndTime < time) {
			endChanged = true;
			mEndTime = time;
		}
		// Must run before mStartTime is overwritten, because the check compares against the old
		// start.
		if (mStartTime != time || endChanged)
			etDuration.setTimeMilliseconds(mEndTime - time);
		mStartTime = time;
		if (endChanged)
			etEndTime.setTimeMilliseconds(mEndTime);
		if (changed)
			etStartTime.setTimeMilliseconds(mStartTime);
		return !changed && !endChanged;
	}

	/**
	 * Mirror of setStartTime: with hold on, the start becomes the new end minus the old duration,
	 * and below 0 it is pinned to 0 with the end set to the duration. Example: start 1000, end
	 * 4000, enter 2000 gives start 0, end 3000. Without hold, an end below the start is raised to
	 * the start.
	 */
	public boolean setEndTime() {
		long time = etEndTime.getTimeMilliseconds();
		long duration = mEndTime - mStartTime;
		boolean changed = false, startChanged = false;

		if (time < 0) {
			changed = true;
			time = 0;
		} else if (time > mMaxTime) {
			changed = true;
			time = mMaxTime;
		}
		if (mHoldDuration) {
			startChanged = mStartTime != time - duration;
			mStartTime = time - duration;
			if (mStartTime < 0) {
				changed = startChanged = true;
				mStartTime = 0;
				time = mStartTime + duration;
			}
		} else if (time < mStartTime) {
			changed = true;
			time = mStartTime;
		}
		if (mEndTime != time || startChanged)
			etDuration.setTimeMilliseconds(time - mStartTime);
		mEndTime = time;
		if (changed)
			etEndTime.setTimeMilliseconds(mEndTime);
		if (startChanged)
			etStartTime.setTimeMilliseconds(mStartTime);
		return !changed && !startChanged;
	}

	/**
	 * Clamps the play position to 0..mMaxTime and writes to the field only when clamped.
	 */
	public boolean setPlayTime() {
		boolean changed = false;
		mPlayTime = etPlayTime.getTimeMilliseconds();

		if (mPlayTime < 0) {
			changed = true;
			mPlayTime = 0;
			etPlayTime.setTimeMilliseconds(mPlayTime);
		} else if (mPlayTime > mMaxTime) {
			changed = true;
			mPlayTime = mMaxTime;
			etPlayTime.setTimeMilliseconds(mPlayTime);
		}
		return !changed;
	}

	/**
	 * Keeps the start and sets the end to start plus the new duration, capped at mMaxTime; if the
	 * cap cuts the duration, the start moves earlier, down to 0. Example: max 10000, start 8000,
	 * duration 5000 gives end 10000, start 5000; duration 12000 gives start 0, duration 10000.
	 * Returns true only if the resulting duration equals the one before the edit.
	 */
	public boolean setDuration() {
		long durationNew = etDuration.getTimeMilliseconds();
		long duration = mEndTime - mStartTime;
		boolean changed = false;
		long start = 0, d = 0;

		mEndTime = mStartTime + durationNew;
		if (mEndTime > mMaxTime)
			mEndTime = mMaxTime;
		start = mEndTime - durationNew;
		if (start < 0)
			start = 0;
		d = mEndTime - start;
		if (d != durationNew) {
			changed = true;
			durationNew = mEndTime - start;
		}
		if (start != mStartTime) {
			mStartTime = start;
			etStartTime.setTimeMilliseconds(mStartTime);
		}
		if (changed) {
			etDuration.setTimeMilliseconds(durationNew);
		}
		// The end field is rewritten every time, since the end is recomputed on every call.
		etEndTime.setTimeMilliseconds(mEndTime);
		return duration == durationNew;
	}

	/**
	 * Runs the setter for the last focused field; returns true if no field was focused.
	 */
	boolean checkTimes() {
		boolean ret = true;
		if (lastFocused == etStartTime) {
			Log.i(TAG, "checkTimes: lastfocused = start");
			ret = setStartTime();
		} else if (lastFocused == etEndTime) {
			Log.i(TAG, "checkTimes: lastfocused = end");
			ret = setEndTime();
		} else if (lastFocused == etDuration) {
			Log.i(TAG, "checkTimes: lastfocused = duration");
			ret = setDuration();
		} else if (lastFocused == etPlayTime) {
			Log.i(TAG, "checkTimes: lastfocused = play");
			ret = setPlayTime();
		}
		return ret;
	}

	/**
	 * Copies field values as they are, without clamping.
	 */
	private void transferWindowToData() {
		mStartTime = etStartTime.getTimeMilliseconds();
		mEndTime = etEndTime.getTimeMilliseconds();
		mPlayTime = etPlayTime.getTimeMilliseconds();
	}

}
