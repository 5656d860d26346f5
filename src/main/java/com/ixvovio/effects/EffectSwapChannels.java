/*
 * Exchanges the left and right channels of a two-channel sound across the whole file. InitProcess
 * creates the writer and opens an undo step. Process then reads every block, and doReadBlock
 * converts it to floats, swaps each adjacent sample pair and writes the same byte count back.
 * Sounds without exactly two channels are skipped in the menu and rejected by Process.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

/**
 * 交换通道
 * 交换两个通道的数据
 */
public class EffectSwapChannels extends Effect {

  public EffectSwapChannels(Activity activity, String fileName) {
    super(activity, fileName);
  }

  public String GetEffectName() {
    return mParentActivity.getResources().getString(R.string.effect_swap_channels_name);
  }

  public String GetEnglishName() {
    return mParentActivity.getResources().getString(R.string.effect_swap_channels_name_eng);
  }

  public String GetEffectMenuName() {
    return mParentActivity.getResources().getString(R.string.effect_swap_channels_name);
  }

  public String GetProcessName() {
    return mParentActivity.getResources().getString(R.string.effect_swap_channels_process);
  }

  public boolean CheckWhetherFullRange() {
    return true;
  }

  public boolean CheckWhetherSkipInMenu(SoundFile soundFile) {
    if (soundFile == null || soundFile.getChannels() != 2) {
      return true;
    }
    return false;
  }

  public boolean Process() {
    try {
      if (mSoundFile.getChannels() != 2) {
        return false;
      }

      mFrames = mSoundFile.getFileFrames();
      mAllFrames = mFrames;

      // 输出：全部

      mSoundFile.ResetDrawPosition();
      mSoundFile.setReadFloatBlockListener(processListener);
      mStartFrameOffset = 0; // 主输出，从头开始
      // The whole file is read, so the read that reaches its end is treated as the end of the
      // output.
      mHasEnd = true;
      if (!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks())) {
        return false;
      }
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  protected boolean doReadBlock(byte[] readBuf, float[] buffer_float, int readBytes, int frameOffset,
      int readFrames, int sample_bytes, int frame_bytes) {

    // Flags the read that ends at readFrames as the last one.
    boolean isLastBlock = mHasEnd && (readBytes / frame_bytes + frameOffset == readFrames);

    if (!WavReader.byte2f_array(sample_bytes, readBuf, readBytes, buffer_float, 0)) {
      return false;
    }

    if (!processOne(buffer_float, readBytes / sample_bytes)) {
      return false;
    }

    // The channel count is unchanged, so the full readBytes is written back.
    if (!saveProcessData(readBuf, buffer_float, readBytes, sample_bytes, isLastBlock, true)) {
      return false;
    }

    return true;
  }

  public boolean InitProcess() {
    mCurWavWriter = CreateWavWriter();
    if (mCurWavWriter == null) {
      return false;
    }

    mSoundFile.beginUndo(GetEffectName(), false, true);

    return true;
  }

  /**
   * Samples are interleaved one left and one right per frame, so swapping positions i and i+1
   * exchanges the channels; e.g. L0,R0,L1,R1 becomes R0,L0,R1,L1.
   */
  protected boolean processOne(float[] buffer_float, int readBytesSamples) {
    float tempfloat;
    for (int i = 0; i < readBytesSamples; i += 2) {
      tempfloat = buffer_float[i];
      buffer_float[i] = buffer_float[i + 1];
      buffer_float[i + 1] = tempfloat;
    }
    return true;
  }
}
