/*
 * Encodes a SoundFile's audio to AAC through a native faac library and writes the encoded bytes to
 * a file. Initialize opens a native encoder handle that every later native call takes, so it must
 * run before Encode, and Close releases it. Encode registers a block listener on the sound file,
 * then asks the sound file to read either all blocks or only the selected frame range. Each block
 * arrives in the listener, is converted to 16-bit samples if needed, is encoded into a shared
 * output buffer and is written out. After reading ends, the encoder is flushed until it yields no
 * more bytes.
 */
package com.ixvovio.sounds.aac;

import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FaacEncoder {
    public FaacEncoder(SoundFile soundFile, File outFile, int startFrame,
                        int endFrame, boolean saveSelectionOnly) {
        mSoundFile = soundFile;
        mOutFile = outFile;
        mStartFrame = startFrame;
        mEndFrame = endFrame;
        mSaveSelectionOnly = saveSelectionOnly;
    }
    final String LOG_TAG = "faac-enc";
    private SoundFile mSoundFile;
    private File mOutFile;
    private int mStartFrame;
    private int mEndFrame;
    private boolean mSaveSelectionOnly;
    static {
        System.loadLibrary("faac");
    }
    /**
     * Returns a native handle, and Initialize treats 0 as failure. The three ints receive sample
     * rate, channel count and bit rate, in that order.
     */
    private native int init(int paramInt1, int paramInt2, int paramInt3,  boolean isADTS, int freqCut);

    private native void close(int handle);

    private native int encode(int handle, byte[] bufferFrom, int num_samples, byte[] bufferTo);

    private native int flush(int handle, byte[] bufferTo, int num_bytes);

    private native int maxBytesOutput(int handle);

    private native int getBufferSize(int handle, int inputSamples);

    private static final int OUTPUT_STREAM_BUFFER = 16384;
    BufferedOutputStream mOutStream;
    SoundFile.SoundFileProgressListener mProgressListener;
    /**
     * Holds the encoded output of one block. It is sized in Encode from the handle and reused by
     * every listener call.
     */
    private byte[] mByteBuffer;

    public void setProgressListener(SoundFile.SoundFileProgressListener listener) {
        mProgressListener = listener;
    }

    public boolean Encode() throws IOException {
        mSoundFile.setReadFloatBlockListener(new SoundFile.ReadFloatBlockListener() {
            @Override
            public boolean reportReadBlock(byte[] buffer, float[] bufferFloat, int startWidth, int done, int total,
                                           int bufferLen, int numChannels, int sampleRate) {
                // A width of -1 ends reading, because the listener returns false.
                if (startWidth == -1) {
                    return false;
                }
                // Here bufferLen is bytes per sample: 4096 bytes at 4 bytes per sample gives 1024
                // samples, which the conversion below repacks into a new 2048-byte buffer.
                int samples = startWidth / bufferLen;
                if (bufferLen != 2) {
                    // the native encoder reads 16-bit samples: convert other widths first
                    WavReader.byte2f_array(bufferLen, buffer, startWidth, bufferFloat, 0);
                    buffer = new byte[samples * 2];
                    WavReader.f2byte_array(2, bufferFloat, samples, buffer, 0);
                }
                // Only the first bytesCount bytes of the shared output buffer belong to this
                // block.
                int bytesCount = encode(buffer, samples, mByteBuffer);
                try {
                    mOutStream.write(mByteBuffer, 0, bytesCount);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                // Пора сообщить о прогрессе кодирования
                if (mProgressListener == null || mProgressListener.reportProgress(done * 1.0 / total))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });
        // Must come after Initialize, since the size is asked of the native handle for the sound
        // file's current block length.
        mByteBuffer = new byte[getBufferSize(mSoundFile.getCurBufferLen())];
        FileOutputStream fileOutStream = new FileOutputStream(mOutFile);
        mOutStream = new BufferedOutputStream(fileOutStream, OUTPUT_STREAM_BUFFER);
        if (!mSaveSelectionOnly)
        {
            boolean bReadSuccess = mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks());
            // On a failed read, the file stream is closed without writing the buffered data or
            // flushing the encoder.
            if (!bReadSuccess)
            {
                fileOutStream.close();
                return false;
            }
        }
        else
        {
            boolean bReadSuccess = mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
            if (!bReadSuccess)
            {
                fileOutStream.close();
                return false;
            }
        }

        int bytesMaxOutput = maxBytesOutput();
        // Twice the per-call maximum is reserved for each flush. The loop ends when flush returns
        // zero or less.
        byte[] baFlush = new byte[bytesMaxOutput * 2];
        try {
            do {
                int bytesCount = flush(baFlush, baFlush.length);
                if (bytesCount > 0) {
                    mOutStream.write(baFlush, 0, bytesCount);
                } else {
                    break;
                }
            } while (true);
        } catch (IOException e) {
            // Write error
            fileOutStream.close();
            return false;
        }

        // Closing the buffered stream writes its remaining bytes before the file stream is closed.
        mOutStream.close();
        fileOutStream.close();
        return true;
    }

    private void addEmptyID3tag() throws IOException {
        byte[] id3tag = {0x49, 0x44, 0x33, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0x0f,
                0x54, 0x50, 0x45, 0x31, 0x00, 0x00, 0x00, 0x05, 0x00, 0x00, 0x01, (byte)0xff, (byte)0xfe, 0x74, 0x00};
        mOutStream.write(id3tag, 0, id3tag.length);
    }

    public boolean Initialize(int freq, int channels, int bitsPerSecond, boolean isADTS, int freqCut)
    {
        handle = init(freq, channels, bitsPerSecond, isADTS, freqCut);
        return handle != 0;
    }

    public int encode(byte[] buffer, int bufferLen, byte[] baOut) {
        return encode(handle, buffer, bufferLen, baOut);
    }

    private int flush(byte[] baOut, int baOutLen)
    {
        return flush(handle, baOut, baOutLen);
    }

    private int getBufferSize(int bufferLen)
    {
        return getBufferSize(handle, bufferLen);
    }

    private int maxBytesOutput()
    {
        return maxBytesOutput(handle);
    }

    /**
     * Releases the native encoder handle opened by Initialize.
     */
    public void Close()
    {
        close(handle);
    }

    private int handle;
}
