/*
 * Applies a phaser to interleaved audio, one channel per call. newSimpleMono must run for channel
 * 0 first, since only that call allocates the per-channel arrays; each call then resets that
 * channel's state. processSimpleMono passes the channel's samples through a feedback chain of
 * first-order allpass stages, and a slow cosine LFO sweeps their coefficient. Channel 1 starts its
 * LFO half a cycle after channel 0.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;

public class Phaser extends EffectSimpleMono {
    private float [][] old; // delay lines for phasing
    final int lfoskipsamples = 20;
    private int [] skipcount;
    private float [] gain, fbout, lfoskip, phase;
    final float phaserlfoshape = 4.0f;
    float startphase, fb, freq;
    int depth, stages, drywet;

    @Override
    public DialogFragment getDialog() {
        return PhaserDialog.newInstance(this);
    }

    @Override
    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_phaser_name);
    }

    @Override
    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_phaser_name_eng);
    }

    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_phaser_menu_name);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_phaser_process);
    }

    @Override
    public String GetEffectDescription() {
        // Dry/wet is shown in percent, with integer division before the cast: the default 128
        // gives 12800/255 = 50. Start phase is turned back from radians into degrees.
        return String.format(mParentActivity.getResources().getString(R.string.effect_phaser_description), GetEffectName(),
                stages, (float) (drywet * 100 / 255), freq, (float) (startphase * 180 / Math.PI), depth, fb);
    }

    @SuppressWarnings("unused")
    public Phaser(Activity parent, String projectPath) {
        super(parent, projectPath);
        // frequency LFO sweep (Hz)
        freq = 0.4f;
        // depth of phaser sweep (percent)
        depth = 100;
        // starting phase (radians)
        startphase = 0.0f;
        // number of stages (2 to 24)
        stages = 2;
        // dry/wet mix (0 to 255)
        drywet = 128;
        fb = 0.0f;
    }

    @Override
    protected boolean processSimpleMono(float[] buffer, int bufferLength, int channel) {
        int bufferPos = channel;
        while (bufferPos < bufferLength) {
            float in, m;
            in = buffer[bufferPos];
            m = in + fbout[channel]*fb/100;
            // The post-increment means the first sample (count 0) refreshes the gain, and after
            // that every 20th sample does; the cosine uses the count after it has been
            // incremented.
            if (skipcount[channel]++ % lfoskipsamples == 0) {
                gain[channel] = (float) ((1 + Math.cos(skipcount[channel] * lfoskip[channel] + phase[channel])) / 2);
                // Bends the 0..1 cosine value through an exponential curve that stays within 0..1:
                // g = 0.5 gives (e^2-1)/(e^4-1) ≈ 0.12.
                gain[channel] = (float) ((Math.exp(gain[channel]*phaserlfoshape)-1)/(Math.exp(phaserlfoshape)-1));
                // With depth 100 the coefficient sweeps from 1 down to 1 - 100/255 ≈ 0.61; depth 0
                // holds it at 1.
                gain[channel] = 1 - gain[channel] / 255 * depth;
            }
            for (int j = 0; j < stages; j++) {
                float tmp;

                tmp = old[channel][j];
                old[channel][j] = m + gain[channel] * old[channel][j];

                m = tmp - gain[channel] * old[channel][j];
            }
            fbout[channel] = m;
            // Mixes by drywet out of 255, so 128 is close to half dry and half wet, then passes
            // the result through TrapFloat with bounds -1..1.
            buffer[bufferPos] = TrapFloat((in * (255 - drywet) + m * drywet) / 255, -1.0f, 1.0f);
            bufferPos += mChannels;
        }
        return true;
    }

    @Override
    protected boolean newSimpleMono(int channel) {
        if (channel == 0) {
            // Allocate old and initialize
            skipcount = new int[mChannels];
            old = new float[mChannels][];
            for (int i = 0; i < mChannels; i++)
                old[i] = new float[24];
            gain = new float[mChannels];
            fbout = new float[mChannels];
            lfoskip = new float[mChannels];
            phase = new float[mChannels];
        }
        for (int j = 0; j < stages; j++)
            old[channel][j] = 0;
        skipcount[channel] = 0;
        gain[channel] = 0;
        fbout[channel] = 0;
        // LFO step in radians per sample: 0.4 Hz at 44100 Hz is about 5.7e-5.
        lfoskip[channel] = (float) (freq*2*Math.PI/mSampleRate);
        phase[channel] = startphase;
        if (channel == 1)
            phase[channel] += (float) Math.PI;
        return true;
    }
}
