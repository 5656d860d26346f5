/*
 * Converts the whole sound to mNewSampleRate. InitProcess creates a wave writer set to the new
 * rate and opens an undo step. Process streams every frame through the inherited processListener,
 * and doReadBlock feeds each channel to its own Resample instance, which writes into the shared
 * output buffers that are then saved. Outside preview, the writer is closed, the sound file is
 * switched to the new output and redrawn. EndProcess then applies the undo on success, or rolls it
 * back and deletes the output on failure.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectResample extends Effect {
    
    @Override
    public DialogFragment getDialog() {
    	return ResampleDialog.newInstance(this);
    }

    public EffectResample(Activity parentActivity, String parentClassName) {
    	super(parentActivity, parentClassName);
    }

    @Override
    public String GetEffectDescription() {
    	return String.format(mParentActivity.getResources().getString(R.string.effect_resample_description), GetEffectName(), mNewSampleRate);
    }

    @Override
    public String GetEffectName() {
    	return mParentActivity.getResources().getString(R.string.effect_resample_name);
    }
    
    @Override
    public String GetEnglishName() {
    	return mParentActivity.getResources().getString(R.string.effect_resample_name_eng);
    }
    
    @Override
    public String GetEffectMenuName() {
    	return mParentActivity.getResources().getString(R.string.effect_resample_menu_name);
    }
    
	@Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_resample_process);
    }
    

    private Resample mResample[];
    private float [] mOutFloatBuffer;
    private int mOutBufferLen;
    private byte [] mOutByteData;
    
    private boolean mResetAudioTrack;

    /**
     * 44100 is also the default Init reads from preferences.
     */
    public int mNewSampleRate = 44100;

    SharedPreferences mPreferences;

    /**
     * Ratio of new to old rate, for example 48000/44100 ≈ 1.088.
     */
    private double mFactor;
    
    @Override
    public boolean Process() {
		try {
			if( !initVariables() ) {
				return false;
			}

	    	// Init local vars
			mAllFrames = mFrames;
			
			// Resampling always covers the whole file, starting at frame 0.
			mStartFrameOffset = 0;
			if( !processPass() ) {
				return false;
			}
			
			// The written file has a different frame count, so it replaces the input and the full
			// new range is redrawn.
			if( !isPreview  ) {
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
    
    private boolean initVariables(){
    	mChannels = mSoundFile.getChannels();
    	mFrames = mSoundFile.getFileFrames();
    	mSampleRate = mSoundFile.getSampleRate();
    	
    	mFactor = 1.0*mNewSampleRate / mSampleRate;
    	// The output buffer is the input block length times the factor plus 10 spare slots: 4096
    	// samples at factor 2 give 8202 floats, and the byte buffer is that times the byte width.
    	mOutBufferLen = (int) (mSoundFile.getCurBufferLen()*mFactor + 10);
    	mOutFloatBuffer = new float[mOutBufferLen];
    	mOutByteData = new byte[mOutBufferLen*mSoundFile.getBytewidth()];
    	
    	mResample = new Resample[mChannels];
    	for(int i=0; i<mChannels; i++) {
            mResample[i] = new Resample();
            // Any channel's resampler failing to initialize aborts the whole run.
            if( !mResample[i].init(true, mFactor, mFactor) ) {
            	return false;
            }
    	}
    	
    	return true;
    }
    

    private boolean processPass() throws IOException {
    	// The whole file is read, so only the block that reaches the last frame can be the end.
    	mHasEnd = true;
    	
		mSoundFile.setReadFloatBlockListener(processListener);
		if(!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(0, mFrames - 1))) {
			return false;
		}
    	
        return true;
    }

    @Override
	protected boolean doReadBlock(byte[] buffer, float[] fBuffer, int nread, int startPos, int maxPositionSamples, int bytesPerSample, int samplesPerBlock) {
    	if( !WavReader.byte2f_array(bytesPerSample, buffer, nread, fBuffer, 0) ) {
    		return false;
    	}
    	
    	// hasEndPos is handed to each channel's resampler along with the block.
    	boolean hasEndPos = mHasEnd && nread/samplesPerBlock + startPos == maxPositionSamples;

    	int writeResample = 0;
    	int writeResampleMono;
    	for (int i = 0; i < mChannels; i++) {
        	// Each resampler receives mChannels and its channel index; the counts it returns are
        	// summed over channels, and a negative count aborts.
        	writeResampleMono = processMono(fBuffer, nread/bytesPerSample, hasEndPos, i);
        	if( writeResampleMono < 0 ) {
        		return false;
        	}
        	writeResample += writeResampleMono;
    	}
    	
    	// The byte length is the total resampled sample count times bytesPerSample, taken from the
    	// output buffers rather than the input block.
    	if(!saveProcessData(mOutByteData, mOutFloatBuffer, writeResample*bytesPerSample, bytesPerSample, false, false)) {
    		return false;
    	}
    	
		return true;
	}

    private int processMono(float[] fBuffer, int nread, boolean hasEndPos, int ch) {
		return mResample[ch].process(mFactor, fBuffer, nread, hasEndPos, mOutFloatBuffer, mOutBufferLen, mChannels, ch);
	}


    @Override
    public boolean InitProcess() {
    	mResetAudioTrack = false;
        mCurWavWriter = CreateWavWriter();
        if (mCurWavWriter == null){
        	return false;
        }
        mCurWavWriter.setSampleRate(mNewSampleRate);

        // The undo step is opened before any output is written, so EndProcess can apply or discard
        // it.
        mSoundFile.beginUndo(GetEffectName(), true, true); 
        return true;
    }

    @Override
    public boolean EndProcess(boolean processOK) {
    	try {
	        if( processOK ) {
	        	// Only a successful run asks for the audio track to be rebuilt at the new rate.
	        	mResetAudioTrack = true;
	        	mSoundFile.applyUndo();
	        }
	        else {
	        	mSoundFile.undoWithoutRedo();
	        	// On failure the undo is rolled back and the result is whether the new wave file
	        	// could be deleted.
	        	return mCurWavWriter.deleteWaveFile();
	        }
	        
    	} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

        return true;
    }
    

    @Override
    public boolean Init() {
    	mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
    	
    	mNewSampleRate = mPreferences.getInt("Resample_NewSampleRate", 44100);
    	
        return true;
    }
    
    @Override
    public boolean isHeedCheckSizeOnStart() {
        return true;
    }

    @Override
    public boolean isHeedCheckSizeOnOpen() {
    	return false;
    }

    public boolean AfterPromptUser() {
    	SharedPreferences.Editor editor = mPreferences.edit();

    	editor.putInt("Resample_NewSampleRate", mNewSampleRate);

    	editor.apply();
    	return true;
    }
    
    @Override
    public SoundViewParams afterEffect(int mStartWindowFrame, double mPixelsPerFrame, int mOffset, int mSelectionStartFrame, int mSelectionEndFrame, boolean doChangeFrames){
    	// The frame count changed, so the view resets to the start of the file at 1.0 pixels per
    	// frame with no selection.
    	return new SoundViewParams(0, 1.0, 0, mSoundFile.getMaxScreenFrame(), 0, doChangeFrames);
    }
    
    @Override
    public boolean ResetAudioTrack() {
    	return mResetAudioTrack;
    }


    @Override
    public long getNeedSize() {
    	// The space needed scales with the rate ratio: 10 MB at 44100 Hz resampled to 22050 Hz
    	// needs about 5 MB.
    	return (long) (mSoundFile.getSizeToSave()*1.0*mNewSampleRate/mSoundFile.getSampleRate());
    }

    @Override
    public boolean PreviewProcess() {
        // Preview does nothing and reports success.
        return true;
    }
}
