/*
 * Wraps native sound file decoding behind a single handle: open stores the handle and the format,
 * and decode, position, seek and close pass that handle to native calls, so open must come first.
 */
package com.ixvovio.sounds.snd;

import com.ixvovio.sounds.AudioFormat;

import java.io.File;

public class SndfDecoder
{
  /**
   * Loads the native libraries when the class is first used, with sndfile loaded last, after ogg,
   * vorbis and FLAC.
   */
  static
  {
    System.loadLibrary("ogg");
    System.loadLibrary("vorbis");
    System.loadLibrary("FLAC");
    System.loadLibrary("sndfile");
  }

  // opens the file and fills infos with the format values, in AudioFormat constructor order
  private native int open(String filename, int[] infos);

  private native int decode(int handle, byte[] data, int max);

  private native int close(int handle);

  private native int position(int handle);

  private native int seek(int handle, int frames);

  private int handle;
  private AudioFormat audioFormat;

  public boolean open(File file)
  {
    int infos[] = new int[4];
    handle = open(file.getAbsolutePath(), infos);
    audioFormat = new AudioFormat(infos[0], infos[1], infos[2], infos[3]);
    // A zero handle means the open failed; the format is still built from the array, which stays
    // all zeros if the native call did not fill it.
    return handle != 0;
  }

  public AudioFormat getAudioFormat()
  {
    return audioFormat;
  }

  public int decode(byte[] buffer, int max)
  {
    return decode(handle, buffer, max);
  }

  public void close()
  {
    close(handle);
  }

  public int get_position()
  {
    return position(handle);
  }

  public void seek(int position)
  {
    seek(handle, position);
  }
}
