/*
 * Loads the file chosen for merging into a SoundFile on a background thread, under a cancellable
 * horizontal progress dialog, with orientation locked from construction until onPostExecute. The
 * listener receives the loaded file and the keep-going flag, not the boolean returned by
 * doInBackground. A cancelled load therefore reports false, and a load that throws IOException
 * reports a null file.
 */
package com.ixvovio.merge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.io.IOException;

public class OpenTask extends AsyncTask<Void, Double, Boolean> {

    private final String TAG = "OpenTask";
    private Activity mAtivity;
    private OpenEndedListener mOpenEndedListener;
    protected SaveErrorType errorCode;
    protected File mOpenFile;
    protected SoundFile mMergeSoundFile;
    private ProgressDialog mProgressDialog;
    protected boolean mKeepGoing;
    private long mLoadingLastUpdateTime;
    private String mTempDir;

    public OpenTask(Activity activity, File f, String tempDir) {
        mAtivity = activity;
        mOpenFile = f;
        mTempDir = tempDir;
        Helper.lockOrientation(activity);

        mKeepGoing = true;
        mProgressDialog = new ProgressDialog(mAtivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        errorCode = SaveErrorType.None;

    }

    public void setOpenEndedListener(OpenEndedListener mergeEndedListener) {
        mOpenEndedListener = mergeEndedListener;
    }

    @Override
    protected void onPreExecute() {
        mLoadingLastUpdateTime = System.currentTimeMillis();
        mProgressDialog.setTitle(mAtivity.getResources().getString(R.string.merge_dialog_loading) + " " + mOpenFile.getName() +"...");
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

    /**
     * On IOException the task returns false and mMergeSoundFile stays null; onPostExecute does not
     * pass this boolean on.
     */
    @Override
    protected Boolean doInBackground(Void ... params) {
        try {
            mMergeSoundFile = SoundFile.create(mOpenFile.getAbsolutePath(), mTempDir, new SoundFile.SoundFileProgressListener() {
                @Override
                public boolean reportProgress(double fractionComplete) {
                    // The return value lets SoundFile.create learn whether the user has cancelled
                    // the load.
                    publishProgress(fractionComplete);
                    return mKeepGoing;
                }
            }, null);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Double ... values) {
        long now = System.currentTimeMillis();
        // Updates the bar at most once every 100 ms; a fraction of 0.5 with a maximum of 100 sets
        // it to 50.
        if (now - mLoadingLastUpdateTime > 100) {
            mProgressDialog.setProgress((int)(mProgressDialog.getMax() * values[0]));
            mLoadingLastUpdateTime = now;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Dismissing is wrapped in a try block because the dialog may already be detached, and the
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
        Log.i(TAG, "onPostExecute: mKeepGoing" + mKeepGoing);
        if (mOpenEndedListener != null) {
            // mKeepGoing stands in for success here; the listener treats a null file or a false
            // flag as a failed load.
            mOpenEndedListener.reportOpenEnded(mMergeSoundFile, mKeepGoing);
        }
        Helper.unlockOrientation(mAtivity);
    }
}
