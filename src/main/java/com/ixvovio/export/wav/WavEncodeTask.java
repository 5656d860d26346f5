/*
 * Exports the sound, or only its selected frame range, as a WAV file on a background thread.
 * doInBackground opens a WavWriter, then registers a block listener that appends each raw byte
 * block read from the SoundFile to it. Progress and the mKeepGoing flag pass through both
 * listeners, so clearing the flag stops the read. Failures set errorCode instead of throwing, and
 * the writer is closed in every outcome.
 */
package com.ixvovio.export.wav;

import android.app.Activity;

import com.ixvovio.export.EncodeTask;
import com.ixvovio.export.SaveErrorType;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

public class WavEncodeTask  extends EncodeTask {
    public WavEncodeTask(Activity activity, SoundFile soundFile, File encodedFile, int startFrame, int endFrame, boolean saveSelectionOnly)
    {
        super(activity,soundFile, encodedFile, startFrame, endFrame, saveSelectionOnly);
        this.mEncodedFile = encodedFile;
    }
    /**
     * WAV output never carries metadata.
     */
    protected boolean isSaveMetadataAllowed()
    {
        return false;
    }

    protected Void doInBackground(Void... params) {

        mSoundFile.setProgressListener(new SoundFile.SoundFileProgressListener()
        {
            @Override
            public boolean reportProgress(double fractionComplete)
            {
                publishProgress((double)(fractionComplete));
                // Returning mKeepGoing lets a cancel stop the read loop.
                return mKeepGoing;
            }});
        // The header uses the source's own sample rate and bit depth, so the byte blocks can be
        // copied without conversion.
        WavWriter wavWriter=new WavWriter(mOutFile,mSoundFile.getSampleRate(),mChannels,mSoundFile.getBitDepth());
        try {
            wavWriter.createWaveFile();
        } catch (IOException e) {
            e.printStackTrace();
            errorCode=SaveErrorType.ExceptionIO;
            // If the file cannot be created, no listener is set and nothing is read.
            return null;
        }
        mSoundFile.setReadFloatBlockListener(new SoundFile.ReadFloatBlockListener() {
            @Override
            public boolean reportReadBlock(byte[] bytesBlock,float[] floatBlock,int blockSize,int lengthFrames,int totalFrames,int startFrame,int endFrame,int actualStartFrame) {
                // A block size of -1 ends reading without writing anything.
                if (blockSize==-1) return false;
                try {
                    wavWriter.write(bytesBlock,0,blockSize);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                // Progress is the share of frames read, e.g. 22050 of 44100 frames gives 0.5.
                publishProgress(((double)lengthFrames*1)/totalFrames);
                if (!mKeepGoing) return false;
                return true;
            }
        });
        try {
            if (!mSaveSelectionOnly){
                if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks()))errorCode=SaveErrorType.ErrorEncodeIO;
            }
            else {
                // Only the blocks between mStartFrame and mEndFrame are copied and read.
                if (!mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame,mEndFrame)))errorCode=SaveErrorType.ErrorEncodeIO;
            }
        } catch (IOException e) {
            errorCode=SaveErrorType.ErrorEncodeIO;
        } finally {
            // The file is closed whether the read succeeded, failed or threw.
            try {
                wavWriter.closeWaveFile();
            } catch (IOException e) {
                errorCode=SaveErrorType.ErrorEncodeIO;
            }
        }
        return null;
    }



}
