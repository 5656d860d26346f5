/*
 * Passes the channel samples to a native equalizer from the equalizer library, using gains set in
 * EqualizerDialog. The native instance is created when newSimpleMono is called for channel 0, from
 * the channel count, sample rate, the eleven gains in mBands (preamp first), the frequency table
 * and a count of 10. processSimpleMono hands every buffer to it, and EndProcess releases it before
 * the base class finishes.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;

/** Класс применения цифрового эквалайзера */
public class Equalizer extends EffectSimpleMono {

    static { System.loadLibrary("equalizer"); }

    /** Частота, Гц */
    protected final float mFreq[] = {(float) 15.75, (float) 31.5, (float) 63, (float) 125, (float) 250,
            (float) 500, (float) 1000, (float) 2000, (float) 4000, (float) 8000, (float) 16000, (float) 32000};

    /**
     * The dialog starts from a copy of the current gains.
     */
    @Override
    public DialogFragment getDialog(){
        return EqualizerDialog.newInstance(this);
    }

    public Equalizer(Activity activity, String name) {
        super(activity, name);
    }

    @Override
    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_equalizer_name);
    }

    @Override
    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_equalizer_name_eng);
    }

    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_equalizer_menu_name);
    }

    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_equalizer_process);
    }

    protected final int mBandsNum = 10; // количество полос
    protected int[] mBands = new int[11]; // gain for each band in dB, index 0 is the preamp

    /**
     * Always reports success; the native return value is ignored.
     */
    @Override
    protected boolean processSimpleMono(float[] buffer, int len, int start) {
        process_channel(buffer, len, start);
        return true;
    }

    @Override
    protected boolean newSimpleMono(int mCurChannel) {
        // Only the channel 0 call creates the native instance. Calls for other channels succeed
        // and reuse it.
        if (mCurChannel == 0)
            return init(mChannels,
                        mSampleRate,
                        mBands,
                        mFreq,
                        mBandsNum);
        return true;
    }

    @Override
    public boolean EndProcess(boolean hasResult) {
        // Released for both results, before the base class commits or discards the output.
        close();
        return super.EndProcess(hasResult);
    }

    public boolean init(int ichannels, float sampleRate, int[] gains, float[] freq, int n) {
        // A zero handle counts as failure, which makes newSimpleMono fail.
        handle =  initialaze(ichannels, sampleRate, gains, freq, n);
        return handle != 0;
    }
    public void process_channel(float[] input, int len, int start) {
        processchannel(handle, input, len, start);
    }
    public void close() {
        close(handle);
    }
    /**
     * Zero until init succeeds; otherwise it is the native instance's id.
     */
    private int handle;


    private native int close(int h);
    private native int initialaze(int ichannels, float sampleRate, int[] gains, float[] freq, int n);
    private native int processchannel(int h, float []input, int sampleCount, int start);
}
