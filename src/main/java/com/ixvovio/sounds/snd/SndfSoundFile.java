/*
 * Provides a SoundFile for the formats the native sound file decoder reads, converting the whole
 * input to a temporary wav that the base class then loads. The static factory lists the extensions
 * and fills file list entries from a short-lived SndfDecoder. DecodeFile takes 16-bit audio as raw
 * bytes and other depths as floats, which it converts to the target depth before writing.
 */
package com.ixvovio.sounds.snd;

import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.AudioFormat;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SndfSoundFile extends SoundFile
{
  private static String extentions[] =
  {"aif", "aiff", "au", "mat4", "mat5", "pvf", "sf", "snd", "w64", "wav", "paf"};

  public static ISoundFactory getFactory()
  {
    return new ISoundFactory()
    {
      @Override
      public SoundFile create()
      {
        return new SndfSoundFile();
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
        SndfDecoder dec = new SndfDecoder();
        if (!dec.open(fileListEntry.getFile()))
          return false;
        fileListEntry.setFrames(dec.getAudioFormat().getFrames());
        fileListEntry.setSampleRate(dec.getAudioFormat().getSampleRate());
        fileListEntry.setChannels(dec.getAudioFormat().getChannels());
        fileListEntry.setBitDepth(dec.getAudioFormat().getBitdepth());
        // Millisecond duration from frames and rate, e.g. 88200 frames at 22050 Hz gives 4000 ms.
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
    return extentions;
  }

  private String mWavFile;

  @Override
  protected boolean Compute() throws IOException
  {
    // DecodeFile reads mInputFile, so it must run before mInputFile is replaced by the wav path.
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

    SndfDecoder dec = new SndfDecoder();
    if (dec.open(mInputFile))
    {
      mWavFile = Helper.getUniqueName("doninn", "wav", mTempDir);
      AudioFormat fmt = dec.getAudioFormat();
      WavWriter wr = null;
      long begin = System.currentTimeMillis();
      try
      {
      wr = new WavWriter(mWavFile, fmt.getSampleRate(), fmt.getChannels(), fmt.getBitdepth());
      wr.createWaveFile();

      int read = 0;
      byte[] data = new byte[65536];
      float fData[] = null;
      int sndfFrsPerRead;
      // The count asked of the decoder is sized so its output fills the 65536-byte buffer: 32768
      // two-byte values for 16-bit audio, otherwise 16384 four-byte floats.
      if (fmt.getBitdepth() / 8 == 2)
        sndfFrsPerRead = data.length / 2;
      else
        sndfFrsPerRead = data.length / 4;
      int framesCount = dec.getAudioFormat().getFrames();
      while ((read = dec.decode(data, sndfFrsPerRead)) > 0)
      {
        if (fmt.getBitdepth() / 8 != 2)
        {// not 16 bit: the decoder delivers floats, convert them to bytes of the target bit depth
          // All floats are copied into fData before f2byte_array overwrites the same data array;
          // at 24 bits each 4-byte float becomes a 3-byte value, so the output never outruns the
          // input.
          ByteBuffer buffer = ByteBuffer.wrap(data);
          buffer.order(ByteOrder.LITTLE_ENDIAN);
          fData = new float[read];
          for (int i = 0; i < fData.length; i++)
            fData[i] = buffer.getFloat();
          WavReader.f2byte_array(fmt.getBitdepth() / 8, fData, read, data, 0);
        }
        // A false reply from the listener stops the loop before this chunk is written, and the
        // method still returns true.
        if (mProgressListener != null && !mProgressListener.reportProgress(dec.get_position() * 1.0 / (framesCount)))
          break;
        // Bytes written are the decoder's count times bytes per value, e.g. 1000 values at 16 bits
        // give 2000 bytes.
        wr.write(data, 0, read * (fmt.getBitdepth() / 8));
      }
      }
      finally
      {
        dec.close();
        if (wr != null)
          wr.closeWaveFile();
      }
      Log.d("sndfile", "time to decode: " + (System.currentTimeMillis() - begin));
      return true;
    }
    return false;
  }
}
