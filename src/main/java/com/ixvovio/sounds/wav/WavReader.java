/*
 * Reads PCM WAVE files from disk and turns their sample data into normalized floats or raw bytes.
 * Open must run first: it checks the RIFF, WAVE and fmt headers, walks the chunk list to the data
 * chunk, and sets the format fields (channels, rate, bytes per sample, frame bytes, frame count,
 * data offset) that every read depends on. The block readers walk a Blocks list, seeking within
 * the data chunk for visible blocks and filling silence for hidden ones. They either pass the raw
 * bytes to a registered ReadFloatBlockListener or copy one channel into caller arrays. Static
 * helpers convert little-endian samples of 1 to 4 bytes to and from float and int.
 */
package com.ixvovio.sounds.wav;

import android.util.Log;

import com.ixvovio.sounds.Block;
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.IFloatBlockReader;
import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

//-----------------------------------------------------------------------
// PURPOSE: Wav-Reader
//-----------------------------------------------------------------------
public class WavReader implements IFloatBlockReader
{
    private static final int WAV_HEADER_CHUNK_ID = 0x52494646;          // "RIFF"
    private static final int WAV_DATA_CHUNK_ID = 0x64617461;            // "data"
    private static final int WAV_FORMAT_CHUNK_ID = 0x666d7420;          // "fmt "
    private static final int WAV_FORMAT = 0x57415645;                    // "WAVE"

    private int mSampleRate;        // Hertz
    private int mChannels;
    /**
     * Set by Open to mByteByWidth * mChannels; every block offset and byte count is a multiple of
     * it.
     */
    private int mFramebytes ;       // Bytes per frame
    /**
     * Derived in Open by rounding the bit depth up to whole bytes.
     */
    private int mByteByWidth;       // bytes per sample, 1..4

    /**
     * mDataSize / mFramebytes, so trailing bytes that do not fill a whole frame are dropped.
     */
    private int mNumFrames;         // max number of frames
                                    // length = numFrames * framebytes
    private int mFileSize;          // bytes, max Int.MAX_VALUE ~= 2* 1E9
    private int mBitDepth;
    /**
     * Absolute file offset of the first sample byte, found by the chunk walk in Open.
     */
    private int mDataOffset;
    /**
     * Data chunk size as stored, clamped to the bytes actually present after mDataOffset.
     */
    private int mDataSize;

    private File mInputFile;
    /**
     * Stays 0 until getAllBlocks sets it to a sample count (frames times channels).
     */
    private int mCurBufferLen;

    /**
     * Opened by Open. Its file position is shared by Read, seekFile and the ReadFloat helpers.
     */
    private RandomAccessFile randomAccessFile;

    /**
     * The block readers return false at the first block if this is still null.
     */
    private SoundFile.ReadFloatBlockListener mReadFloatBlockListener = null;

    public WavReader(File file)
    {
        mInputFile = file;
    }

