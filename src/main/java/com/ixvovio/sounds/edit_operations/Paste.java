/*
 * Supplies PasteBase with a WAV file to paste. prepareBuffer opens it, gets its blocks sized by
 * the sound file's maximum frame buffer, records its frame count and uses the reader as the block
 * source, so mSoundFile must already be set. closeBuffer closes the file.
 */
package com.ixvovio.sounds.edit_operations;

import android.app.Activity;

import com.ixvovio.sounds.wav.WavReader;

import java.io.File;
import java.io.IOException;

public class Paste extends PasteBase {

    private WavReader mBufferWavReader;
    private File mPasteFile;

    public Paste(Activity activity, String tempDirName, File fileToPaste) {
        super(activity, tempDirName);
        mPasteFile = fileToPaste;
    }

    protected void prepareBuffer() throws IOException {
        mBufferWavReader = new WavReader(mPasteFile);
        mBufferWavReader.Open();
        mBufferBlocks = mBufferWavReader.getAllBlocks(mSoundFile.getBlocks().getMaxFramesBufLen());
        mBufferFrames = mBufferWavReader.getFrames();
        mBufferFloatBlockReader = mBufferWavReader;
    }

    protected void closeBuffer() throws IOException {
        mBufferWavReader.CloseFile();
    }

}
