/*
 * Handles WavPack files by decoding them into a temporary WAV and then loading that WAV like any
 * other. The factory reads format details through WavPackDecoder. Compute calls DecodeFile, which
 * streams decoded bytes through WavWriter into a uniquely named file in mTempDir, then points
 * mInputFile at that file and runs the inherited loading steps.
 */
package com.ixvovio.sounds.wv;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

public class WavPackSoundFile extends SoundFile {

    private static String[] extentions = {"wv"};
    /**
     * Path of the decoded WAV; it is set only by DecodeFile once the decoder opens, and Compute
     * reads it.
     */
    private String mWavFile;

    // Factory for WavPack sound files
    static public ISoundFactory getFactory() {
        return new ISoundFactory() {

            @Override
            public SoundFile create() {
                return new WavPackSoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return getFiletype();
            }

            @Override
            public boolean FillFileListEntry(FileListEntry entry) {
                // Returns false for a missing file or one the decoder cannot open. Otherwise it
                // copies frames, rate, channels and bit depth, derives the duration in
                // milliseconds, and closes the decoder.
                if (!entry.getFile().exists())
                    return false;
                WavPackDecoder mDecoder = new WavPackDecoder();
                if (!mDecoder.open(entry.getFile())) {
                    return false;
                }
                entry.setFrames(mDecoder.getAudioFormat().getFrames());

                entry.setSampleRate(mDecoder.getAudioFormat().getSampleRate());
                entry.setChannels(mDecoder.getAudioFormat().getChannels());
                entry.setBitDepth(mDecoder.getAudioFormat().getBitdepth());
                entry.setDuration((long) (1000.0 * entry.getFrames() / entry.getSampleRate()));
                mDecoder.close();
                return true;
            }

            @Override
            public FileListEntry GetFileListEntry(String filename) {
                FileListEntry entry = new FileListEntry(filename);
                if (FillFileListEntry(entry)) {
                    return entry;
                }else {
                    return null;
                }
            }
        };
    }

    public static String[] getFiletype(){
        return extentions;
    }

    @Override
    protected boolean Compute() throws IOException {
        if(!DecodeFile()) {
            return false;
        }
        // Must follow a successful DecodeFile; from here on the sound is read from the decoded
        // WAV, not the .wv input.
        mInputFile = new File(mWavFile);
        OpenFile();
        initAllData();
        UpdateDrawData();
        return true;
    }

    public boolean DecodeFile() throws IOException {
        WavPackDecoder mDecoder = new WavPackDecoder();
        if (mDecoder.open(mInputFile)) {
            mWavFile = Helper.getUniqueName("doninn", "wav", mTempDir);
            AudioFormat format = mDecoder.getAudioFormat();
            WavWriter mWriter = new WavWriter(mWavFile, format.getSampleRate(), format.getChannels(), format.getBitdepth());
            // If the output cannot be created, the decoder is closed before the exception
            // propagates.
            try { mWriter.createWaveFile(); } catch (IOException e) { mDecoder.close(); throw e; }
            int size = 64 * 1024;
            byte buffer[] = new byte[size];
            long elapsed;
            long startTime = System.currentTimeMillis();
            // Each outer pass decodes one buffer. The inner loop breaks to decode again, or falls
            // through to finish when decode returns a negative count or the listener returns
            // false.
            while (true) {
                int p = 0;
                while (true) {
                    int n = mDecoder.decode(buffer);
                    if (n >= 0) {
                        n -= p;
                        if (n < 0) {
                            p = -n;
                            continue;
                        }
                        // Stop decoding when the listener cancels
                        if (mProgressListener == null || mProgressListener.reportProgress(mDecoder.get_progress())) {
                            try {
                                // On this path p is 0, so bytes 0 to n-1 of the decoded buffer are
                                // written. On failure the decoder is closed and the partial WAV
                                // still gets its header before the exception is rethrown.
                                mWriter.write(buffer, p, n);
                            } catch (IOException e) {
                                mDecoder.close();
                                mWriter.closeWaveFile();
                                throw e;
                            }
                            break;
                        }
                    }
                    // Both end of stream and cancellation arrive here, so a cancelled decode also
                    // returns true and Compute goes on with the audio written so far.
                    mDecoder.close();
                    mWriter.closeWaveFile();
                    elapsed = System.currentTimeMillis() - startTime;
                    Log.d("wavpack", "time to decode: " + elapsed);
                    return true;
                }
            }
        }
        return false;
    }

}