    /**
     * Opens the file and parses the WAV header
     */
    public void Open() throws IOException
    {
        // Opened read-only. Every header read below advances this file's position.
        randomAccessFile = new RandomAccessFile(mInputFile.getAbsolutePath(), "r");

        mFileSize = (int) mInputFile.length();
        // Files under 128 bytes are rejected before any header field is read.
        if (mFileSize < 128)
        {
            throw new IOException("File too small to parse");
        }

        // Read big-endian so the four ID bytes compare in file order against the constants.
        int headerChunkID = readUnsignedInt(randomAccessFile);
        if (headerChunkID != WAV_HEADER_CHUNK_ID)
        {
            throw new IOException(String.format("Invalid WAVE header chunk ID: %d", headerChunkID));
        }

        // Consumed to advance past the RIFF size field; its value is not checked.
        int headerChunkSize = readUnsignedIntLE(randomAccessFile);

        int format = readUnsignedInt(randomAccessFile);
        if (format != WAV_FORMAT)
        {
            throw new IOException("Invalid WAVE format");
        }

        int formatChunkID = readUnsignedInt(randomAccessFile);
        if (formatChunkID != WAV_FORMAT_CHUNK_ID)
        {
            throw new IOException("Invalid WAVE format chunk ID");
        }

        int fmtSize = readUnsignedIntLE(randomAccessFile);
        // A fmt chunk must be 16 to 1024 bytes; the larger sizes carry extension bytes that shift
        // the data offset below.
        if (fmtSize < 16 || fmtSize > 1024)
        {
            throw new IOException("WAV file has bad fmt chunk");
        }

        // Format tag 1 is required; any other tag ends parsing with an exception.
        int fmt = readUnsignedShortLE(randomAccessFile);
        if (fmt != 1)
        {
            throw new IOException("Not PCM WAVE format");
        }

        mChannels = readUnsignedShortLE(randomAccessFile);
        if (mChannels < 1)
        {
            throw new IOException("Invalid WAVE channel count");
        }
        mSampleRate = readUnsignedIntLE(randomAccessFile);

        // Byte rate and block align are consumed only to advance the position. The frame size is
        // computed later from the bit depth and channel count.
        int byteRate = readUnsignedIntLE(randomAccessFile);
        int blockAlign = readUnsignedShortLE(randomAccessFile);
        mBitDepth = readUnsignedShortLE(randomAccessFile);
        if (mBitDepth < 1 || mBitDepth > 32)
        {
            throw new IOException("Unsupported WAVE bit depth");
        }

        // With a 16-byte fmt chunk the next chunk's data starts at 44; extra fmt bytes push it
        // back, e.g. fmtSize 18 gives 46.
        mDataOffset = 44 + (fmtSize - 16);

        // Moves back 8 bytes to the ID and size header of the chunk that follows fmt.
        randomAccessFile.seek(mDataOffset - 8);
        int chunkID = readUnsignedInt(randomAccessFile);
        // Skips every non-data chunk. At end of file the read helpers return -1, so the size check
        // below fails and the loop ends with an exception.
        while (chunkID != WAV_DATA_CHUNK_ID)
        {
            int chunkSize = readUnsignedIntLE(randomAccessFile);
            if (chunkSize < 0 || chunkSize > mFileSize - mDataOffset)
            {
                throw new IOException("Invalid WAVE data chunk ID");
            }
            // Each skip adds the chunk body, a pad byte for odd sizes and the next 8-byte header.
            // Example: at 44, a chunk of size 25 gives 44+25+1+8 = 78, so the next header is read
            // at 70.
            mDataOffset += chunkSize + (chunkSize & 1) + 8;
            randomAccessFile.seek(mDataOffset - 8);
            chunkID = readUnsignedInt(randomAccessFile);
        }

        mDataSize = readUnsignedIntLE(randomAccessFile);
        int availableDataSize = mFileSize - mDataOffset;
        // A negative size or one past the end of the file is replaced by the bytes that remain.
        if (mDataSize < 0 || mDataSize > availableDataSize)
        {
            mDataSize = availableDataSize;
        }

        // Rounds up: 8 bits gives 1, 12 gives 2, 24 gives 3.
        mByteByWidth = (mBitDepth + 7) / 8;

        mFramebytes = mByteByWidth * mChannels;
        if (mFramebytes != 0)
        {
            // Example: 16-bit stereo has 4 bytes per frame, so 1000 data bytes give 250 frames.
            mNumFrames = mDataSize / mFramebytes;
        }
    }

    /***************************************************************************************************************
     *  read blocks
     */

    @Override
    public void setReadFloatBlockListener(SoundFile.ReadFloatBlockListener readFloatBlockListener)
    {
        mReadFloatBlockListener = readFloatBlockListener;
    }

    //-----------------------------------------------------------------------
    // PURPOSE: ReadFileFloatBlocks
    //-----------------------------------------------------------------------
    @Override
    public boolean ReadFileFloatBlocks(Blocks allBlocks) throws IOException
    {
        // A null block list counts as success with nothing read.
        if (allBlocks == null)
        {
            return true;
        }
        Log.i("ReadFileFloatBlocks", String.valueOf(allBlocks));

        // Counted in samples (frames times channels) for the largest block. The line below turns
        // it into the byte size of readBuf.
        int maxBufferLen = allBlocks.getMaxFramesBufLen() * mChannels;
        int byteBufferLen = maxBufferLen * mByteByWidth;                      // max, short block

        byte[] readBuf = new byte[byteBufferLen];
        // Scratch float array of twice the sample count, handed unchanged to the listener with
        // each block.
        float[] writeBuf = new float[maxBufferLen * 2];

        // Byte position relative to the data start. It lets consecutive blocks skip the seek.
        int readPos = 0;
        int readBytes;

        int frameNum = 0;
        int blockNum = 0;
        int maxNumFrames = allBlocks.getFrames();

        // Resets the file position so the first contiguous block is read from the data start.
        seekFile(mDataOffset);

        for (Block block: allBlocks)
        {
            if (block.isVisible())
            {
                //  seek to block
                int blockOffset = block.getFrame() * mFramebytes;
                if (blockOffset != readPos)
                {
                    seekFile(mDataOffset + blockOffset);
                    readPos = blockOffset;
                }
                //  read buffer
                readBytes = Read(readBuf, 0, block.getLength() * mFramebytes);
                readPos += readBytes;
            }
            else
            {
                // fill with silence
                if (mByteByWidth == 1)
                {
                    // 8-bit samples are unsigned, so silence is the midpoint 0x80; wider samples
                    // are signed, so silence is zero. The whole buffer is filled, not just the
                    // block.
                    Arrays.fill(readBuf, (byte) 0x80);
                }
                else
                {
                    Arrays.fill(readBuf, (byte) 0x00);
                }
                readBytes = block.getLength() * mFramebytes;
            }

            if (mReadFloatBlockListener != null)
            {
                // The listener gets the raw bytes plus the layout values it needs to convert them.
                // A false return cancels the read.
                if (!mReadFloatBlockListener.reportReadBlock(readBuf, writeBuf, readBytes, frameNum, maxNumFrames, mByteByWidth, mFramebytes, blockNum))
                {
                    return false;
                }
                //  increment
                frameNum += (readBytes / mFramebytes);
                blockNum++;
            }
            else
            {
                return false;
            }
        } //for

        return true;
    }

