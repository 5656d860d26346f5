/*
 * Shows the dynamic range of the activity's sound file in a dialog and keeps the figures across
 * recreation. onCreateDialog builds the view, then a posted Runnable calls transferDataToWindow,
 * which either shows restored values or starts Updater. Updater reads the file block by block on a
 * background thread, passing each block through doReadBlock into DynamicRangeCalculation.feed, and
 * calls finish on the last block. onPostExecute copies channels 0 and 1 into the fields that
 * onSaveInstanceState persists. mKeepGoing is shared between the progress dialog's cancel handlers
 * and the read callback, so cancelling stops reading and closes this dialog.
 */
package com.ixvovio.dynamic_range;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class DynamicRangeDialog extends AppCompatDialogFragment {
    private TextView tvDrLeft, tvDrRight;
    private TextView tvPeakLeft, tvPeakRight;
    private TextView tvRmsLeft, tvRmsRight;
    private TextView tvDrResult;

    private double mDrLeft;
    private double mDrRight;
    private double mPeakLeft, mPeakRight;
    private double mRmsLeft, mRmsRight;
    private int mDrRes;

    /**
     * Restored from saved state; when true, reopening shows the stored figures instead of
     * analysing the file again.
     */
    private boolean mCalculated;

    DynamicRangeCalculation mDrCalculation;

    protected SoundFile mSoundFile;

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	outState.putDouble("mDrLeft", mDrLeft);
	outState.putDouble("mDrRight", mDrRight);
	outState.putDouble("mPeakLeft", mPeakLeft);
	outState.putDouble("mPeakRight", mPeakRight);
	outState.putDouble("mRmsLeft", mRmsLeft);
	outState.putDouble("mRmsRight", mRmsRight);
	outState.putInt("mDrRes", mDrRes);
	outState.putBoolean("mCalculated", mCalculated);
    }

    private void setDataFromBundle(Bundle savedInstanceState) {
	mDrLeft = savedInstanceState.getDouble("mDrLeft");
	mDrRight = savedInstanceState.getDouble("mDrRight");
	mPeakLeft = savedInstanceState.getDouble("mPeakLeft");
	mPeakRight = savedInstanceState.getDouble("mPeakRight");
	mRmsLeft = savedInstanceState.getDouble("mRmsLeft");
	mRmsRight = savedInstanceState.getDouble("mRmsRight");
	mDrRes = savedInstanceState.getInt("mDrRes");
	mCalculated = savedInstanceState.getBoolean("mCalculated");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	if (savedInstanceState != null)
	    setDataFromBundle(savedInstanceState);

	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	LayoutInflater inflater = getActivity().getLayoutInflater();
	View dialogView = inflater.inflate(R.layout.dynamic_range_dialog, null);

	// The cast requires the host to be EditActivity. With no loaded sound file the dialog
	// dismisses itself and returns an empty dialog.
	mSoundFile = ((EditActivity) getActivity()).getSoundFile();
	if (mSoundFile == null) {
	    dismiss();
	    return builder.create();
	}

	tvDrLeft = (TextView) dialogView.findViewById(R.id.tvDRdrLeft);
	tvDrRight = (TextView) dialogView.findViewById(R.id.tvDRdrRight);
	tvPeakLeft = (TextView) dialogView.findViewById(R.id.tvDRpeakLeft);
	tvPeakRight = (TextView) dialogView.findViewById(R.id.tvDRpeakRight);
	tvRmsLeft = (TextView) dialogView.findViewById(R.id.tvDRrmsLeft);
	tvRmsRight = (TextView) dialogView.findViewById(R.id.tvDRrmsRight);
	tvDrResult = (TextView) dialogView.findViewById(R.id.tvDrResult);

	builder.setView(dialogView).setTitle(R.string.dr_name)
		.setPositiveButton(R.string.button_ok, null); // no listener
	AlertDialog dialog = builder.create();

	// Defers filling the views until after this method has returned the dialog, running on the
	// main thread.
	new Handler().postDelayed(new Runnable() {
	    @Override
	    public void run() {
		transferDataToWindow();
	    }
	}, 10);

	dialog.setCanceledOnTouchOutside(false);

	return dialog;
    }

    private void transferDataToWindow() {
	if (mCalculated)
	    setResults();
	else {
	    Updater updater = new Updater(getActivity());
	    updater.execute();
	}
    }

    private void setResults() {
	tvDrResult.setText("DR" + mDrRes);
	tvDrLeft.setText(getValueString(mDrLeft));
	tvDrRight.setText(getValueString(mDrRight));
	tvPeakLeft.setText(getValueString(mPeakLeft));
	tvPeakRight.setText(getValueString(mPeakRight));
	tvRmsLeft.setText(getValueString(mRmsLeft));
	tvRmsRight.setText(getValueString(mRmsRight));
    }

    private String getValueString(double value) {
	// Clamps tiny magnitudes so that, for example, -0.004 prints as 0.00 rather than -0.00.
	if (Math.abs(value) < 0.01d) value = 0.0d;
	return String.format("%8.2f", value);
    }

    @Override
    public void onDestroyView() {
	// For a retained fragment, clearing the dismiss message stops the view teardown on rotation
	// from dismissing the dialog.
	if (getDialog() != null && getRetainInstance())
	    getDialog().setDismissMessage(null);
	super.onDestroyView();
    }

    class Updater extends AsyncTask<Void, Double, Boolean> {
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	/**
	 * Cleared by the Cancel button or by cancelling the progress dialog, then read on the worker
	 * thread by reportReadBlock.
	 */
	private boolean mKeepGoing;
	private long mLoadingLastUpdateTime;

	public Updater(Activity activity) {
	    super();
	    this.mActivity = activity;
	    mProgressDialog = new ProgressDialog(mActivity);
	    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    mLoadingLastUpdateTime = System.currentTimeMillis();
	    Helper.lockOrientation(mActivity);

	    mKeepGoing = true;

	    mProgressDialog.setTitle("");
	    mProgressDialog.setCancelable(true);
	    mProgressDialog.setCanceledOnTouchOutside(false);
	    mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
			    getResources().getString(R.string.cancel),
			    new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					    int which) {
			    mKeepGoing = false;
			}
		    }
	    );
	    mProgressDialog
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
		    mKeepGoing = false;
		}
	    });
	    mProgressDialog.setMessage(mActivity
		    .getString(R.string.dr_calculating));
	    mProgressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Double... values) {
	    long now = System.currentTimeMillis();
	    // Updates the bar at most every 100 ms. The fraction in values[0] is scaled by getMax(),
	    // so 0.25 with a max of 100 gives 25.
	    if (now - mLoadingLastUpdateTime > 100) {
		mProgressDialog
			.setProgress((int) (mProgressDialog.getMax() * values[0]));
		mLoadingLastUpdateTime = now;
	    }
	}

	@Override
	protected Boolean doInBackground(Void... params) {
	    return processCalculation();
	}

	@Override
	protected void onPostExecute(Boolean result) {
	    try {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
		    mProgressDialog.dismiss();
		}
	    } catch (Exception ex) {
		// do nothing
	    } finally {
		mProgressDialog = null;
	    }

	    // Results are copied only if reading succeeded and was not cancelled. Index 0 is shown as
	    // left and 1 as right; the result arrays are MAX_CHANNELS long, so a mono file shows 0 on
	    // the right.
	    if (result && mKeepGoing) {
		mDrRes = mDrCalculation.getDrRes();
		mDrLeft = mDrCalculation.getDr()[0];
		mDrRight = mDrCalculation.getDr()[1];
		mPeakLeft = mDrCalculation.getPeak()[0];
		mPeakRight = mDrCalculation.getPeak()[1];
		mRmsLeft = mDrCalculation.getRms()[0];
		mRmsRight = mDrCalculation.getRms()[1];

		mCalculated = true;
		setResults();
	    }

	    Helper.unlockOrientation(mActivity);

	    // A cancelled calculation closes the whole dialog, not only the progress window.
	    if (!mKeepGoing)
		dismiss();
	}

	private boolean processCalculation() {
	    mDrCalculation = new DynamicRangeCalculation();

	    // init rejects files with more than MAX_CHANNELS channels.
	    if (!mDrCalculation.init(mSoundFile.getChannels(), mSoundFile.getSampleRate()))
		return false;

	    // The listener must be set before reading, because ReadFileFloatBlocks reports each block
	    // through reportReadBlock.
	    mSoundFile.setReadFloatBlockListener(processListener);

	    try {
		if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks()))
		    return false;
	    } catch (IOException e) {
		e.printStackTrace();
		return false;
	    }

	    return true;
	}

	protected SoundFile.ReadFloatBlockListener processListener =
			new SoundFile.ReadFloatBlockListener() {

	    @Override
	    public boolean reportReadBlock(byte[] dataIn, float[] out, int bytesRead, int startFileFrame, int totalFrames,
					   int bytesInSample, int frameBytes, int bufferNumFrames) {
		if (bytesRead == -1)
		    return false;

		if (!doReadBlock(dataIn, out, bytesRead, startFileFrame, totalFrames, bytesInSample, frameBytes))
		    return false;

		publishProgress(1.0 * startFileFrame / totalFrames);
		// Returning false here stops the block reading, which is how a cancel takes effect.
		return mKeepGoing;
	    }
	};

	protected boolean doReadBlock(byte[] dataIn, float[] out, int bytesRead, int startFileFrame, int totalFrames,
				      int bytesInSample, int frameBytes) {
	    // Converts the raw bytes into float samples in out, starting at index 0.
	    if (!WavReader.byte2f_array(bytesInSample, dataIn, bytesRead, out, 0))
		return false;

	    // Detects the last block. For example, with startFileFrame 88200, bytesRead 17640 and
	    // frameBytes 4, the block holds 4410 frames; the block is last only if 92610 equals
	    // totalFrames.
	    boolean finish = (startFileFrame + bytesRead / frameBytes) == totalFrames;

	    // feed takes a sample count summed over all channels. For example, 17640 bytes of 2-byte
	    // samples give 8820 samples, which is 4410 stereo frames.
	    if (!mDrCalculation.feed(out, bytesRead / bytesInSample))
		return false;

	    // finish runs only when the exact total is reached. If it never runs, the getters keep
	    // their values from init and the DR result stays 0.
	    if (finish)
		mDrCalculation.finish();

	    return true;
	}
    }
}
