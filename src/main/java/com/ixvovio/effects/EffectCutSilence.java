/*
 * Removes silent stretches from the selected range of a mono or stereo sound file in two read
 * passes over the same blocks. The first pass marks runs of frames in which no channel's absolute
 * value exceeds a linear threshold taken from the saved dB setting. It keeps only runs at least as
 * long as the saved seconds value. The second pass compacts each block by dropping the samples
 * inside those runs and writes the rest. Audio before and after the range is copied unchanged, and
 * because the output is shorter, saving installs it through setInputFileWithDifferentSize.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.wav.WavReader;

import java.io.IOException;
import java.util.ArrayList;

public class EffectCutSilence extends Effect {
	/**
	 * Each entry is {start, end}: interleaved sample positions from the range start. An end of -1
	 * marks an interval that is still open. Entries are appended in ascending order, so
	 * processRemoveSilence1 can stop at the first interval past the block.
	 */
	private ArrayList<int[]> silenceMap = new ArrayList<int[]>();
	
	/**
	 * Name of the SharedPreferences file that holds both settings; the values are stored as
	 * strings and parsed again on every processPass.
	 */
	public static final String EDIT_PREFERENCES = "edit_preferences";	
	
	public static final String EDIT_PREFERENCES_SECONDS = "seconds";
	public static final String EDIT_PREFERENCES_DB_LEVEL_VALUE = "db_level_value";
	public static final String EDIT_PREFERENCES_DEF_SECONDS = "0.5";
	public static final String EDIT_PREFERENCES_DEF_DB_LEVEL = "-20";
	
	private SharedPreferences preferences;
	/**
	 * Linear amplitude threshold and minimum run length in interleaved samples, both refreshed
	 * from the preferences at the start of each processPass.
	 */
	float dbLevel;
	int silenceLen;
	
	public EffectCutSilence(Activity parentActivity, String wavFileName) {
		super(parentActivity, wavFileName);
		preferences = mParentActivity.getSharedPreferences(EDIT_PREFERENCES, Context.MODE_PRIVATE);
	}

	public String GetEnglishName() {
		return mParentActivity.getResources().getString(R.string.effect_name_cut_silence);
	}
	
	public String GetEffectName() {
		return mParentActivity.getResources().getString(R.string.effect_name_cut_silence);
	}
	
	public String GetEffectMenuName() {
		return mParentActivity.getResources().getString(R.string.effect_name_cut_silence);
	}
	
	public String GetProcessName() {
		return mParentActivity.getResources().getString(R.string.effect_name_cut_silence);
	}
	
	public DialogFragment getDialog() {
		DialogFragment frag = CutSilenceDialog.newInstance(this);
	    return frag;
	}
		
	/**
	 * Hidden from the menu when no file is loaded or when the file has other than one or two
	 * channels.
	 */
	public boolean CheckWhetherSkipInMenu(SoundFile soundFile) {
		if(soundFile == null) {
			return true;
		}
		int channels = soundFile.getChannels();
		if(channels < 1 || channels > 2) {
			return true; 
		} else {
			return false;
		}
	}	
	
	public boolean InitProcess() {
		mCurWavWriter = CreateWavWriter();
		if(mCurWavWriter == null) {
			return false;
		}
		
		// the length changes, so undo resets the view
		mSoundFile.beginUndo(GetProcessName(), true);
		return true;
	}
	
	@Override
	public boolean Process() {
		try {
			// Хотим прочитать файл до конца.
			mAllFrames = mFrames; 
			
			if(saveUnchangedSoundStart(0, false) == false) {
				return false;
			}
			
			mStartFrameOffset = mStartFrame - 1;
			if(processPass(mStartFrame, mEndFrame) == false) {
				return false;
			}
			
			if(saveUnchangedSoundEnd(mEndFrame, true) == false) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return true;
    }
		
    public boolean EndProcess(boolean isNeedSave) {
    	try {
    		// Saving commits the undo step, closes the shorter output, makes it the input and
    		// redraws the whole file; cancelling drops the undo step and deletes the output file.
    		if(isNeedSave) {
    			mSoundFile.applyUndo(); 
     			mCurWavWriter.closeWaveFile();
    			mSoundFile.setInputFileWithDifferentSize(mCurWavWriter.getOutFileName());
    			drawSound(0, mSoundFile.getFileFrames() - 1, 0, true, true);
    		} else {
    			mSoundFile.undoWithoutRedo();
   				if(mCurWavWriter.deleteWaveFile() == false) {
   					return false;
   				}
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    		return false;
    	}
    	return true;
	}
    	
	private boolean processPass(int startFrame, int endFrame) throws IOException {
		// True when the range reaches the last frame of the file; stage 2 uses it to flag the
		// final block.
		mHasEnd = endFrame == mFrames - 1;
		
		// Cleared so intervals from an earlier run cannot carry over; stage 2 later consumes the
		// map from the front.
		silenceMap.clear();
		dbLevel = getDBLevel();
		silenceLen = getSilenceLen();
		
		mSoundFile.setReadFloatBlockListener(processListenerStage1);
		if(mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(startFrame, endFrame)) == false) {
			return false;
		}
		
		// A silent run that reaches the end of the range is never closed by a loud frame, so it is
		// closed here at the range length in samples and dropped if too short; e.g. a stereo range
		// of frames 0 to 999 gives an end of 1998.
		int[] lastInterval = getLastSilenceInterval();
		if(lastInterval != null && lastInterval[1] == -1) { // unclosed
			lastInterval[1] = (endFrame - startFrame) * mChannels;
			if(lastInterval[1] - lastInterval[0] < silenceLen) { // long enough ?
				silenceMap.remove(lastInterval);
			}
		}
		
		// The same blocks are read again, so the map must be complete before this pass starts.
		mSoundFile.setReadFloatBlockListener(processListenerStage2);
		if(mSoundFile.ReadFileFloatBlocks(mSoundFile.getBlocks().copy(startFrame, endFrame)) == false) {
			return false;
		}
		
		// Logs only what stage 2 left in the map; intervals it passed over have already been
		// removed.
		for(int[] interval: silenceMap) {
			Log.i("silenceMap", String.valueOf(interval[0]) + ", " + String.valueOf(interval[1]));
		}
		
		return true;
	}
	
	protected SoundFile.ReadFloatBlockListener processListenerStage1 = new SoundFile.ReadFloatBlockListener() {
		@Override
		public boolean reportReadBlock(byte[] buf, float[] floatBuf, int floatBuflen, int offset,
				int frameOffset, int sampleSize, int sampleRate, int channels) {
			// A floatBuflen of -1 makes the listener return false; otherwise the block is scanned
			// for silence and progress is reported, and either step can return false.
			if(floatBuflen != -1) {
				if(EffectCutSilence.this.doReadBlockStage1(buf, floatBuf, floatBuflen, offset, frameOffset, sampleSize, sampleRate) == false) {
					return false;
				}
				if(EffectCutSilence.this.doProgressListener(offset) == false) {
					return false;
				}
				return true;	
			} else {
				return false;
			}
		}
	};
	
	protected boolean doReadBlockStage1(final byte[] buf, final float[] floatBuf, int floatBuflen, 
			final int offset, final int frameOffset, final int sampleSize, final int sampleRate) {
		if(WavReader.byte2f_array(sampleSize, buf, floatBuflen, floatBuf, 0) == false) {
			return false;
		}
		// offset is multiplied by mChannels so interval positions are in interleaved samples, the
		// same unit as silenceLen and as the end set after the pass.
		processCollectSilenceIntervals(floatBuf, floatBuflen / sampleSize, offset * mChannels);
		return true;
	}
	
	/**
	 * Walks the block one frame, that is mChannels samples, at a time; tempBufFrames is a count of
	 * samples, so i indexes interleaved positions. len counts consecutive silent frames within
	 * this call only, so a run that is still open at the end of one block is continued, not
	 * restarted, in the next.
	 */
	protected void processCollectSilenceIntervals(float[] tempBuf, int tempBufFrames, int byteOffset) {		
		int len = 0;
		for(int i = 0; i < tempBufFrames; i+=mChannels) {
			boolean isSilence = true;
			for(int j = 0; j < mChannels; j++) {
				if(Math.abs(tempBuf[i+j]) > dbLevel) {
					isSilence = false;
					break;
				}
			}
			
			if(isSilence == false) {
				if(len > 0 || i == 0) { // interval end, or one left open by the previous block
					int[] lastInterval = getLastSilenceInterval();
					if(lastInterval != null && lastInterval[1] == -1) {
						// The end is set to the first sample of the last silent frame, one frame
						// before the loud one.
						lastInterval[1] = byteOffset + i - mChannels;
						// Runs shorter than silenceLen samples are discarded; e.g. at 22050 Hz
						// mono the default 0.5 s needs 11025 samples.
						if(lastInterval[1] - lastInterval[0] < silenceLen) { // long enough ?
							silenceMap.remove(lastInterval);
						}
					}
				}
				len = 0;
			} else {
				if(len == 0) { // interval start
					int[] lastInterval = getLastSilenceInterval();
					// A new interval is added only when none is open, so a run carried over from
					// the previous block keeps its original start.
					if(lastInterval == null || lastInterval[1] != -1) {
						int[] range = new int[2];
						range[0] = byteOffset + i;
						range[1] = -1; // unclosed
						silenceMap.add(range);
					}
				}
				len++;
			}
		}
	}
	
	/**
	 * Returns the most recently appended interval, or null when the map is empty; callers test its
	 * end for -1 to see whether it is still open.
	 */
	protected int[] getLastSilenceInterval() {
		int size = silenceMap.size();
		if(size > 0) {
			int[] last = silenceMap.get(size - 1);
			return last;
		} else {
			return null;
		}
	}
		    
    protected SoundFile.ReadFloatBlockListener processListenerStage2 = new SoundFile.ReadFloatBlockListener() {
		@Override
		public boolean reportReadBlock(byte[] buf, float[] floatBuf, int floatBuflen, int offset,
				int frameOffset, int sampleSize, int sampleRate, int channels) {
			if(floatBuflen != -1) {
				if(EffectCutSilence.this.doReadBlockStage2(buf, floatBuf, floatBuflen, offset, frameOffset, sampleSize, sampleRate) == false) {
					return false;
				}
				if(EffectCutSilence.this.doProgressListener(offset) == false) {
					return false;
				}
				return true;	
			} else {
				return false;
			}
		}
    };
	
	protected boolean doReadBlockStage2(final byte[] buf, final float[] floatBuf, int floatBuflen, 
			final int offset, final int frameOffset, final int sampleSize, final int sampleRate) {
		if(WavReader.byte2f_array(sampleSize, buf, floatBuflen, floatBuf, 0) == false) {
			return false;
		}
		
		boolean isBlockLast;
		// Marked last only when the range ends at the file's last frame and floatBuflen divided by
		// the passed sampleRate argument, plus offset, equals frameOffset.
		if((mHasEnd) && (floatBuflen / sampleRate + offset == frameOffset)) {
			isBlockLast = true; 
		} else {
			isBlockLast = false;
		}
		int readFrames = floatBuflen / sampleSize; 
		// processRemoveSilence1 compacts floatBuf in place and returns how many samples were kept;
		// multiplying by sampleSize gives the byte count, so only the compacted front of the block
		// is written.
		int bytesToWrite = processRemoveSilence1(floatBuf, readFrames, offset * mChannels) * sampleSize;
		return saveProcessData(buf, floatBuf, bytesToWrite, sampleSize, isBlockLast, true);
	}
	
	/**
	 * Moves the entries of buf that lie outside every silence interval to its front and returns
	 * their count. An interval covers positions start up to end, end excluded; intervals that end
	 * by this block are removed, one that runs on past it is kept for the next block.
	 */
	protected int processRemoveSilence1(float[] buf, int framesLen, int frameOffset) {
		int end = frameOffset + framesLen;
		int kept = 0;
		int pos = frameOffset;
		// E.g. frameOffset 100, framesLen 50 and one interval {110, 130}: samples 100 to 109 move
		// to index 0 and pos jumps to 130. The interval is then removed as past, and samples 130
		// to 149 move to index 10, so 30 are returned.
		while (!silenceMap.isEmpty() && pos < end) {
			int[] range = silenceMap.get(0);
			if (range[1] <= pos) { // silence interval is in the past
				silenceMap.remove(0);
				continue;
			}
			if (range[0] >= end) {
				break;
			}
			int keepEnd = Math.max(range[0], pos);
			// Source and destination overlap in buf. System.arraycopy copies as if through a
			// temporary array, and kept never exceeds pos - frameOffset, so samples not yet moved
			// are never overwritten.
			System.arraycopy(buf, pos - frameOffset, buf, kept, keepEnd - pos);
			kept += keepEnd - pos;
			// Taking the minimum with end keeps pos inside the block, so the final copy length end
			// - pos is never negative.
			pos = Math.min(range[1], end);
		}
		System.arraycopy(buf, pos - frameOffset, buf, kept, end - pos);
		return kept + end - pos;
	}
	
	/**
	 * Converts the stored dB value to a linear amplitude with 10^(dB/20); the default -20 gives
	 * 0.1. Integer.parseInt throws NumberFormatException if the stored value is not a whole
	 * number.
	 */
	protected float getDBLevel() {
		String sDB = preferences.getString(EDIT_PREFERENCES_DB_LEVEL_VALUE, EDIT_PREFERENCES_DEF_DB_LEVEL);
		int iDB = Integer.parseInt(sDB);
		float dblevel = (float)Math.pow(10.,iDB/20.0f);
		return dblevel;
	}
	
	/**
	 * Converts the seconds setting to interleaved samples, truncating the result; e.g. 0.5 s at
	 * 44100 Hz stereo gives 44100.
	 */
	protected int getSilenceLen() {
		String sSec = preferences.getString(EDIT_PREFERENCES_SECONDS, EDIT_PREFERENCES_DEF_SECONDS);
		float sec = Float.parseFloat(sSec);
		return (int)(sec * mSoundFile.getSampleRate() * mChannels);
	}
}
