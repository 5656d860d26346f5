/*
 * Encodes a chosen frame range of a sound file to MP3 on a background thread, using MP3Encoder set
 * up with the mode, quality, routine and bitrate picked in the export fragment. The encoder is
 * built, given a progress callback, initialized, run and then cleaned up, in that order. The task
 * always returns null, so outcomes are reported only through the inherited errorCode field.
 */
package com.ixvovio.export.mp3;

import android.app.Activity;

import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.mp3.MP3Encoder;

import java.io.File;
import java.io.IOException;

public class MP3EncodeTask extends EncodeTask {
    private MP3Encoder mLameEncoder;
    private int mMode;
    private int mQuality;
    private int mRoutine;
    private int mBitrate;

    public MP3EncodeTask(Activity context, SoundFile soundFile, File outFile, int mode, int quality, int routine, int bitrate, int startFrame, int endFrame, boolean convertMono) {
        super(context, soundFile, outFile, startFrame, endFrame, convertMono);

        mMode = mode;
        mQuality = quality;
        mRoutine = routine;
        mBitrate = bitrate;

        // Records the output file as the encoded result in the base task field before any encoding
        // has run.
        mEncodedFile = outFile;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        // The encoder is built here rather than in the constructor, so its work happens on the
        // background thread; unlike the Vorbis path, it gets the output file at construction.
        mLameEncoder = new MP3Encoder(mSoundFile, mOutFile, mStartFrame, mEndFrame, mSaveSelectionOnly);

        // Each progress report is forwarded to the UI thread through publishProgress, and the
        // inherited mKeepGoing flag is handed back to the encoder as the callback's result.
        mLameEncoder.setProgressListener(new SoundFile.SoundFileProgressListener() {
            public boolean reportProgress(double fractionComplete) {
                // update the progress bar - onProgressUpdate handles this in the UI
                // thread
                publishProgress(fractionComplete);

                return mKeepGoing;
            }
        });

        if (!mLameEncoder.Initialize(mSoundFile.getSampleRate(), mChannels, mMode, mQuality, mRoutine, mBitrate)) {
            errorCode = SaveErrorType.ErrorInitialization;
            return null;
        }

        try {
            // A false result maps to ErrorEncode and an IOException to ExceptionEncode; Cleanup
            // runs on both failure paths and after success.
            if(!mLameEncoder.Encode()){
                errorCode = SaveErrorType.ErrorEncode;
                mLameEncoder.Cleanup();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = SaveErrorType.ExceptionEncode;
            mLameEncoder.Cleanup();
            return null;
        }
        mLameEncoder.Cleanup();

        return null;
    }
}
