/*
 * Converts a mono file to stereo by writing every sample twice, once per channel, into a
 * two-channel output. The whole file is always processed. InitProcess sizes the output buffers at
 * twice the read buffer and sets the writer to two channels, then Process streams all blocks
 * through doReadBlock. When saving, EndProcess rebuilds the draw data for the new channel count
 * and sets the flag that ResetAudioTrack reports.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectMonoToStereo extends Effect {
	private float[] mOutFloatBuffer;
	private byte[] mOutByteBuffer;
	private boolean mResetAudioTrack;
	
	public EffectMonoToStereo(Activity parentActivity, String wavFileName) {
		super(parentActivity, wavFileName);
	}

	public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_monotostereo_name);
	}
	
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_monotostereo_name_eng);
	}
	
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(R.string.effect_monotostereo_name);
	}
	
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_monotostereo_process);
	}
	
	/**
	 * Only single-channel files offer this effect; a missing or multi-channel file hides it.
	 */
	public boolean CheckWhetherSkipInMenu(SoundFile soundFile) {
		if(soundFile == null) {
			return true;
		}
		int channels = soundFile.getChannels();
		if(channels != 1) {
			return true; 
		} else {
			return false;
		}
	}
	
    public boolean Process() {
    	try {
    		// Process also refuses anything but mono, since processOne duplicates each sample into
    		// a two-channel frame.
    		if(mSoundFile.getChannels() != 1) {
    			return false;
    		}
    		
			// Re-calc a variables 
			mFrames = mSoundFile.getFileFrames();
			mAllFrames = mFrames;

			mSoundFile.ResetDrawPosition();
            mSoundFile.setReadFloatBlockListener(processListener);
			mStartFrameOffset = 0;
            mHasEnd = true;
            if(mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks()) == false) {
            	return false;
            }
        } catch (IOException e) {
        	e.printStackTrace();
    		return false;
        }
    	return true;
    }
    
    protected boolean doReadBlock(final byte[] buf, final float[] floatBuf, int floatBuflen, 
 			final int offset, final int frameOffset, final int sampleSize, final int sampleRate) { 
    	boolean isBlockLast;
 		if((mHasEnd) && (floatBuflen / sampleRate + offset == frameOffset)) {
 			isBlockLast = true; 
 		} else {
 			isBlockLast = false;
 		}
	     	
    	if(WavReader.byte2f_array(sampleSize, buf, floatBuflen, floatBuf, 0) == false) {
			return false;
		}
		if(processOne(floatBuf, floatBuflen / sampleSize) == false) {
			return false;
		}
		
		// The output holds twice as many samples as were read, so the byte count passed on is
		// doubled and the data comes from the output buffers filled by processOne.
		if(saveProcessData(mOutByteBuffer, mOutFloatBuffer, floatBuflen * 2, sampleSize, isBlockLast, true) == false) {
			return false;
		}
		return true;
    }
    	
    @Override
    public boolean InitProcess() {
    	// Cleared on every run so that ResetAudioTrack reports true only after a saved conversion.
    	mResetAudioTrack = false;
    	
    	mCurWavWriter = CreateWavWriter();
		if(mCurWavWriter == null) {
			return false;
		}
		
		// Sized at twice the current read buffer so a full block can be doubled; the byte buffer
		// holds that many samples at the file's byte width.
		mOutFloatBuffer = new float[mSoundFile.getCurBufferLen() * 2];
		mOutByteBuffer = new byte[mOutFloatBuffer.length * mSoundFile.getBytewidth()];
    	
    	mCurWavWriter.setChannels(2);
    	
    	mSoundFile.beginUndo(GetEffectName(), false, true);
    	mSoundFile.ResetDrawDataMonoToStereo();
    	return true;
	}
    
    @Override
	public boolean EndProcess(boolean isNeedSave) {
    	if(isNeedSave) {
    		mResetAudioTrack = true;
    		mSoundFile.ReinitFromDrawDataAfterChannelsChange();
    	}
    	
    	return super.EndProcess(isNeedSave);
    }
    
    public boolean ResetAudioTrack() {
		return mResetAudioTrack;
	}
	
	public boolean CheckWhetherFullRange() {
		return true;
	}

	/**
	 * Writes each input sample to two consecutive output slots, left then right; e.g. input 0.2,
	 * -0.5 becomes 0.2, 0.2, -0.5, -0.5.
	 */
	protected boolean processOne(float[] tempBuf, int framesCount) {
		int framei, outi;
        for(framei = 0, outi = 0; framei < framesCount;) {
    		float value = tempBuf[framei++];
    		mOutFloatBuffer[outi++] = value;
    		mOutFloatBuffer[outi++] = value;
        }
        return true;
	}
}
