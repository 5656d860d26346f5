/*
 * Reverses the selected frame range of a sound and writes the untouched head and tail around it.
 * When all channels are enabled, the selection's blocks are read in reverse order and each block
 * is mirrored in place per channel, so the whole range comes out backwards. When only some
 * channels are enabled, processPass interleaves forward groups and marked backward groups of equal
 * length into mAllBlocks. doReadDifficultBlock then fills shared temp buffers: disabled channels
 * are copied from the forward blocks and enabled channels are mirrored from the backward blocks,
 * and the buffers are written once a group pair is complete.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.Block;
import com.ixvovio.sounds.Blocks;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

/*
 * 反向
 */
public class EffectReverse extends Effect {

    /**
     * Interleaved block list for the partial-channel pass, with each forward group followed by its
     * marked backward group; blockIndex in doReadDifficultBlock indexes into it.
     */
    private Blocks mAllBlocks;
    /**
     * Sample offset in the temp buffer for the next forward block's disabled-channel samples;
     * reset to 0 when a backward block arrives, so each forward group starts at the buffer's
     * beginning.
     */
    private int mCurDirectPos;
    /**
     * Assembly buffers sized for maxFramesBufLen frames of every channel; a group pair never
     * exceeds that, because each side stops before passing it and padding only raises the shorter
     * side to the longer one.
     */
    private byte[] mTempByteBuffer;
    private float[] mTempFloatBuffer;
    /**
     * Sample offset for the next backward block's mirrored samples, and also the count of
     * assembled samples written on a flush; reset to 0 by each forward block.
     */
    private int mCurReversePos;

    public EffectReverse(Activity activity, String fileName) {
        super(activity, fileName);
    }

    public String GetEffectName() {
        return mParentActivity.getResources().getString(R.string.effect_reverse_name);
    }

    public String GetEnglishName() {
        return mParentActivity.getResources().getString(R.string.effect_reverse_name_eng);
    }

    public String GetEffectMenuName() {
        return mParentActivity.getResources().getString(R.string.effect_reverse_name);
    }

    public String GetProcessName() {
        return mParentActivity.getResources().getString(R.string.effect_reverse_process);
    }

