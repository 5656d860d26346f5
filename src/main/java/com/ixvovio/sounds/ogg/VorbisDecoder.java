package com.ixvovio.sounds.ogg;

import com.ixvovio.sounds.AudioFormat;

import java.io.File;

/**
 * Ogg Vorbis decoder over Debian's libvorbisfile: open, read the format, then pull interleaved little-endian PCM.
 */
public class VorbisDecoder
{
  static
  {
    System.loadLibrary("vorbisdec");
  }

  // opens the file and fills infos with the format values, in AudioFormat constructor order
  private native int open(String filename, int[] infos);

  // bytes of PCM written into data, or -1 at the end
  private native int decode(int handle, byte[] data, int max);

  private native int close(int handle);

  // the input byte offset
  private native long position(int handle);

  private int handle;
  private AudioFormat audioFormat;

  public boolean open(File file)
  {
    int infos[] = new int[4];
    handle = open(file.getAbsolutePath(), infos);
    audioFormat = new AudioFormat(infos[0], infos[1], infos[2], infos[3]);
    return handle != 0;
  }

  public AudioFormat getAudioFormat()
  {
    return audioFormat;
  }

  public int decode(byte[] buffer)
  {
    return decode(handle, buffer, buffer.length);
  }

  public void close()
  {
    close(handle);
  }

  public long get_position()
  {
    return position(handle);
  }
}
