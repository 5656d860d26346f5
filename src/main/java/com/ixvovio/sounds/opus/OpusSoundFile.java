/*
 * Provides a SoundFile for opus files that first decodes the whole input to a temporary wav file
 * and then lets the base class load that wav. The static factory reports the supported extension
 * and fills file list entries with format data from a short-lived OpusDecoder, without decoding
 * any audio. Compute calls DecodeFile and then points mInputFile at the written wav before the
 * base-class open and data setup run.
 */
package com.ixvovio.sounds.opus;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;

public class OpusSoundFile extends SoundFile
{

  /**
   * Path of the temporary wav written by DecodeFile; it is set only after the decoder has opened
   * the input.
   */
  private String mWavFile;
  private static String[] extentions = {"opus"};

  public static ISoundFactory getFactory()
  {
    return new ISoundFactory()
    {

      @Override
      public SoundFile create()
      {
        return new OpusSoundFile();
      }

      @Override
      public String[] getSupportedExtensions()
      {
        return getFiletype();
      }

      @Override
      public boolean FillFileListEntry(FileListEntry fileListEntry)
      {
        File fToOpen = fileListEntry.getFile();
        if (!fToOpen.exists())
          return false;
        OpusDecoder dec = new OpusDecoder();
        if (!dec.open(fileListEntry.getFile()))
          return false;
        fileListEntry.setFrames(dec.getAudioFormat().getFrames());
        fileListEntry.setSampleRate(dec.getAudioFormat().getSampleRate());
        fileListEntry.setChannels(dec.getAudioFormat().getChannels());
        fileListEntry.setBitDepth(dec.getAudioFormat().getBitdepth());
        // Duration in milliseconds from frames and rate, e.g. 441000 frames at 44100 Hz gives
        // 10000 ms; the 1000.0 keeps the division in floating point.
        fileListEntry.setDuration((long)(fileListEntry.getFrames() * 1000.0 / (double)fileListEntry.getSampleRate()));
        dec.close();
        return true;
      }

      @Override
      public FileListEntry GetFileListEntry(String abspath)
      {
        FileListEntry fle = new FileListEntry(abspath);
        if (FillFileListEntry(fle))
        {
          return fle;
        }
        return null;
      }
    };
  }

  public static String[] getFiletype()
  {
    // Returns the same static array object, so a caller that changes an element changes what the
    // factory reports.
    return extentions;
  }

  @Override
  protected boolean Compute() throws IOException
  {
    // DecodeFile reads mInputFile, so it must run before mInputFile is replaced by the wav path
    // below.
    if (!DecodeFile())
      return false;
    mInputFile = new File(mWavFile);
    OpenFile();
    initAllData();
    UpdateDrawData();
    return true;
  }

  public boolean DecodeFile() throws IOException
  {

    OpusDecoder dec = new OpusDecoder();
    if (dec.open(mInputFile))
    {
      WavWriter wr = null;
      long begin = System.currentTimeMillis();
      try
      {
        mWavFile = Helper.getUniqueName("doninn", "wav", mTempDir);
        int soundframes = dec.getAudioFormat().getFrames();
        AudioFormat fmt = dec.getAudioFormat();
        wr = new WavWriter(mWavFile, fmt.getSampleRate(), fmt.getChannels(), fmt.getBitdepth());
        wr.createWaveFile();

        int read = 0;
        int size = 1024 * 64;
        byte[] data = new byte[size];

        while ((read = dec.decode(data)) > 0)
        {
          // Progress is the decoder position over the total frames as a double, e.g. 22050 of
          // 44100 gives 0.5; a false reply ends the loop before this chunk is written, and the
          // method still returns true.
          if (mProgressListener != null && !mProgressListener.reportProgress(dec.get_position() * 1.0 / soundframes))
            break;
          wr.write(data, 0, read);
        }
      }
      finally
      {
        dec.close();
        if (wr != null)
          wr.closeWaveFile();
      }
      Log.d("opus", "time to decode: " + (System.currentTimeMillis() - begin));
      return true;
    }
    return false;
  }

}
