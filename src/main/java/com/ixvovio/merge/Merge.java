/*
 * A paste operation that inserts a frame range of one SoundFile into a base file at a given frame
 * without replacing any of it. The constructor fixes both files and both ranges. prepareBuffer
 * then serves the copied range as the buffer, with the merge file as its reader. Names and the
 * description come from string resources.
 */
package com.ixvovio.merge;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.edit_operations.PasteBase;

import java.io.IOException;

public class Merge extends PasteBase {
    private SoundFile mMergeFile;
    private int mStartMergeFrame;
    private int mEndMergeFrame;

    @Override
    public String GetOperationName() {
        return mActivity.getResources().getString(R.string.merge_name);
    }
    @Override
    public String GetProcessName(){ return mActivity.getResources().getString(R.string.merge_merging);}
    @Override
    public String GetOperationDescription(){
        // Frames become seconds by dividing by the base file's sample rate, e.g. 88200 frames at
        // 44100 Hz gives 2.0; all three positions use that rate.
        return String.format(mActivity.getResources().getString(R.string.operation_description_merge),
                mMergeFile.getOriginalFile().getName(),
                (mStartMergeFrame*1.0)/mSoundFile.getSampleRate(),
                (mEndMergeFrame*1.0)/mSoundFile.getSampleRate(),
                mSoundFile.getOriginalFile().getName(),
                (mStartFrame*1.0)/mSoundFile.getSampleRate());
    }
    public Merge(Activity activity, String mTempDirMode, SoundFile mergeFile, int startMergeFrame, int endMergeFrame, SoundFile baseFile, int startFrame) {
        super(activity,mTempDirMode);
        this.mMergeFile = mergeFile;
        this.mStartMergeFrame = startMergeFrame;
        this.mEndMergeFrame = endMergeFrame;
        setSoundFile(baseFile);
        this.mStartFrame = startFrame;
        // End one before start: the inclusive target range is empty, nothing is replaced.
        this.mEndFrame = startFrame - 1;
    }

    @Override
    protected void prepareBuffer() throws IOException {
        // The buffer is the merge file's blocks for the given range, and reads go to the merge
        // file.
        mBufferBlocks=mMergeFile.getBlocks().copy(mStartMergeFrame,mEndMergeFrame);
        mBufferFrames = mBufferBlocks.getFrames();
        mBufferFloatBlockReader = mMergeFile;
    }

    @Override
    protected void closeBuffer() throws IOException {

    }
}
