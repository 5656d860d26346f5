/*
 * Moves the temporary data of a sound file, plus the app-wide buffer file when it sits under the
 * old temp directory's parent, to a new temp directory on a background thread, with a cancellable
 * progress dialog. The constructor sizes the work and decides whether the buffer moves.
 * doInBackground copies the sound file first and the buffer second, carrying one byte offset
 * across both so progress runs from 0 to 1 over the whole job. Old copies are deleted only after
 * every copy succeeds; on failure or cancel the new copies are removed instead. onPostExecute then
 * removes whichever directory was left empty and notifies the listener.
 */
package com.ixvovio.change_temp_dir;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvovio.App;
import com.ixvovio.ProgressListener;
import com.ixvovio.R;
import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Runs with no input, publishes progress as a fraction from 0 to 1, and returns true only when
 * every copy finished.
 */
public class ChangeTempDirTask extends AsyncTask<Void, Double, Boolean>
{
    private final String TAG = "ChangeTempDirTask";

    private ProgressDialog mProgressDialog;
    private SoundFile mSoundFile;
    private String mNewTempDir;
    private String mOldTempDir;
    /**
     * Time of the last dialog refresh, used to limit refreshes to about one every 100 ms.
     */
    private long mLoadingLastUpdateTime;

    private File oldBufferFile, newBufferFile;
    /**
     * Chunk size for copies, and also the size at or below which the buffer is copied in a single
     * call.
     */
    private final int bufferSize = 1024;

    /**
     * Total bytes to copy across both the sound file and the buffer, used as the denominator for
     * progress fractions.
     */
    private long mFilesLength;
    private boolean mMoveBuffer;

    /**
     * Cleared by the cancel button or by cancelling the dialog; progressListener returns it so
     * copy loops can stop, and it is passed to the ended listener so a cancel can be told apart
     * from an error.
     */
    protected boolean mKeepGoing;
    private IChangeTempDirTaskEndedListener mChangeTempDirTaskEndedListener;
    private Activity mAtivity;

