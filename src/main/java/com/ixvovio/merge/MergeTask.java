/*
 * Runs a Merge operation on a background thread while a horizontal progress dialog is shown. The
 * dialog's Cancel button and a back-key cancel both clear mKeepGoing, and that flag goes back to
 * Merge each time it reports progress. Screen orientation is locked from construction until
 * onPostExecute, which dismisses the dialog and reports the Merge, its result and the flag to the
 * listener.
 */
package com.ixvovio.merge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ixvovio.ProgressListener;
import com.ixvovio.R;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;

public class MergeTask extends AsyncTask<Void, Double, Boolean> {

    private final String TAG = "MergeTask";
    private Activity mAtivity;
    private IMergeTaskEndedListener mMergeTaskEndedListener;
    protected SaveErrorType errorCode;
    private Merge mergeOperation;
    private ProgressDialog mProgressDialog;
    protected boolean mKeepGoing;
    private long mLoadingLastUpdateTime;
    /**
     * Called on the worker thread; publishProgress passes the fraction to the UI thread, and the
     * return value tells Merge whether to continue.
     */
    final ProgressListener progressListener = new ProgressListener() {
        @Override
        public boolean reportProgress(double fractionComplete) {
            publishProgress(fractionComplete);
            return mKeepGoing;
        }
    };

    /**
     * Locks orientation as soon as the task is constructed; only onPostExecute unlocks it.
     */
    public MergeTask(Activity activity, String tempDir, SoundFile inFile, int inFileStart, int inFileEnd, SoundFile outFile, int outFileInsertPos) {
        mAtivity = activity;
        Helper.lockOrientation(activity);

        mKeepGoing = true;
        mProgressDialog = new ProgressDialog(mAtivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        errorCode = SaveErrorType.None;
        mergeOperation = new Merge(activity, tempDir, inFile, inFileStart, inFileEnd, outFile, outFileInsertPos);
        mergeOperation.setProgressListener(progressListener);
    }

    public void setMergeEndedListener(IMergeTaskEndedListener mergeEndedListener) {
        mMergeTaskEndedListener = mergeEndedListener;
    }

    @Override
    protected void onPreExecute() {
        mLoadingLastUpdateTime = System.currentTimeMillis();
        mProgressDialog.setTitle(mergeOperation.GetProcessName());
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mAtivity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mKeepGoing = false;
                    }
                });
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mKeepGoing = false;
            }
        });
        mProgressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void ... params) {
        if (!mergeOperation.doOperation()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onProgressUpdate(Double ... values) {
        long now = System.currentTimeMillis();
        // Updates the bar at most once every 100 ms, so reports that come sooner are dropped; a
        // fraction of 0.42 with a maximum of 100 sets the bar to 42.
        if (now - mLoadingLastUpdateTime > 100) {
            mProgressDialog.setProgress((int)(mProgressDialog.getMax() * values[0]));
            mLoadingLastUpdateTime = now;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Dismissing is wrapped in a try block because the dialog may already be detached; the
        // reference is cleared either way.
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            // the progress dialog may already be gone
        } finally {
            mProgressDialog = null;
        }

        if (mMergeTaskEndedListener != null) {
            // Reports the Merge itself as well as the flags, so the listener can ask it for view
            // parameters after a success.
            mMergeTaskEndedListener.reportMergeEnded(mergeOperation, result, mKeepGoing);
        }
        Helper.unlockOrientation(mAtivity);
    }
}
