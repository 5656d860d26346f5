/*
 * Encodes a sound file, or only a frame range when mSaveSelectionOnly is set, to FLAC on the
 * task's background thread. Encoder progress is forwarded through publishProgress. The encoder's
 * listener returns mKeepGoing, so clearing that flag tells the encoder to stop. The outcome is
 * reported only through errorCode, which stays untouched on success. The task always returns null.
 */
package com.ixvovio.export.flac;

import android.app.Activity;

import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.flac.FlacEncoder;

import java.io.File;
import java.io.IOException;

public class FlacEncodeTask extends EncodeTask{

	private FlacEncoder mFlacEncoder;
	private int mLevel;
	
	public FlacEncodeTask(Activity currentActivity,
			SoundFile mSoundFile, File mOutFile,	
			int level,int startFrame, int endFrame,
			boolean mSaveSelectionOnly
			) {
		super(currentActivity, mSoundFile, mOutFile, startFrame, endFrame, mSaveSelectionOnly);
		
		this.mLevel = level;		
		
		// The output path is also recorded as the encoded file.
		this.mEncodedFile = mOutFile;		
	}
 
	@Override
	protected Void doInBackground(Void... params) {

		mFlacEncoder = new FlacEncoder(mSoundFile,mOutFile,mStartFrame,mEndFrame,mSaveSelectionOnly,mChannels);
		mFlacEncoder.setProgressListener(new SoundFile.SoundFileProgressListener() {
			@Override
			public boolean reportProgress(double fractionComplete) {
				publishProgress(fractionComplete);
				return mKeepGoing;
			}
		});

		// A failed initialization with the compression level sets ErrorInitialization and returns
		// before encoding starts.
		if(!mFlacEncoder.Initialize(mLevel)){
			errorCode = SaveErrorType.ErrorInitialization;
			return null;
		}

		try{
			// A false result and an IOException map to different error codes; both close the
			// encoder before returning.
			if (!mFlacEncoder.Encode()) {
				errorCode = SaveErrorType.ErrorEncode;
				mFlacEncoder.Close();
				return null;
			} 
		}catch(IOException e){
			e.printStackTrace();
			errorCode = SaveErrorType.ExceptionEncode;
			mFlacEncoder.Close();
			return null;
		}

		mFlacEncoder.Close();
		return null;
	}	
}
