/*
 * Mixes a two-channel sound down to one channel over the whole file, ignoring the selection.
 * InitProcess runs first: it sets the writer to one channel, starts an undo step and converts the
 * drawing data. Process then reads every block, averages each left/right pair and writes half as
 * many bytes. When processing happened, EndProcess rebuilds the sound from the drawing data and
 * raises the flag that ResetAudioTrack reports.
 */
package com.ixvovio.effects;

import android.app.Activity;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;

/*
 * 转为单通道
 */
public class EffectStereoToMono extends Effect {

  // 是否重置AudioTrack
  private boolean mResetAudioTrack;

  public EffectStereoToMono(Activity activity, String fileName) {
    super(activity, fileName);
  }

  public String GetEffectName() {
    return mParentActivity.getResources().getString(R.string.effect_stereotomono_name);
  }

  public String GetEnglishName() {
    return mParentActivity.getResources().getString(R.string.effect_stereotomono_name_eng);
  }

  public String GetEffectMenuName() {
    return mParentActivity.getResources().getString(R.string.effect_stereotomono_name);
  }

  public String GetProcessName() {
    return mParentActivity.getResources().getString(R.string.effect_stereotomono_process);
  }

  public boolean CheckWhetherFullRange() {
    return true;
  }

  /**
   * Hidden from the menu unless a sound with exactly two channels is given.
   */
  public boolean CheckWhetherSkipInMenu(SoundFile soundFile) {
    if (soundFile == null || soundFile.getChannels() != 2) {
      return true;
    }
    return false;
  }

  public boolean Process() {
    try {
      // Returns false without reading for anything other than two channels.
      if (mSoundFile.getChannels() != 2) {
        return false;
      }

      mFrames = mSoundFile.getFileFrames();
      mAllFrames = mFrames;

      // 输出：全部

      mSoundFile.ResetDrawPosition();
      mSoundFile.setReadFloatBlockListener(processListener);
      mStartFrameOffset = 0; // 主输出，从头开始
      // The whole file is read, so the read that reaches its end is always flagged as the last.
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

    boolean isLastBlock = mHasEnd && (readBytes / frame_bytes + frameOffset == readFrames);

    if (!WavReader.byte2f_array(sample_bytes, readBuf, readBytes, buffer_float, 0)) {
      return false;
    }

    if (!processOne(buffer_float, readBytes / sample_bytes)) {
      return false;
    }

    // Averaging halves the sample count, so only the first half of the bytes is written; e.g. 4
    // stereo frames of 16-bit samples are 16 bytes in and 8 bytes out.
    if (!saveProcessData(readBuf, buffer_float, readBytes / 2, sample_bytes, isLastBlock, true)) {
      return false;
    }

    return true;
  }

  public boolean InitProcess() {

    mResetAudioTrack = false;

    mCurWavWriter = CreateWavWriter();
    if (mCurWavWriter == null) {
      return false;
    }
    mCurWavWriter.setChannels(1); // 修改输出通道数

    mSoundFile.beginUndo(GetEffectName(), false, true);
    mSoundFile.ResetDrawDataStereoToMono(); // 绘制数据也转换为单声道

    return true;
  }

  public boolean EndProcess(boolean processed) {
    if (processed) {
      mResetAudioTrack = true; // 如果已经处理，重置AudioTrack
      mSoundFile.ReinitFromDrawDataAfterChannelsChange(); // 转变完成，重新加载输出
    }

    return super.EndProcess(processed);
  }

  public boolean ResetAudioTrack() {
    return mResetAudioTrack;
  }

  /**
   * Writes each pair's mean to the front of the buffer; index never passes i, so no sample is
   * overwritten before it is read. Example: L0,R0,L1,R1 becomes (L0+R0)/2,(L1+R1)/2.
   */
  protected boolean processOne(float[] buffer_float, int readBytesSamples) {
    int index = 0;
    for (int i = 0; i < readBytesSamples; i += 2) {
      buffer_float[index] = (buffer_float[i] + buffer_float[i + 1]) / 2;
      index++;
    }

    return true;
  }
}
