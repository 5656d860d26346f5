/*
 * Writes PCM audio to a WAV file in three phases. createWaveFile or appendWaveFile opens a
 * buffered append stream; the write methods turn samples into little-endian bytes and count them
 * in mBytesWritten; closeWaveFile flushes the stream and then patches a 44-byte RIFF header over
 * the start of the file. Sample rate, channels and bit depth come from a constructor or the
 * setters, and they only matter when a write method picks its sample width or the header is
 * written.
 */
package com.ixvovio.sounds.wav;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.sounds.SoundFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavWriter {

    private static final int OUTPUT_STREAM_BUFFER = 16384; // Size in bytes

    public File mOutFile;
    private BufferedOutputStream mOutStream;
    private int mSampleRate;
    private int mChannels;
    private int mSampleBits;
    /**
     * Counts sample bytes written, excluding the 44-byte header; it becomes the data chunk size
     * and sets the RIFF size in the header.
     */
    private int mBytesWritten;

    public WavWriter(String filename, int SampleRate, int Channels, int SampleBits) {
        this(new File(filename), SampleRate, Channels, SampleBits);
        Log.i("FILE_NAME", String.valueOf(filename));
    }

    public WavWriter(File inFileName, int SampleRate, int Channels, int SampleBits) {
        mOutFile = inFileName;
        mSampleRate = SampleRate;
        mChannels = Channels;
        mSampleBits = SampleBits;
        mBytesWritten = 0;
    }

    /**
     * Takes the output format from an existing SoundFile and names the file through
     * Helper.getUniqueName inside path.
     */
    public WavWriter(String path, SoundFile mSoundFile) {
        mOutFile = new File(Helper.getUniqueName("doninn", "wav", path));
        mSampleRate = mSoundFile.getSampleRate();
        mChannels = mSoundFile.getChannels();
        mSampleBits = mSoundFile.getBitDepth();
        mBytesWritten = 0;
    }

    public void setSampleRate(int SampleRate) {
        this.mSampleRate = SampleRate;
    }

    public void setChannels(int Channels) {
        this.mChannels = Channels;
    }

    public void setSampleBits(int SampleBits) {
        this.mSampleBits = SampleBits;
    }

    public File getOutFile() {
        return this.mOutFile;
    }

    public String getOutFileName() {
        return this.mOutFile.getAbsolutePath();
    }

    /**
     * Replaces any existing file, and returns false without opening a stream if createNewFile
     * fails. The 44 zero bytes reserve the header area that closeWaveFile overwrites, so sample
     * data starts at byte 44.
     */
    public boolean createWaveFile() throws IOException {
        boolean bRet = false;

        if (mOutFile.exists()) {
            mOutFile.delete();
        }
        if (mOutFile.createNewFile()) {
            FileOutputStream fOutStream = new FileOutputStream(mOutFile, true);
            mOutStream = new BufferedOutputStream(fOutStream, OUTPUT_STREAM_BUFFER);

            mOutStream.write(new byte[44]); // Make room for the wave header
            bRet = true;
        }

        return bRet;
    }

    /**
     * Expects a file that begins with the 44-byte header written by this class; a 1044-byte file,
     * for example, resumes with mBytesWritten at 1000.
     */
    public boolean appendWaveFile() throws IOException {
        if (mOutFile.exists()) {
            Log.e("mOutFile", "exists");
            FileOutputStream fOutStream = new FileOutputStream(mOutFile, true);
            mOutStream = new BufferedOutputStream(fOutStream, OUTPUT_STREAM_BUFFER);

            // Carries on from the data already in this file so that the next header covers the
            // old data plus the new.
            mBytesWritten = (int) (mOutFile.length() - 44);

            return true;
        }

        return false;
    }

    /**
     * size is an exclusive end index, not a count: offset 2 with size 5 writes buffer[2] to
     * buffer[4], three bytes, one at a time.
     */
    public void write(byte[] buffer, int offset, int size) throws IOException {
        if (offset > size)
            throw new IndexOutOfBoundsException(String.format("offset %d is greater than length %d", offset, size));
        while (offset < size) {
            if (mOutStream == null) {
                Log.e("mOutStream", "NULL");
            }
            mOutStream.write(buffer[offset]);
            mBytesWritten++;
            offset++;
        }
    }

    /**
     * Chooses the stored width from mSampleBits and returns false without writing for any depth
     * other than 8, 16, 24 or 32. Ints are truncated to that width, so at 16 bits the value 70000
     * is stored as 4464.
     */
    public boolean writeIntByChannels(int[] buffer, int offset, int size) throws IOException {
        boolean bRet = false;

        if (offset > size)
            throw new IndexOutOfBoundsException(String.format("offset %d is greater than length %d", offset, size));
        switch(mSampleBits) {
            case 8:
                writeIntToByte(buffer, offset, size);
                bRet = true;
                break;
            case 16:
                writeIntToShort(buffer, offset, size);
                bRet = true;
                break;
            case 24:
                writeTInt(buffer, offset, size);
                bRet = true;
                break;
            case 32:
                writeInt(buffer, offset, size);
                bRet = true;
                break;
        }

        return bRet;
    }

    private void writeIntToShort(int[] buffer, int offset, int size) throws IOException {
        while (offset < size) {
            writeUnsignedShortLE(mOutStream, (short)buffer[offset]);
            mBytesWritten+=2;
            offset++;
        }
    }

    private void writeInt(int[] buffer, int offset, int size) throws IOException {
        while (offset < size) {
            writeIntLE(mOutStream, buffer[offset]);
            mBytesWritten+=4;
            offset++;
        }
    }

    private void writeTInt(int[] buffer, int offset, int size) throws IOException {
        while (offset < size) {
            writeTIntLE(mOutStream, buffer[offset]);
            mBytesWritten+=3;
            offset++;
        }
    }

    /**
     * Adding 0x80 after the byte cast moves signed values into the unsigned range: -128 becomes 0
     * and 127 becomes 255, and write keeps only the low eight bits.
     */
    private void writeIntToByte(int[] buffer, int offset, int size) throws IOException {
        while (offset < size) {
            // 8-bit WAV samples are unsigned
            mOutStream.write((byte)buffer[offset] + 0x80);
            mBytesWritten+=1;
            offset++;
        }
    }

    /**
     * Writes nothing unless the writer was set up for one channel; each sample goes out as 16-bit
     * little-endian.
     */
    public void writeShortMono(short[] buffer, int offset, int size) throws IOException {
        if (mChannels != 1)
            return;
        if (offset > size)
            throw new IndexOutOfBoundsException(String.format("offset %d is greater than length %d", offset, size));
        while (offset < size) {
            writeUnsignedShortLE(mOutStream, buffer[offset]);
            mBytesWritten+=2;
            offset++;
        }
    }

    /**
     * Interleaves the arrays frame by frame, buffer1 then buffer2, so each frame adds four bytes;
     * it does nothing unless the channel count is two.
     */
    public void writeShortStereo(short[] buffer1, short[] buffer2, int offset, int size) throws IOException {
        if (mChannels != 2)
            return;
        if (offset > size)
            throw new IndexOutOfBoundsException(String.format("offset %d is greater than length %d", offset, size));
        while (offset < size) {
            writeUnsignedShortLE(mOutStream, buffer1[offset]);
            writeUnsignedShortLE(mOutStream, buffer2[offset]);
            mBytesWritten+=4;
            offset++;
        }
    }

    /**
     * The stream is closed first so that every buffered byte is on disk before the header is
     * patched. The header is written even when no stream is open, using the current counters.
     */
    public void closeWaveFile() throws IOException {
        if (mOutStream != null) {
            mOutStream.flush();
            mOutStream.close();
            mOutStream = null;
        }

        writeWaveHeader();
        Log.e("mOutFile Length 1", String.valueOf(mOutFile.length()));
    }

    /**
     * Leaves the first 44 bytes untouched, so the reserved header area keeps whatever it already
     * holds.
     */
    public void closeWaveFileNoHeader() throws IOException {
        if (mOutStream != null) {
            mOutStream.flush();
            mOutStream.close();
            mOutStream = null;
        }

        Log.e("mOutFile Length 2", String.valueOf(mOutFile.length()));
    }

    /**
     * Closes any open stream before deleting, and returns whether File.delete succeeded.
     */
    public boolean deleteWaveFile() throws IOException {
        boolean bRet = false;

        if (mOutStream != null) {
            mOutStream.flush();
            mOutStream.close();
            mOutStream = null;
        }

        if ( mOutFile.delete())
            bRet = true;

        return bRet;
    }

    /**
     * RandomAccessFile writes big-endian, so each number is byte-reversed to get little-endian WAV
     * fields. For example, 1000 data bytes of 16-bit stereo at 44100 Hz give a RIFF size of 1036,
     * a byte rate of 176400, a block align of 4 and a data size of 1000.
     */
    private void writeWaveHeader() throws IOException {
        RandomAccessFile rFile = new RandomAccessFile(mOutFile, "rw");

        // Bytes per sample, rounded up from bits: 24 bits gives 3 and 12 bits gives 2.
        final int sampleSize = (mSampleBits + 7) / 8;

        rFile.seek(0);
        rFile.writeBytes("RIFF");
        rFile.writeInt(Integer.reverseBytes(mBytesWritten + 44 - 8));
        rFile.writeBytes("WAVE");
        rFile.writeBytes("fmt ");
        rFile.writeInt(Integer.reverseBytes(16));   // Sub-chunk size - 16 for PCM format
        rFile.writeShort(Short.reverseBytes((short) 1));    // 1 for PCM format
        rFile.writeShort(Short.reverseBytes((short) mChannels));
        rFile.writeInt(Integer.reverseBytes(mSampleRate));
        rFile.writeInt(Integer.reverseBytes(mSampleRate * mChannels * sampleSize));
        rFile.writeShort(Short.reverseBytes((short) (mChannels * sampleSize))); // Block align
        rFile.writeShort(Short.reverseBytes((short) mSampleBits));    // Bits per sample
        rFile.writeBytes("data");
        rFile.writeInt(Integer.reverseBytes(mBytesWritten));
        rFile.close();
    }

    /**
     * Writes the low byte first; the masks keep each write to one byte, even for negative values.
     */
    private static void writeUnsignedShortLE(BufferedOutputStream out, short value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static void writeIntLE(BufferedOutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
        out.write((value >> 24) & 0xFF);
    }

    /**
     * Writes a 24bit integer value using a
     * little endian format.
     */
    private static void writeTIntLE(BufferedOutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
        out.write((value >> 16) & 0xFF);
    }

}
