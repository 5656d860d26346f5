/*
 * Encodes a sound file's samples to MP3 through a native encoder and writes the result to an
 * output file. Initialize creates the native encoder and stores its handle and channel count.
 * Encode then registers a block listener on the sound file and reads either all blocks or a copied
 * frame range. The listener converts each byte block to floats, encodes it and writes the bytes
 * through a buffered stream, and Encode finally flushes the encoder's remaining output. Cleanup
 * closes the stream and the native encoder, so calls must run in the order Initialize, Encode,
 * Cleanup.
 */
package com.ixvovio.sounds.mp3;

import android.util.Log;

import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP3Encoder {
    /**
     * Native encoder reference returned by initializeEncoder; zero means initialization failed,
     * and it is passed to every native call.
     */
    private int handle;
    private SoundFile mSoundFile;
    private int mStartFrame;
    private int mEndFrame;
    private boolean mSaveSelectionOnly;
    private File mOutFile;
    private byte[] mMp3Buf;
    private int mCurBufLength;
    private BufferedOutputStream mOutStream;
    SoundFile.SoundFileProgressListener mProgressListener;
    /**
     * Set in Encode from mChannels, so Initialize must run first; handed to native encode as an
     * int flag, 1 for one channel and 0 otherwise.
     */
    private int isMono;
    private int mChannels;


    public MP3Encoder() {
    }

    public MP3Encoder(com.ixvovio.sounds.SoundFile soundFile, File mOutFile,
                      int mStartFrame, int mEndFrame, boolean mSaveSelectionOnly) {
        this.mSoundFile = soundFile;
        this.mOutFile = mOutFile;
        this.mStartFrame = mStartFrame;
        this.mEndFrame = mEndFrame;
        this.mSaveSelectionOnly = mSaveSelectionOnly;
    }

    public void setProgressListener(SoundFile.SoundFileProgressListener listener) {
        this.mProgressListener = listener;
    }

    public boolean Encode() throws IOException {

        isMono=0;
        if (mChannels==1) isMono=1;

        mSoundFile.setReadFloatBlockListener(new com.ixvovio.sounds.SoundFile.ReadFloatBlockListener() {
            public boolean reportReadBlock(byte[] array, float[] f_array, int numread, int startFileFrame, int totalFrames, int bitwidth, int framebytes, int framewidth) {
                if (numread == -1) return false;

                boolean result = WavReader.byte2f_array(bitwidth, array, numread, f_array, 0);
                if (result == false) return false;

                Log.i("MP3Encoder","reportReadBlock: readCount = "+numread + " framebytes = "+framebytes + " bytewidth = "+ bitwidth );

                // numread counts bytes, so dividing by framebytes gives frames: 4096 bytes with
                // 4-byte frames encodes 1024 frames.
                int count = encode(f_array , numread/framebytes , mMp3Buf , mCurBufLength);
                try {
                    mOutStream.write(mMp3Buf , 0 , count);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                // Progress is the block's start frame over total frames, so 22050 of 44100 reports
                // 0.5; a false from the listener stops the read and Encode then returns false.
                return mProgressListener==null ||
                        mProgressListener.reportProgress(startFileFrame * 1.0 / totalFrames);
            }
        });

        // Sizes the output buffer at 1.25 times the read buffer plus 7200 bytes, so an 8192 buffer
        // gives 17440. The listener writes into this buffer, so it must be allocated before the
        // read below starts.
        mCurBufLength = (int)(1.25*mSoundFile.getCurBufferLen() + 7200);
        mOutStream = new BufferedOutputStream(new FileOutputStream(mOutFile) ,
                mCurBufLength);
        mMp3Buf = new byte[mCurBufLength];

        boolean result;
        if (!mSaveSelectionOnly) result = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
        else result = mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame,mEndFrame));

         if (result == false) return false;

         // Flushes the encoder's last buffered frames; this only runs when the whole read
         // succeeded.
         int count = flushEncoder(mMp3Buf , mMp3Buf.length);
        mOutStream.write(mMp3Buf , 0, count);
        mOutStream.flush();

        return true;
}
    public void Cleanup() {
        try {
            if (mOutStream!=null) mOutStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The null check lets Cleanup run even if Encode never opened the stream.
        closeEncoder();
    }
    static {
        // Loads the native library once when the class loads, before any native method can be
        // called.
        System.loadLibrary("lame");
    }
    public boolean Initialize(int sampleRate, int channels, int Mode , int vbr_mode , int q , int bitrate ) {

        Log.i("MP3Encoder","Initialize: numChannels = "+ channels);

        mChannels=channels;
        handle = initializeEncoder(sampleRate, channels, Mode , vbr_mode , q , bitrate);
        return handle!=0;
    }
    public int encode(float[] pcm_buf, int num_of_samples, byte[] mp3buf, int mp3buf_size) {
        return this.encode(handle,pcm_buf,num_of_samples,mp3buf,mp3buf_size,isMono);
    }
    public int encodeShort(short[] left_channel, short[] right_channel, int num_of_samples, byte[] mp3buf, int mp3buf_size) {
        return encodeShort(handle , left_channel, right_channel, num_of_samples, mp3buf, mp3buf_size) ;
    }
    public int flushEncoder(byte[] mp3buf, int mp3buf_size) {
        return this.flushEncoder(handle,mp3buf,mp3buf_size);
    }
    public int closeEncoder() {
        return this.closeEncoder(handle);
    }

    private native int initializeEncoder(int sampleRate ,int channels, int Mode , int vbr_mode , int q , int bitrate );
    private native int encode(int lame_ptr , float pcm_buf[], int num_of_samples, byte[] mp3buf,int mp3buf_size , int isMono);
    private native int encodeShort(int lame_ptr , short[] left_channel, short[] right_channel, int num_of_samples, byte[] mp3buf, int mp3buf_size) ;
    private native int flushEncoder(int lame_ptr, byte[] mp3buf, int mp3buf_size);
    private native int closeEncoder(int lame_ptr);

}
