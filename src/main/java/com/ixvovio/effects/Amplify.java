/*
 * Amplify finds the loudest sample in the selection and applies a gain factor to the audio. Init
 * scans the selected range's gain data for the largest absolute value, stores it as a fraction of
 * full scale in peak, and resets ratio to 1. The dialog then sets ratio. processSimpleMono
 * multiplies one interleaved channel by ratio and clamps each result to [-1, 1].
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import com.ixvovio.R;

public class Amplify extends EffectSimpleMono {
	/**
	 * Largest absolute gain in the selection divided by 32768, so a value of 16384 gives 0.5.
	 */
	protected double peak;
	/**
	 * Linear gain factor, where 1.0 leaves samples unchanged.
	 */
	protected double ratio;

	public Amplify(Activity parentActivity, String fileName) {
		super(parentActivity, fileName);
	}
	@Override
	public DialogFragment getDialog() {
		return AplifyDialog.newInstance(this);
	}
	@Override
	public String GetEffectDescription() {
		// Reported in dB as 20*log10(ratio), so a ratio of 2 prints about 6.0.
		return String.format(
			mParentActivity.getResources(). getString(R.string.effect_amplify_description),
			                GetEffectName(), 	(float) (20 * Math.log10(ratio)));
	}
	@Override
	public String GetEffectName() {
		return mParentActivity.getResources(). getString(R.string.effect_amplify_name);
	}
	@Override
	public String GetEnglishName() {
		return mParentActivity.getResources(). getString(R.string.effect_amplify_name_eng);
	}
	@Override
	public String GetEffectMenuName() {
		return mParentActivity.getResources(). getString(R.string.effect_amplify_menu_name);
	}
	@Override
	public String GetProcessName() {
		return mParentActivity.getResources(). getString(R.string.effect_amplify_process);
	}
	@Override
	protected boolean processSimpleMono(float[] arr, int nSamples, int offset)
	{
		int cnt = offset;
		// Stepping by mChannels from offset touches only one channel's interleaved samples; with
		// stereo audio and offset 1 it visits indices 1, 3, 5, and so on.
		while(cnt < nSamples){
			arr[cnt] = Effect.TrapFloat((float) (arr[cnt] * ratio), -1.0f, 1.0f);
			cnt +=mChannels;
		}
		return true;
	}

	@Override
	public boolean Init() {
		int nChannels = mSoundFile.getChannels();
		int nStart = mSoundFile.fileFrameToScreenFrame(mStartFrame) * nChannels;
		// nEnd is inclusive: it is the last index before the screen frame that follows mEndFrame,
		// scaled by the channel count.
		int nEnd = (mSoundFile.fileFrameToScreenFrame(mEndFrame + 1) - 1) * nChannels;

		short max = 0;

		// Draw mode 0 keeps a single gain array; any other mode keeps separate min and max arrays,
		// and both are checked.
		if (mSoundFile.getDrawMode() == 0) {
		short[] arr = mSoundFile.getGains();
		while (nStart <= nEnd) {
			int cur = Math.abs(arr[nStart++]);

			if (max < cur)
				max = (short) cur;
			}
		} else {
			short[] minGains = mSoundFile.getMinGains();
			short[] maxGains = mSoundFile.getMaxGains();
			while (nStart <= nEnd) {
				int cur = Math.abs(minGains[nStart]);
				if (max <  cur)
					max = (short) cur;
				cur = Math.abs(maxGains[nStart]);
				if (max <  cur)
					max = (short) cur;
				nStart++;
			}
		}
		peak = max / 32768.0f;
		ratio = 1.0;
		return true;
	}
}
