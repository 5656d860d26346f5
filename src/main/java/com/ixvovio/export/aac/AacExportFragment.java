/*
 * Export options for AAC: a quality value, stored in default shared preferences under
 * "ExportAacQuality", is shown on a seekbar and then passed to a background AacEncodeTask. The
 * value moves from preferences to the fragment arguments in newInstance, then into mQuality in
 * onCreate, then onto the seekbar in onCreateView. saveDataFromWindow reads it back and persists
 * it, and must run before execute for the user's edit to reach the encoder. The fragment accepts
 * any channel count and sample rate and offers no sample rate list.
 */
package com.ixvovio.export.aac;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvovio.R;
import com.ixvovio.export.ExportFragment;
import com.ixvovio.export.IExportFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.SeekbarWithMinMaxText;

import java.io.File;

public class AacExportFragment extends ExportFragment {

	private int mQuality;
	public static IExportFactory getFactory(){
		// The factory lets callers get the extension list and build fragments on demand without
		// creating a fragment first.
		return new IExportFactory() {
			@Override
			public ExportFragment create(Activity activity) {
				return AacExportFragment.newInstance(activity);
			}

			@Override
			public String[] getSupportedExtensions() {
				return new String[] {"aac"};
			}
		};
	}


	@Override
	public String[] getSupportedExtensions() {
		return new String[] {"aac"};
	}   
 
	@Override
	public int[] getValidSampleRates() {
		// An empty array means this format supplies no sample rates to choose from.
		return new int[0];
	}

	private SeekbarWithMinMaxText sbAacQuality;

	public static AacExportFragment newInstance(Activity activity){
		
		// The last saved quality, or 5 when nothing has been stored yet.
		int quality = PreferenceManager.getDefaultSharedPreferences(activity).getInt("ExportAacQuality", 5);

		AacExportFragment frag = new AacExportFragment();


		Bundle args = new Bundle();

		args.putInt("mQuality", quality);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle); 

		bundle.putInt("mQuality", mQuality);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);                
		// Saved state takes precedence so a recreated fragment keeps the unsaved seekbar value
		// rather than the stored preference.
		if (savedInstanceState != null) {
			mQuality = savedInstanceState.getInt("mQuality");
		} else if (getArguments() != null) {
			mQuality = getArguments().getInt("mQuality");
		}
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState)
	{
		View aacOptions = inflater.inflate(R.layout.aac_export_fragment,null);

		sbAacQuality  = (SeekbarWithMinMaxText) aacOptions.findViewById(R.id.sbExportAac_Quality);        
		// The seekbar covers 10 to 500 in steps of 10.
		sbAacQuality.setMinimumValue(10);
		sbAacQuality.setMaximumValue(500);
		sbAacQuality.setStep(10);

		// Must follow the seekbar lookup; transferDataToWindow dereferences sbAacQuality.
		transferDataToWindow();

		return aacOptions;
	}


	@Override
	public void saveDataFromWindow(Activity activity){
		// The seekbar's double is truncated to an int, and apply() writes the preference
		// asynchronously.
		mQuality = (int) sbAacQuality.getDoubleValue();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("ExportAacQuality", mQuality);
		editor.apply();
	}

	public void transferDataToWindow(){
		sbAacQuality.setDoubleValue(mQuality);
	}

	@Override
	public boolean checkChannels(int channels) {
		return true;
	}

	@Override
	public boolean checkSampleRate(int newSampleRate) {
		return true;
	}

	@Override
	public int getMaxChannels() {
		return 0;
	}


	@Override
	public void execute(Activity activity,  SoundFile mSoundFile, File mOutFile,
			int mStartFrame, int mEndFrame, boolean mSaveSelectionOnly) {
		// The encode task gets a copy of mQuality at this point, so later seekbar changes do not
		// affect a running save.
		AacEncodeTask encodeInBackGround  = new AacEncodeTask(activity, mSoundFile, mOutFile,mQuality,true,0,mStartFrame,mEndFrame,mSaveSelectionOnly);
		// The listener inherited from ExportFragment is forwarded so the caller learns when saving
		// ends.
		encodeInBackGround.setSaveEndedListener(saveEndedListener);	
		encodeInBackGround.execute();
		
	}

}
