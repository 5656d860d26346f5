/*
 * Shows the configured temporary directory and the free space on it, with a button that measures
 * the space again; OK only closes the dialog. A channel flag array is carried through the
 * arguments and the saved state, and the dialog cannot be cancelled by touching outside it.
 */
package com.ixvovio.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.settings.EditorPreferenceActivity;

public class TestSpaceDialog extends DialogFragment implements DialogInterface.OnClickListener {
	private final String TAG = "TestSpace";

	private Activity mActivity;
	/**
	 * Read from the bundle and saved again on state save; newInstance puts no entry, so
	 * getBooleanArray yields null in that case.
	 */
	private boolean[] mChannels;
	private boolean mBlockChanges;
	String mTempDir;
	TextView tvTempDir, tvFreeSpace;

	public static TestSpaceDialog newInstance() {
		TestSpaceDialog dialog = new TestSpaceDialog();

		Bundle b = new Bundle();
		dialog.setArguments(b);

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBooleanArray("mChannels", mChannels);
	}

	private void setDataFromBundle(Bundle savedInstanceState) {
		mChannels = savedInstanceState.getBooleanArray("mChannels");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) { // recreate from data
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
		View view = inflater.inflate(R.layout.test_space_dialog, null);

		builder.setView(view).setTitle(R.string.test_space).setPositiveButton(R.string.button_ok, this);

		tvTempDir = (TextView) view.findViewById(R.id.tvTempDir);
		// The path is read once at creation; refreshing measures the same path again.
		mTempDir = EditorPreferenceActivity.getTempPathSimple(mActivity);
		tvTempDir.setText(mTempDir);

		tvFreeSpace = (TextView) view.findViewById(R.id.tvFreeSpace);
		setFreeSpace();

		Button b = (Button) view.findViewById(R.id.btnRefreshSpace);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFreeSpace();
			}
		});

		mBlockChanges = false;

		// Create the AlertDialog object and return it
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		setRetainInstance(false);
		return dialog;
	}

	/**
	 * Reads the available bytes as a float and truncates them to a long for formatting.
	 */
	private void setFreeSpace() {
		float available = Helper.getBytesAvailable(mTempDir);
		String text = Helper.bytes2String(mActivity, (long) available);
		tvFreeSpace.setText(text);
	}

	/**
	 * Nothing to do on OK; AlertDialog dismisses itself after the button callback.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
