/*
 * Redraws the current sound without changing it: rebuilds the draw data for the file length, then
 * reads every block through drawOnlyListener. afterEffect then maps the selection and scroll
 * offset to the new screen scale. The screen frame count is saved before the rebuild so the offset
 * can be scaled by new over old. When the rebuild reports no change, afterEffect returns null.
 */
package com.ixvovio.sounds.edit_operations;

import android.app.Activity;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundViewParams;

import java.io.IOException;

/** Перерисовка */
public class Refresh extends Operation {
    /**
     * Read before ReinitDrawData, which may change the screen frame count.
     */
    private int mOldScreenFrames; //< Параметры экрана до операции
    private boolean mResetPosition; //< Пересчитывать ли позиции на экране

    public Refresh(Activity activity, String inFileName) {
        super(activity, inFileName);
    }

    @Override
    public String GetOperationName() {
        return mActivity.getResources().getString(R.string.operation_name_refresh);
    }

    @Override
    public String GetProcessName() {
        return  mActivity.getResources().getString(R.string.operation_process_refresh);
    }

    @Override
    public String GetOperationDescription() {
        return  mActivity.getResources().getString(R.string.operation_name_refresh);
    }

    @Override
    public boolean doOperation() {
        try {
            mOldScreenFrames = mSoundFile.getScreenFrames();
            // Only a true result from the rebuild makes afterEffect recompute the view.
            if (mSoundFile.ReinitDrawData(mSoundFile.getFileFrames())) {
                Log.i("refresh", "reinit data");
                mResetPosition = true;
            }
            mStartFrameOffset = 0;
            // A single draw pass, so the progress total is just the file length.
            mAllFrames = mSoundFile.getFileFrames();
            mSoundFile.ResetDrawPosition();
            mSoundFile.setReadFloatBlockListener(drawOnlyListener);
            return mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public boolean InvalidateMenu() {
        return true;
    }
    @Override
    public boolean RefreshDisplay() {
        return  true;
    }

    @Override
    public SoundViewParams afterEffect(int screenOffset, double screenInSampleRatio,
                                       int sampleRate, int samplesPerFrame, int selectedFrame, boolean selectedFrameChanged) {
        // No rebuild happened, so no new view parameters are produced.
        if (!mResetPosition)
            return null;
        // The selection keeps the same file frames, converted to the new screen scale.
        int newStartFrame = mSoundFile.trapScreenFrames(mSoundFile.fileFrameToScreenFrame(mStartFrame));
        int newEndFrame = mSoundFile.trapScreenFrames(mSoundFile.fileFrameToScreenFrame(mEndFrame));
        int adaptationCoef = mSoundFile.getScreenFrames();
        // The offset scales by new over old screen frames: 500 with 2000 old and 1000 new frames
        // becomes 250.
        int newOffset = (int) (screenOffset * (1.0 * adaptationCoef / mOldScreenFrames));

        return new SoundViewParams(newOffset, screenInSampleRatio, newStartFrame,
                newEndFrame, selectedFrame, selectedFrameChanged);
    }
}
