/*
 * Runs EffectNoiseReduction's noise-profile preparation over a frame range on a background thread
 * while a horizontal progress dialog shows how far it has got and lets the user cancel. The
 * constructor locks orientation and builds the dialog. onPreExecute hooks progressListener into
 * the effect, so each report the effect makes is published to the dialog and answers whether to
 * continue. onPostExecute closes the dialog, passes the result and the cancel state to the end
 * listener, and releases the orientation lock; the listener must be set before then to be called.
 */
package com.ixvovio.effects.noise;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ixvovio.ProgressListener;
import com.ixvovio.R;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.helper.Helper;

public class PrepareNoiseTask extends AsyncTask<Void, Double, Boolean> {
    private final String TAG = PrepareNoiseTask.class.getSimpleName();
    /**
     * Cleared on the UI thread by the Cancel button or a back-key cancel, and read from the worker
     * thread each time the effect reports progress; it is also passed to the end listener so a
     * cancel can be told apart from a plain failure.
     */
    protected boolean mKeepGoing;
    protected SaveErrorType errorCode;
    /**
     * Each report is forwarded through publishProgress to onProgressUpdate, and returning false
     * asks the effect to stop.
     */
    final ProgressListener progressListener = new ProgressListener() {
        @Override
        public boolean reportProgress(double fractionComplete) {
            publishProgress(fractionComplete);
            return mKeepGoing;
        }
    };
    private EffectNoiseReduction mEffectNoiseReduction;
    /**
     * Time of the last dialog update, used to limit updates to at most one per 100 ms.
     */
    private long mLoadingLastUpdateTime;
    private Activity mAtivity;
    private ProgressDialog mProgressDialog;
    private IPrepareNoiseEndListener mPrepareNoiseEndListener;
    private int mStartFrame;
    private int mEndFrame;

    public PrepareNoiseTask(Activity activity, EffectNoiseReduction effectNoiseReduction, int startFrame, int endFrame) {
        mAtivity = activity;
        // Released only by Helper.unlockOrientation at the end of onPostExecute.
        Helper.lockOrientation(mAtivity);
        mKeepGoing = true;
        mProgressDialog = new ProgressDialog(mAtivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        errorCode = SaveErrorType.None;
        mEffectNoiseReduction = effectNoiseReduction;
        mStartFrame = startFrame;
        mEndFrame = endFrame;
    }

    public void setPrepareNoiseEndListener(IPrepareNoiseEndListener prepareNoiseEndListener) {
        this.mPrepareNoiseEndListener = prepareNoiseEndListener;
    }

    @Override
    protected void onPreExecute() {
        // Must be in place before doInBackground starts, or PrepareNoiseProfile has no way to
        // report progress or see a cancel.
        mEffectNoiseReduction.setProgressListener(progressListener);
        mLoadingLastUpdateTime = System.currentTimeMillis();
        mProgressDialog.setTitle(R.string.effect_noise_removal_getting_noise_profile);
        // The back key cancels and so triggers onCancel, while touches outside the dialog are
        // ignored.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mAtivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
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
    protected Boolean doInBackground(Void... params) {
        // The boolean reaches onPostExecute unchanged as the success flag.
        if (mEffectNoiseReduction.PrepareNoiseProfile(mStartFrame, mEndFrame)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onProgressUpdate(Double... fractionDone) {
        try {
            long now = System.currentTimeMillis();
            if (now - mLoadingLastUpdateTime > 100) {
                // With the default maximum of 100, a fraction of 0.437 sets 43, because the cast
                // truncates; reports arriving within 100 ms of the last update are dropped, so the
                // final fraction may never be drawn.
                mProgressDialog.setProgress((int) (mProgressDialog.getMax() * fractionDone[0]));
                mLoadingLastUpdateTime = now;
            }
        } catch (Exception e) {
            // Errors while updating the dialog are printed and ignored, so a progress report
            // cannot crash the UI thread.
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {

        try {
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        } catch (Exception e) {

        } finally {
            // Cleared even when dismiss throws, because the dialog is not used again.
            mProgressDialog = null;
        }
        if (mPrepareNoiseEndListener != null) {
            // The second argument is false when the user cancelled.
            mPrepareNoiseEndListener.reportPrepareNoiseEnded(result, mKeepGoing);
        }
        Helper.unlockOrientation(mAtivity);

    }
}
