/*
 * Background step of AAC export. It builds a FaacEncoder for the frame range, forwards the
 * encoder's progress, and leaves any failure in errorCode for the base task.
 */
package com.ixvovio.export.aac;

import android.app.Activity;

import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.aac.FaacEncoder;

import java.io.File;
import java.io.IOException;

public class AacEncodeTask extends EncodeTask {

	private FaacEncoder mFaacEncoder;
	private int mQuality;
	private boolean mIsADTS;
	private int mFreqCut;

	public AacEncodeTask(Activity currentActivity, SoundFile soundFile, File outFile,
			int quality, boolean isADTS, int freqCut, int startFrame, int endFrame,
			boolean saveSelectionOnly) {
		super(currentActivity, soundFile, outFile, startFrame, endFrame, saveSelectionOnly);

		mQuality = quality;
		mIsADTS = isADTS;
		mFreqCut = freqCut;

		// The encoded result is the output file itself.
		mEncodedFile = outFile;
	}

	@Override
	protected Void doInBackground(Void... params) {

		mFaacEncoder = new FaacEncoder(mSoundFile, mOutFile, mStartFrame, mEndFrame, mSaveSelectionOnly);
		mFaacEncoder.setProgressListener(new SoundFile.SoundFileProgressListener() {
			@Override
			public boolean reportProgress(double fractionComplete) {
				publishProgress(fractionComplete);
				// The encoder gets mKeepGoing back from each report, so clearing it asks the
				// encoder to stop.
				return mKeepGoing;
			}
		});

		// mChannels comes from the base task; a failed Initialize ends the task with
		// ErrorInitialization and nothing to close.
		if (!mFaacEncoder.Initialize(mSoundFile.getSampleRate(), mChannels, mQuality, mIsADTS, mFreqCut)) {
			errorCode = SaveErrorType.ErrorInitialization;
			return null;
		}

		// After a good initialization, Close runs on every path.
		try {
			if (!mFaacEncoder.Encode()) {
				errorCode = SaveErrorType.ErrorEncode;
			}
		} catch (IOException e) {
			// An IOException gives ExceptionEncode, while a false return from Encode gives
			// ErrorEncode.
			e.printStackTrace();
			errorCode = SaveErrorType.ExceptionEncode;
		}

		mFaacEncoder.Close();
		return null;
	}
}
