/*
 * Base effect that runs a per-channel hook over the selected frames, reading them block by block
 * and writing the result. Process writes the unchanged head, the processed selection and the
 * unchanged tail into a full-length output, while PreviewProcess writes only the selection
 * starting at offset 0. processPass calls newSimpleMono once per channel before reading, and
 * doReadBlock then calls processSimpleMono on each enabled channel of every block. Both hooks do
 * nothing here, and a false return from either aborts the run.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

/*
 * 按通道逐个处理数据的效果基类。
 */
public class EffectSimpleMono extends Effect {

    public EffectSimpleMono(Activity activity, String fileName) {
        super(activity, fileName);
    }

    public boolean Process() {
        try {
            if (!initVariables()) {
                return false;
            }
            mAllFrames = mFrames; // 输出文件帧数

            // 输出：开头

            if (!saveUnchangedSoundStart(0, false)) {
                return false;
            }

            // 主输出

            mStartFrameOffset = mStartFrame - 1;

            if (!processPass()) {
                return false;
            }

            // 输出：结尾

            if (!saveUnchangedSoundEnd(mEndFrame, true)) {
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean PreviewProcess() {
        try {
            if (!initVariables()) {
                return false;
            }
            // Preview output holds only the selection; e.g. frames 100 to 199 give 100 frames.
            mAllFrames = mEndFrame - mStartFrame + 1; // 输出文件帧数
            mStartFrameOffset = 0; // 主输出，从头开始

            if (!processPass()) {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean initVariables() {
        mChannels = mSoundFile.getChannels();
        mFrames = mSoundFile.getFileFrames();
        mSampleRate = mSoundFile.getSampleRate();
        return true;
    }

    protected boolean processPass() throws IOException {
        // newSimpleMono runs for every channel, disabled ones included, before any block is read.
        for (int i = 0; i < mChannels; i++) {
            if (!newSimpleMono(i)) {
                return false;
            }
        }
        // The last read is marked as the file end only when the selection reaches the final frame.
        mHasEnd = (mEndFrame == mFrames - 1);
        mSoundFile.setReadFloatBlockListener(processListener);
        if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame))) {
            return false;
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
            // Disabled channels are left as read, so saveProcessData writes their original
            // samples.
            if (!mSoundFile.isChannelEnabled(i)) {
                continue;
            }
            if (!processSimpleMono(buffer_float, readBytes / sample_bytes, i)) {
                return false;
            }
        }
        if (!saveProcessData(buffer, buffer_float, readBytes, sample_bytes, isLastBlock, true)) {
            return false;
        }
        return true;
    }

    /**
     * 批处理前调用，在子类实现，分析通道等信息。参数是第几个通道
     */
    protected boolean newSimpleMono(int channels) {
        return true;
    }

    /**
     * 处理每个通道的数据，参数是读取的数据长度和第几个通道
     */
    protected boolean processSimpleMono(float[] buffer_float, int readBytesSamples, int channels) {
        return true;
    }
}
