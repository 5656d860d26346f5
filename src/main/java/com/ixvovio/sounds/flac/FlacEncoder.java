/*
 * Encodes a SoundFile's audio, or only a frame range of it, to a FLAC file through a native
 * encoder handle. Initialize creates the handle, Encode streams the source blocks into it, and
 * Close finishes and deletes it, so the three run in that order.
 */
package com.ixvovio.sounds.flac;

import com.ixvovio.sounds.SoundFile;

import java.io.File;
import java.io.IOException;

public class FlacEncoder {

	static {

		System.loadLibrary("ogg");
		System.loadLibrary("vorbis");
		System.loadLibrary("FLAC");
	}

	private File outFile;
	private int mStartFrame, mEndFrame;
	private boolean mSaveSelectionOnly;
	private int mChannels;
	private SoundFile mSoundFile;

	public FlacEncoder(SoundFile soundFile, File outFile, int startFrame, int endFrame, boolean saveSelectionOnly, int channels){
		mSoundFile = soundFile;
		this.outFile = outFile;
		mStartFrame = startFrame;
		mEndFrame = endFrame;
		mSaveSelectionOnly = saveSelectionOnly;
		mChannels = channels;
	}

	private int handle;

	public boolean Initialize(int compression) {
		handle = initialize(outFile.getAbsolutePath(), mChannels, mSoundFile.getSampleRate(),
				mSoundFile.getBitDepth(), compression);
		// A zero handle means the native encoder could not be created.
		return handle != 0;
	}

	public boolean encode(byte[] in_buff, int readcount, int start_position, int channels) {
		return process(handle, in_buff, readcount, start_position, channels);
	}

	public void Close() {
		encoder_finish();
		encoder_delete();
	}

	private native int initialize(String fileName, int channels, int sampleRate, int bitrade, int compression);
	private native boolean process(int handle, byte[] in_buff, int readcount, int start_position, int channels);
	private native int finish(int handle);
	private native int delete(int handle);

    private void encoder_finish(){finish(handle);}
    private void encoder_delete(){delete(handle);}

	SoundFile.SoundFileProgressListener mProgressListener;

	public void setProgressListener(SoundFile.SoundFileProgressListener listener){
		mProgressListener = listener;
	}

	public boolean Encode() throws IOException {
		mSoundFile.setReadFloatBlockListener(new SoundFile.ReadFloatBlockListener() {
			@Override
			public boolean reportReadBlock(byte[] array, float[] farray, int readCount, int processed, int total, int startPosition, int reserved1, int reserved2) {
				// A read count of -1 makes the block listener return false, as does a failed
				// encode below.
				if(readCount == -1) {
					return false;
				}

				if(!encode(array, readCount, startPosition, mChannels)) {
					return false;
				}

				// Progress is processed over total; e.g. 500 of 2000 reports 0.25, and a false
				// from the progress listener is passed back.
				return mProgressListener == null || mProgressListener.reportProgress(processed * 1.0 / total);
			}
		});

		// Saving the selection copies only the blocks between the start and end frame instead of
		// reading all blocks.
		return !mSaveSelectionOnly ?
				mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks()) :
				mSoundFile.ReadFileFloatBlocksActive(mSoundFile.getBlocks().copy(mStartFrame, mEndFrame));
	}
}
