/*
 * Applies a pitch shift in semitones to the selected frames with SoundTouch and writes the result
 * to a new wave file, copying the frames before and after the selection unchanged. When every
 * channel is enabled, one interleaved SoundTouch instance processes each block. Otherwise each
 * enabled channel gets its own mono instance, disabled channels pass through, and a shared
 * interleaved buffer realigns channels whose output runs at different lengths. InitProcess must
 * run before Process or PreviewProcess, which build the processors, and EndProcess releases them
 * and keeps or reverts the undo step.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectChangePitch extends Effect {
    private final String TAG = "EffectChanngePitch";
    /**
     * Shift applied to every SoundTouch instance and shown, cast to float, in the effect
     * description.
     */
    protected double mSemitones;
    /**
     * Interleaved processor, created only when all channels are enabled.
     */
    SoundTouch mSoundTouch;
    /**
     * Mono processors indexed by channel; entries for disabled channels stay null, so every use
     * checks isChannelEnabled first.
     */
    SoundTouch[] mSoundTouches;

    public EffectChangePitch(Activity parentActivity, String className) {
        super(parentActivity, className);
    }

    @Override
    public DialogFragment getDialog() {
        return ChangePitchDialog.newInstance(this);
    }

    @Override
    public String GetEffectDescription() {
        return String.format(mParentActivity.getResources()
                .getString(R.string.effect_changepitch_description), GetEffectName(), (float) mSemitones);
    }

    @Override
    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_changepitch_name);
    }

    @Override
    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_changepitch_name_eng);
    }

    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_changepitch_menu_name);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_changepitch_process);
    }

    @Override
    public boolean CheckWhetherSkipInMenu(SoundFile sound) {
        // The effect is hidden from the menu when there is no sound or the channel count is
        // outside 1 to 2.
        return sound == null
                || sound.getChannels() < 1
                || sound.getChannels() > 2;
    }

    @Override
    public boolean Process() {
        try {
            if (!initVariables())
                return false;

            // A full run counts frames against the whole file, with mStartFrameOffset just before
            // the selection, whereas PreviewProcess counts only the selection from offset zero.
            mAllFrames = mFrames;

            // save copy frames from 0 to mStartFrame
            if (!saveUnchangedSound(0, mStartFrame - 1, 0, false, false))
                return false;

            // process sound between mStartFrame and mEndFrame
            mStartFrameOffset = mStartFrame - 1;
            if (!processPass())
                return false;

            // copy frames from mEndFrame + 1 to end
            if (!saveUnchangedSound(mEndFrame + 1, mSoundFile.getFileFrames() - 1, mEndFrame, false, false))
                return false;

            // The writer must be closed before its file becomes the sound's input; the whole file
            // is then redrawn from frame 0.
            mCurWavWriter.closeWaveFile();
            mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName());

            drawSound(0, mSoundFile.getFileFrames() - 1, 0, true, true);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean PreviewProcess() {
        try {
            if (!initVariables())
                return false;

            mAllFrames = mEndFrame - mStartFrame + 1;
            mStartFrameOffset = 0;
            if (!processPass())
                return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds the processors for whichever path processPass will pick; returns false as soon as any
     * SoundTouch fails to initialise.
     */
    private boolean initVariables() {
        mChannels = mSoundFile.getChannels();
        mFrames = mSoundFile.getFileFrames();
        mSampleRate = mSoundFile.getSampleRate();

        if (mSoundFile.isAllChannelsEnabled()) {
            mSoundTouch = new SoundTouch();
            if (!mSoundTouch.init())
                return false;
            mSoundTouch.setChannels(mChannels);
            mSoundTouch.setPitchSemiTones(mSemitones);
            mSoundTouch.setSampleRate(mSampleRate);
        } else {
            // mInBuffer holds one channel of a read buffer; tempProcessBuffer starts at eight
            // times a full interleaved buffer to hold processor output plus carried-over frames,
            // and grows on demand.
            mInBufferLen = mSoundFile.getCurBufferLen() / mChannels;
            mInBuffer = new float[mInBufferLen];
            tempProcessBuffer = new float[mInBufferLen * mChannels * 8];
            bufferRest = new int[mChannels];
            curReadCount = new int[mChannels];
            mSoundTouches = new SoundTouch[mChannels];
            for (int channel = 0; channel < mChannels; ++channel) {
                if (mSoundFile.isChannelEnabled(channel)) {
                    mSoundTouches[channel] = new SoundTouch();
                    if (!mSoundTouches[channel].init())
                        return false;
                    mSoundTouches[channel].setChannels(1);
                    mSoundTouches[channel].setPitchSemiTones(mSemitones);
                    mSoundTouches[channel].setSampleRate(mSampleRate);
                    bufferRest[channel] = 0;
                    curReadCount[channel] = 0;
                }
            }
        }
        return true;
    }

    @Override
    public boolean EndProcess(boolean isEndOK) {
        // Closes every processor created by either path before settling the undo step.
        if (mSoundTouch != null)
            mSoundTouch.close();
        if (mSoundTouches != null)
            for (SoundTouch soundTouch : mSoundTouches)
                if (soundTouch != null)
                    soundTouch.close();
        try {
            // On success the undo step is kept; on failure it is rolled back and the partial
            // output file is deleted, the deletion result being returned.
            if (isEndOK)
                mSoundFile.applyUndo();
            else {
                mSoundFile.undoWithoutRedo();
                return mCurWavWriter.deleteWaveFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected boolean processPass() throws IOException {
        mHasEnd = mEndFrame == mFrames - 1;
        // The per-channel listener is needed whenever at least one channel must stay untouched.
        if (mSoundFile.isAllChannelsEnabled())
            mSoundFile.setReadFloatBlockListener(processListener);
        else
            mSoundFile.setReadFloatBlockListener(processDifficultListener);
        // Only the blocks covering the selection are read; each block arrives through the chosen
        // listener.
        if (mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame)))
            return true;
        else
            return false;
    }

    @Override
    protected boolean doReadBlock(byte[] buffer, float[] inputFloatBuffer, int readBytes,
                                  int readedBytes, int mAllFrames, int bytewidth, int bytewidthFull) {
        boolean hasEnd;
        if (!WavReader.byte2f_array(bytewidth, buffer, readBytes, inputFloatBuffer, 0))
            return false;

        // The last block is detected by frame count: with mAllFrames 1000, a block of 200 frames
        // after 800 already read gives 1000 and triggers the flush below.
        hasEnd = (readBytes / bytewidthFull + readedBytes) == mAllFrames;
        float[] output = mSoundTouch.process(inputFloatBuffer, readBytes / bytewidthFull, mChannels);
        if (output == null)
            return false;
        int writeBytes = output.length;
        // SoundTouch may keep input internally and return nothing; an empty result is fine unless
        // this is the last block, which still needs flushing.
        if (writeBytes == 0 && !hasEnd)
            return true;
        // output.length counts samples, so multiplying by bytewidth gives bytes; the input byte
        // buffer is reused when large enough, otherwise a larger one is allocated.
        writeBytes *= bytewidth;
        byte[] tmpWriteBuffer;
        if (writeBytes > buffer.length)
            tmpWriteBuffer = new byte[writeBytes];
        else
            tmpWriteBuffer = buffer;
        if (writeBytes > 0 && !saveProcessData(tmpWriteBuffer, output, writeBytes, bytewidth, false, false))
            return false;
        if (hasEnd) {
            // Flushing returns the samples SoundTouch still holds so the end of the selection is
            // not lost.
            output = mSoundTouch.flush(mChannels);
            if (output == null)
                return false;
            writeBytes = output.length;
            if (writeBytes == 0)
                return true;
            writeBytes *= bytewidth;
            if (writeBytes > buffer.length)
                tmpWriteBuffer = new byte[writeBytes];
            else
                tmpWriteBuffer = buffer;
            if (!saveProcessData(tmpWriteBuffer, output, writeBytes, bytewidth, false, false))
                return false;
        }
        return true;
    }

    /**
     * bufferRest[c] is the number of frames of channel c already placed in tempProcessBuffer but
     * not yet written; curReadCount[c] is how many frames channel c added in the current pass.
     */
    private int[] bufferRest;
    private int[] curReadCount;
    private float[] mInBuffer;
    private int mInBufferLen;
    private float[] tempProcessBuffer;

    private SoundFile.ReadFloatBlockListener processDifficultListener = new SoundFile.ReadFloatBlockListener() {
        public boolean reportReadBlock(byte[] inputBuffer, float[] inputFloatBuffer, int readBytes,
                                       int readedBytes, int allBytes, int bytewidth, int bytewidthFull, int readFrames) {
            // A read count of -1 stops reading; otherwise the block is processed and progress
            // reported, either step able to abort.
            if (readBytes == -1)
                return false;
            if (!doReadDifficultBlock(inputBuffer, inputFloatBuffer, readBytes, readedBytes, allBytes, bytewidth, bytewidthFull))
                return false;
            if (!doProgressListener(readedBytes))
                return false;

            return true;
        }
    };

    /**
     * Because SoundTouch returns varying amounts, channels fill at different rates; only the
     * frames present in every channel are written and the rest carry over. Example: stereo, left
     * enabled, right disabled, 1024 frames read, left yields 900. Left fills 900 frames, right
     * 1024, 900 frames are written, right keeps bufferRest 124, and those 248 samples move to the
     * buffer start.
     */
    private boolean doReadDifficultBlock(byte[] buffer, float[] inputFloatBuffer, int readBytes,
                                         int readedBytes, int mAllFrames, int bytewidth, int bytewidthFull) {
        boolean hasEnd;
        if (!WavReader.byte2f_array(bytewidth, buffer, readBytes, inputFloatBuffer, 0))
            return false;

        int readFrames = readBytes / bytewidthFull;
        hasEnd = (readFrames + readedBytes) == mAllFrames;

        int writeCount = tempProcessBuffer.length;
        int curWriteCount;
        int firstIndex;
        float[] output;
        for (int channel = 0; channel < mChannels; ++channel) {
            // Each channel's new frames go after its own leftovers, at interleaved offset
            // bufferRest times the channel count.
            firstIndex = bufferRest[channel] * mChannels;
            if (mSoundFile.isChannelEnabled(channel)) {
                // Extracts this channel's samples from the interleaved input; the bound is the
                // total sample count of the block.
                for (int bufferInd = channel, bufferIndMono = 0; bufferInd < readBytes / bytewidth; bufferInd += mChannels, ++bufferIndMono)
                    mInBuffer[bufferIndMono] = inputFloatBuffer[bufferInd];
                output = mSoundTouches[channel].process(mInBuffer, readFrames, 1);
                if (output == null)
                    return false;
                curWriteCount = output.length;
                if (firstIndex + curWriteCount * mChannels > tempProcessBuffer.length) {
                    Log.i(TAG, "doReadDifficultBlock: need: " + (firstIndex + curWriteCount * mChannels)
                            + " has: " + tempProcessBuffer.length);
                    increaseTempBufferSize(firstIndex + curWriteCount * mChannels);
                }
                for (int outputInd = 0, bufferInd = channel; outputInd < curWriteCount; ++outputInd, bufferInd += mChannels)
                    tempProcessBuffer[bufferInd + firstIndex] = output[outputInd];
            }
            else {
                // A disabled channel is copied through unchanged, one frame per input frame.
                if (firstIndex + readFrames * mChannels > tempProcessBuffer.length) {
                    Log.i(TAG, "doReadDifficultBlock: need: " + (firstIndex + readFrames * mChannels)
                            + " has: " + tempProcessBuffer.length);
                    increaseTempBufferSize(firstIndex + readFrames * mChannels);
                }
                curWriteCount = readFrames;
                for (int bufferInd = channel; bufferInd < readFrames * mChannels; bufferInd += mChannels)
                    tempProcessBuffer[bufferInd + firstIndex] = inputFloatBuffer[bufferInd];
            }
            // writeCount ends as the smallest frame total over all channels, the number of
            // complete interleaved frames available.
            writeCount = Math.min(bufferRest[channel] + curWriteCount, writeCount);
            curReadCount[channel] = curWriteCount;
        }
        byte[] tmpWriteBuffer = new byte[writeCount * mChannels * bytewidth];
        if (!saveProcessData(tmpWriteBuffer, tempProcessBuffer, writeCount * mChannels * bytewidth, bytewidth, false, false))
            return false;
        // Frames beyond writeCount become the new leftovers; the largest leftover decides how much
        // is shifted.
        int maxBufferRest = 0;
        for (int channel = 0; channel < mChannels; ++channel) {
            curWriteCount = bufferRest[channel] + curReadCount[channel];
            if (curWriteCount > writeCount)
                bufferRest[channel] = curWriteCount - writeCount;
            else
                bufferRest[channel] = 0;
            if (bufferRest[channel] > maxBufferRest)
                maxBufferRest = bufferRest[channel];
        }
        if (maxBufferRest > 0) {
            // Moves the unwritten interleaved tail to the start so the next block appends after
            // it.
            for (int oldIndex = mChannels * writeCount, newIndex = 0; newIndex < maxBufferRest * mChannels; ++oldIndex, ++newIndex)
                tempProcessBuffer[newIndex] = tempProcessBuffer[oldIndex];
        }
        // On the last block each enabled channel is flushed; disabled channels add nothing more,
        // and again only frames common to all channels are written.
        if (hasEnd) {
            writeCount = tempProcessBuffer.length;
            for (int channel = 0; channel < mChannels; ++channel) {
                firstIndex = bufferRest[channel] * mChannels;
                if (mSoundFile.isChannelEnabled(channel)) {
                    output = mSoundTouches[channel].flush(1);
                    if (output == null)
                        return false;
                    curWriteCount = output.length;
                    if (firstIndex + curWriteCount * mChannels > tempProcessBuffer.length) {
                        Log.i(TAG, "doReadDifficultBlock: need: " + (firstIndex + curWriteCount * mChannels)
                                + " has: " + tempProcessBuffer.length);
                        increaseTempBufferSize(firstIndex + curWriteCount * mChannels);
                    }
                    for (int outputInd = 0, bufferInd = channel; outputInd < curWriteCount; ++outputInd, bufferInd += mChannels)
                        tempProcessBuffer[bufferInd + firstIndex] = output[outputInd];
                }
                else
                    curWriteCount = 0; // its frames were all placed above; only bufferRest remains
                curReadCount[channel] = curWriteCount;
                writeCount = Math.min(curWriteCount + bufferRest[channel], writeCount);
            }
            tmpWriteBuffer = new byte[writeCount * mChannels * bytewidth];
            if (!saveProcessData(tmpWriteBuffer, tempProcessBuffer, writeCount * mChannels * bytewidth, bytewidth, false, false))
                return false;
        }
        return true;
    }

    /**
     * Grows the buffer to exactly the requested size, copying the old contents so carried-over
     * frames survive.
     */
    private void increaseTempBufferSize(int needFloats) {
        float[] tmpArray = new float[needFloats];
        System.arraycopy(tempProcessBuffer, 0, tmpArray, 0, tempProcessBuffer.length);
        tempProcessBuffer = tmpArray;
    }

    @Override
    public SoundViewParams afterEffect(int sample_rate, double samplesPerPixel, int scrollPixel, int selStartPixel,
                                       int selEndPixel, boolean isPreview) {
        // Keeps the selection within the view and file after processing: the start is capped at
        // the maximum screen frame and the end at the last file frame.
        if (selStartPixel > mSoundFile.getMaxScreenFrame())
            selStartPixel = mSoundFile.getMaxScreenFrame();
        if (selEndPixel >= mSoundFile.getFileFrames())
            selEndPixel = mSoundFile.getFileFrames() - 1;
        return new SoundViewParams(sample_rate, samplesPerPixel, scrollPixel, selStartPixel,
                selEndPixel, isPreview);
    }

    @Override
    public boolean InitProcess() {
        // Without a writer there is nowhere to put output, so the effect does not start; the undo
        // step opens only after the writer exists.
        mCurWavWriter = CreateWavWriter();
        if (mCurWavWriter == null)
            return false;

        mSoundFile.beginUndo(GetEffectName(), true);
        return true;
    }
}
