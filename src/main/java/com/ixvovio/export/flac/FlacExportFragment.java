/*
 * FLAC export options: a compression level from 0 to 8, chosen on a spinner and stored in default
 * shared preferences under "ExportFlacLevel", is passed to a FlacEncodeTask. newInstance moves the
 * stored level into the fragment arguments, onCreate into mLevel, and onCreateView onto the
 * spinner through a search of mLavels. saveDataFromWindow maps the spinner position back through
 * mLavels and persists it; it must run before execute. The channel and sample rate checks allow up
 * to 8 channels and rates up to 655350, matching getMaxChannels and the filter in
 * getValidSampleRates.
 */
package com.ixvovio.export.flac;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ixvovio.R;
import com.ixvovio.export.ExportFragment;
import com.ixvovio.export.IExportFactory;
import com.ixvovio.sounds.SampleRate;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FlacExportFragment extends ExportFragment {


	/**
	 * Spinner position i stands for level mLavels[i]. The titles in R.array.exportflac_level_array
	 * are assumed to follow the same order.
	 */
	static int[] mLavels = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	private int mLevel; 
	public static IExportFactory getFactory(){
		return new IExportFactory() {
			@Override
			public ExportFragment create(Activity activity) {
				return FlacExportFragment.newInstance(activity);
			}

			@Override
			public String[] getSupportedExtensions() {
				return new String[] {"flac"};
			}
		};
	}

	@Override
	public String[] getSupportedExtensions() {
		return new String[] {"flac"};
	}

	@Override
	public int[] getValidSampleRates() {
		// Keeps the global valid rates that pass the same limit as checkSampleRate, preserving
		// their order, and converts them with the inherited convertIntegers.
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < SampleRate.validSampleRates.length; i++) {
			int sampleRate = SampleRate.validSampleRates[i];
			if (sampleRate <= 655350) {
				list.add(sampleRate);
			}
		}
		return convertIntegers(list);
	}
 
	private Spinner spFlacLevel;

	public static FlacExportFragment newInstance(Activity activity){
		FlacExportFragment frag = new FlacExportFragment();    	

		// The last saved level, or 5 when none has been stored yet.
		int level = PreferenceManager.getDefaultSharedPreferences(activity).getInt("ExportFlacLevel", 5);

		Bundle args = new Bundle();
		args.putInt("mLevel", level);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		bundle.putInt("mLevel", mLevel);
	} 

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);                
		// Saved state takes precedence over the arguments so a recreated fragment keeps its
		// current level.
		if (savedInstanceState != null) {
			mLevel = savedInstanceState.getInt("mLevel");			
		} else if (getArguments() != null) {
			mLevel = getArguments().getInt("mLevel");			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View flacOptions = inflater.inflate(R.layout.flac_export_fragment,null);

		spFlacLevel = (Spinner) flacOptions.findViewById(R.id.spExportFlac_Level);
		// Spinner labels come from a string array resource; only their positions matter to the
		// level mapping.
		String[] titles = getResources().getStringArray(R.array.exportflac_level_array);
		ArrayList<String> collection = new ArrayList<String>();
		Collections.addAll(collection,titles);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, collection);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
		spFlacLevel.setAdapter(dataAdapter);

		// Runs after the adapter is set, so the selection refers to an existing item.
		transferDataToWindow(); 
		return flacOptions;    
	}

	@Override
	public void saveDataFromWindow(Activity activity){
		// For an ArrayAdapter the item id equals its position, so this indexes mLavels by spinner
		// position. For example, position 5 gives level 5.
		mLevel = mLavels[(int)spFlacLevel.getSelectedItemId()];

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("ExportFlacLevel", mLevel);
		editor.apply();

	}

	private void transferDataToWindow(){
		spFlacLevel.setSelection(getItemPos(mLavels, mLevel));
	}

	/**
	 * Returns the first index whose value equals item, or -1 when the level is not in the table.
	 */
	private int getItemPos(int[] level,int item){
		int i = 0;
		for(int l : level){
			if(l == item){
				return i;
			}
			i++;
		}
		return -1;
	} 

	@Override
	public boolean checkChannels(int channels) {
		// Accepts 1 to 8 channels, which agrees with getMaxChannels.
		return channels <= 8;
	}

	@Override
	public boolean checkSampleRate(int newSampleRate) { 
		return newSampleRate <= 655350;
	}

	@Override
	public int getMaxChannels() {
		return 8;
	}


	@Override
	public void execute(Activity activity, SoundFile mSoundFile, File mOutFile,
			int mStartFrame, int mEndFrame, boolean mSaveSelectionOnly) {

		// The encode task gets mLevel as it stands now, after saveDataFromWindow has run.
		FlacEncodeTask encodeInBackGround  = new FlacEncodeTask(activity, mSoundFile,
				mOutFile,mLevel,mStartFrame,mEndFrame,mSaveSelectionOnly);

		encodeInBackGround.setSaveEndedListener(saveEndedListener);
		encodeInBackGround.execute(); 
		
	}
}