    public ChangeTempDirTask(Activity ativity, String oldTempDir, String newTempDir, SoundFile soundFile)
    {
        mAtivity = ativity;
        // Orientation stays locked until onPostExecute unlocks it.
        Helper.lockOrientation(mAtivity);

        mKeepGoing = true;
        mProgressDialog = new ProgressDialog(mAtivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        mSoundFile = soundFile;
        mNewTempDir = newTempDir;
        mOldTempDir = oldTempDir;

        mFilesLength = 0;
        if (mSoundFile != null)
        {
            // The returned size is added to the total so that it covers the sound file's share of
            // the work.
            mFilesLength += mSoundFile.prepareTempDir(newTempDir);
        }

        // The buffer counts as "in" the old temp dir when its path starts with the old dir's
        // parent, since prepareBuffer places it one level above a directory named Temp.
        String oldTempDirPath = FilenameUtils.getFullPathNoEndSeparator(mOldTempDir);
        if (App.mBufferFileName != null && App.mBufferFile != null && App.mBufferFile.exists()
                && App.mBufferFileName.startsWith(oldTempDirPath))
        {
            mFilesLength += prepareBuffer();
            mMoveBuffer = true;
        }
    }

    public void setChangeTempDirTaskEndedListener(IChangeTempDirTaskEndedListener changeTempDirTaskEndedListener)
    {
        mChangeTempDirTaskEndedListener = changeTempDirTaskEndedListener;
    }

    public String getNewTempDir()
    {
        return mNewTempDir;
    }

    public String getOldTempDir()
    {
        return mOldTempDir;
    }

    private long prepareBuffer()
    {
        String name = FilenameUtils.getName(App.mBufferFileName);
        String newTempDir;

        // For a new dir ending in "Temp" (any case), such as "/x/Temp", the buffer goes to "/x";
        // otherwise it goes into the new dir itself.
        if (FilenameUtils.getName(mNewTempDir).equalsIgnoreCase("Temp"))
        {
            newTempDir = FilenameUtils.getFullPathNoEndSeparator(mNewTempDir);
        }
        else
        {
            newTempDir = mNewTempDir;
        }

        newBufferFile = new File(newTempDir, name);

        oldBufferFile = new File(App.mBufferFileName);
        return oldBufferFile.length();
    }

    private long copyBufferToTempDir(long offset, long totalSize)
    {
        try
        {
            long len = oldBufferFile.length();
            // Small files are copied whole and report progress once; larger ones go through the
            // chunked helper, which reports progress per chunk and can stop early.
            if (len <= bufferSize)
            {
                offset += len;
                FileUtils.copyFile(oldBufferFile, newBufferFile);
                if (progressListener != null)
                {
                    // A false return means the user cancelled, and -1 tells doInBackground to roll
                    // back.
                    if (!progressListener.reportProgress(offset * 1.0 / totalSize))
                    {
                        return -1;
                    }
                }
            }
            else
            {
                long res = Helper.copyFile(oldBufferFile, newBufferFile, offset, totalSize, bufferSize, progressListener);
                // A negative result from the helper is treated as a cancel or failure, the same as
                // an IOException.
                if (res < 0)
                {
                    return -1;
                }
                offset += res;
            }

            return offset;
        } catch (IOException e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    private void deleteFromOldTempDir()
    {
        try
        {
            // The global buffer references are repointed to the new file before the old file is
            // deleted.
            App.mBufferFileName = newBufferFile.getAbsolutePath();
            App.mBufferFile = new File(App.mBufferFileName);

            oldBufferFile.delete();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    private void deleteFromNewTempDir()
    {
        newBufferFile.delete();
    }

    @Override
    protected void onPreExecute()
    {
        mLoadingLastUpdateTime = System.currentTimeMillis();

        mProgressDialog.setTitle(mAtivity.getResources().getString(R.string.move_to_new_temp_dir));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                mAtivity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mKeepGoing = false;
                    }
                });
        mProgressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        mKeepGoing = false;
                    }
                });
        mProgressDialog.show();
    }

    protected Boolean doInBackground(Void... dummy)
    {
        //Synch to this pattern: first sound file, buffer file
        long offset = 0;
        // Offset starts at the sound file's byte count, so the buffer copy continues from that
        // point in the total. For example, a 600-byte sound file plus a 400-byte buffer gives
        // fraction 0.6 once the sound file is done.
        if (mSoundFile != null)
        {
            offset = mSoundFile.copyToTempDir(0, mFilesLength, bufferSize, progressListener);
            if (offset < 0)
            {
                mSoundFile.deleteFromNewTempDir();
                return false;
            }
        }

        if (mMoveBuffer)
        {
            offset = copyBufferToTempDir(offset, mFilesLength);
            if (offset < 0)
            {
                // Rollback removes every new copy made so far and leaves the originals untouched.
                if (mSoundFile != null)
                {
                    mSoundFile.deleteFromNewTempDir();
                }
                deleteFromNewTempDir();
                return false;
            }
        }

        // Originals are deleted only after both copies have succeeded.
        if (mSoundFile != null)
        {
            mSoundFile.deleteFromOldTempDir();
        }
        deleteFromOldTempDir();

        return true;
    }

    protected void onProgressUpdate(Double... progress)
    {
        long now = System.currentTimeMillis();
        if (now - mLoadingLastUpdateTime > 100)
        {
            // The fraction is scaled by the dialog's maximum, for example 0.5 × 100 → 50, and
            // updates arriving within 100 ms of the last one are dropped.
            mProgressDialog.setProgress((int) (mProgressDialog.getMax() * progress[0]));
            mLoadingLastUpdateTime = now;
        }
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        try
        {
            if (mProgressDialog != null && mProgressDialog.isShowing())
            {
                mProgressDialog.dismiss();
            }
        }
        catch (Exception e)
        {

        }
        finally
        {
            mProgressDialog = null;
        }

        // Success empties the old dir and failure empties the new one, so each case clears the
        // directory that is no longer used.
        if (result)
        {
            deleteEmptyTempDir(new File(mOldTempDir));
        }
        else
        {
            deleteEmptyTempDir(new File(mNewTempDir));
        }

        if (mChangeTempDirTaskEndedListener != null)
        {
            // The third argument is false when the user cancelled.
            mChangeTempDirTaskEndedListener.reportChangeTempDirEnded(this, result, mKeepGoing);
        }

        Helper.unlockOrientation(mAtivity);
    }

    private void deleteEmptyTempDir(File tempDir)
    {
        // The parent directory is tried only when the directory itself was removed, so a non-empty
        // directory stops the cleanup at its first step.
        if (!Helper.deleteEmptyDirectory(tempDir))
        {
            Log.i(TAG, "delete filed: " + tempDir);
        }
        else
        {
            tempDir = tempDir.getParentFile();
            if (!Helper.deleteEmptyDirectory(tempDir))
            {
                Log.i(TAG, "delete filed: " + tempDir);
            }
        }
    }

    /**
     * Bridges copy helpers to the dialog: each report is published to the UI thread, and the
     * returned flag lets the helper abort once the user has cancelled.
     */
    final ProgressListener progressListener = new ProgressListener()
    {
        public boolean reportProgress(double fractionComplete)
        {
            publishProgress(fractionComplete);
            return mKeepGoing;
        }
    };
}
