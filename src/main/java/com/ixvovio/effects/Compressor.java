/*
 * Compresses the dynamic range of interleaved audio and can then normalize it. In the first pass
 * each older block is handled together with the next one. Follow builds the newer block's envelope
 * in mFollow2 and reshapes the tail of the older envelope in mFollow1. DoCompression then scales
 * the older block by that envelope and records each channel's output peak in mMax. When
 * normalizing, the second pass divides by that peak. Settings round-trip through the default
 * SharedPreferences.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.R;

public class Compressor extends EffectTwoPassSimpleMono {

    boolean mNormalize = true;
	boolean mUsePeak = false;

	double mThreshold = 0.25; //linear;
	double mAttackTime = 0.2; //seconds
	double mDecayTime  = 1.0;   //seconds
	double mRatio = 2.0;      // n:1 mCompression factor
	double mCompression = 0.5; // 1 - 1/n;
	double mThresholdDB = -12.0;
	double mNoiseFloorDB = -40.0;
	double mNoiseFloor = 0.01;

	double mAttackFactor;
	double mAttackInverseFactor;
	double mDecayFactor;

	/**
	 * Capacity of mFollow1 and mFollow2, set to maxBufferLen in initPass1.
	 */
	int mFollowLen = 0;

	double mCircle[][];
	double mRMSSum[];
	double mLastLevel[];
	int mNoiseCounter[];
	int mCircleSize;
	int mCirclePos[];
	/**
	 * Envelope buffers laid out like the audio, so each channel only touches indices chan,
	 * chan+mChannels, and so on.
	 */
	float mFollow2[];
	float mFollow1[];
	double[] mMax;
	boolean initialazed;
	
	SharedPreferences mPreferences;
	
    public Compressor(Activity parentActivity, String soundFilePath){
        super(parentActivity, soundFilePath);
    }

	@Override
	public DialogFragment getDialog() {
		return CompressorDialog.newInstance(this);
	}
    @Override
    public String GetEffectName(){
        return mParentActivity.getResources().getString(R.string.effect_compressor_name);
    }
	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_compressor_name_eng);
	}

	@Override
    public String GetEffectDescription(){
        return "";
    }
    @Override
    public String GetEffectMenuName(){
		return mParentActivity.getResources().getString(R.string.effect_compressor_menu_name);
    }
	@Override
    public String GetProcessName(){
		return mParentActivity.getResources().getString(R.string.effect_compressor_process);
    }

	@Override
	public boolean Init() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		//load default values from preferences
		mThresholdDB	= mPreferences.getFloat("Compressor_ThresholdDB", -12.0f);
		mNoiseFloorDB	= mPreferences.getFloat("Compressor_NoiseFloorDB", -40.0f);
		mRatio = mPreferences.getFloat("Compressor_Ratio", 2.0f);
		mAttackTime = mPreferences.getFloat("Compressor_AttackTime", 0.2f);
		mDecayTime = mPreferences.getFloat("Compressor_DecayTime", 1.0f);
		mNormalize = mPreferences.getBoolean("Compressor_Normalize", true);
		mUsePeak = mPreferences.getBoolean("Compressor_UsePeak", false);

		// Makes the next newTrackPass1 rebuild per-channel state and reconvert the dB settings.
		initialazed = false;
		return true;
	}

	/**
	 * Persists the settings under the keys Init reads, so the next run starts from them.
	 */
	public boolean AfterPromptUser()
		{
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putFloat("Compressor_ThresholdDB", (float)mThresholdDB);
		edit.putFloat("Compressor_NoiseFloorDB", (float)mNoiseFloorDB);
		edit.putFloat("Compressor_Ratio", (float)mRatio);
		edit.putFloat("Compressor_AttackTime", (float)mAttackTime);
		edit.putFloat("Compressor_DecayTime", (float)mDecayTime);
		edit.putBoolean("Compressor_Normalize", mNormalize);
		edit.putBoolean("Compressor_UsePeak", mUsePeak);
		edit.apply();
		return true;
	}

    @Override
	protected boolean newTrackPass1(int channelIndex) {
        // Shared state is built once per run for all channels. initPass1 clears the flag so the
        // settings of each run (a preview's, then OK's) are converted again.
        if(!initialazed) {
            mLastLevel = new double[mChannels];

            mRMSSum = new double[mChannels];
            mCirclePos = new int[mChannels];
            mCircle = new double[mChannels][];
            mNoiseCounter = new int[mChannels];

            // dB to linear amplitude: -12 dB gives about 0.251 and -40 dB gives 0.01.
            mThreshold = Math.pow(10.0, mThresholdDB / 20.0);
            mNoiseFloor = Math.pow(10.0, mNoiseFloorDB / 20.0);

            Log.i("Compressor", "mThreshold = " + mThreshold);
            Log.i("Compressor", "mRatio = " + mRatio);

            // Multiplying by this for about mAttackTime*mSampleRate samples scales a level by
            // mThreshold; with 0.25, 0.2 s and 44100 Hz it is exp(ln 0.25 / 8820.5) ≈ 0.999843.
            // Its reciprocal grows a ramp forward at the same rate, and the decay factor works
            // alike over mDecayTime.
            mAttackInverseFactor = Math.exp(Math.log(mThreshold) / (mAttackTime * mSampleRate + 0.5));

            mAttackFactor = 1 / mAttackInverseFactor;

            mDecayFactor = Math.exp(Math.log(mThreshold) / (mDecayTime * mSampleRate + 0.5));

            // Ratio 2 gives exponent 0.5; a ratio of 1 or less gives 0, which makes
            // DoCompression's gain 1.
            if (mRatio > 1.0)
                mCompression = 1.0 - 1.0 / mRatio;
            else
                mCompression = 0.0;

            mMax = new double[mChannels];

            initialazed = true;
        }
        // Starting at 100 holds the level at mLastLevel until a sample rises above the noise
        // floor.
        mNoiseCounter[channelIndex] = 100;

        mLastLevel[channelIndex] = mThreshold;

		// The window starts at zero, so early RMS readings are low: a first sample of 0.5 gives
		// sqrt(0.25/100) = 0.05.
		mCircleSize = 100;
		mCircle[channelIndex] = new double[mCircleSize];

		for(int i=0; i<mCircleSize; i++)
			mCircle[channelIndex][i] = 0.0;

		mCirclePos[channelIndex] = 0;
		mRMSSum[channelIndex]    = 0.0;
        mMax[channelIndex] = 0.0;
		return true;
	}

	@Override
	protected boolean initPass1() {
		if(!mNormalize)
			disableSecondPass();
		initialazed = false;
		mFollow1 = new float[maxBufferLen];
		mFollow2 = new float[maxBufferLen];
		mFollowLen = maxBufferLen;
		return true;
	}

	@Override
	protected boolean  initPass2() {
        return mNormalize;
	}

	@Override
	protected boolean twoBufferProcessPass1(float[] buf1, int len1, float[] buf2, int len2, int chan) {
        // Longer blocks don't fit the envelope buffers, so the pass fails.
        if((len1>mFollowLen) || (len2>mFollowLen))
            return false;

        // With no older block yet, the envelope starts from the larger of mThreshold and this
        // block's peak for the channel.
        if(buf1==null) {
            mLastLevel[chan] = mThreshold;
            for (int i = chan; i < len2; i+=mChannels)
            {
                if(mLastLevel[chan] < Math.abs(buf2[i]))
                    mLastLevel[chan] = Math.abs(buf2[i]) ;
            }
        }

        if(buf2!=null)
            Follow(buf2, mFollow2, len2, mFollow1, len1, chan);

        // The older block is compressed only after its envelope tail has seen the newer block.
        if(buf1!=null) {
            for (int i = chan; i < len1; i+=mChannels) {
                buf1[i] = DoCompression(buf1[i], mFollow1[i], chan);
            }
        }
        // The envelope buffers hold every channel, so an earlier copy would overwrite the older
        // envelope that channels not yet processed still need.
        if(mSoundFile.isLastActive(chan))
            System.arraycopy(mFollow2, 0, mFollow1, 0, len2);

        return true;
    }
    @Override
    protected boolean processPass2(float[] buf, int len, int channelIndex)
    {
        // A silent channel (max 0) is left alone instead of divided by zero; a peak of 0.5 doubles
        // every sample, bringing it to 1.0.
        if (mMax[channelIndex] != 0.0)
        {
            for (int i = channelIndex; i < len; i+=mChannels)
                buf[i] /= mMax[channelIndex];
        }
        return true;
    }

	/**
	 * Rebuilds the sum from the stored squares, dropping rounding error built up by AvgCircle's
	 * add and subtract.
	 */
	void FreshenCircle(int chan)
	{
	   mRMSSum[chan] = 0.0;
	   for(int i=0; i<mCircleSize; i++)
		  mRMSSum[chan] += mCircle[chan][i];
	};
	/**
	 * Running RMS of the last 100 samples: the oldest square is swapped for the new one; a steady
	 * 0.5 input settles at 0.5.
	 */
	float AvgCircle(float in, int chan)
	{
		mRMSSum[chan] -= mCircle[chan][mCirclePos[chan]];
		mCircle[chan][mCirclePos[chan]] = in*in;
		mRMSSum[chan] += mCircle[chan][mCirclePos[chan]];
		float avg = (float) Math.sqrt(mRMSSum[chan]/mCircleSize);
		mCirclePos[chan] = (mCirclePos[chan]+1) % (mCircleSize);
		return avg;
	};
	
	private void Follow(float[] buf1, float[] buf2, int len1, float[] buf3, int len3, int channelIndex)
	{
		if (!mUsePeak)
			FreshenCircle(channelIndex);
		
		int i;
		double level, follow;

		// This is the envelope follower
		level = mLastLevel[channelIndex];
		for (int i_1 = channelIndex; i_1 < len1; i_1+=mChannels)
		{
			if (mUsePeak)
				follow = Math.abs(buf1[i_1]);
			else
				follow = AvgCircle(buf1[i_1], channelIndex);

			// After 100 samples in a row below mNoiseFloor the level freezes, so the envelope does
			// not decay during near-silence and the gain stays where it was.
			if (follow < mNoiseFloor) {
				mNoiseCounter[channelIndex] = mNoiseCounter[channelIndex] + 1;
			}
			else {
				mNoiseCounter[channelIndex] = 0;
			}

			if (mNoiseCounter[channelIndex] < 100) {
				// The envelope jumps up to louder input at once and falls by mDecayFactor per
				// sample, never below mThreshold.
				level *= mDecayFactor;

				if (level < mThreshold)
					level = mThreshold;

				if (follow > level)
					level = follow;
			}

			buf2[i_1] = (float) level;
		}
		
		mLastLevel[channelIndex] = level;
		
		//
		//	Now use level as an attack envelope by filtering backwards in time
		//
		
		for (i = len1 - mChannels + channelIndex, level = mLastLevel[channelIndex]; i >= channelIndex; i-=mChannels)
		{
			// Walking backwards, the level shrinks by mAttackInverseFactor per sample, so each
			// peak gets a rising ramp about mAttackTime long before it.
			level *= mAttackInverseFactor;
			
			if (level < mThreshold)
				level = mThreshold;
			
			if (buf2[i] < level)
				buf2[i] = (float) level;
			else
			{
				level = buf2[i];
			}
		}
		// The ramp continues back into the older envelope and ends the method at the first sample
		// already at or above it.
		if (buf3 != null && len3 > 0)
		{
			// Use the leftover tail as a lead in to the attack filter
			for (i = len3 - mChannels + channelIndex; i > channelIndex; i-=mChannels)
			{
				level *= mAttackInverseFactor;
				
				if (level < mThreshold)
					level = mThreshold;
				
				if (buf3[i] < level)
					buf3[i] = (float) level;
				else
					return;
				
			}
			
			// ...and intertwine an attack envelope "into" the tail
			double cmp = buf3[channelIndex];
			// This loop and the next cap the envelope going forward from the older block's first
			// frame, growing by mAttackFactor per sample. Each returns at the first value under
			// the cap, so cmp replaces mLastLevel only when both run to the end.
			for (i = mChannels + channelIndex; i < len3; i+=mChannels)
			{
				cmp *= mAttackFactor;
				
				if (buf3[i] > cmp)
					buf3[i] = (float) cmp;
				else
					return;
			}
			
			// ...and use it to modify buffer too
			for (i = channelIndex; i < len1; i+=mChannels)
			{
				cmp *= mAttackFactor;
				
				if (buf2[i] > cmp)
					buf2[i] = (float) cmp;
				else
					return;
			}
			
			mLastLevel[channelIndex] = cmp;
		}
	}

	
	private float DoCompression(float buf, double follow, int chan)
	{
        float b;
		
		// Peak mode uses 1/follow: an envelope of 0.25 and ratio 2 give 4^0.5 = 2. In RMS mode,
		// threshold 0.25 and envelope 1.0 give 0.25^0.5 = 0.5, turning 0.8 into 0.4.
		if(mUsePeak)
			b = (float)(buf * Math.pow(1.0 / follow, mCompression));
		else
         b = (float) (buf * Math.pow(mThreshold / follow, mCompression));

        // Output peak per channel, which processPass2 divides by.
        if(mMax[chan] < Math.abs(b))
            mMax[chan] = Math.abs(b);
		
		return b;
	}
}