    /**
     *  read one channel
     * @param data
     * @param allBlocks
     * @param channel channel index, negative for all channels
     * @param dataSize
     * @return number of samples, -1 on error
     * @throws IOException
     */
    public int ReadFileFloatChannel(float data[], Blocks allBlocks, int channel, int dataSize) throws IOException
    {
        // Returns -1 for a null block list or a channel above mChannels; a negative channel
        // selects all channels.
        if (allBlocks == null || channel > mChannels)
        {
            return -1;
        }

        int byteByWidth = mByteByWidth;             // max, short block

        // Holds one largest block for all channels; each block is extracted from it.
        byte[] readBuf = new byte[byteByWidth * allBlocks.getMaxFramesBufLen() * mChannels];

        // Bytes for every frame in the list across all channels. It is the upper size of rawdata
        // whether one channel or all are kept.
        int totalNeedBytes = byteByWidth * allBlocks.getFrames() * mChannels;
        byte[] rawdata = new byte[totalNeedBytes];
        int readPos = 0;
        int rawPos = 0;

        seekFile(mDataOffset);
        for (Block block: allBlocks)
        {
            int blockLen;
            if (block.isVisible())
            {
                //  seek to block
                int blockOffset = block.getFrame() * mFramebytes;
                if (blockOffset != readPos)
                {
                    seekFile(mDataOffset + blockOffset);
                    readPos = blockOffset;
                }
                //  read buffer
                blockLen = Read(readBuf, 0, block.getLength() * mFramebytes);
                readPos += blockLen;
            }
            else
            {
                // fill with silence
                if (mByteByWidth == 1)
                {
                    Arrays.fill(readBuf, (byte) 0x80);
                }
                else
                {
                    Arrays.fill(readBuf, (byte) 0x00);
                }
                blockLen = block.getLength() * mFramebytes;
            }

            if (mChannels != 1 && channel >= 0)
            {
                // Starts at the chosen channel's sample in the first frame and steps one frame at
                // a time. Example: stereo 16-bit, channel 1 copies 2 bytes at 2, 6, 10 and so on.
                int pos = byteByWidth * channel;
                int rawPos2 = 0;
                while (pos < blockLen)
                {
                    System.arraycopy(readBuf, pos, rawdata, rawPos + rawPos2, byteByWidth);
                    pos += mFramebytes;
                    rawPos2 += byteByWidth;
                }
                // Advances by one channel's share of the block bytes.
                rawPos += (blockLen / mChannels);
            }
            else
            {
                // Mono, or all channels requested: the block is copied interleaved, unchanged.
                System.arraycopy(readBuf, 0, rawdata, rawPos, blockLen);
                rawPos += blockLen;
            }
        }

        // Byte count to convert: one channel's share, or everything for a negative channel.
        int length = totalNeedBytes / mChannels;
        if (channel < 0)
        {
            length = totalNeedBytes;
        }

        // dataSize is a sample offset per channel; it is multiplied by the channel count when all
        // interleaved channels are written. Example: dataSize 100, stereo, channel -1 gives index
        // 200.
        int dataIndex = dataSize * (channel < 0 ? mChannels : 1);
        byte2f_array(byteByWidth, rawdata, length, data, dataIndex);

        // Returns samples converted, not bytes: 2000 bytes at width 2 give 1000.
        return (length / byteByWidth);
    }

