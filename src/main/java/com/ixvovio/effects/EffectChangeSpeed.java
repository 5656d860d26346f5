/*
 * Changes playback speed of the selected frames by resampling each channel with its own Resample
 * instance, copying the frames around the selection unchanged. The resampling factor, 100 divided
 * by (percent change plus 100), sets how long the processed region becomes, and afterEffect and
 * getNeedSize use the same factor to remap the selection and estimate output size. InitProcess
 * opens the writer and undo step; Process or PreviewProcess then run the pass, and EndProcess
 * keeps or reverts it.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectChangeSpeed extends Effect {
    /**
     * Percent speed change; 0 leaves the length unchanged.
     */
    protected double m_PercentChange = 0.;

    Resample[] mResample;
    /**
     * Shared interleaved output for one block, filled by all channel resamplers before a single
     * save.
     */
    float[] mOutFloatBuffer;
    byte[] mOutByteData;
    private double mFactor;

    public EffectChangeSpeed(Activity parentActivity, String className) {
        super(parentActivity, className);
    }

    @Override
    public DialogFragment getDialog() {
        return ChangeSpeedDialog.newInstance(this);
    }

    @Override
    public String GetEffectDescription() {
        return String.format(mParentActivity.getResources()
                .getString(R.string.effect_changespeed_description), GetEffectName(), m_PercentChange);
    }

    @Override
    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_changespeed_name);
    }

    @Override
    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_changespeed_name_eng);
    }

    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_changespeed_menu_name);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_changespeed_process);
    }

    @Override
    public boolean Process() {
        try {
            if (!initVariables())
                return false;

            mAllFrames = mFrames;

            // save copy frames from 0 to mStartFrame
            Log.i("Process()", String.valueOf(mStartFrame));
            Log.i("Process()", String.valueOf(mEndFrame));

            if (!saveUnchangedSound(0, mStartFrame - 1, 0, false, false))
                return false;

            // process sound between mStartFrame and mEndFrame
            mStartFrameOffset = mStartFrame - 1;
            if (!processPass())
                return false;

            // copy frames from mEndFrame + 1 to end
            if (!saveUnchangedSound(mEndFrame + 1, mSoundFile.getFileFrames() - 1, mEndFrame, false, false))
                return false;
            // Closing the writer, swapping the input file and redrawing happen only outside
            // preview mode.
            if (!isPreview) {
                mCurWavWriter.closeWaveFile();
                mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName());

                drawSound(0, mSoundFile.getFileFrames() - 1, 0, true, true);
            }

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

    private boolean initVariables() {
        mChannels = mSoundFile.getChannels();
        mFrames = mSoundFile.getFileFrames();
        mSampleRate = mSoundFile.getSampleRate();

        // Example: +100% gives 100/200 = 0.5, halving the region; -50% gives 100/50 = 2, doubling
        // it.
        mFactor = 100.0 / (m_PercentChange + 100.0);

        // Output buffers are sized from the read buffer length scaled by the factor, plus 10
        // samples of headroom.
        int outLen = (int) (mSoundFile.getCurBufferLen() * mFactor + 10);
        mOutFloatBuffer = new float[outLen];
        mOutByteData = new byte[outLen * mSoundFile.getBytewidth()];

        mResample = new Resample[mChannels];
        for (int channel = 0; channel < mChannels; ++channel) {
            mResample[channel] = new Resample();
            if (!mResample[channel].init(true, mFactor, mFactor))
                return false;
        }
        return true;
    }

    @Override
    public boolean EndProcess(boolean isEndOK) {
        try {
            // On success the undo step is kept; on failure it is rolled back and the output file
            // deleted, whose result is returned.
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

    private boolean processPass() throws IOException {
        mHasEnd = mEndFrame == mFrames - 1;
        mSoundFile.setReadFloatBlockListener(processListener);
        if (mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame)))
            return true;
        else
            return false;
    }

    @Override
    protected boolean doReadBlock(byte[] buffer, float[] inputFloatBuffer, int readBytes,
                                  int readedBytes, int mAllFrames, int bytewidth, int bytewidthFull) {
        int processedBytes = 0;
        if (!WavReader.byte2f_array(bytewidth, buffer, readBytes, inputFloatBuffer, 0))
            return false;

        // The resamplers are told the input has ended only on the final block, and only when the
        // selection reaches the last frame of the file.
        boolean hasEnd = mHasEnd && ((readBytes / bytewidthFull + readedBytes) == mAllFrames);
        for (int channel = 0; channel < mChannels; ++channel) {
            // Each channel's resampler returns a sample count, or a negative value on failure; the
            // counts are summed into the total written.
            int currentCnt = processMono(inputFloatBuffer, readBytes / bytewidth, hasEnd, channel);
            if (currentCnt < 0)
                return false;
            processedBytes += currentCnt;
        }
        // processedBytes actually counts samples, so it is multiplied by bytewidth to get the byte
        // length saved.
        return saveProcessData(mOutByteData, mOutFloatBuffer, processedBytes * bytewidth, bytewidth, false, false);
    }

    private int processMono(float[] input, int inputLen, boolean hasEnd, int channel) {
        // The output limit is the factor times the input sample count, plus 10.
        int outLen = (int) (mFactor * inputLen + 10);
        return mResample[channel].process(mFactor, input, inputLen, hasEnd,
                mOutFloatBuffer, outLen, mChannels, channel);
    }

    @Override
    public boolean InitProcess() {
        mCurWavWriter = CreateWavWriter();
        if (mCurWavWriter == null)
            return false;

        mSoundFile.beginUndo(GetEffectName(), true);
        return true;
    }

    @Override
    public SoundViewParams afterEffect(int sample_rate, double samplesPerPixel, int scrollPixel, int selStartPixel,
                                       int selEndPixel, boolean isPreview) {
        // Example: start 1000, end 2999, factor 0.5. A selection end of 2000 maps to 1000 + 1000 ×
        // 0.5 = 1500; an end of 5000 after the region maps to 5000 - 2999 + 1000 + 999.5,
        // truncated to 4000.
        if (selEndPixel > mStartFrame && selEndPixel <= mEndFrame)
            selEndPixel = (int) (mStartFrame + ((selEndPixel - mStartFrame) * mFactor));
        else if (selEndPixel > mEndFrame)
            selEndPixel = (int) (selEndPixel - mEndFrame + mStartFrame + (mEndFrame - mStartFrame) * mFactor);
        int oldEndPixel = (int) (mStartFrame + (mEndFrame - mStartFrame) * mFactor);
        Log.i("Change speed", "mEndFrame =  " + mEndFrame + " endFileFrame = " + oldEndPixel + " mFactor = " + mFactor);
        // The selection start moves to the screen frame where the processed region now ends, the
        // view scrolls to the region start and the scale resets to one sample per pixel.
        selStartPixel = mSoundFile.fileFrameToScreenFrame(oldEndPixel);
        scrollPixel = mSoundFile.fileFrameToScreenFrame(mStartFrame);
        samplesPerPixel = 1.0;
        sample_rate = 0;
        return new SoundViewParams(sample_rate, samplesPerPixel, scrollPixel, selStartPixel,
                selEndPixel, isPreview);
    }

    @Override
    public boolean isHeedCheckSizeOnOpen() {
        return false;
    }

    @Override
    public boolean isHeedCheckSizeOnStart() {
        return true;
    }

    @Override
    public long getNeedSize() {
        // The space needed is the current save size scaled by the factor, so +100% needs about
        // half.
        return (long) (mSoundFile.getSizeToSave() * (100.0 / (m_PercentChange + 100.0)));
    }
}