    public boolean Process() {
        try {
            mChannels = mSoundFile.getChannels();
            mFrames = mSoundFile.getFileFrames();
            int endEnd = mEndFrame;
            mAllFrames = mFrames;
            // In the partial-channel case the selection is read twice, once forward and once
            // backward, so the frame total and the position handed to the tail writer both grow by
            // the selection length; e.g. start 100 and end 300 give mAllFrames = mFrames + 200 and
            // endEnd = 500.
            if (!mSoundFile.isAllChannelsEnabled()) {
                mAllFrames = mFrames + mEndFrame - mStartFrame;
                endEnd = 2 * mEndFrame - mStartFrame;
            }
            if (!saveUnchangedSoundStart(0, false)) {
                return false;
            }
            if (!processPass()) {
                return false;
            }
            if (!saveUnchangedSoundEnd(endEnd, true)) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean processPass() throws IOException {
        // mHasEnd lets the final read be flagged as the file end only when the selection runs to
        // the last frame.
        mStartFrameOffset = mStartFrame - 1;
        mHasEnd = (mEndFrame == mFrames - 1);
        Blocks directBlocks = mSoundFile.getBlocks().copy(mStartFrame, mEndFrame);
        Blocks reverseBlocks = new Blocks(directBlocks.getMaxFramesBufLen());
        // Inserting each block at index 0 yields the selection's blocks in reverse order, while
        // each block's contents are still forward.
        for (Block block : directBlocks) {
            reverseBlocks.add(0, block);
        }

        // 如果是全部通道，就按反向顺序读取所有块，并在块内反转。
        if (mSoundFile.isAllChannelsEnabled()) {
            // processListener hands each block to doReadBlock, which mirrors it and so completes
            // the reversal.
            mSoundFile.setReadFloatBlockListener(processListener);
            return mSoundFile.ReadFileFloatBlocks(reverseBlocks);
        }
        // 如果是部分通道就部分反向、部分正向，组合出所有数据。
        else {
            // 部分通道的分支情况
            int DIndex = 0; // 正向块的索引
            int RIndex = 0; // 反向块的索引
            int DCount = directBlocks.getCount(); // 正向块的数量
            int RCount = reverseBlocks.getCount(); // 反向块的数量
            Block DB; // direct block
            Block RB; // reverse block
            int abs = 0;

            Blocks inputDirectBlocks = directBlocks.copy();
            Blocks inputReverseBlocks = reverseBlocks.copy();
            mSoundFile.setReadFloatBlockListener(processDifficultListener);
            int maxFramesBufLen = inputDirectBlocks.getMaxFramesBufLen();
            mTempFloatBuffer = new float[maxFramesBufLen * mChannels];
            mTempByteBuffer = new byte[maxFramesBufLen * mChannels * mSoundFile.getBytewidth()];
            mAllBlocks = new Blocks(inputDirectBlocks.getMaxFramesBufLen());

            // Each round emits one forward group and then one backward group of equal total
            // length, so both fill the same span of the temp buffer.
            while (DIndex < DCount && RIndex < RCount) {
                int DAdded = 0; // 本轮放入的正向块数
                int RAdded = 0; // 本轮放入的反向块数
                int DLen = 0; // 已放入的正向长度
                int RLen = 0; // 已放入的反向长度
                int DSum = 0;
                int RSum = 0;
                int DNext;
                int RNext;
                // 将接下去的禁用通道条目放在一起
                while (true) {
                    // Consecutive forward blocks are taken while their total stays within
                    // maxFramesBufLen; DLen keeps the total of the blocks actually taken.
                    DNext = DIndex + DAdded;
                    if (DNext >= DCount) {
                        break;
                    }
                    DB = inputDirectBlocks.getBlock(DNext);
                    DSum += DB.getLength();
                    if (DSum > maxFramesBufLen) {
                        break;
                    }
                    mAllBlocks.add(DB);
                    DAdded++;
                    DLen = DSum;
                }
                // Position just past the forward group, where forward padding is inserted so it
                // stays ahead of the backward group.
                int insBlock = mAllBlocks.getCount();
                // 将当中连接的启用通道条目放在一起
                while (true) {
                    RNext = RIndex + RAdded;
                    if (RNext >= RCount) {
                        break;
                    }
                    RB = inputReverseBlocks.getBlock(RNext);
                    RSum += RB.getLength();
                    if (RSum > maxFramesBufLen) {
                        break;
                    }
                    // Marked blocks are the ones doReadDifficultBlock mirrors into the enabled
                    // channels.
                    RB.setMarked(true);
                    mAllBlocks.add(RB);
                    RAdded++;
                    RLen = RSum;
                }
                // Worked case: with maxFramesBufLen 1000, forward lengths 600, 500 and backward
                // lengths 500, 600, the forward side takes 600 and the backward side takes 500, so
                // abs is 100 and a 100-frame marked tile from the backward list is appended.
                abs = Math.abs(DLen - RLen);
                // 补齐较短的一侧，使正向与反向长度相等
                if (DLen < RLen) {
                    // The padding counts as one more block on that side, so the added count and
                    // that side's total grow together and the next round resumes after it.
                    DB = inputDirectBlocks.tile(DNext, abs);
                    mAllBlocks.add(insBlock, DB);
                    DAdded++;
                    DCount++;
                } else if (DLen > RLen) {
                    RB = inputReverseBlocks.tile(RNext, abs);
                    RB.setMarked(true);
                    mAllBlocks.add(RB);
                    RAdded++;
                    RCount++;
                }
                DIndex += DAdded;
                RIndex += RAdded;
            }

            // Each block reaches doReadDifficultBlock along with its index in mAllBlocks.
            if (!mSoundFile.ReadFileFloatBlocks(mAllBlocks)) {
                return false;
            }
        }
        return true;
    }

    protected boolean doReadBlock(byte[] buffer, float[] buffer_float, int readBytes, int frameOffset,
            int readFrames, int sample_bytes, int frame_bytes) {
        if (!WavReader.byte2f_array(sample_bytes, buffer, readBytes, buffer_float, 0)) {
            return false;
        }
        boolean isLastBlock = mHasEnd && (readBytes / frame_bytes + frameOffset == readFrames);
        for (int i = 0; i < mChannels; i++) {
            // doReadBlock is only reached from processPass when all channels are enabled, so every
            // channel is mirrored.
            if (!processOne(buffer_float, readBytes / sample_bytes, i)) {
                return false;
            }
        }
        if (!saveProcessData(buffer, buffer_float, readBytes, sample_bytes, isLastBlock, true)) {
            return false;
        }
        return true;
    }

    /**
     * Mirrors one channel in place by swapping each frame with its counterpart from the end. For
     * stereo with 8 samples, channel 0 swaps 0↔6 and 2↔4, and channel 1 swaps 1↔7 and 3↔5, so
     * frames 0,1,2,3 become 3,2,1,0. Stopping at half the samples keeps each pair from being
     * swapped back.
     */
    private boolean processOne(float[] buffer_float, int readBytesSamples, int channel) {
        for (int i = channel; i < readBytesSamples / 2; i += mChannels) {
            int other = 2 * channel + readBytesSamples - i - mChannels;
            float temp = buffer_float[i];
            buffer_float[i] = buffer_float[other];
            buffer_float[other] = temp;
        }
        return true;
    }

    private boolean doReadDifficultBlock(byte[] buffer, float[] buffer_float, int readBytes, int frameOffset,
            int readFrames, int sample_bytes, int frame_bytes, int blockIndex) {
        if (!WavReader.byte2f_array(sample_bytes, buffer, readBytes, buffer_float, 0)) {
            return false;
        }
        boolean readBytesisLast = ((frameOffset + (readBytes / frame_bytes)) == readFrames) ? true : false;
        boolean isLastBlock = mHasEnd && readBytesisLast;
        // 判断反向的块，执行处理。
        if (mAllBlocks.getBlock(blockIndex).isMarked()) {
            mCurDirectPos = 0;
            for (int i = 0; i < mChannels; i++) {
                if (!mSoundFile.isChannelEnabled(i)) {
                    continue;
                }
                if (!processReverse(buffer_float, readBytes / sample_bytes, i)) {
                    return false;
                }
            }
            // Advances by the block's sample count, so a following backward block of the same
            // group lands after this one.
            mCurReversePos = mCurReversePos + (readBytes / sample_bytes);
            // Once the read reaches readFrames, the assembled buffer is written here, since no
            // later forward block will come to flush it.
            if (readBytesisLast && !saveProcessData(mTempByteBuffer, mTempFloatBuffer, mCurReversePos * sample_bytes,
                    sample_bytes, isLastBlock, true)) {
                return false;
            }
        }
        // 判断正向的块，执行处理。
        else {
            // The first forward block after a backward group flushes the finished pair; block 0 is
            // skipped because nothing is assembled yet, and later forward blocks in the same run
            // see mCurDirectPos above 0.
            if ((blockIndex != 0) && (mCurDirectPos == 0)) {
                if (!saveProcessData(mTempByteBuffer, mTempFloatBuffer, mCurReversePos * sample_bytes,
                        sample_bytes, isLastBlock, true)) {
                    return false;
                }
            }
            // Resetting mCurReversePos makes the next backward group write over the same span this
            // forward group fills; only disabled channels are copied here.
            mCurReversePos = 0;
            for (int i = 0; i < mChannels; i++) {
                if (mSoundFile.isChannelEnabled(i)) {
                    continue;
                }
                if (!processDirect(buffer_float, readBytes / sample_bytes, i)) {
                    return false;
                }
            }
            mCurDirectPos = mCurDirectPos + (readBytes / sample_bytes);
        }
        return true;
    }

    /**
     * Mirrors one enabled channel into the temp buffer at the current backward offset, using the
     * same index pairing as processOne and leaving buffer_float unchanged.
     */
    private boolean processReverse(float[] buffer_float, int readBytesSamples, int channel) {
        int reverse = mCurReversePos;// 反转
        for (int i = channel; i <= readBytesSamples / 2; i += mChannels) {
            int other = 2 * channel + readBytesSamples - i - mChannels;
            mTempFloatBuffer[reverse + i] = buffer_float[other];
            mTempFloatBuffer[other + reverse] = buffer_float[i];
        }
        return true;
    }

    /**
     * Copies one disabled channel unchanged into the temp buffer at the current forward offset, in
     * the same interleaved positions the mirrored channels use.
     */
    private boolean processDirect(float[] buffer_float, int readBytesSamples, int channel) {
        int reverse = mCurDirectPos; // 正向
        for (int i = channel; i < readBytesSamples; i += mChannels) {
            mTempFloatBuffer[reverse + i] = buffer_float[i];
        }
        return true;
    }

    /**
     * Used only by the partial-channel pass: a readBytes of -1 stops the read by returning false;
     * otherwise the block is merged and progress is reported by frameOffset.
     */
    protected SoundFile.ReadFloatBlockListener processDifficultListener = new SoundFile.ReadFloatBlockListener() {
        public boolean reportReadBlock(byte[] buffer, float[] buffer_float,
                int readBytes, int frameOffset,
                int readFrames, int sample_bytes, int frame_bytes, int blockIndex) {
            if (readBytes != -1) {
                if (!doReadDifficultBlock(buffer, buffer_float, readBytes, frameOffset, readFrames, sample_bytes,
                        frame_bytes, blockIndex)) {
                    return false;
                }
                if (!doProgressListener(frameOffset)) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
    };

}