    /**
     *  Read several blocks and extract the active channels, block visible
     * @param allBlocks
     * @param actChannels
     * @param nActiveChannels
     *
     * @return boolean  ok/cancel
     */
    public boolean ReadFileFloatBlocksActiveChannel(Blocks allBlocks, boolean actChannels[], int nActiveChannels) throws IOException
    {
        if (allBlocks == null)
        {
            return true;
        }

        // Sample count for the largest block across all source channels; rawdata holds that many
        // samples.
        int entrys = mChannels * allBlocks.getMaxFramesBufLen();
        int byteByWidth = mByteByWidth;

        byte[] rawdata = new byte[entrys * byteByWidth];
        float[] writeBuf = new float[allBlocks.getMaxFramesBufLen() * nActiveChannels * 2];
        // Sized for the active channels only, since the output frames carry nothing else.
        byte[] readBuf = new byte[allBlocks.getMaxFramesBufLen() * nActiveChannels * byteByWidth];

        int framesInBlock;
        int readPos = 0;

        //  for progress bar
        int nFrame = 0;
        int currentBlock = 0;
        int maxNumFrames = allBlocks.getFrames();

        seekFile(mDataOffset);

        for (Block block: allBlocks)
        {
            if (block.isVisible())
            {
                //  seek to block
                int blockOffset = block.getFrame() * mFramebytes;
                if (blockOffset != readPos)
                {
                    seekFile(mDataOffset + blockOffset);
                    readPos = blockOffset;
                }
                //  read buffer
                framesInBlock = Read(rawdata, 0, block.getLength() * mFramebytes);
                readPos += framesInBlock;
            }
            else
            {
                // fill with silence
                if (mByteByWidth == 1)
                {
                    Arrays.fill(rawdata, (byte) 0x80);
                }
                else
                {
                    Arrays.fill(rawdata, (byte) 0x00);
                }
                framesInBlock = block.getLength() * mFramebytes;
            }
            // Byte size of one output frame: width times active channels. Example: 16-bit with 2
            // active channels gives 4.
            int ch_plus_128 = mByteByWidth * nActiveChannels;
            // interleaved
            int a = 0;
            for (int ch = 0; ch < mChannels; ch++)
            {
                // actChannels needs at least mChannels entries.
                if (actChannels[ch])
                {
                    int pos1 = mByteByWidth * ch;
                    int pos2 = mByteByWidth * a;
                    // Copies one sample per source frame into the same frame of the packed output.
                    while (pos1 < framesInBlock)
                    {
                        // extract channel from source and interleave
                        System.arraycopy(rawdata, pos1, readBuf, pos2, mByteByWidth);
                        pos1 += mFramebytes;
                        pos2 += ch_plus_128;
                    } // while
                    a++;
                } // if
            } // for

            // Output byte count. Example: a 400-byte block of 4 channels with 2 active gives
            // 400/4*2 = 200.
            int length = framesInBlock / mChannels * nActiveChannels;

            if (mReadFloatBlockListener != null)
            {
                // Passes the output frame size where the other reader passes mFramebytes, so the
                // listener steps through the packed layout.
                if (!mReadFloatBlockListener.reportReadBlock(readBuf, writeBuf, length, nFrame, maxNumFrames, mByteByWidth, ch_plus_128, currentBlock))
                {
                    return false;
                }
                //  increment
                nFrame += (framesInBlock / mFramebytes);
                currentBlock++;
            }
            else
            {
                return false;
            }
        } //for

        return true;
    }

    /**
     * Copies raw sample bytes of one channel, or all channels interleaved, into the caller's
     * buffer with no conversion. It returns the expected byte count from the list's total frames,
     * or -1 on bad arguments or a buffer that is too small.
     */
    public int ReadFileByteChannel(byte[] buffer, Blocks allBlocks, int channel, int bufferLen) throws IOException
    {
        if (allBlocks == null || channel > mChannels)
        {
            return -1;
        }

        int byteByWidth = mByteByWidth ;             // max, short block

        byte[] readBuf = new byte[byteByWidth * allBlocks.getMaxFramesBufLen() * mChannels];

        int totalNeedBytes = byteByWidth * allBlocks.getFrames() * mChannels;

        // Checks capacity first. Example: 1000 frames of 16-bit stereo need 4000 bytes, or 2000
        // for one channel.
        if ((channel < 0 ? totalNeedBytes : totalNeedBytes / mChannels) > buffer.length)
        {
            Log.e("WavReader", "ReadFileByteChannel: buffer size error");
            return -1;
        }

        int readPos = 0;
        int writePos = 0;

        seekFile(mDataOffset);
        for (Block block: allBlocks)
        {

            int blockLen;
            if (block.isVisible())
            {
                //  seek to block
                int blockOffset = block.getFrame() * mFramebytes;
                if (blockOffset != readPos)
                {
                    seekFile(mDataOffset + blockOffset);
                    readPos = blockOffset;
                }
                //  read buffer
                blockLen = Read(readBuf, 0, block.getLength() * mFramebytes);
                readPos += blockLen;
            }
            else
            {
                // fill with silence
                if (mByteByWidth == 1)
                {
                    Arrays.fill(readBuf, (byte) 0x80);
                }
                else
                {
                    Arrays.fill(readBuf, (byte) 0x00);
                }
                blockLen = block.getLength() * mFramebytes;
            }

            if (mChannels != 1 && channel >= 0)
            {
                int pos1 = byteByWidth * channel;
                int pos2 = 0;
                while (pos1 < blockLen)
                {
                    System.arraycopy(readBuf, pos1, buffer, writePos + pos2, byteByWidth);
                    pos1 += mFramebytes;
                    pos2 += byteByWidth;
                }

                // writePos advances by one channel's share of the block, matching the bytes copied
                // in the loop above.
                writePos += (blockLen / mChannels);
            }
            else
            {
                System.arraycopy(readBuf, 0, buffer, writePos, blockLen);
                writePos += blockLen;
            }
        }

        int length = totalNeedBytes / mChannels;
        if (channel < 0)
        {
            length = totalNeedBytes;
        }

        // Derived from the list's frame count rather than from the bytes actually read.
        return length;
    }

    /**
     *  getAllBlocks
     * @param maxFramesBufLen
     * @return blocks covering all frames
     */
    public Blocks getAllBlocks (int maxFramesBufLen)
    {
        // Recorded in samples so getCurBufferLen reports frames times channels.
        mCurBufferLen = maxFramesBufLen * mChannels;

        Blocks allBlocks = new Blocks(maxFramesBufLen);
        int pos = 0;
        // Splits all frames into consecutive blocks of at most maxFramesBufLen. Example: 2500
        // frames with 1024 give 1024, 1024, 452; zero frames give an empty list.
        while (pos < mNumFrames)
        {
            int len = maxFramesBufLen;
            if ((pos + len) > mNumFrames)
            {
                len = mNumFrames - pos;
            }
            allBlocks.add(new Block(pos, len));
            pos += len;
        } // while

        return allBlocks;
    }

