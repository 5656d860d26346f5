/*
 * Base class for audio effects on a SoundFile. doEffect runs a skip check, then InitProcess,
 * Process and EndProcess; doPreview runs the same sequence through the preview hooks. InitProcess
 * opens a temporary WavWriter and begins an undo step. EndProcess either commits the step and
 * makes the written file the sound's input, or rolls it back and deletes the file. Subclasses copy
 * untouched ranges with saveUnchangedSound* and write processed blocks with saveProcessData, using
 * read listeners that share mStartFrameOffset, mHasEnd and mAllFrames for end detection and
 * progress.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.ProgressListener;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;
import com.ixvovio.sounds.wav.WavReader;
import com.ixvovio.sounds.wav.WavWriter;

import java.io.IOException;

public class Effect
{
	/**
	 * Directory where CreateWavWriter places the output wave file.
	 */
	protected String mTempDirName = null;
	public SoundFile mSoundFile;

	protected int mChannels;
	protected int mSampleRate;
	protected int mFrames;
	protected int mStartFrame;
	protected int mEndFrame;
	protected int mAllFrames;
	protected WavWriter mCurWavWriter;
	/**
	 * Frames already handled before the current read, added to each block's read_frames when
	 * reporting progress.
	 */
	protected int mStartFrameOffset;
	/**
	 * Whether the current read may hold the final block, so the drawing code is told when the
	 * sound ends.
	 */
	protected boolean mHasEnd;
	/**
	 * Set by doEffect or doPreview and read by saveData and saveProcessData to choose between
	 * writing the wave file and filling the sound buffer.
	 */
	protected boolean isPreview;
	protected Activity mParentActivity;
	protected int mID;

	protected ProgressListener mProgressListener = null;

	public Effect(Activity parent, String tempDir)
	{
		mTempDirName = tempDir;
		mParentActivity = parent;
	}

	// ---------------------------------------------------------------------------------
	// function for getting info about Effect. should to be rewritten in every child.
	public String GetEffectName() // for undo etc.
	{
		return null;
	}

	public String GetProcessName()
	{
		return null;
	}

	public String GetEffectMenuName() // in menu of effects
	{
		return null;
	}

	public String GetEnglishName()
	{
		return null;
	}

	public boolean CheckWhetherSkipEffect(SoundFile soundfile)
	{
		return false;
	}

	public boolean CheckWhetherSkipInMenu(SoundFile soundfile)
	{
		return false;
	}

	public boolean CheckWhetherFullRange() // effect working in full range
	{
		return false;
	}

	public boolean askBefore()
	{
		return true;
	}

	public String GetEffectDescription()
	{
		// GetEffectName returns null unless overridden, so the default text is "Applied effect:
		// null".
		return String.format("Applied effect: %s", GetEffectName());
	}

	public SoundFile getSoundFile() {
		return mSoundFile;
	}

	public Activity getParentActivity() {
		return mParentActivity;
	}

	public void setParentActivity(Activity mParentActivity) {
		this.mParentActivity = mParentActivity;
	}

	public int GetID() {
		return mID;
	}

	public void SetID(int mID) {
		this.mID = mID;
	}

	public void setSoundFile(SoundFile soundFile)
	{
		mSoundFile = soundFile;
		// Only the channel count and frame count are cached here; mSampleRate and mAllFrames are
		// not assigned in this class.
		mChannels = mSoundFile.getChannels();
		mFrames = mSoundFile.getFileFrames();


	}

	// ----------------------------------------------------------------------------------

	public void SetEffectApplyRange(int startFrame, int endFrame)
	{
		// Both ends are inclusive: the unchanged start copy stops at mStartFrame - 1 and the
		// unchanged end copy begins at mEndFrame + 1.
		mStartFrame = startFrame;
		mEndFrame = endFrame;
	}

	public void setProgressListener(ProgressListener progressListener)
	{
		mProgressListener = progressListener;
	}

	public ProgressListener getProgressListener()
	{
		return mProgressListener;
	}

	public boolean doEffect()
	{
		isPreview = false;

		// A skipped effect reports success without opening a writer or an undo step.
		if(CheckWhetherSkipEffect(mSoundFile))
		{
			return true;
		}

		if(!InitProcess())
		{
			return false;
		}

		boolean flag = Process();

		EndProcess(flag);

		return flag;
	}

	public boolean doPreview()
	{
		isPreview = true;

		if(CheckWhetherSkipEffect(mSoundFile))
		{
			return true;
		}

		if(!InitPreviewProcess())
		{
			return false;
		}

		boolean flag = PreviewProcess();

		EndPreviewProcess(flag);

		return flag;
	}

	public boolean Init() { return true; }
	public DialogFragment getDialog() { return null; }
	public boolean Process()
	{
		return true;
	}


	public SoundViewParams afterEffect(int startFrame, double samplesPerFrame, int channels, int maxViewFrames, int viewHeight, boolean saveRatio ) { return null; }

	public boolean InitPreviewProcess() { return true; }
	public boolean PreviewProcess() { return true; }
	public boolean EndPreviewProcess(boolean flag) { return true; }
	public boolean isHeedCheckSizeOnStart() { return false; }
	public boolean isHeedCheckSizeOnOpen() { return true; }
	public boolean ResetAudioTrack() { return false; }

	public boolean InitProcess()
	{
		// The writer is created before beginUndo, so a failure here returns false with no undo
		// step opened.
		mCurWavWriter = CreateWavWriter();

		if(mCurWavWriter == null) return false;

		mSoundFile.beginUndo(GetEffectName(), false);

		return true;
	}

	protected WavWriter CreateWavWriter()
	{
		WavWriter cur_wavWriter = new WavWriter(mTempDirName, mSoundFile);

		try
		{
			cur_wavWriter.createWaveFile();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		return cur_wavWriter;
	}

	public boolean EndProcess(boolean flag)
	{
		try
		{
			if (flag)
			{
                // On success the undo step is committed and the wave file is closed before it
                // becomes the sound's input file.
                mSoundFile.applyUndo();
				mCurWavWriter.closeWaveFile();
				mSoundFile.setInputFileWithEqualSize(mCurWavWriter.getOutFileName());

			}
			else
			{
                mSoundFile.undoWithoutRedo();
				// On failure the undo step is rolled back and the result of deleting the partial
				// file is returned; an IOException on either path returns false.
				return mCurWavWriter.deleteWaveFile();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	protected boolean saveUnchangedSoundStart(int startOffset, boolean hasEnd) throws IOException
	{

		mSoundFile.ResetDrawPosition();

		Log.i("Effect", "saveUnchangedSoundStart: from 0 to " + (mStartFrame - 1));

		// With mStartFrame 500, frames 0 to 499 are copied. The draw position is reset first so
		// drawing restarts at frame 0.
		if (!saveUnchangedSound(0, mStartFrame - 1, startOffset, hasEnd, true))
			return false;
		return true;
	}

	protected boolean saveUnchangedSoundEnd(int startOffset, boolean hasEnd) throws IOException
	{
		Log.i("Effect", "saveUnchangedSoundStart: from " + (mEndFrame + 1) + " to " + (mSoundFile.getFileFrames() - 1));

		// With 10000 frames and mEndFrame 7999, frames 8000 to 9999 are copied.
		if (!saveUnchangedSound(mEndFrame + 1, mSoundFile.getFileFrames() - 1, startOffset, hasEnd, true))
			return false;
		return true;
	}

	protected boolean saveUnchangedSound(int start_frames, int end_frames, int start_offset_frames, boolean has_end, boolean resetDraw) throws IOException
	{
		mStartFrameOffset = start_offset_frames;
		mHasEnd = has_end;

		// With resetDraw true, each block is also turned into floats for PrepareToDraw; otherwise
		// the bytes are only saved.
		if(resetDraw) mSoundFile.setReadFloatBlockListener(saveWithDrawUpdateListener);
		else mSoundFile.setReadFloatBlockListener(saveOnlyListener);

		if(!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(start_frames, end_frames))) return false;

		return true;

	}

	protected boolean drawSound(int start_frames, int end_frames, int start_offset_frames, boolean has_end, boolean resetDraw) throws IOException
	{
		if(resetDraw) mSoundFile.ResetDrawPosition();
		mStartFrameOffset = start_offset_frames;
		mHasEnd = has_end;

		mSoundFile.setReadFloatBlockListener(drawOnlyListener);

		// Only draws the range; no data is written because drawOnlyListener never calls saveData.
		if(!mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(start_frames, end_frames))) return false;

		return true;

	}

	protected boolean saveUnchangedSound(WavReader soundFile, int start_frame, int start_offset_frames, boolean has_end, boolean resetDraw) throws IOException
	{
		mStartFrameOffset = start_offset_frames;
		mHasEnd = has_end;

		if(resetDraw) soundFile.setReadFloatBlockListener(saveWithDrawUpdateListener);
		else soundFile.setReadFloatBlockListener(saveOnlyListener);

		// Reads every block of the given reader starting at start_frame, rather than a range of
		// mSoundFile.
		if(!soundFile.ReadFileFloatBlocks(soundFile.getAllBlocks(start_frame))) return false;

		return true;

	}

	/**
	 * Hook called by processListener for each block; a subclass transforms the samples here, and
	 * returning false stops the effect.
	 */
	protected boolean doReadBlock(byte[] mFrameBytes, float[] mFrameFloats, int read_bytes, int read_frames, int all_frames, int channels, int bytes_per_sample) { return true; }

	protected SoundFile.ReadFloatBlockListener saveWithDrawUpdateListener = new SoundFile.ReadFloatBlockListener()
	{
		public boolean reportReadBlock(byte[] mFrameBytes, float[] mFrameFloats, int read_bytes, int read_frames, int all_frames, int channels, int bytes_per_sample, int start_sample)
		{
			// The end is flagged only when mHasEnd is set and the block finishes the read:
			// read_frames 1000, read_bytes 2048 and bytes_per_sample 2 give 1000 + 1024 = 2024,
			// which matches an all_frames of 2024.
			boolean hasEndCurBlock = mHasEnd && read_frames + (read_bytes / bytes_per_sample) == all_frames;
			if (!saveData(mFrameBytes, mFrameFloats, read_bytes, channels, hasEndCurBlock, true))
				return false;

			if (!doProgressListener(read_frames)) return false;

			return true;
		}
	};

	protected SoundFile.ReadFloatBlockListener saveOnlyListener = new SoundFile.ReadFloatBlockListener()
	{
		public boolean reportReadBlock(byte[] mFrameBytes, float[] mFrameFloats, int read_bytes, int read_frames, int all_frames, int channels, int bytes_per_sample, int start_sample)
		{
			if (!saveData(mFrameBytes, mFrameFloats, read_bytes, channels, false, false))
				return false;

			if (!doProgressListener(read_frames)) return false;

			return true;
		}
	};


	protected SoundFile.ReadFloatBlockListener drawOnlyListener = new SoundFile.ReadFloatBlockListener()
	{
		public boolean reportReadBlock(byte[] mFrameBytes, float[] mFrameFloats, int read_bytes, int read_frames, int all_frames, int channels, int bytes_per_sample, int start_sample)
		{
			boolean hasEndCurBlock = mHasEnd && read_frames + (read_bytes / bytes_per_sample) == all_frames;
			if (!WavReader.byte2f_array(channels, mFrameBytes, read_bytes, mFrameFloats, 0)) return false;

			// read_bytes divided by channels is passed as the block's frame count, the same
			// derivation saveProcessData uses.
			mSoundFile.PrepareToDraw(mFrameFloats, read_bytes / channels, hasEndCurBlock);

			if (!doProgressListener(read_frames)) return false;

			return true;
		}
	};

	protected boolean doProgressListener(int read_frames)
	{
		// A null listener always lets work continue. Otherwise, with offset 1000, read_frames 500
		// and mAllFrames 4000, the ratio is 0.375, and the listener's false result is passed back
		// to end the read. A zero mAllFrames makes the ratio infinite or NaN.
		return mProgressListener == null || mProgressListener.reportProgress(
				(double)(mStartFrameOffset + read_frames) / mAllFrames);
	}

	protected boolean saveData(byte[] mFrameBytes, float[] mFrameFloats, int read_bytes, int channels, boolean hasEndCurBlock, boolean needPrepareDraw)
	{
		// A normal run writes bytes to the wave file, optionally updating the drawing first. A
		// preview writes nothing and returns fillSoundBuffer's result, so no WavWriter is needed.
		if(!isPreview)
		{
			if(needPrepareDraw)
			{
				if(!WavReader.byte2f_array(channels, mFrameBytes, read_bytes, mFrameFloats, 0)) return false;
				mSoundFile.PrepareToDraw(mFrameFloats, read_bytes / channels, hasEndCurBlock);
			}

			if(!saveDataToWav(mFrameBytes, 0, read_bytes)) return false;
		}
		else
		{
			return mSoundFile.fillSoundBuffer(mFrameBytes, mFrameFloats, read_bytes, channels, hasEndCurBlock);
		}

		return true;
	}

	protected boolean saveProcessData(byte[] mFrameBytes, float[] mFrameFloats, int read_bytes, int channels, boolean hasEndCurBlock, boolean needPrepareDraw)
	{
		int read_frames = (read_bytes / channels);
		// The effect has changed the floats, so they are converted back to bytes before being
		// saved or buffered.
		if(!WavReader.f2byte_array(channels, mFrameFloats, read_frames, mFrameBytes, 0)) return false;

		if(!isPreview)
		{
			if(needPrepareDraw) mSoundFile.PrepareToDraw(mFrameFloats, read_frames, hasEndCurBlock);
			if(!saveDataToWav(mFrameBytes, 0, read_bytes)) return false;
		}
		else
		{
			return mSoundFile.fillSoundBuffer(mFrameBytes, mFrameFloats, read_bytes, channels, hasEndCurBlock);
		}

		return true;
	}

	protected boolean saveDataToWav(byte[] mFrameBytes, int startPos, int read_bytes)
	{
		// A non-positive byte count writes nothing and still reports success.
		if(read_bytes > 0) try {
			mCurWavWriter.write(mFrameBytes, startPos, read_bytes);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	protected SoundFile.ReadFloatBlockListener processListener = new SoundFile.ReadFloatBlockListener()
	{
		public boolean reportReadBlock(byte[] mFrameBytes, float[] mFrameFloats, int read_bytes, int read_frames, int all_frames, int channels, int bytes_per_sample, int start_sample)
		{
			// A read_bytes of -1 is treated as a failed read and stops processing.
			if(read_bytes != -1)
			{
				if(!doReadBlock(mFrameBytes, mFrameFloats, read_bytes, read_frames, all_frames, channels, bytes_per_sample)) return false;

				if(!doProgressListener(read_frames)) return false;

				return true;
			}
			return false;
		}
	};

	public void setTempDir(String tempDirName)
	{
		mTempDirName = tempDirName;
	}

	/**
	 * Reports the size the sound file says it needs to save, such as for a free-space check.
	 */
	public long getNeedSize()
	{
		return mSoundFile.getSizeToSave();
	}

	// helper functions
	public static int TrapInt(int a, int min, int max)
	{
		// Values at or beyond a bound return that bound: TrapInt(5, 0, 3) gives 3. The min test
		// runs first, so if min exceeds max, TrapInt(2, 3, 1) gives 3.
		if (a <= min) return min;
		if (a >= max) return max;
		return a;
	}

	public static long TrapLong(long a, long min, long max)
	{
		// Same clamping as TrapInt for long values.
		if (a <= min) return min;
		if (a >= max) return max;
		return a;
	}

	public static double TrapDouble(double a, double min, double max)
	{
		// Same clamping for double values; a NaN input fails both tests and is returned unchanged.
		if (a <= min) return min;
		if (a >= max) return max;
		return a;
	}

	public static float TrapFloat(float a, float min, float max)
	{
		// Same clamping for float values, with NaN also passing through unchanged.
		if (a <= min) return min;
		if (a >= max) return max;
		return a;
	}

}
