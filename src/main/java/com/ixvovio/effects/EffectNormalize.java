/*
 * Normalizes a selected frame range by optionally removing each channel's DC offset and scaling
 * the peak to a target level in dB. Process copies the untouched start, then makes two reads of
 * the selection: analyze gathers per-channel min, max and sample sums through analyzeListener, and
 * processPass turns those into multipliers and rereads the selection through the inherited
 * processListener, with doReadBlock offsetting, scaling and saving each block. The untouched end
 * is copied last. All passes share the per-channel arrays that initVariables sizes, and
 * mStartFrameOffset is moved forward between passes. Init loads the settings from shared
 * preferences and AfterPromptUser writes them back under the same keys.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class EffectNormalize extends Effect{
	
    @Override
    public DialogFragment getDialog() {
    	return NormalizeDialog.newInstance(this);
    }
    
    public EffectNormalize(Activity parentActivity, String parentClassName) {
    	super(parentActivity, parentClassName);
    }
    
    @Override
    public String GetEffectDescription() {
    	String sTrue = String.format(mParentActivity.getResources().getString(R.string.effect_true));
    	String sFalse = String.format(mParentActivity.getResources().getString(R.string.effect_false));
    	
    	// The three flags are shown as localized true/false words, and the target level is
    	// appended only when gain normalization is on.
    	String returnValue = String.format(mParentActivity.getResources().getString(R.string.effect_normalize_description), 
    		GetEffectName(), mDC? sTrue: sFalse, mGain? sTrue: sFalse, mStereoInd? sTrue: sFalse);
    	if(mGain){
    		returnValue += String.format(mParentActivity.getResources().getString(R.string.effect_normalize_maxamplitude), mLevel);
    	}
    	
        return returnValue;
    }
    
    @Override
    public String GetEffectName() {
    	return mParentActivity.getResources().getString(R.string.effect_normalize_name);
    }

    @Override
    public String GetEnglishName() {
    	return mParentActivity.getResources().getString(R.string.effect_normalize_name_eng);
    }

    @Override
    public String GetEffectMenuName() {
    	return mParentActivity.getResources().getString(R.string.effect_normalize_menu_name);
    }
    
    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_normalize_process);
    }
    
    
    SharedPreferences mPreferences;
    protected boolean mDC;
    protected boolean mGain;
    protected double mLevel;
    private final int NORMALIZE_DB_MIN = -145;
    private final int NORMALIZE_DB_MAX = 60;
    protected boolean mStereoInd;
    
    int mEffectFrame;
    private boolean mAllChannelsEnabled;
    float[] mMax;
    float[] mMin;
    float[] mOffset;
    double[] mSum;
    int[] mCount;
    float[] mMult;
    
    @Override
    public boolean Init() {
    	mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
    	
    	mDC = mPreferences.getBoolean("Normalize_RemoveDcOffset", true);
    	mGain = mPreferences.getBoolean("Normalize_Normalize", true);
    	// The level defaults to -1 dB, and a positive stored value is negated (3 becomes -3), so
    	// the target never lies above 0 dB; a stored 0 stays 0.
    	mLevel = mPreferences.getFloat("Normalize_Level", -1.0f);
    	if (mLevel > 0){
    		mLevel = -mLevel;
    	}
    	mStereoInd = mPreferences.getBoolean("Normalize_StereoIndependent", true);
    	
        return true;
    }
    
    /**
     * mPreferences is only assigned in Init, so Init must run before this.
     */
    public boolean AfterPromptUser() {
    	SharedPreferences.Editor editor = mPreferences.edit();

    	editor.putBoolean("Normalize_RemoveDcOffset", mDC);
    	editor.putBoolean("Normalize_Normalize", mGain);
    	editor.putFloat("Normalize_Level", (float)mLevel);
    	editor.putBoolean("Normalize_StereoIndependent", mStereoInd);
    	
    	editor.apply();

    	return true;
    }

    @Override
    public boolean CheckWhetherSkipEffect(SoundFile soundFile) {
        // With both options off the effect would change nothing, so it is skipped.
        return (!mGain && !mDC);
    }
    
    
    @Override
    public boolean Process() {
    	try {
			if( !initVariables() ) {
				return false;
			}

			// Check if normalize as such is needed
			if( !mGain && !mDC ) {
				// Nothing is written in this case, not even the unchanged parts.
				return true;
			}
			
	    	// Init local vars
	    	mAllFrames = mFrames + mEffectFrame;
			
	    	// Get first part without changes
			if( !saveUnchangedSoundStart(0, false) ) {
				return false;
			}
			// Offset frames as already copied with saveUnchangedSoundStart
			mStartFrameOffset = mStartFrame - 1;
			
			// Analyze part A which is to be processed
			if( !analyze() ) {
				return false;
			}
			// Offset frames as already copied with saveUnchangedSoundStart and analyze
			mStartFrameOffset = mStartFrame - 1 + mEffectFrame;
			
			// Process part A which is to be processed
			if( !processPass() ) {
				return false;
			}
			
	        // Get remaining part without changes
			if( !saveUnchangedSoundEnd(mStartFrame - 1 + 2 * mEffectFrame, true) ) {
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

        return true;
    }
    
    // Runs Process() without altering the real sound file
    @Override
    public boolean PreviewProcess() {
    	try {
			if( !initVariables() ) {
				return false;
			}

	    	// Init local vars
			mAllFrames = 2 * mEffectFrame;
			
			// Preview has no unchanged start to copy, so the analyzed part begins at offset 0.
			mStartFrameOffset = 0;
			// Analyze part A which is to be processed
			if( !analyze() ) {
				return false;
			}
			// Offset frames past the analyzed part
			mStartFrameOffset = mEffectFrame;
			
			// Process part A which is to be processed
			if( !processPass() ) {
				return false;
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
    	
    	// Both ends are inclusive: start 100 and end 199 give 100 frames.
    	mEffectFrame = mEndFrame - mStartFrame + 1;
			
        // New arrays on each run, so statistics from an earlier run never carry over.
        mMax = new float[mChannels];
        mMin = new float[mChannels];
        mOffset = new float[mChannels];
        mSum = new double[mChannels];
        mCount = new int[mChannels];
        mMult = new float[mChannels];
        
        // When any channel is disabled, processPass and processMono use per-channel multipliers
        // even if stereo-independent mode is off.
        mAllChannelsEnabled = mSoundFile.isAllChannelsEnabled();
    	
    	return true;
    }
    
    SoundFile.ReadFloatBlockListener analyzeListener = new SoundFile.ReadFloatBlockListener() {
    	@Override
		public boolean reportReadBlock(byte[] buffer, float[] fBuffer, int nread, int progress, int maxProgress, int bytesPerSample, int samplesPerBlock, int bufferFrameOffset) {
			// A read of -1 stops the block reading by returning false.
			if(nread != -1) {
		    	if( !WavReader.byte2f_array(bytesPerSample, buffer, nread, fBuffer, 0) ) {
		    		return false;
		    	}
		    	
		    	for (int i = 0; i < mChannels; i++) {
		    		if( mSoundFile.isChannelEnabled(i) ) {
	            		// nread/bytesPerSample is the sample count over all interleaved channels;
	            		// disabled channels gather no statistics.
	            		analyzeMono(fBuffer, nread/bytesPerSample, i);
		    		}
		    	}
		    	
				if (!doProgressListener(progress)) {
		    		return false;
				}
			}
			else {
	    		return false;
			}
			
			return true;
		}
	};

    
    private boolean analyze() throws IOException {
        for (int i = 0; i < mChannels; i++) {
	    	// Min and max start at the opposite ends of the [-1, 1] range, so the first sample
	    	// read replaces both.
	    	mMax[i] = -1;
	    	mMin[i] = 1;
	    	mOffset[i] = 0;
	    	mSum[i] = 0;
	    	mCount[i] = 0;
        }
        
		mSoundFile.setReadFloatBlockListener(analyzeListener);
		if(!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame))) {
			return false;
		}

		// If we're not doing gain normalization, then at this point we just wanted to 
		// compute the offset and apply it.  Reset mMin and mMax so that the full gain is used.
		// In reality we're not amplifying, just multiplying by 1.
        if (!mGain) {
            for (int i = 0; i < mChannels; i++) {
	            mMin[i] = -1;
	            mMax[i] = 1;
            }
        }
        
        // Apply DC offset to the measured range
        if (mDC) {
            for (int i = 0; i < mChannels; i++) {
	            // The offset is the negative mean: a sum of 50 over 1000 samples gives -0.05, and
	            // min and max are shifted by it so the gain is computed on the centered signal.
	            mOffset[i] = (float)(-mSum[i] / mCount[i]);
	            mMin[i] += mOffset[i];
	            mMax[i] += mOffset[i];
            }
        }
        
        return true;
    }

    private boolean processPass() throws IOException {
        // Only a selection ending at the file's last frame can produce an end-of-data block.
        mHasEnd = (mEndFrame == mFrames - 1);

        float ratio;
        if (mGain) {
            // The level is passed through TrapDouble with the -145 and 60 dB bounds, then
            // converted from dB to a linear peak: -1 dB gives 10^(-1/20) ≈ 0.891.
            double maxAmp = Math.pow(10.0, TrapDouble(mLevel, NORMALIZE_DB_MIN, NORMALIZE_DB_MAX) / 20.0);
            ratio = (float)maxAmp;
        } else {
            ratio = 1.0f;
        }

        if (mStereoInd || !mAllChannelsEnabled) {
            for (int i = 0; i < mChannels; i++) {
                // The multiplier maps the larger absolute extreme onto the target: a peak of 0.5
                // with ratio 0.891 gives 1.78; a silent channel keeps 1.
                float maxAbsValue = Math.max(Math.abs(mMax[i]), Math.abs(mMin[i]));
                if (maxAbsValue > 0f && mGain) {
                	mMult[i] = ratio / maxAbsValue;
                } else {
                    mMult[i] = 1.0f;
                }
            }
        } else {
	        // Linked mode takes the overall min and max across all channels and stores one
	        // multiplier in mMult[0], so the channels keep their relative levels.
	        float minGain = 1f;
	        float maxGain = -1f;
            for (int i = 0; i < mChannels; i++) {
                if(maxGain < mMax[i]) maxGain = mMax[i];
                if(minGain > mMin[i]) minGain = mMin[i];
            }
            
            float maxAbsValue = Math.max(Math.abs(minGain), Math.abs(maxGain));
            if (maxAbsValue > 0f && mGain) {
            	mMult[0] = ratio / maxAbsValue;
            } else {
            	mMult[0] = 1.0f;
            }
        }
        
		mSoundFile.setReadFloatBlockListener(processListener);
		if(!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame))) {
			return false;
		}
        return true;
    }

    @Override
	protected boolean doReadBlock(byte[] buffer, float[] fBuffer, int nread, int startPos, int maxPositionSamples, int bytesPerSample, int samplesPerBlock) {
    	if( !WavReader.byte2f_array(bytesPerSample, buffer, nread, fBuffer, 0) ) {
    		return false;
    	}
    	
    	// nread/samplesPerBlock + startPos equals maxPositionSamples when this block reaches the
    	// last position, and the flag is passed on to saveProcessData.
    	boolean hasEndPos = mHasEnd && nread/samplesPerBlock + startPos == maxPositionSamples;

    	for (int i = 0; i < mChannels; i++) {
    		if( mSoundFile.isChannelEnabled(i) ) {
    			if(!processMono(fBuffer, nread/bytesPerSample, i)) {
    				return false;
    			}
    		}
    	}
    	
    	if(!saveProcessData(buffer, fBuffer, nread, bytesPerSample, hasEndPos, true)) {
    		return false;
    	}
    	
		return true;
	}
	
    private void analyzeMono(float[] buf, int len, int ch) {
        if (mGain) {
        	analyzeMinMax(buf, len, ch);
        }
        if (mDC){
        	analyzeDC(buf, len, ch);
        }
    }
    
    private void analyzeMinMax(float[] buf, int len, int ch) {
        float val;
		// Samples are interleaved, so channel ch sits at index ch and then every mChannels
		// entries.
		for (int i = ch; i < len; i += mChannels) {
            val = buf[i];
            if (val < mMin[ch])
            {
                mMin[ch] = val;
            }
            if (val > mMax[ch])
            {
                mMax[ch] = val;
            }
        }
    }        

    private void analyzeDC(float[] buf, int len, int ch) {
		// Count only the samples of this channel in the interleaved buffer
		for (int i = ch; i < len; i += mChannels) {
			mSum[ch] += buf[i];
			mCount[ch]++;
        }
    }


    protected boolean processMono(float[] fBuffer, int nread, int ch){
    	float newVal;
        float dcOffset;
        float mult;
        
        if (mStereoInd || !mAllChannelsEnabled) {
            dcOffset = mOffset[ch];
            mult = mMult[ch];
        } else {
            // Even in linked mode the DC offset stays per channel; only the multiplier is shared.
            dcOffset = mOffset[ch];
            mult = mMult[0];
        }
        
    	for (int i = ch; i < nread; i += mChannels) {
        	// The offset is added before scaling, matching analyze, which shifted min and max by
        	// the offset before the multipliers were derived.
        	fBuffer[i] += dcOffset;
    		newVal = fBuffer[i]*mult;
    		fBuffer[i] = newVal;
    	}

    	return true;
    }
}