    /**
     *  getCurBufferLen
     */
    @Override
    public int getCurBufferLen ()
    {
        return mCurBufferLen;
    }

    /**
     * read
     * @param buffer
     * @param offset
     * @param bytes
     * @return number of bytes read, -1 at end of file
     */
    public int Read(byte buffer[], int offset, int bytes) throws IOException
    {
        // Reads from the current shared file position; callers seek first with seekFile.
        return randomAccessFile.read(buffer, offset, bytes);
    }

    /**
     *  byte2f_array
     * @param byteByWidth
     * @param bSrc  byte[] source
     * @param bytesRead
     * @param dest float[]
     * @param index offset in float[]
     * @return false for an unsupported byte width
     */
    public static boolean byte2f_array (int byteByWidth, byte bSrc[], int bytesRead, float[] dest, int index)
    {
        // Selects the converter by sample width. bytesRead counts bytes and index counts floats;
        // every path normalizes.
        switch (byteByWidth)
        {
            case 1:
                uc2f_array (bSrc, bytesRead, dest, index, true);
                break;
            case 2:
                les2f_array (bSrc, bytesRead, dest, index, true);
                break;
            case 3:
                let2f_array (bSrc, bytesRead, dest, index, true);
                break;
            case 4:
                lei2f_array (bSrc, bytesRead, dest, index, true);
                break;
            default:
                return false;
        }//switch
        return true;
    } // byte2f_array

    /**
     * f2byte_array
     * @param byteByWidth
     * @param src float[] source
     * @param bytesToWrite
     * @param dest  byte[]
     * @param dataSize_startIdx offset in byte[]s
     * @return false for an unsupported byte width
     */
    public static boolean f2byte_array (int byteByWidth, float[] src, int bytesToWrite, byte[] dest, int dataSize_startIdx)
    {
        // bytesToWrite counts floats. The 2, 3 and 4 byte converters multiply the start index by
        // the width, but the 1-byte one uses it directly.
        switch (byteByWidth)
        {
            case 1:
                f2uc_array (src, bytesToWrite, dest, dataSize_startIdx, true);
                break;
            case 2:
                f2les_array (src, bytesToWrite, dest, dataSize_startIdx, true);
                break;
            case 3:
                f2let_array (src, bytesToWrite, dest, dataSize_startIdx, true);
                break;
            case 4:
                f2lei_array (src, bytesToWrite, dest, dataSize_startIdx, true);
                break;
            default:
                return false;
        } // switch
        return true;
    }

    //  ** raw to float  **
    private static void uc2f_array (byte[] bSrc, int bytesRead, float[] dest, int dataSize, boolean normalize) {
        // Unsigned 8-bit centered on 128: byte 0 gives -1.0, 128 gives 0, 255 gives 127/128 =
        // 0.9921875.
        float divider = normalize ? 1.0f / 128.0f : 1.0f;
        for (int i = 0; i < bytesRead; i++)
            dest[i + dataSize] = divider * ((short) (bSrc[i] & 0xff) - 128);
    }

    //  **  float to raw  **
    private static void f2uc_array (float[] src, int bytesToWrite, byte[] bDest, int dataSize_startIdx, boolean normalize) {
        // Scaled by 127 and shifted by 128: 1.0 gives 255, 0 gives 128, -1.0 gives 1. The int cast
        // truncates toward zero.
        float r = normalize ? 127.0f : 1.0f;
        for (int i = 0; i < bytesToWrite; i++) {
            int k = (int) (src[i] * r);
            bDest[i + dataSize_startIdx] = (byte) ((k + 128) & 0xFF);
        }
    }

    private static void les2f_array (byte[] bSrc, int bytesRead, float[] dest, int dataSize, boolean normalize) {
        // Divides by 32768 so that -32768 maps to -1.0 and 32767 to just under 1.0.
        float divider = normalize ? (1.0f / 32768.0f) : 1.0f;
        int j = 0;
        for (int i = 0; i < bytesRead; i+=2) {
            int k = byteToShortLE(bSrc[i], bSrc[i + 1]);
            dest[j+dataSize] = k * divider;
            j++;
        }
    }

    //  !  dataSize = 2* real dataSize
    private static void f2les_array (float[] src, int bytesToWrite, byte[] bDest, int dataSize_startIdx, boolean normalize) {
        // Writes two bytes per float, low byte first. The start index is doubled to a byte
        // position.
        float r = normalize ? 32767.0f : 1.0f;
        int iPos = 0;
        for (int i = 0; i < bytesToWrite; i++) {
            int k = (int) (src[i] * r);
            bDest[iPos+2*dataSize_startIdx] = (byte) (k & 0xff);
            bDest[iPos+2*dataSize_startIdx+1] = (byte) ((k >> 8) & 0xff);
            iPos += 2;
        }
    }

