/*
 * Encodes a sound file's samples to Ogg Vorbis through a native encoder that writes the output
 * file itself. Initialize passes the output path, format and quality to native init and keeps the
 * returned handle. Encode registers a block listener that converts each byte block to floats and
 * hands the frames to native encode. Close releases the native state, so calls must run in the
 * order Initialize, Encode, Close.
 */
package com.ixvovio.sounds.ogg;

import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.File;
import java.io.IOException;

public class VorbisEncoder {
    /**
     * Native encoder reference from init; zero means Initialize failed, and it is passed to every
     * native call.
     */
    private int handle;
    private SoundFile mSoundFile;
    private int mStartFrame;
    private int mEndFrame;
    private boolean mSaveSelectionOnly;
    SoundFile.SoundFileProgressListener mProgressListener;

    public boolean Initialize(File outFile, int sampleRate, int channels, int quality) {
        this.handle = init(outFile.getAbsolutePath(), sampleRate, channels, quality);
        return this.handle != 0;
    }
    public void Close() {
        this.close(this.handle);
    }
    public VorbisEncoder(com.ixvovio.sounds.SoundFile mSoundFile,  int mStartFrame, int mEndFrame, boolean mSaveSelectionOnly) {
        this.mSoundFile = mSoundFile;
        this.mStartFrame = mStartFrame;
        this.mEndFrame = mEndFrame;
        this.mSaveSelectionOnly = mSaveSelectionOnly;
    }

    public void setProgressListener(SoundFile.SoundFileProgressListener listener) {
        this.mProgressListener = listener;
    }

    static {
        System.loadLibrary("ogg");
        System.loadLibrary("vorbis");
    }

    public boolean Encode() throws IOException {

        mSoundFile.setReadFloatBlockListener(new com.ixvovio.sounds.SoundFile.ReadFloatBlockListener() {
            public boolean reportReadBlock(byte[] array, float[] f_array, int numread, int startFileFrame, int totalFrames, int bitwidth, int framebytes, int framewidth) {
                if (numread == -1) return false;

                boolean result = WavReader.byte2f_array(bitwidth,array, numread, f_array, 0);
                if (result == false) return false;

                // Frames are bytes read divided by bytes per frame; no encoded bytes come back to
                // Java, since the native side writes the file.
                encode(f_array , numread/framebytes );

                return mProgressListener==null ||
                        mProgressListener.reportProgress(startFileFrame * 1.0 / totalFrames);
            }
        });

        boolean result;
        if (!mSaveSelectionOnly) result = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
        else result = mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame,mEndFrame));

        // False if a block failed to convert or the progress listener asked to stop.
        return result;
    }

    private void encode(float[] pcm_buf, int num_of_samples) {
        encode(handle, pcm_buf, num_of_samples);
    }

    private native int init(String filename , int channels, int sampleRate, int encodingquality);
    private native void encode(int vorbis_ptr , float pcm_buf[], int num_of_samples);
    private native void close(int vorbis_ptr);
}
