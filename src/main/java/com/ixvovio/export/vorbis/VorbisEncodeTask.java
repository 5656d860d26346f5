/*
 * Encodes a frame range of a sound file to Ogg Vorbis on a background thread with a single quality
 * setting. The encoder is built, given a progress callback, initialized with the output file, run
 * and then closed. The task always returns null, so outcomes are reported through the inherited
 * errorCode field.
 */
package com.ixvovio.export.vorbis;

import android.app.Activity;

import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.ogg.VorbisEncoder;

import java.io.File;
import java.io.IOException;

public class VorbisEncodeTask extends EncodeTask {
    private VorbisEncoder mVorbisEncoder;
    private int mQuality;

    public VorbisEncodeTask(Activity context, SoundFile soundFile, File outFile, int quality, int startFrame, int endFrame, boolean convertMono) {
        super(context, soundFile, outFile, startFrame, endFrame, convertMono);
        mQuality = quality;

        // Marks the output file as the encoded result in the base task field before encoding
        // starts.
        mEncodedFile = outFile;
    }


    @Override
    protected Void doInBackground(Void... voids) {
        // Unlike the MP3 path, the output file is passed to Initialize rather than to the
        // constructor.
        mVorbisEncoder = new VorbisEncoder(mSoundFile, mStartFrame, mEndFrame, mSaveSelectionOnly);

        // Progress goes to the UI thread through publishProgress, and the inherited mKeepGoing
        // flag is returned to the encoder on each report.
        mVorbisEncoder.setProgressListener(new SoundFile.SoundFileProgressListener() {
            public boolean reportProgress(double fractionComplete) {
                // update the progress bar - onProgressUpdate handles this in the UI
                // thread
                publishProgress(fractionComplete);

                return mKeepGoing;
            }
        });

        if (!mVorbisEncoder.Initialize(mOutFile, mChannels, mSoundFile.getSampleRate(), mQuality)) {
            errorCode = SaveErrorType.ErrorInitialization;
            return null;
        }

        try {
            // Close runs on both failure paths and after success; a false result gives ErrorEncode
            // and an IOException gives ExceptionEncode.
            if(!mVorbisEncoder.Encode()){
                errorCode = SaveErrorType.ErrorEncode;
                mVorbisEncoder.Close();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = SaveErrorType.ExceptionEncode;
            mVorbisEncoder.Close();
            return null;
        }
        mVorbisEncoder.Close();

        return null;
    }
}