    private static void lei2f_array (byte[] bSrc, int bytesRead, float[] dest, int dataSize, boolean normalize) {
        // Full 32-bit range divided by 2^31, giving -1.0 to just under 1.0.
        float divider = normalize ? (1.0f / 2147483648.0f) : 1.0f;
        int j = 0;
        for (int i = 0; i < bytesRead; i+=4) {
            int k = byteToIntLE(bSrc[i], bSrc[i + 1], bSrc[i + 2], bSrc[i + 3]);
            dest[j+dataSize] = k * divider;
            j++;
        }
    }

    //  !  dataSize = 4* real dataSize
    private static void f2lei_array (float[] src, int bytesToWrite, byte[] bDest, int dataSize_startIdx, boolean normalize) {
        // Writes four bytes per float, low byte first, at four times the start index.
        float r = normalize ? 2147483647.0f : 1.0f;
        int iPos = 0;
        for (int i = 0; i < bytesToWrite; i++) {
            int k = (int) (src[i] * r);
            bDest[iPos+4*dataSize_startIdx] = (byte) (k & 0xff);
            bDest[iPos+4*dataSize_startIdx+1] = (byte) ((k >> 8) & 0xff);
            bDest[iPos+4*dataSize_startIdx+2] = (byte) ((k >> 16) & 0xff);
            bDest[iPos+4*dataSize_startIdx+3] = (byte) ((k >> 24) & 0xff);
            iPos += 4;
        }
    }

    private static void let2f_array (byte[] bSrc, int bytesRead, float[] dest, int dataSize, boolean normalize) {
        // The three bytes fill the top of an int with a zero low byte, so the 32-bit divisor
        // applies. Example: bytes 00 00 80 give 0x80000000, which is -1.0.
        float r = normalize ? (1.0f / 2147483648.0f) : 1.0f;
        int j = 0;
        for (int i = 0; i < bytesRead; i+=3) {
            int k = byteToIntLE((byte)0, bSrc[i], bSrc[i + 1], bSrc[i + 2]);
            dest[j+dataSize] = k * r;
            j++;
        }
    }

    //  !  dataSize = 3* real dataSize
    private static void f2let_array (float[] src, int bytesToWrite, byte[] bDest, int dataSize_startIdx, boolean normalize) {
        // Keeps bits 8 to 31 of the scaled value, the inverse of let2f_array, at three times the
        // start index.
        float r = normalize ? 2147483647.0f : 1.0f;
        int iPos = 0;
        for (int i = 0; i < bytesToWrite; i++) {
            int k = (int) (src[i] * r);
            bDest[iPos+3*dataSize_startIdx] = (byte) ((k >> 8) & 0xff);
            bDest[iPos+3*dataSize_startIdx+1] = (byte) ((k >> 16) & 0xff);
            bDest[iPos+3*dataSize_startIdx+2] = (byte) ((k >> 24) & 0xff);
            iPos += 3;
        }
    }

    /**
     *  byte2i_array
     * @param byteByWidth
     * @param bSrc  byte[] source
     * @param bytesRead
     * @param dest int[]
     * @param dataSize_startIdx
     * @return boolean
     */
    public static boolean byte2i_array (int byteByWidth, byte[] bSrc, int bytesRead, int[] dest, int dataSize_startIdx) {
        // Integer variants with no scaling. bytesRead is in bytes and the start index in ints.
        switch (byteByWidth)
        {
            case 1:
                uc2i_array(bSrc, bytesRead, dest, dataSize_startIdx);
                break;
            case 2:
                les2i_array(bSrc, bytesRead, dest, dataSize_startIdx);
                break;
            case 3:
                let2i_array(bSrc, bytesRead, dest, dataSize_startIdx);
                break;
            case 4:
                lei2i_array(bSrc, bytesRead, dest, dataSize_startIdx);
                break;
            default:
                return false;
        } // switch
        return true ;
    }

    /**
     *  uc2s_array
     * @param bSrc byte[] source
     * @param bytesRead
     * @param dest short[]
     * @param dataSize_startIdx
     */
    public static void uc2s_array (byte[] bSrc, int bytesRead, short[] dest, int dataSize_startIdx) {
        // Recenters unsigned 8-bit to the range -128 to 127.
        for (int i = 0; i < bytesRead; i++)
            dest[i + dataSize_startIdx] = (short) (((short) bSrc[i] & 0xff) - 128);
    }

    /**
     *  les2s_array
     * @param bSrc byte[] source
     * @param bytesRead
     * @param dest short[]
     * @param dataSize_startIdx
     */
    public static void les2s_array (byte[] bSrc, int bytesRead, short[] dest, int dataSize_startIdx) {
        int j = 0;
        for (int i = 0; i < bytesRead; i+=2) {
            // Each pair becomes one signed 16-bit value, low byte first.
            dest[j+dataSize_startIdx] = byteToShortLE(bSrc[i], bSrc[i + 1]);
            j++;
        }
    }

    private static void uc2i_array (byte[] bSrc, int bytesRead, int[] dest, int dataSize_startIdx) {
        for (int i = 0; i < bytesRead; i++)
            dest[i + dataSize_startIdx] = (int) (((int) bSrc[i] & 0xff) - 128);
    }

