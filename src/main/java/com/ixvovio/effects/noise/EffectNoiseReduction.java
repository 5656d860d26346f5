/*
 * Applies spectral noise reduction to the selected frames of a sound file, using one native
 * NoiseReduction engine for each enabled channel. PrepareNoiseProfile runs first: it creates the
 * engines and streams a chosen range through prepareNoiseProcessListener in profile mode. Process
 * or PreviewProcess then reconfigure the same engines and read the selection, and doReadBlock
 * interleaves each engine's output (or the raw samples of disabled channels) into
 * tempProcessBuffer. Only the frames that every channel has produced are written. Settings are
 * loaded from default shared preferences in Init and written back by AfterPromptUser, and
 * EndProcess closes the engines and either commits or rolls back the undo step opened in
 * InitProcess.
 */
package com.ixvovio.effects.noise;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;
import com.ixvovio.effects.Effect;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectNoiseReduction extends Effect {

    /**
     * Indexed by channel; entries stay null for channels that were disabled when initVariables
     * ran.
     */
    private NoiseReduction[] mNoiseReduction;
    /**
     * Interleaved staging area whose first bufferRest[ch] frames per channel are leftovers carried
     * from the previous block; it grows through increaseTempBufferSize and never shrinks.
     */
    private float[] tempProcessBuffer;
    private double mReleaseTime;
    private double mAttackTime;

    public EffectNoiseReduction(Activity activity, String fileName) {
        super(activity, fileName);
    }

    @Override
    public DialogFragment getDialog() {
        return NoiseReductionDialog.newInstance(this);
    }

    @Override
    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_noise_removal_name);
    }

    @Override
    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_noise_removal_name_eng);
    }

    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_noise_removal_menu_name);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_noise_removal_process);
    }

    SharedPreferences mPreferences;
    public double mSensitivity;
    public double mNoiseGain;
    public double mFreqSmoothingHz;
    public boolean mbLeaveNoise;

    /**
     * Must run before AfterPromptUser, which writes through the mPreferences set here; values are
     * stored as floats and widened to double.
     */
    @Override
    public boolean Init() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
        mSensitivity = mPreferences.getFloat("NoiseRemoval_Sensitivity", 6.0f);
        mNoiseGain = mPreferences.getFloat("NoiseRemoval_NoiseGain", 12.0f);
        mFreqSmoothingHz = mPreferences.getFloat("NoiseRemoval_FreqSmoothingHz", 150.0f);
        mAttackTime = mPreferences.getFloat("NoiseRemoval_AttackTime", 0.02f);
        mReleaseTime = mPreferences.getFloat("NoiseRemoval_ReleaseTime", 0.1f);
        mbLeaveNoise = mPreferences.getBoolean("NoiseRemoval_LeaveNoise", false);
        return true;
    }

    public boolean AfterPromptUser() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putFloat("NoiseRemoval_Sensitivity", (float) mSensitivity);
        editor.putFloat("NoiseRemoval_NoiseGain", (float) mNoiseGain);
        editor.putFloat("NoiseRemoval_FreqSmoothingHz", (float) mFreqSmoothingHz);
        editor.putFloat("NoiseRemoval_AttackTime", (float) mAttackTime);
        editor.putFloat("NoiseRemoval_ReleaseTime", (float) mReleaseTime);
        editor.putBoolean("NoiseRemoval_LeaveNoise", mbLeaveNoise);
        editor.apply();
        return true;
    }

    @Override
    public boolean Process() {
        try {
            if (!initProcess())
                return false;
            // A full pass counts the whole file, while PreviewProcess counts only the selection
            // length.
            mAllFrames = mFrames;

            // copy begin unchanged data
            if (!saveUnchangedSound(0, mStartFrame - 1, 0, false, false))
                return false;// Cancelled
            mStartFrameOffset = mStartFrame - 1;

            // make process
            if (!processPass())
                return false; // Cancelled

            // copy end unchanged data
            if (!saveUnchangedSound(mEndFrame + 1, mSoundFile.getFileFrames() - 1, mEndFrame, false, false))
                return false;// Cancelled
            mCurWavWriter.closeWaveFile();

            // The output may differ in length from the input, so it replaces the input as a file
            // of a different size.
            mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName());

            // Redraws the whole file, because its length and the content after the selection may
            // have shifted.
            drawSound(0, mSoundFile.getFileFrames() -1, 0, true, true);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean PreviewProcess() {
        try {
            if (!initProcess())
                return false;

            // A preview writes only the selection, with no unchanged head, so its offset is zero.
            mAllFrames = mEndFrame - mStartFrame + 1;
            mStartFrameOffset = 0;

            // make process
            if (!processPass())
                return false; // Cancelled
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private int[] bufferRest;
    private int[] curReadCount;

    /**
     * Switches enabled engines out of profile mode and resets their processing state, and clears
     * the per-channel carry counters; it relies on mNoiseReduction having been filled by
     * initVariables through PrepareNoiseProfile.
     */
    private boolean initProcess() {
        bufferRest = new int[mChannels];
        curReadCount = new int[mChannels];
        for (int curChannel = 0; curChannel < mChannels; curChannel++) {
            if (mSoundFile.isChannelEnabled(curChannel)) {
                mNoiseReduction[curChannel].setParameters(mSensitivity, mNoiseGain, mAttackTime, mReleaseTime, mFreqSmoothingHz, mbLeaveNoise, mSampleRate);
                mNoiseReduction[curChannel].setProfile(false);
                mNoiseReduction[curChannel].initProcess();
            }

            bufferRest[curChannel] = 0;
            curReadCount[curChannel] = 0;
        }
        // The initial capacity is four times the sound file's current buffer length; larger blocks
        // are handled by growing the buffer.
        tempProcessBuffer = new float[mSoundFile.getCurBufferLen() * 4];

        return true;
    }

    /**
     * Creates one engine per enabled channel and returns false as soon as any native init gives a
     * zero handle; it then configures the engines in profile mode for the profiling pass.
     */
    private boolean initVariables() {
        mChannels = mSoundFile.getChannels();
        mFrames = mSoundFile.getFileFrames();
        mSampleRate = mSoundFile.getSampleRate();

        mNoiseReduction = new NoiseReduction[mChannels];
        for (int curChannel = 0; curChannel < mChannels; curChannel++) {
            if (mSoundFile.isChannelEnabled(curChannel)) {
                mNoiseReduction[curChannel] = new NoiseReduction();
                if (! mNoiseReduction[curChannel].init())
                    return false;
            }
        }

        for (int curChannel = 0; curChannel < mChannels; curChannel++) {
            if (mSoundFile.isChannelEnabled(curChannel)) {
                mNoiseReduction[curChannel].setParameters(mSensitivity, mNoiseGain, mAttackTime, mReleaseTime, mFreqSmoothingHz, mbLeaveNoise, mSampleRate);
                mNoiseReduction[curChannel].setProfile(true);
                mNoiseReduction[curChannel].initProcess();
            }
        }

        return true;
    }

    public boolean PrepareNoiseProfile(int startPos, int endPos) {
        try {
            if (!initVariables())
                return false;

            if (!prepareNoiseProfileProcess(startPos, endPos))
                return false; // Cancelled
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Feeds each read block to every enabled engine's profile accumulator and finalizes the
     * statistics on the block that reaches frameRead; returning false stops the read.
     */
    SoundFile.ReadFloatBlockListener prepareNoiseProcessListener = new SoundFile.ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] buffer, float[] floatBuffer, int bufferOffset, int blockFrameOffset, int frameRead,
                        int bytesPerSample, int frameByteSize, int curChannel) {
            if (bufferOffset == -1)
                return false;

            if (!WavReader.byte2f_array(bytesPerSample, buffer, bufferOffset, floatBuffer, 0))
                return false;
            // bufferOffset counts bytes, so it gives frames here and samples below; for example,
            // 16-bit stereo (frameByteSize 4, bytesPerSample 2) with bufferOffset 4096 means 1024
            // frames and 2048 samples.
            int blockReadCount = bufferOffset / frameByteSize;
            int absPos = blockFrameOffset + blockReadCount;
            final boolean lastBlock = absPos == frameRead;

            for (int i = 0; i < mChannels; i++) {
                if (mSoundFile.isChannelEnabled(i))
                    mNoiseReduction[i].processProfile(floatBuffer, bufferOffset / bytesPerSample, i, mChannels);
            }
            if (lastBlock) {
                for (int i = 0; i < mChannels; i++) {
                    if (mSoundFile.isChannelEnabled(i))
                        mNoiseReduction[i].finishTrackStatistics();
                }
            }

            if (!doProgressListener(blockFrameOffset))
                return false;

            return true;
        }
    };

    private boolean prepareNoiseProfileProcess(int startPos, int endPos) throws IOException {
        mSoundFile.setReadFloatBlockListener(prepareNoiseProcessListener);
        if (! mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(startPos, endPos))) {
            return false; // Cancelled
        }

        return true;
    }

    /**
     * Closes only engines that were created; on success it applies the undo step, otherwise it
     * discards it and deletes the output file.
     */
    @Override
    public boolean EndProcess(boolean bOK) {
        for (int i = 0; i < mChannels; i++) {
            if (mNoiseReduction[i] != null)
                mNoiseReduction[i].close();
        }
        try {
            if (bOK)
                mSoundFile.applyUndo();
            else {
                mSoundFile.undoWithoutRedo();
                if (!mCurWavWriter.deleteWaveFile())
                    return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected boolean processPass() throws IOException {
        // True when the selection runs to the file's last frame.
        mHasEnd = mEndFrame == mFrames - 1;

        mSoundFile.setReadFloatBlockListener(processListener);
        if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame))) {
            return false; // Cancelled
        }

        return true;
    }

    /**
     * Each engine returns a variable number of frames per call, so channels can fall out of step.
     * New output is appended after each channel's leftover frames, only the common minimum is
     * saved, and the surplus is moved to the front for the next block. For example, in stereo with
     * no leftovers, if channel 0 yields 1024 frames and channel 1 yields 512, then 512 frames are
     * saved, bufferRest becomes {512, 0}, and 1024 floats are moved down from index 1024.
     */
    @Override
    protected boolean doReadBlock(byte[] buffer, float[] floatBuffer, int bufferOffset, int blockFrameOffset, int frameRead,
                                  int bytesPerSample, int frameByteSize) {
        if (!WavReader.byte2f_array(bytesPerSample, buffer, bufferOffset, floatBuffer, 0))
            return false;
        int blockReadCount = bufferOffset / frameByteSize;
        int absPos = blockFrameOffset + blockReadCount;
        final boolean lastBlock = (absPos == frameRead);

        // process
        int totalFrameCount;
        // Starts at an upper bound so the per-channel Math.min below can only lower it.
        int commonProcessedFrames = tempProcessBuffer.length;

        boolean lastProcess = mHasEnd;
        for (int curChannel = 0; curChannel < mChannels; curChannel++) {
            // Leftover frames occupy the front of the interleaved buffer, so this channel's new
            // samples start after them.
            int tempBufferPos = bufferRest[curChannel] * mChannels;
            float[] curProcessArray;
            if (mSoundFile.isChannelEnabled(curChannel)) {
                // A null result is treated as a failure and stops the read.
                curProcessArray = mNoiseReduction[curChannel].process(floatBuffer, bufferOffset / bytesPerSample, curChannel, mChannels);
                if (curProcessArray == null)
                    return false;
                totalFrameCount = curProcessArray.length;
                if (totalFrameCount * mChannels + tempBufferPos > tempProcessBuffer.length)
                    increaseTempBufferSize(totalFrameCount * mChannels + tempBufferPos);
                for (int i = 0; i < totalFrameCount; i++) {
                    tempProcessBuffer[tempBufferPos + i * mChannels + curChannel] = curProcessArray[i];
                }
            } else {
                // Copies the block's raw samples for this channel into its interleaved slots,
                // offset past its leftovers.
                totalFrameCount = blockReadCount;
                if (blockReadCount * mChannels + tempBufferPos > tempProcessBuffer.length)
                    increaseTempBufferSize(blockReadCount * mChannels + tempBufferPos);
                for (int i = curChannel; i < blockReadCount * mChannels; i += mChannels) {
                    tempProcessBuffer[i + tempBufferPos] = floatBuffer[i];
                }
            }
            commonProcessedFrames = Math.min(bufferRest[curChannel] + totalFrameCount, commonProcessedFrames);

            curReadCount[curChannel] = totalFrameCount;
        }

        // предварительное сохранение
        byte[] procByteArray = new byte[commonProcessedFrames * mChannels * bytesPerSample];
        // Writes only the frames that every channel has filled, since later slots may still be
        // missing for some channels.
        if (!saveProcessData(procByteArray, tempProcessBuffer, commonProcessedFrames * mChannels * bytesPerSample, bytesPerSample, false, false))
            return false;

        // Each channel's new leftover is what it had minus the frames just saved, and the largest
        // of these sets how much to move.
        int oldRestMax = 0;
        for (int curChannel = 0; curChannel < mChannels; curChannel++) {
            totalFrameCount = bufferRest[curChannel] + curReadCount[curChannel];
            if (totalFrameCount > commonProcessedFrames)
                bufferRest[curChannel] = totalFrameCount - commonProcessedFrames;
            else
                bufferRest[curChannel] = 0;
            if (oldRestMax < bufferRest[curChannel])
                oldRestMax = bufferRest[curChannel];
        }
        // Moves the unsaved tail to index 0; reads stay in bounds because the source starts at
        // commonProcessedFrames * mChannels.
        if (oldRestMax > 0) {
            int j = commonProcessedFrames * mChannels;
            for (int i = 0; i < oldRestMax * mChannels; i++) {
                tempProcessBuffer[i] = tempProcessBuffer[j];
                j++;
            }
        }

        // last Block
        if (lastBlock) {
            commonProcessedFrames = tempProcessBuffer.length;
            for (int curChannel = 0; curChannel < mChannels; curChannel++) {
                int tempBufferPos = bufferRest[curChannel] * mChannels;
                float[] curProcessArray;
                if (mSoundFile.isChannelEnabled(curChannel)) {
                    curProcessArray = mNoiseReduction[curChannel].processFinish();
                    if (curProcessArray == null)
                        return false;
                    totalFrameCount = curProcessArray.length;
                    if (tempBufferPos + totalFrameCount * mChannels > tempProcessBuffer.length)
                        increaseTempBufferSize(tempBufferPos + totalFrameCount * mChannels);
                    for (int i = 0; i < totalFrameCount; i++) {
                        tempProcessBuffer[tempBufferPos + i * mChannels + curChannel] = curProcessArray[i];
                    }
                } else {
                    totalFrameCount = blockReadCount;
                    if (tempBufferPos + blockReadCount * mChannels > tempProcessBuffer.length)
                        increaseTempBufferSize(tempBufferPos + blockReadCount * mChannels);
                    for (int i = curChannel; i < blockReadCount * mChannels; i += mChannels) {
                        tempProcessBuffer[i + tempBufferPos] = floatBuffer[i];
                    }
                }
                curReadCount[curChannel] = totalFrameCount;
                commonProcessedFrames = Math.min(bufferRest[curChannel] + totalFrameCount, commonProcessedFrames);
            }

            byte[] procByteArrayEnd = new byte[commonProcessedFrames * mChannels * bytesPerSample];
            if (!saveProcessData(procByteArrayEnd, tempProcessBuffer, commonProcessedFrames * mChannels * bytesPerSample, bytesPerSample, false, false))
                return false;
        }

        return true;
    }

    /**
     * Copies the old contents, so leftovers at the front survive the resize.
     */
    private void increaseTempBufferSize(int newSize) {
        float[] newBuffer = new float[newSize];
        System.arraycopy(tempProcessBuffer, 0, newBuffer, 0, tempProcessBuffer.length);
        tempProcessBuffer = newBuffer;
    }

    /**
     * The file length may have changed, so the selection end is clamped to the last screen frame
     * and the start to the file's last frame.
     */
    @Override
    public SoundViewParams afterEffect(int mSelectionStartLast, double mZoomLevelLast, int mStartPosLast,
                                       int mStartPosSelectionEnd, int mStartPosSelectionStart, boolean mSelectionExists) {

        int endPos = mStartPosSelectionEnd;
        if (endPos > mSoundFile.getMaxScreenFrame())
            endPos = mSoundFile.getMaxScreenFrame();
        int startPos = mStartPosSelectionStart;
        if (startPos >= mSoundFile.getFileFrames())
            startPos = mSoundFile.getFileFrames() - 1;

        return new SoundViewParams(mSelectionStartLast, mZoomLevelLast, mStartPosLast, endPos, startPos, mSelectionExists);
    }

    /**
     * Returns false when no output writer can be created; otherwise it opens an undo step labelled
     * with the effect name, which EndProcess later applies or discards.
     */
    @Override
    public boolean InitProcess() {
        mCurWavWriter = CreateWavWriter();
        if (mCurWavWriter == null)
            return false;
        this.mSoundFile.beginUndo(GetEffectName(), true);

        return true;
    }


}
