package com.ixvovio.sounds.flac;

import com.ixvovio.sounds.AudioFormat;

import java.io.File;

/**
 * FlacDecoder allows decoding Flac files. To decode a FLAC,
 * create an instance of FlacDecoder with a listener
 * and start decoding with decode.
 * decode is a blocking method.
 */
public class FlacDecoder {
	static {

		// The native libraries load when the class is first used, before any native method is
		// called.
		System.loadLibrary("ogg");
		System.loadLibrary("vorbis");
		System.loadLibrary("FLAC");
	}

	/**
	 * A call to the listener is made for each decoded frame
	 */
	public interface DecoderListener{
		int onWrite(int data, int[] out_buff, int channels);
	}
	private AudioFormat audioFormat;

	private DecoderListener mDelegateListener;

	/**
	 * Create the decoder without listeners.
	 */
	public FlacDecoder() {
	}

	public FlacDecoder(DecoderListener listener) {
		mDelegateListener = listener;
	}

	public boolean decode(File file) {
		int status = decode(file.getAbsolutePath());
		// Only the continue status (0) counts as success. Every other status is treated as
		// failure.
		if(status == FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE) {
			return true;
		} else {
			return false;
		}
	}

	public AudioFormat getAudioFormat() {
		return audioFormat;
	}
    //callback from native FLAC code
	public void MetaDataCallback(int[] form){
		// FlacSoundFile.onWrite reads this format on the first frame, so it must be set before
		// that callback.
		audioFormat = new AudioFormat(form[0], form[1], form[2], form[3]);
	}

	final int FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE = 0;
	final int FLAC__STREAM_DECODER_WRITE_STATUS_ABORT = 1;

	public int WriteCallback(int data, int[] out_buff, int channels) {
		if(mDelegateListener != null)
			return mDelegateListener.onWrite(data, out_buff, channels);
		// Without a listener, every frame is answered with abort.
		return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
	}

	/**
	 * readhead
     * @param fileName read infile
     * @return status of readhead
	 */
	public boolean readhead(String fileName)
	{
		int []form = new int[4];
		boolean res = readhead(fileName,form);
        // The format is built even when readhead fails, so callers must check the result first.
        audioFormat = new AudioFormat(form[0], form[1], form[2], form[3]);
        return res;

	}

	private native int decode(String fileName);
	private native boolean readhead(String fileName,int []form);
	private native boolean readmetadata(String FileName);
}