    private static void les2i_array (byte[] bSrc, int bytesRead, int[] dest, int dataSize_startIdx) {
        int j = 0;
        for (int i = 0; i < bytesRead; i+=2) {
            dest[j+dataSize_startIdx] = byteToShortLE(bSrc[i], bSrc[i + 1]);
            j++;
        }
    }

    private static void let2i_array (byte[] bSrc, int bytesRead, int[] dest, int dataSize_startIdx) {
        int j = 0;
        for (int i = 0; i < bytesRead; i+=3) {
            // The low two bytes are masked, but the third is not, so its sign spreads into the
            // upper bits. Example: FF FF FF gives -1 and 00 00 80 gives -8388608.
            dest[j+dataSize_startIdx] = ((int)bSrc[i] & 0xff) | (((int)bSrc[i+1] & 0xff) << 8) | ((int)bSrc[i+2] << 16 );
            j++;
        }
    }

    private static void lei2i_array (byte[] bSrc, int bytesRead, int[] dest, int dataSize_startIdx) {
        int j = 0;
        for (int i = 0; i < bytesRead; i+=4) {
            dest[j+dataSize_startIdx] = byteToIntLE(bSrc[i], bSrc[i + 1], bSrc[i + 2], bSrc[i + 3]);
            j++;
        }
    }

