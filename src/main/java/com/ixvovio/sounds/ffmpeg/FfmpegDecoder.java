/*
 * Wraps a native FFmpeg decoder addressed by an integer handle: open sets the handle and audio
 * format, decode runs over it, and close releases it, so calls go in that order. readhead reads
 * only the format without keeping a handle, and decoded output reaches the optional listener
 * through WriteCallback.
 */
package com.ixvovio.sounds.ffmpeg;

import com.ixvovio.sounds.AudioFormat;

import java.io.File;

public class FfmpegDecoder {
    private AudioFormat audioFormat;
    private int handle;
    private FfmpedDecoderListener mDelegateListener;

    static {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("ffmpeg-jni");
    }
    /**
     * Write callback from native code
     * @return state code
     */
    public interface FfmpedDecoderListener{
        int onWrite(long channels, byte[] out_write, int handle);
    }

    public FfmpegDecoder() {

    }
    public FfmpegDecoder(FfmpedDecoderListener listener) {
        mDelegateListener = listener;
    }

    public boolean open(File file) {
        // The native call fills four ints, passed in order to the AudioFormat constructor.
        int[] form = new int[4];
        handle = open(file.getAbsolutePath(),form);
        audioFormat = new AudioFormat(form[0], form[1], form[2], form[3]);
        // A zero handle marks a failed open.
        if(handle == 0)
            return false;
        return true;
    }


	public AudioFormat getAudioFormat() {
		return audioFormat;
	}

	public boolean decode() {
		int status = decode(handle);
		if(status==0){
			return true;
		}
		return false;
	}

	public void close() {
		close(handle);
	}

    public boolean readhead(String file)
    {
        int[] form = new int[4];
        if(readhead(file, form)!=0)
            return false;
        else
            audioFormat = new AudioFormat(form[0], form[1], form[2], form[3]);
        return true ;
    }
	public int WriteCallback(long channels, byte[] out_write, int handle) {
       if(mDelegateListener!=null)
        	return mDelegateListener.onWrite(channels, out_write, handle);
       // Without a listener, 1 is returned, the same value FfmpegSoundFile returns to abort.
       return 1;//abort
    }
	private native int decode(int handle);
	private native int open(String fileName,int []form);
	private native void close(int handle);
    private native int readhead(String file,int []form);

}
