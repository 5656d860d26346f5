/*
 * Saves a sound file, or only its selection, to mOutFile under a cancellable progress dialog, then
 * writes metadata and reports the outcome. The constructor chooses the channel count from the save
 * mode and locks orientation. doInBackground here returns null and does no work itself, while
 * onProgressUpdate passes any published fraction to the dialog at most every 100 ms. onPostExecute
 * closes the dialog and, unless cancelled and if isSaveMetadataAllowed agrees, writes the sound
 * file's metadata to mOutFile. It then reports errorCode, the cancel state, mEncodedFile and the
 * duration in frames to the listener and unlocks orientation.
 */
package com.ixvovio.export;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.IMetadataNative;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.metadata.MetadataFactory;
import com.ixvovio.sounds.SoundFile;

import java.io.File;

public class EncodeTask extends AsyncTask<Void, Double, Void> {
    /**
     * Set false by the Cancel button or a back-key cancel; it decides whether metadata is written
     * and is reported to the listener.
     */
    protected boolean mKeepGoing;
    /**
     * Starts as SaveErrorType.None and is passed to the listener as it stands when the task ends.
     */
    protected SaveErrorType errorCode;
    protected SoundFile mSoundFile;
    protected File mOutFile;
    protected int mChannels;
    protected int mStartFrame;
    protected int mEndFrame;
    protected boolean mSaveSelectionOnly;
    protected Activity mActivity;
    protected File mEncodedFile;
    private long mLoadingLastUpdateTime;
    private SaveEndedListener mSaveEndedListener;
    private ProgressDialog mProgressDialog;

    public void setSaveEndedListener(SaveEndedListener saveEndedListener){
        mSaveEndedListener = saveEndedListener;
    }

    /**
     * Hook checked in onPostExecute; returning false skips metadata writing entirely.
     */
    protected boolean isSaveMetadataAllowed(){
        return true;
    }
    /**
     * Returns true when the sound file has no metadata, since there is nothing to write; returns
     * false when no reader exists for the file name or any exception is thrown.
     */
    private boolean saveMetadata(File targetFile) {
        try {
            Metadata metadata = mSoundFile.getMetadata();
            if(metadata != null){
                // The reader is chosen from the file's name alone, not from its contents.
                IMetadataNative metadataReader = MetadataFactory.createMetadataReaderFromFile(targetFile.getName());
                if (metadataReader == null)
                    return false;

                return metadataReader.setMetadata(targetFile, metadata);
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public EncodeTask(Activity activity, SoundFile soundFile, File outFile, int startFrame, int endFrame, boolean saveSelectionOnly) {
        mActivity = activity;

        mSoundFile = soundFile;
        mOutFile = outFile;
        // Selection-only saves use the active channels, while whole-file saves use all channels.
        if (saveSelectionOnly) {
            mChannels = mSoundFile.getActiveChannels();
        } else {
            mChannels = mSoundFile.getChannels();
        }
        mStartFrame = startFrame;
        mEndFrame = endFrame;
        mSaveSelectionOnly = saveSelectionOnly;
        Helper.lockOrientation(mActivity);
        mKeepGoing = true;
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        errorCode = SaveErrorType.None;
    }

    @Override
    protected void onPreExecute() {
        mLoadingLastUpdateTime = System.currentTimeMillis();
        // The title joins the localized process text, a space, the output name and "..." to give,
        // for example, "<text> song.wav...".
        mProgressDialog.setTitle(mActivity.getResources().getString(R.string.saveas_menu_process) + " " + mOutFile.getName() + "...");

        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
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
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onProgressUpdate(Double... fractionDone) {
        long now = System.currentTimeMillis();
        if (now - mLoadingLastUpdateTime > 100) {
            // With the default maximum of 100, a fraction of 0.5 sets 50; unlike the noise task,
            // exceptions here are not caught.
            mProgressDialog.setProgress((int) (mProgressDialog.getMax() * fractionDone[0]));
            mLoadingLastUpdateTime = now;
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        } catch (Exception e) {

        } finally {
            mProgressDialog = null;
        }
        // Runs on the UI thread after the dialog is gone, and only when the user did not cancel.
        if(mKeepGoing && isSaveMetadataAllowed())
        {
            if(!saveMetadata(mOutFile))
            {
                // A metadata failure only shows a toast; errorCode and the listener report are
                // unaffected.
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.saveas_metadata_canceled), Toast.LENGTH_SHORT).show();
            }

        }

        int duration;
        if(!mSaveSelectionOnly)
        {
            duration = mSoundFile.getFileFrames();
        }
        else {
            // Selection length in frames; for example, start 1000 and end 5000 give 4000.
            duration = mEndFrame - mStartFrame;
        }

        if (mSaveEndedListener != null) {
            // Both the listener call and the unlock run whether or not the save was cancelled.
            mSaveEndedListener.reportSaveEnded(errorCode, mKeepGoing, mEncodedFile, mSaveSelectionOnly, duration);
        }

        Helper.unlockOrientation(mActivity);
    }
}
