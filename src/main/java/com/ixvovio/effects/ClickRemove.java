package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;
import com.ixvovio.sounds.wav.WavReader;

/**
 * Click removal on each enabled channel separately. The threshold and width are kept in the
 * default shared preferences between runs.
 */
public class ClickRemove extends EffectSimpleMono {

    int mThresholdLevel;
    int mClickWidth;
    boolean mbDidSomething;
    byte[] mResByteData;
    float[] mChannelBuffer;

    SharedPreferences mPreferences;

    public ClickRemove(Activity parent, String inputFile) {
		super(parent, inputFile);

	}

    @Override
    public DialogFragment getDialog() {
        return ClickRemoveDialog.newInstance(this);
    }


    @Override
    public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_clickremove_name);
	}
    @Override
    public String GetEnglishName() {return mParentActivity.getResources().getString(R.string.effect_clickremove_name_eng);}
    @Override
    public String GetEffectMenuName() {return mParentActivity.getResources().getString(R.string.effect_clickremove_menu_name);}
	@Override
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_clickremove_process);
	}
	@Override
	public String GetEffectDescription() {

		return String.format(mParentActivity.getResources().getString(R.string.effect_clickremove_description),	GetEffectName(), mThresholdLevel, mClickWidth);
	}

    @Override
    public boolean Init() {

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
        // The defaults of 200 and 20 apply until AfterPromptUser has saved other values.
        mThresholdLevel = mPreferences.getInt("ClickRemoval_ClickThresholdLevel", 200);
        mClickWidth = mPreferences.getInt("ClickRemoval_ClickWidth", 20);

        return true;
    }


    @Override
    protected boolean newSimpleMono(int curChannel) {
        // The buffers are allocated once, for channel 0, and then shared by all channels.
        if (curChannel == 0) {
            int frame_count = mSoundFile.getCurBufferLen();
            // The size is at least one full group of windows (windowSize * windowNumber frames per
            // channel), even for a short selection.
            int buffer_len = frame_count < windowSize*mChannels*windowNumber ?
                    windowSize*mChannels*windowNumber :
                    frame_count;
            mTempBuffer = new float[buffer_len * 4];
            mDatawindow = new float[windowSize];
            mChannelBuffer = new float[buffer_len * 4 / mChannels];
            mResByteData = new byte[buffer_len * 4 * mSoundFile.getBytewidth()];
        }
        return true;
    }



    public boolean AfterPromptUser() {

        SharedPreferences.Editor preferencesEditor = mPreferences.edit();
        preferencesEditor.putInt("ClickRemoval_ClickThresholdLevel", mThresholdLevel);
        preferencesEditor.putInt("ClickRemoval_ClickWidth", mClickWidth);
        preferencesEditor.apply();

        return true;
    }


    //change the sound data of n channels to data of single channel
    private void setChannelFromBuffer(float[] datagrid, int subBufLen, int channel) {
        // Samples are interleaved: the sample of channel c in frame f is at f * mChannels + c.
        // subBufLen counts samples, not frames.
        for (int i = 0, j = 0; i < subBufLen; i += mChannels) {
            mChannelBuffer[j++] = datagrid[i+channel];
        }
    }


    private void updateBufferFromChannel(float[] datagrid, int subBufLen, int channel) {
        for (int i = 0, j = 0; i < subBufLen; i += mChannels) {
            datagrid[i + channel] = mChannelBuffer[j++];
        }
    }


    @Override
    protected boolean doReadBlock(byte[] read_buffer, float[] temp_buffer, int readlen, int curBuffIndex,
                                  int maxFrameNum, int bytewidth, int bytesPerFrame) {
        int i;
        if (!WavReader.byte2f_array(bytewidth, read_buffer, readlen, temp_buffer, 0)) {
            return false;
        }

        boolean bHasEnd = mHasEnd && (curBuffIndex + readlen / bytesPerFrame) == maxFrameNum;
        // Only the block that reaches maxFrameNum is the last one. Only that block flushes the
        // carried-over rest and may pass the end flag on.
        int last_flag = (readlen / bytesPerFrame + curBuffIndex) == maxFrameNum ? 1 : 0;


        //fill temp_buffer in n channels info
        for (i = 0, curBuffIndex = mCurOffset * mChannels; i < readlen / bytewidth; i++){
            mTempBuffer[curBuffIndex++] = temp_buffer[i];
        }
        // The frame count includes frames carried over from the previous block at the start of
        // mTempBuffer.
        int frameCount = readlen / bytesPerFrame + mCurOffset;
        // if not end buffer and buffer still has room
        // save buffer and wait for next part of sound data
        if (last_flag == 0 && frameCount < windowSize*windowNumber) {
            // There are fewer than 73728 frames (8192 * 9) so far and more data will follow, so
            // keep them and process nothing yet.
            mCurOffset = frameCount;
            return true;
        }
        // only whole groups of windows are processed, the rest waits for the next block
        int restFrames;
        if (last_flag == 0) {
            // For example, 100000 frames gives a rest of 100000 % 73728 = 26272 frames, and 73728
            // frames are processed now.
            restFrames = frameCount % (windowSize*windowNumber);
            frameCount -= restFrames;

        } else { // the last block of processing, the offset will be 0.
            restFrames = 0;
        }

        for (i = 0; i < mChannels; i++) {

            // Disabled channels stay in mTempBuffer unchanged and are still written out.
            if (!mSoundFile.isChannelEnabled(i)) continue;

            setChannelFromBuffer(mTempBuffer, frameCount * mChannels, i);

            // A channel is copied back only when processMono reports a change.
            if (processMono(mChannelBuffer, frameCount)) {

                updateBufferFromChannel(mTempBuffer, frameCount * mChannels, i);
            }
        }

        if (!saveProcessData(mResByteData, mTempBuffer, frameCount * bytesPerFrame, bytewidth, bHasEnd, true)) return false;

        // move the unprocessed rest to the start of the buffer for the next block
        for (i = 0; i < restFrames * mChannels; i++)
            mTempBuffer[i] = mTempBuffer[frameCount * mChannels + i];

        mCurOffset = restFrames;
        return true;
    }


    int windowSize = 8192;
	final int windowNumber = 9;
    float[] mDatawindow;
    float[] mTempBuffer;
    int mCurOffset;

	/**
	 * Windows of windowSize samples advance by half a window. A window that runs past the data is
	 * zero-padded. With 73728 frames the starts are 0, 4096, ..., 65536, and the last window ends
	 * exactly at 73728.
	 */
	protected boolean processMono(float[] inReader, int maxLenBuffFile) {

        int i;

       mbDidSomething = false;
       int blockSize = windowSize;

       // blocks overlap by half a window
       for (int pos = 0; pos < maxLenBuffFile - blockSize / 2; pos += blockSize / 2) {
          int idealBlockSize = blockSize;
          if (pos + idealBlockSize > maxLenBuffFile)
             idealBlockSize = maxLenBuffFile - pos;

          // Now, get one block
          for (i = 0; i < idealBlockSize; i++) {
              mDatawindow[i] = inReader[i + pos];
          }

          // The padding is silence, so it raises neither the local mean nor the detector past the
          // real data.
          for (int k = idealBlockSize; k < blockSize; k++) {
              mDatawindow[k] = 0.0f;
          }

          mbDidSomething |= removeClicks(mDatawindow, blockSize);

          // Now, write the block
           for (i = 0; i < idealBlockSize; i++) {
               inReader[i + pos] = mDatawindow[i];
           }
       }

        return(mbDidSomething);
    }


    int sep = 2049;

    boolean removeClicks(float[] data, int windowLen) {
        int s2 = sep / 2;
        int sepLen;
        int leftMarker;

        float[] scratch;
        float[] rising;

        boolean bClicksGone = false;

        scratch = new float[windowLen];
        // squared samples
        rising = new float[windowLen];

        for (int j = 0; j < windowLen; j++) {
            rising[j] = data[j] * data[j];
        }

        for (int j = 0; j < windowLen; j++) {
            scratch[j] = rising[j];
        }


        // scratch gets the mean of the squared samples over sep samples,
        // summed up with doubling steps
        {
            int j;
            int step;

            // In-place doubling sums: after steps 1, 2, ..., 2048, scratch[j] holds the sum of
            // 4096 squared samples starting at j. sepLen is that power of two, for example 2049
            // gives 4096; sep itself stays, so s2 is the same in every window and the windows'
            // examined stretches meet.
            for (step = 1;step < sep;step *= 2) {
                for (j = 0; j<windowLen-step; j++) {
                    scratch[j] += scratch[j + step];
                }
            }
            sepLen = step;
            for (j = 0; j<windowLen-sepLen; j++){
                scratch[j] /= sepLen;
            }
        }

        // a click is where the mean over dtect squared samples lies above
        // threshold/10 times the mean over sep samples; it is replaced by
        // a straight line between its edges
        {
            // Passes run from wide to narrow windows. With width 20, rectWidth is 5, 2, 1 and
            // dtect is 4, 10, 20. Any width below 4 makes rectWidth 0, and nothing is removed.
            int rectWidth = mClickWidth/4;
                leftMarker = 0;
                while (rectWidth >= 1) {

                    int dtect = mClickWidth/rectWidth;
                    for (int j = 0; j< windowLen - sepLen; j++) {
                        float s = 0.0f;
                        for (int k = 0; k<dtect; k++) {
                            s += rising[s2 + j + k];
                        }
                        s /= (dtect);

                        // The threshold is in tenths. The default 200 flags a spot whose short
                        // mean power is 20 times the local mean.
                        if (s >= mThresholdLevel*scratch[j]/10.0f) {
                            if (leftMarker == 0) {
                                leftMarker = j + s2;
                            }
                        } else if (leftMarker != 0) {
                            // Only loud runs no longer than twice dtect are treated as clicks.
                            // Longer loud passages stay untouched.
                            if (j - leftMarker + s2 <= dtect * 2) {
                                int left  = leftMarker;
                                int right = s2 + j + dtect;

                                float valLeft = data[left];
                                float valRight = data[right];
                                for (int k = left; k < right; k++) {
                                    // Linear interpolation from data[left] to data[right]. rising
                                    // is updated too, so the narrower passes that follow see the
                                    // repaired samples.
                                    data[k] = ((k - left) * valRight + (right - k) * valLeft) / (right - left);
                                    rising[k] = data[k] * data[k];

                                    bClicksGone = true;
                                }
                            }
                            leftMarker = 0;
                        }
                    }

                    rectWidth /= 2;
                }
        }

        return bClicksGone;
    }

}