    /**
     * seekFile
     * @param pos
     */
    public void seekFile(int pos)
    {
        try
        {
            // An IOException is printed and not rethrown, so later reads continue from the old
            // position.
            randomAccessFile.seek(pos);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Big-endian assembly used for the four-character IDs. It returns -1 when the read reports end
     * of file.
     */
    private static int readUnsignedInt(RandomAccessFile randomAccessFile) throws IOException
    {
        byte[] byteBuffer = new byte[4];
        if (randomAccessFile.read(byteBuffer) == -1)    return -1;

        int b1 = (byteBuffer[0] & 0xff) << 24;
        int b2 = (byteBuffer[1] & 0xff) << 16;
        int b3 = (byteBuffer[2] & 0xff) << 8;
        int b4 = (byteBuffer[3] & 0xff);

        return (b1 | b2 | b3 | b4);
    }

    /**
     * Little-endian value used for chunk sizes and rates. It is returned as a signed int, so sizes
     * above 2^31-1 come back negative.
     */
    private static int readUnsignedIntLE(RandomAccessFile randomAccessFile) throws IOException
    {
        byte[] byteBuffer = new byte[4];
        if (randomAccessFile.read(byteBuffer) == -1)    return -1;

        return byteToIntLE( byteBuffer[0], byteBuffer[1], byteBuffer[2], byteBuffer[3]);
    }

    /**
     * Returns a signed short, so field values above 32767 widen to negative ints. Example: a
     * channel count of 0xFFFF becomes -1 and fails the check in Open.
     */
    private static short readUnsignedShortLE(RandomAccessFile randomAccessFile) throws IOException
    {
        byte[] byteBuffer = new byte[2];
        if (randomAccessFile.read(byteBuffer, 0, byteBuffer.length) == -1)    return -1;

        return byteToShortLE( byteBuffer[0], byteBuffer[1]);
    }

    /**
     * Close the file
     * @throws IOException
     */
    public void CloseFile() throws IOException {
        // The field is not cleared after closing, so the object cannot be reopened for reads
        // without calling Open again.
        if (randomAccessFile != null)
        {
            randomAccessFile.close();
        }
    }

    /**
     * ReadFloat
     * @param writeBuf
     * @param entrys
     * @param offset
     * @return  entrys
     * @throws IOException
     */
    public int ReadFloat (float[] writeBuf, int entrys, int offset) throws IOException
    {
        // Reads entrys samples from the current file position without seeking. An unsupported
        // width returns 0.
        switch (mByteByWidth)
        {
            case 1:
                return read_uc2f (writeBuf, entrys, offset);
            case 2:
                return read_les2f (writeBuf, entrys, offset);
            case 3:
                return read_let2f (writeBuf, entrys, offset);
            case 4:
                return read_lei2f (writeBuf, entrys, offset);
            default:
                return 0;
        }//switch
    }

    /**
     * @param writeBuf
     * @param entrys
     * @param offset
     * @return   entrys
     * @throws IOException
     */
    private int read_lei2f (float[] writeBuf, int entrys, int offset) throws IOException
    {
        // Reads at most 16384 bytes at a time and stops early on a short read. The float index is
        // j/4 plus the sample offset.
        int buffer_size = 4096 * 4;
        byte[] h = new byte[buffer_size];
        int j = 0, bytes_read;
        int to_read = entrys * 4;
        while (to_read > 0)
        {
            if (to_read < buffer_size)
            {
                buffer_size = to_read;
            }

            bytes_read = randomAccessFile.read(h, 0, buffer_size);
            lei2f_array (h, bytes_read, writeBuf, j/4+offset, true);

            j += bytes_read;
            to_read -= bytes_read;

            if (bytes_read < buffer_size)
                break;
        }
        // Rounds the byte total up to whole samples: 10 bytes give (10+4-1)/4 = 3.
        j +=4;
        return ((j-1) / 4);
    }

    private int read_let2f (float[] writeBuf, int entrys, int offset) throws IOException
    {
        // 16386 is 3 * 5462, so each full chunk ends on a sample boundary.
        int buffer_size = 16386;        // multiple of 3
        byte[] h = new byte[buffer_size];
        int j = 0, bytes_read;
        int to_read = entrys * 3;
        while (to_read > 0)
        {
            if (to_read < buffer_size)
            {
                buffer_size = to_read;
            }

            bytes_read = randomAccessFile.read(h, 0, buffer_size);
            let2f_array (h, bytes_read, writeBuf, j/3+offset, true);

            j += bytes_read;
            to_read -= bytes_read;

            if (bytes_read < buffer_size)
                break;
        }
        // Same round-up as above: 7 bytes give (7+3-1)/3 = 3.
        j +=3;
        return ((j-1) / 3);
    }

    private int read_les2f (float[] writeBuf, int entrys, int offset) throws IOException
    {
        int buffer_size = 4096 * 4;
        byte[] h = new byte[buffer_size] ;
        int j = 0, bytes_read;
        int to_read = entrys * 2;
        while (to_read > 0)
        {
            if (to_read < buffer_size)
            {
                buffer_size = to_read;
            }

            bytes_read = randomAccessFile.read(h, 0, buffer_size);
            les2f_array (h, bytes_read, writeBuf, j/2+offset, true);

            j += bytes_read;
            to_read -= bytes_read;

            if (bytes_read < buffer_size)
                break;
        }
        // Same round-up for 2-byte samples: 5 bytes give (5+2-1)/2 = 3.
        j +=2;
        return ((j-1) / 2);
    }

    private int read_uc2f (float[] writeBuf, int entrys, int offset) throws IOException
    {
        int buffer_size = 4096 * 4;
        byte[] h = new byte[buffer_size];
        int j = 0, bytes_read;
        // With 1-byte samples the count of samples equals the count of bytes, so the returned j is
        // both.
        int to_read = entrys;			//  bytes
        while (to_read > 0)
        {
            if (to_read < buffer_size)
            {
                buffer_size = to_read;
            }

            bytes_read = randomAccessFile.read(h, 0, buffer_size);
            uc2f_array (h, bytes_read, writeBuf, j+offset, true);

            j += bytes_read;
            to_read -= bytes_read;

            if (bytes_read < buffer_size)
                break;
        }
        return (j);
    }

    /**
     * delete inputFile
     * @return boolean
     * @throws IOException
     */
    public boolean deleteWaveFile() throws IOException
    {
        // Closes the open handle before deleting the file.
        if (randomAccessFile != null)
        {
            randomAccessFile.close();
        }
        File file = new File(mInputFile.getAbsolutePath());
        return file.delete();
    }

    /**
     * getSampleRate
     * @return Hertz
     */
    @Override
    public int getSampleRate ()
    {
        return mSampleRate;
    }

    /**
     *  getBitDepth
     */
    public int getBitDepth()
    {
        return mBitDepth;
    }

    /**
     * getSizeBytes
     * @return file size in bytes
     */
    public int getSizeBytes ()
    {
        // The file length as cast to int in Open.
        return mFileSize;
    }

    /**
     * getFrames
     * @return number of frames (for all channels)
     */
    public int getFrames ()
    {
        // Counts frames, not samples; multiply by getChannels for the interleaved sample total.
        return mNumFrames;
    }

    /**
     * getChannels   MONO, STEREO
     * @return number of channels
     */
    @Override
    public int getChannels ()
    {
        return mChannels;
    }

    /**
     * @return size of the data chunk in bytes
     */
    public int getDataSizeBytes()
    {
        // May be smaller than the stored chunk size, because Open clamps it to the bytes present.
        return mDataSize;
    }

    /**
     *  getFramebytes
     */
    public int getFramebytes ()
    {
        return mFramebytes;
    }

    /**
     *  getBytewidth
     */
    @Override
    public int getBytewidth ()
    {
        return mByteByWidth;
    }

    /**
     * getDataOffset
     * @return offset in bytes to data start
     */
    public int getDataOffset ()
    {
        return mDataOffset;
    }

    /**
     * getInputFile
     * @return input file
     */
    public File getInputFile()
    {
        return mInputFile;
    }

    /**
     * toIntLE
     */
    private static int byteToIntLE(byte a0, byte a1, byte a2, byte a3)
    {
        // Assembles bytes low first, so a3 supplies the sign bit.
        return ((a0 & 0xff) | ((a1 & 0xff) << 8) | ((a2 & 0xff) << 16) | ((a3 & 0xff) << 24));
    }

    /**
     *  toShortLE
     */
    private static short byteToShortLE(byte a0, byte a1)
    {
        // The cast to short makes the result signed: FF 7F gives 32767 and 00 80 gives -32768.
        return (short) ((a0 & 0xff) | ((a1 & 0xff) << 8));
    }
}
