/*
 * BassTreble runs a low-shelf biquad at 250 Hz and a high-shelf biquad at 4000 Hz in series on
 * each channel, with gains read from shared preferences in Init and saved by AfterPromptUser. Pass
 * 1 filters every sample, divides by mPreGain to leave headroom, and records the largest filter
 * output in mMax. Pass 2 runs only when normalizing: it rescales the samples so that recorded peak
 * lands on dB_level. newTrackPass1 must run before a channel is processed, because it allocates
 * the per-channel state on first use and resets that channel's history and coefficients.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;

// Low shelf (bass) and high shelf (treble) filters

public class BassTreble extends EffectTwoPassSimpleMono {

    /**
     * Shelf gains in dB for the bass and treble filters.
     */
    double dB_bass;
    double dB_treble;
    /**
     * Target output peak in dB for normalization, clamped to at most 0 in Init.
     */
    double dB_level;
    SharedPreferences mPreferences;
    boolean mbNormalize;
	/**
	 * Divisor applied in pass 1 and multiplied back in pass 2.
	 */
	double mPreGain;
    /**
     * Largest absolute filter output, measured before the pre-gain division and clamping.
     */
    double mMax;

    // Filter intermediate data
    float[] xn1Bass;
    float[] xn2Bass;
    float[] yn1Bass;
    float[] yn2Bass;
    float[] a0Bass;
    float[] a1Bass;
    float[] a2Bass;
    float[] b0Bass;
    float[] b1Bass;
    float[] b2Bass;

    /**
     * The treble stage's input history holds the bass stage's output, because the filters run in
     * series.
     */
    float[] xn1Treble;
    float[] xn2Treble;
    float[] yn1Treble;
    float[] yn2Treble;
    float[] a0Treble;
    float[] a1Treble;
    float[] a2Treble;
    float[] b0Treble;
    float[] b1Treble;
    float[] b2Treble;
    // true once the filter state arrays are allocated
    boolean initialazed;
    // constants for set coeficents
    static final int bassType = 0;
    static final int trebleType = 1;

	public BassTreble(Activity parentActivity, String fileName) {
		super(parentActivity, fileName);
	}
	@Override
	public String GetEffectName() {
		return mParentActivity.getResources(). getString(R.string.effect_basstreble_name);
	}
	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources(). getString(R.string.effect_basstreble_name_eng);
	}
	@Override
	public DialogFragment getDialog() {
		return BassTrebleDialog.newInstance(this);
	}
	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources(). getString(R.string.effect_basstreble_menu_name);
	}

	@Override
	public String GetProcessName() {
		return mParentActivity.getResources(). getString(R.string.effect_basstreble_process);
	}

	@Override
	public String GetEffectDescription() {
		String result;

		if (mbNormalize)
		result = String.format(mParentActivity.getResources().
				getString(R.string.effect_basstreble_description),
				GetEffectName(), (float)dB_bass,(float) dB_treble,(float) dB_level);
		else
		result = String.format(mParentActivity.getResources().
				getString(R.string.effect_basstreble_description1),
				GetEffectName(), (float)dB_bass,(float) dB_treble);

		return result;
	}
	@Override
	public boolean Init() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		dB_bass = mPreferences.getFloat("BassTreble_Bass", 0.0f);
		dB_treble = mPreferences.getFloat("BassTreble_Treble", 0.0f);
		// Defaults to a -1 dB target when no level has been stored.
		dB_level = mPreferences.getFloat("BassTreble_Level", -1.0f);
		mbNormalize = mPreferences.getBoolean("BassTreble_Normalize", true);
		if(dB_level > 0.0)
			dB_level = 0.0;
		// Forces newTrackPass1 to allocate state arrays sized for this run's channel count.
		initialazed = false;
		return true;
	}

	/**
	 * Uses mPreferences, so Init must have run first.
	 */
	public boolean AfterPromptUser() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putFloat("BassTreble_Bass", (float) dB_bass);
		editor.putFloat("BassTreble_Treble", (float) dB_treble);
		editor.putFloat("BassTreble_Level", (float) dB_level);
		editor.putBoolean("BassTreble_Normalize", mbNormalize);
	    editor.apply();
		return true;
	}

	@Override
	protected boolean initPass1() {
		mMax = 0.0;

		if (mbNormalize) {
			// Headroom estimate: with treble +6 and bass +3, dB = max(12, 3) = 12 and mPreGain is
			// about 3.98. A negative bass forces at least 6 dB, and bass and treble both at 0 give
			// a pre-gain of 1.
			double dB = 0;
			if (dB_treble > 0)
				dB = dB_treble + 6;
			if (dB_bass >= 0)
				dB = dB > dB_bass ? dB: dB_bass;
			else
				dB = dB > 6 ? dB: 6;
			// exp(ln10 * dB / 20) equals 10^(dB/20).
			mPreGain = (double) Math.exp((Math.log(10.0) * dB / 20));
		}
		else
			mPreGain = 1.0;

		// Without normalization there is no second pass, and since mPreGain is 1 the output is the
		// clamped filter result.
		if (!mbNormalize)
			disableSecondPass();
	    return true;
	}

	@Override
	protected boolean newTrackPass1(int channel) {
		// State is allocated once per run and then reused for every channel.
		if (!initialazed) {
			xn1Bass = new float[mChannels];
			xn2Bass = new float[mChannels];
			yn1Bass = new float[mChannels];
			yn2Bass = new float[mChannels];
			a0Bass = new float[mChannels];
			a1Bass = new float[mChannels];
			a2Bass = new float[mChannels];
			b0Bass = new float[mChannels];
			b1Bass = new float[mChannels];
			b2Bass = new float[mChannels];

			xn1Treble = new float[mChannels];
			xn2Treble = new float[mChannels];
			yn1Treble = new float[mChannels];
			yn2Treble = new float[mChannels];
			b0Treble = new float[mChannels];
			b1Treble = new float[mChannels];
			b2Treble = new float[mChannels];
			a0Treble = new float[mChannels];
			a1Treble = new float[mChannels];
			a2Treble = new float[mChannels];
			initialazed = true;
		}

		// History is zeroed for each track so the previous channel's tail does not bleed into this
		// one.
		xn1Bass[channel] = 0.0f;
		xn2Bass[channel] = 0.0f;
		yn1Bass[channel] = 0.0f;
		yn2Bass[channel] = 0.0f;

		xn1Treble[channel] = 0.0f;
		xn2Treble[channel] = 0.0f;
		yn1Treble[channel] = 0.0f;
		yn2Treble[channel] = 0.0f;

		Coefficents(250, 0.4f, dB_bass, bassType, a0Bass, a1Bass, a2Bass,
				b0Bass, b1Bass, b2Bass, channel);
		Coefficents(4000, 0.4f, dB_treble, trebleType, a0Treble, a1Treble,
				a2Treble, b0Treble, b1Treble, b2Treble, channel);
		return true;
	}
	private void Coefficents(double f, float q, double dB, int type,
			float[] aa0, float[] aa1, float[] aa2, float[] bb0, float[] bb1,
			float[] bb2, int channel) {
		double crossBassTreble;
		// Normalized angular frequency; 250 Hz at 44100 Hz is about 0.0356 rad.
		crossBassTreble = 2 * Math.PI * f / mSampleRate;
		// amp = 10^(dB/40), the square root of the linear shelf gain; +12 dB gives amp ≈ 1.995.
		double amp = Math.exp(Math.log(10.0) * dB / 40);
		// With amp 1 and q 0.4, beta = sqrt(2/0.4) ≈ 2.236.
		double beta = Math.sqrt(((amp * amp + 1.0) / q) - Math.pow((amp - 1.0), 2.0));

		if (type == bassType) { // Low shelf
			bb0[channel] = (float) (amp * ((amp + 1) - (amp - 1)
					* Math.cos(crossBassTreble) + beta * Math.sin(crossBassTreble)));
			bb1[channel] = (float) (2 * amp * ((amp - 1) - (amp + 1)
					* Math.cos(crossBassTreble)));
			bb2[channel] = (float) (amp * ((amp + 1) - (amp - 1)
					* Math.cos(crossBassTreble) - beta * Math.sin(crossBassTreble)));
			aa0[channel] = (float) ((amp + 1) + (amp - 1)
					* Math.cos(crossBassTreble) + beta * Math.sin(crossBassTreble));
			aa1[channel] = (float) (-2 * ((amp - 1) + (amp + 1)
					* Math.cos(crossBassTreble)));
			aa2[channel] = (float) (((amp + 1) + (amp - 1)
					* Math.cos(crossBassTreble)) - beta * Math.sin(crossBassTreble));
		} else { // High shelf
			bb0[channel] = (float) (amp * ((amp + 1) + (amp - 1)
					* Math.cos(crossBassTreble) + beta * Math.sin(crossBassTreble)));
			bb1[channel] = (float) (-2 * amp * ((amp - 1) + (amp + 1)
					* Math.cos(crossBassTreble)));
			bb2[channel] = (float) (amp * ((amp + 1) + (amp - 1)
					* Math.cos(crossBassTreble) - beta * Math.sin(crossBassTreble)));
			aa0[channel] = (float) ((amp + 1) - (amp - 1)
					* Math.cos(crossBassTreble) + beta * Math.sin(crossBassTreble));
			aa1[channel] = (float) (2 * ((amp - 1) - (amp + 1)
					* Math.cos(crossBassTreble)));
			aa2[channel] = (float) (((amp + 1) - (amp - 1)
					* Math.cos(crossBassTreble)) - beta * Math.sin(crossBassTreble));
		}
	}

	@Override
	protected boolean initPass2() {
		return mbNormalize;
	}
	@Override
	protected boolean processPass1(float[] arr, int nSamples, int offset) {

		int k = offset;

		while (k < nSamples){
			// offset doubles as the channel index into the filter state arrays.
			arr[k] = (float) (DoFilter(arr[k], offset)/mPreGain);
			arr[k] = Effect.TrapFloat(arr[k], -1.0f, 1.0f);
			k +=mChannels;
		}

		return true;
	}

	@Override
	protected boolean processPass2(float[] arr, int nSamples, int offset) {
		// A zero mMax means the filtered output was silent, so scaling is skipped to avoid
		// dividing by zero.
		if(mMax != 0.0){
			// With dB_level -1 (0.891) and mMax 2.0, k ≈ 0.446. A stored sample is right/mPreGain,
			// so multiplying by mPreGain*k gives right*k, and the 2.0 peak becomes 0.891.
			float k = (float)(Math.pow(10.0, dB_level / 20.0)/mMax);
			int l = offset;
			while(l < nSamples){
				arr[l] = Effect.TrapFloat((float) (arr[l] * (mPreGain * k)), -1.0f, 1.0f);
				l +=mChannels;
			}
		}
	    return true;
	}


	private float DoFilter(float data, int channel) {
		float left;
		float right;

		float xn0Bass = data;

		left = (b0Bass[channel] * xn0Bass + b1Bass[channel] * xn1Bass[channel] + b2Bass[channel] * xn2Bass[channel]
			- a1Bass[channel] * yn1Bass[channel] - a2Bass[channel] * yn2Bass[channel]);
		left /= a0Bass[channel];

		// Shift the history so the next sample sees this input and output as its one-step-back
		// values.
		xn2Bass[channel] = xn1Bass[channel];
		xn1Bass[channel] = xn0Bass;
		yn2Bass[channel] = yn1Bass[channel];
		yn1Bass[channel] = left;

		right = (b0Treble[channel] * left + b1Treble[channel] * xn1Treble[channel] + b2Treble[channel] * xn2Treble[channel]
			- a1Treble[channel] * yn1Treble[channel] - a2Treble[channel] * yn2Treble[channel]);
		right /= a0Treble[channel];
		xn2Treble[channel] = xn1Treble[channel];
		xn1Treble[channel] = left;
		yn2Treble[channel] = yn1Treble[channel];
		yn1Treble[channel] = right;

		// Recorded before the pre-gain division so that pass 2 can scale against the true filter
		// output.
		if (mMax < Math.abs(right))
			mMax = Math.abs(right);
		return right; // Output
	}
}
