/*
 * Applies a reverb to one or two enabled channels by handing de-interleaved float buffers to a
 * native library loaded as "reverb". processPass prepares state through newSimple, which opens a
 * native handle from the parameter fields, then streams the selected frame range through the read
 * listener into doReadBlock. Each block is converted from bytes to floats, reverberated in
 * processSimple and saved, and EndProcess releases the native handle. The handle, the two channel
 * indices and the scratch buffers are shared across all blocks of a pass.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

public class Reverb extends EffectSimpleMono {
    /**
     * Native instance id returned by initialaze; zero means creation failed.
     */
    private int handle;
    float[] mBufferLeft;
    float[] mBufferRight;
    /**
     * Indices of the first and second enabled channels; mChannel2 stays -1 when only one channel
     * is enabled.
     */
    int mChannel1;
    int mChannel2;
    double mRoomSize;
    double mDelay;
    double mReverberance;
    double mHfDamping;
    double mToneLow;
    double mToneHigh;
    double mWetGain;
    double mDryGain;
    double mStereoWidth;
    boolean mWetOnly;
    
    public Reverb(Activity parentActivity, String egName){
        super(parentActivity, egName);        
        mRoomSize = 75.0;
        mDelay = 10.0;
        mReverberance = 50.0;
        mHfDamping = 50.0;
        mToneLow = 100.0;
        mToneHigh = 100.0;
        mWetGain = -1.0;
        mDryGain = -1.0;
        mStereoWidth = 100.0;
        mWetOnly = false;
    }
    @Override
    public DialogFragment getDialog(){
    	return ReverbDialog.newInstance(this);
    }
    @Override
    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_reverb_name);
    }
    @Override
    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_reverb_name_eng);
    }
    @Override
    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_reverb_menu_name);
    }
    @Override
    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_reverb_process);
    }
    @Override
    public boolean CheckWhetherSkipInMenu(SoundFile sf){
        return isSkip(sf);
    }
    @Override
    public boolean CheckWhetherSkipEffect(SoundFile sf) {
        return isSkip(sf);
    }
    /**
     * Null files and files with zero or more than two channels are hidden from the menu and
     * skipped.
     */
    private boolean isSkip(SoundFile sf){
        if(sf == null)
            return true;
        return (sf.getChannels() < 1 || sf.getChannels() > 2);
    }
    @Override
    public String GetEffectDescription() {
        String ret = mParentActivity.getResources().getString(R.string.effect_reverb_description);
        // Fills the localized template in parameter order; mWetOnly is passed as the text true or
        // false.
        ret = String.format(ret, GetEffectName(), mRoomSize, mDelay, mReverberance,
                                mHfDamping, mToneLow, mToneHigh, mWetGain, mDryGain, mStereoWidth, mWetOnly ? "true" : "false");
        return ret;        
    }
	@Override
	protected boolean doReadBlock(byte[] buffer, float[] readArray, int readSize,
			int startFrame, int endFrame, int frameLeft, int bytesLen) {
		if(!WavReader.byte2f_array(frameLeft, buffer, readSize, readArray, 0)) return false;
		// True only for the block that reaches endFrame, and only when the pass extends to the
		// file's last frame.
		boolean isCurReadToEnd = (mHasEnd &&  readSize/bytesLen + startFrame == endFrame); 
		if(!processSimple(readArray,  readSize/frameLeft))
			return false;
        if(!saveProcessData(buffer, readArray, readSize, frameLeft, isCurReadToEnd, true))
            return false;
        return true;
	}
    /**
     * Copies each enabled channel out of the interleaved array, runs the native reverb on readSize
     * / mChannels frames, and writes the result back clamped to [-1, 1]. For example, with
     * mChannels 2 and mChannel1 0, readArray[0], [2] and [4] become mBufferLeft[0], [1] and [2].
     */
    protected boolean processSimple(float[] readArray, int readSize) {
        int k = 0;
        for(int i = 0; i < readSize; i += mChannels) {
            mBufferLeft[k] = readArray[mChannel1 + i];
            k++;
        }
        // With one enabled channel the native side receives null for the right buffer.
        if(mChannel2 != -1) {
             k = 0;
            for(int i = 0; i < readSize; i += mChannels) {
            	mBufferRight[k] = readArray[mChannel2 + i];
                k++;
            }
            process(mBufferLeft, mBufferRight, readSize / mChannels);
        } else {
            process(mBufferLeft, null, readSize / mChannels);
        }
        k = 0;
        for(int i = 0; i < readSize; i += mChannels) {
            readArray[mChannel1 + i] = TrapFloat(mBufferLeft[k], -1.0f, 1.0f);
            k++;
        }
        if(mChannel2 != -1) {
            k = 0;
            for(int i = 0; i < readSize; i += mChannels) {
            	readArray[mChannel2 + i] = TrapFloat(mBufferRight[k], -1.0f, 1.0f);
                k++;
            }
        }
        return true;
    }
	/**
	 * Picks the first enabled channel as mChannel1 and the last as mChannel2. It succeeds only
	 * with one or two enabled channels, so zero or three or more return false before any native
	 * handle is made.
	 */
	public boolean newSimple() {
        mChannel1 = -1;
        mChannel2 = -1;
        int xCh = 0;
        for(int i = 0; i < mChannels; i++) {
            if(mSoundFile.isChannelEnabled(i)) {
                xCh++;
                if(mChannel1 == -1)
                    mChannel1 = i;
                else
                    mChannel2 = i;
            }
        }

        if(xCh <= 2 && xCh != 0) {
            int nLen = mSoundFile.getCurBufferLen();
            if(!init(mSampleRate, mRoomSize, mDelay, mReverberance, mHfDamping,
                    mToneLow, mToneHigh, mWetGain, mDryGain, mStereoWidth, mWetOnly, mChannel2 != -1, nLen))
                return false;
            // Both scratch buffers are sized to the sound file's current buffer length, which is
            // also passed to the native init.
            mBufferLeft = new float[nLen];
            mBufferRight = new float[nLen];
            return true;
        } else {
            return false;
        }
    }
    @Override
    public boolean EndProcess(boolean finishOk) {
        // The native instance is released before the base class finishes.
        close();
        return super.EndProcess(finishOk);
    }
    @Override
    protected boolean processPass() throws IOException {
        if(!newSimple())
            return false;
        // mHasEnd marks that the selected range ends at the last frame of the file.
        mHasEnd = mEndFrame == mFrames - 1;        
        mSoundFile.setReadFloatBlockListener(processListener);
        // Reads a copy of the block list limited to the selected frames, so each block reaches the
        // listener registered above.
        if(!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame)))
            return false;
        return true;
    }

	static {
        // Loaded once when the class initializes, so the native methods below can resolve.
        System.loadLibrary("reverb");
    }
    public boolean init(double sampleRate, double roomSize, double delay, double reverberance, double hfDamping, 
    		double toneLow, double toneHigh, double wetGain, double dryGain, double stereoWidth, boolean wetOnly, 
    		boolean stereo, int bufSize){
        handle = initialaze(sampleRate, roomSize, delay, reverberance, hfDamping,
        		toneLow, toneHigh, wetGain, dryGain, stereoWidth, wetOnly, stereo, bufSize);
        return handle != 0;
    }
    public void process(float[] bufLeft, float[] bufRight, int len){
    	process(handle, bufLeft, bufRight, len);
    }
    public void close(){
    	close(handle);
    }
    private native int close(int handle);
    private native int initialaze(double sampleRate, double roomSize, double delay, double reverberance, double hfDamping, 
    		double toneLow, double toneHigh, double wetGain, double dryGain, double stereoWidth, boolean wetOnly, 
    		boolean stereo, int bufSize);
    private native int process(int handle, float[] bufLeft, float[] bufRight, int len);
}
