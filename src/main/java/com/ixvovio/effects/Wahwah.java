/*
 * Applies a wah-wah filter separately to each channel: a resonant low-pass biquad whose cutoff is
 * swept by a cosine LFO. newSimpleMono resets one channel's filter history, coefficients and LFO
 * phase. processSimpleMono filters that channel's interleaved samples in place, and the parallel
 * arrays carry per-channel state between blocks.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;

public class Wahwah extends EffectSimpleMono {
    float freq;
    float startphase;
    float depth;
    float freqofs;
    float res;
    /**
     * Coefficients are recomputed only once every this many samples per channel.
     */
    final int lfoskipsamples = 30;
    private long[] skipcount;
    private float[] xn1;
    private float[] xn2;
    private float[] yn1;
    private float[] yn2;
    private float[] b0;
    private float[] b1;
    private float[] b2;
    private float[] a0;
    private float[] a1;
    private float[] a2;
    private float[] phase;
    private float[] lfoskip;
    public Wahwah(Activity parentActivity, String egName){
        super(parentActivity, egName);
        freq = 1.5F;
        startphase = 0.0F;
        depth = 0.7F;
        freqofs = 0.3F;
        res = 2.5F;
    }
    @Override
    public DialogFragment getDialog(){
    	return WahwahDialog.newInstance(this);
    }

    @Override
    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_wahwah_name);
    }
    @Override
    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_wahwah_name_eng);
    }
    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_wahwah_menu_name);
    }
    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_wahwah_process);
    }
    @Override
    public String GetEffectDescription() {
        String ret = mParentActivity.getResources().getString(R.string.effect_wahwah_description);
        // Start phase is shown in degrees, and depth and offset as percentages; the defaults give
        // 0, 70 and 30.
        ret = String.format(ret, GetEffectName(), freq, (float) ((startphase * 180F) / 3.141592653589793), depth * 100F, res, freqofs * 100F);
        return ret;        
    }
	@Override
	protected boolean processSimpleMono(float[] readArray, int readSize, int channel) {
        for(int j = channel; j < readSize; j += mChannels) {
            float ival = readArray[j];
            float oval;
            // Tests the count before incrementing, so coefficients refresh at samples 0, 30, 60
            // and so on, while the cosine sees the incremented count.
            if((skipcount[channel]++) % lfoskipsamples == 0L) {
                float frequency = (float) ((1.0 + Math.cos(skipcount[channel] * lfoskip[channel] + phase[channel])) / 2.0);
                // Maps the 0..1 LFO value into freqofs..freqofs + depth * (1 - freqofs), which is
                // 0.3 to 0.79 with the defaults.
                frequency = frequency * depth * (1.0F - freqofs) + freqofs;
                // Exponential mapping to a normalized angular cutoff: f = 0.3 gives pi *
                // exp(-4.2), about 0.047 rad, and f = 0.79 gives about 0.89 rad.
                float omega = (float) (3.141592653589793 * (float)Math.exp((frequency - 1.0F) * 6.0F));
                float sn = (float)Math.sin(omega);
                float cs = (float)Math.cos(omega);
                // alpha and the six coefficients below follow the standard resonant low-pass
                // biquad form, with res acting as Q.
                float alpha = sn / (2.0F * res);
                b0[channel] = (1.0F - cs) / 2.0F;
                b1[channel] = 1.0F - cs;
                b2[channel] = b0[channel];
                a0[channel] = 1.0F + alpha;
                a1[channel] = -2F * cs;
                a2[channel] = 1.0F - alpha;
            }
            oval = (b0[channel] * ival + b1[channel] * xn1[channel] + b2[channel] * xn2[channel] - a1[channel] * yn1[channel] - a2[channel] * yn2[channel]) / a0[channel];
            xn2[channel] = xn1[channel];
            xn1[channel] = ival;
            yn2[channel] = yn1[channel];
            yn1[channel] = oval;
            readArray[j] = TrapFloat(oval, -1F, 1.0F);
        }
        return true;	}
	@Override
	protected boolean newSimpleMono(int channel) {
        // Arrays are allocated only for channel 0, so channel 0 must be set up first and later
        // channels reuse those arrays.
        if(channel == 0) {
            lfoskip = new float[mChannels];
            skipcount = new long[mChannels];
            xn1 = new float[mChannels];
            xn2 = new float[mChannels];
            yn1 = new float[mChannels];
            yn2 = new float[mChannels];
            b0 = new float[mChannels];
            b1 = new float[mChannels];
            b2 = new float[mChannels];
            a0 = new float[mChannels];
            a1 = new float[mChannels];
            a2 = new float[mChannels];
            phase = new float[mChannels];
        }
        // LFO step per sample in radians; 1.5 Hz at 44100 Hz gives about 0.000214.
        lfoskip[channel] = (float) (freq * 2.0F * 3.141592653589793 / mSampleRate);
        skipcount[channel] = 0L;
        xn1[channel] = 0.0F;
        xn2[channel] = 0.0F;
        yn1[channel] = 0.0F;
        yn2[channel] = 0.0F;
        b0[channel] = 0.0F;
        b1[channel] = 0.0F;
        b2[channel] = 0.0F;
        a0[channel] = 0.0F;
        a1[channel] = 0.0F;
        a2[channel] = 0.0F;
        phase[channel] = startphase;
        // the second channel runs half an LFO period out of phase
        if(channel == 1)
            phase[channel] += 3.1415927F;
        return true;
	}
}
