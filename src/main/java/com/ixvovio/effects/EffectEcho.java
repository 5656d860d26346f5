/*
 * Adds a single echo to the selected range: each sample from delay seconds into the range onward
 * gets the sample delay seconds earlier, scaled by decay, added to it. The part of the range to be
 * echoed is first written to a temporary WAV file. That file is then reopened with WavReader and
 * read in step with the blocks being processed, so both streams stay aligned sample for sample.
 * The full run copies the audio before the range and the range's first delay seconds unchanged,
 * mixes the rest, and copies the audio after it; the output keeps the input's size.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.IOException;

public class EffectEcho extends Effect {
	/**
	 * Receives the range's first additionFrames frames, which supply the delayed signal. It is
	 * nulled once it is reopened as mCurProcessWavReader, and the cleanup methods check this to
	 * choose which file to delete.
	 */
	private WavWriter mWavWriterTemp;
	private WavReader mCurProcessWavReader;
	/**
	 * Echo delay in seconds and gain applied to the delayed signal; both also fill in the effect
	 * description.
	 */
	float delay = 1.0f;
	float decay = 0.5f;
	/**
	 * Range length minus the delay in frames: the number of frames that receive an echo and the
	 * length of the temporary file.
	 */
	private int additionFrames;
	private int mEffectLen;
	private int mDelayFrames;
	/**
	 * Largest block length in samples; mTempReadBuffer is allocated at this size so a whole block
	 * of delayed samples fits.
	 */
	private int maxBufferLen;
	
	private float[] mTempReadBuffer;
	
	public EffectEcho(Activity parentActivity, String wavFileName) {
		super(parentActivity, wavFileName);
	}
	
	public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_echo_name);
	}
	
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_echo_name_eng);
	}
		
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(R.string.effect_echo_menu_name);
	}
		
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_echo_process);
	}
	
	@Override
	public String GetEffectDescription() {
		return String.format(mParentActivity.getResources().getString(R.string.effect_echo_description), 
				GetEffectName(), delay, decay);
	}
	
	@Override
	public DialogFragment getDialog() {
		return EchoDialog.newInstance(this);
	}
	
	public boolean InitPreviewProcess() {
		mCurWavWriter = CreateWavWriter();	
		if(mCurWavWriter == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes the preview's scratch file: the writer's file while it is still assigned, otherwise
	 * the file it was reopened as for reading.
	 */
	public boolean EndPreviewProcess(boolean isNeedSave) {
		try {
			if(mCurWavWriter != null) { // ещё не успели назначить
				mCurWavWriter.deleteWaveFile();
			} else if(mCurProcessWavReader != null) {
				mCurProcessWavReader.deleteWaveFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Only the temporary writer is created here; Process creates the output writer after the
	 * temporary copy has been written.
	 */
	public boolean InitProcess() {		
		mWavWriterTemp = CreateWavWriter();
		if(mWavWriterTemp == null) {
			return false;
		}
		
		mSoundFile.beginUndo(GetEffectName(), false);
		return true;
	}	
	
    /**
     * Saving commits the undo step, deletes the temporary file and installs the output as an
     * equal-sized input; cancelling drops the undo step and deletes whichever temporary file
     * exists plus any output file.
     */
    public boolean EndProcess(boolean isNeedSave) {
    	try {
    		if(isNeedSave) {
    			mSoundFile.applyUndo();
				if(mCurProcessWavReader != null) {
					mCurProcessWavReader.deleteWaveFile();
				}
				if(mCurWavWriter != null) {
    				mCurWavWriter.closeWaveFile();
				}
    			mSoundFile.setInputFileWithEqualSize(mCurWavWriter.getOutFileName()); 
    		} else {
    			mSoundFile.undoWithoutRedo();
   				if(mWavWriterTemp != null) {
   					mWavWriterTemp.deleteWaveFile();
   				} else if(mCurProcessWavReader != null) {
   					mCurProcessWavReader.deleteWaveFile();
   				}
				if(mCurWavWriter != null) {
					mCurWavWriter.deleteWaveFile();
				}
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    		return false;
    	}
    	return true;
	} 
	
	public boolean Process() {
    	try {
    		Log.i("Echo effect", "Process ");
    		if(initVariables() == false) {
    			return false;
    		}
    		
    		// Хотим дочитать файл до конца.
    		mAllFrames = mFrames + additionFrames;
    		// The first copy goes to the temporary writer: frames mStartFrame to mStartFrame +
    		// additionFrames - 1, the audio that will be heard delayed.
    		mCurWavWriter = mWavWriterTemp;
    		if(saveUnchangedSound(mStartFrame, mStartFrame + mEffectLen - mDelayFrames - 1, 0, false, false) == false) {
    			return false;
    		}
    		// A fresh writer then receives the real output: the unchanged audio before the range,
    		// then the range's first mDelayFrames frames, which have no earlier audio to echo.
    		mCurWavWriter = CreateWavWriter();
			if(mCurWavWriter == null) {
				return false;
			}
    		if(saveUnchangedSoundStart(additionFrames, false) == false) {
				return false;
			}
    		if(saveUnchangedSound(mStartFrame, mStartFrame + mDelayFrames - 1, additionFrames + mStartFrame, mStartFrame + mDelayFrames == mFrames, true) == false) {
    			return false;
    		}
    		
    		// The temporary file is closed and reopened for reading; mWavWriterTemp is nulled so
    		// that cleanup deletes the file through the reader.
    		mTempReadBuffer = new float[maxBufferLen];
    		mCurProcessWavReader = new WavReader(mWavWriterTemp.getOutFile());
    		mWavWriterTemp.closeWaveFile();
    		mWavWriterTemp = null;
    		mCurProcessWavReader.Open();
    		
    		mStartFrameOffset = additionFrames + mStartFrame + mDelayFrames;
    		if(processPass() == false) {
    			return false;
    		}
    		if(saveUnchangedSoundEnd(mEndFrame + additionFrames, true) == false) {
    			return false;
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
    		// The echo source is written to the preview writer's file with isPreview false, and
    		// the range's first mDelayFrames frames with it true. That file is then closed and
    		// reopened as the echo source.
    		isPreview = false; 
			if(initVariables() == false) {
				return false;
			}

			// Хотим дочитать файл до конца.
			mAllFrames = mEffectLen + additionFrames;
			if(saveUnchangedSound(mStartFrame, mStartFrame + mEffectLen - mDelayFrames - 1, 0, false, false) == false) {
				return false;
			}

			isPreview = true;
			if(saveUnchangedSound(mStartFrame, mStartFrame + mDelayFrames - 1, additionFrames - 1, mEndFrame == mFrames - 1, true) == false) {
				return false;
			}

			mTempReadBuffer = new float[maxBufferLen];
			mCurProcessWavReader = new WavReader(mCurWavWriter.getOutFile());
			mCurWavWriter.closeWaveFile();
			mCurWavWriter = null;
			mCurProcessWavReader.Open();

			mStartFrameOffset = additionFrames + mDelayFrames - 1;
			if(processPass() == false) {
				return false;
			} 
    	} catch (IOException e) {
    		e.printStackTrace();
    		return false;
    	}
    	return true;
    }
	
	/**
	 * Refreshes the file parameters and derives the lengths, failing when the delay in frames
	 * exceeds the range length. E.g. 44100 Hz, delay 1.0 and a 132300-frame range give
	 * mDelayFrames 44100 and additionFrames 88200, so range frame 44100 + k is mixed with
	 * temporary frame k.
	 */
	private boolean initVariables() {
		mChannels = mSoundFile.getChannels();
		mFrames = mSoundFile.getFileFrames();
		mSampleRate = mSoundFile.getSampleRate();
		mEffectLen = mEndFrame - mStartFrame + 1;
		mDelayFrames = (int)(mSampleRate * delay);
		if(mDelayFrames > mEffectLen) {
			return false;
		}
		additionFrames = mEffectLen - mDelayFrames;
		maxBufferLen = mSoundFile.getBlocks().getMaxFramesBufLen() * mChannels;
		return true;
	}
	
    /**
     * Seeks the temporary reader back to its first data byte so its samples line up with the first
     * processed block, then reads the range from mStartFrame + mDelayFrames to mEndFrame.
     */
    private boolean processPass() throws IOException {
		mHasEnd = mEndFrame == mFrames - 1;

		mSoundFile.setReadFloatBlockListener(processListener);
    	mCurProcessWavReader.seekFile(mCurProcessWavReader.getDataOffset());
		if(mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame + mDelayFrames, mEndFrame)) == false) {
			return false;
		}
        return true;
	}
    
	@Override
	protected boolean doReadBlock(final byte[] buf, final float[] floatBuf, int floatBuflen, 
			final int offset, final int frameOffset, final int sampleSize, final int frameBytes) {
		boolean isBlockLast;
		if(WavReader.byte2f_array(sampleSize, buf, floatBuflen, floatBuf, 0) == false) {
			return false;
		}
		if((mHasEnd) && (floatBuflen / frameBytes + offset == frameOffset)) {
			isBlockLast = true; 
		} else {
			isBlockLast = false;
		}
		
		// The same sample count is read from the temporary file, so index a in both buffers refers
		// to the same channel and time offset.
		int readSamples = floatBuflen / sampleSize;
		try {
			mCurProcessWavReader.ReadFloat(mTempReadBuffer, readSamples, 0);
		} catch (IOException e) {
			return false;
		}
		// Channels disabled in the sound file keep their original samples.
		for(int ch = 0; ch < mChannels; ch++) {
			if(mSoundFile.isChannelEnabled(ch) == false) {
				continue;
			}
			
			if(processOne(floatBuf, readSamples, mTempReadBuffer, ch) == false) {
				return false;
			}
		}
		if(saveProcessData(buf, floatBuf, floatBuflen, sampleSize, isBlockLast, true) == false) {
			return false;
		}
		return true;
	}

	/**
	 * Adds decay times the delayed sample to each sample of channel i and passes the sum to
	 * TrapFloat with bounds -1 and 1; e.g. 0.4 + 0.6 * 0.5 gives 0.7.
	 */
	protected boolean processOne(float[] tempBuf, int framesCount, float[] fArray, int i) {
		// i is the channel to process; samples are interleaved
		for (int a = i; a < framesCount; a += mChannels) {
			tempBuf[a] = TrapFloat(tempBuf[a] + fArray[a] * decay, -1.0f, 1.0f);
		}
		return true;
	}
}
