/*
 * Wraps one WAV working file in a non-destructive editor that plays it, draws its waveform, cuts,
 * trims and silences parts of it, and undoes these edits. A WavReader streams the file, a Blocks
 * list maps the edited audio onto frame ranges of that file, a DrawData holds the per-screen-frame
 * gains for the waveform, and one Track per channel holds that channel's enable flag. Each edit
 * changes Blocks and DrawData in step inside a beginUndo/applyUndo pair and rolls back through
 * undoWithoutRedo if either step fails. Loading follows OpenFile, then initAllData, whose order
 * matters because each stage reads fields the one before it sets. Playback decodes blocks through
 * a listener into 16-bit PCM for an AudioTrack, and moving temporary files takes prepareTempDir,
 * copyToTempDir, then one of the two delete methods.
 */
package com.ixvovio.sounds;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.ixvovio.ProgressListener;
import com.ixvovio.helper.Helper;
import com.ixvovio.metadata.Metadata;
import com.ixvovio.metadata.MetadataFactory;
import com.ixvovio.sounds.wav.WavReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Subclasses supply Compute, which create calls once after the input and original files are set;
 * the IFloatBlockReader methods forward to the current WavReader.
 */
public abstract class SoundFile implements IFloatBlockReader {

    /**
     * Reader for mInputFile; replaced on each OpenFile, so listeners set on an older reader do not
     * carry over.
     */
    private WavReader mInputWavReader;
    byte[] curFileBytes;
	/**
	 * Waveform data stored as interleaved values per channel, so its size divided by mChannels
	 * gives mNumScreenFrames.
	 */
	private DrawData mDrawData;
    /**
     * Ordered frame ranges of the input file that make up the edited audio; edits change this list
     * instead of the file itself.
     */
    private Blocks mBlocks;
    /**
     * Read buffer length in samples, never below NORMAL_BUFFLEN; initBlocks divides it by the
     * channel count to get frames per block, and initAudioTrack sizes mTempFloatArray from it.
     */
    private int mCurBufferLen;
    private final int NORMAL_BUFFLEN = 16384;
    private final String TAG = "SoundFile";
    private int minAudioBufferSize;
    /**
     * Number of float samples carried over at the start of mTempFloatArray from the previous
     * buffer during resampled playback.
     */
    private int playResampleOffset;
    private int mNumScreenFrames;
    /**
     * Left null by create until Compute succeeds, so every undo-related method below needs create
     * (or setUndoRedoManager) to have run first.
     */
    protected UndoRedoManager mUndoRedoManager;
    protected File mInputFile = null;
    /**
     * Static, so the temp dir set by the last create call is shared by every SoundFile instance.
     */
    protected static String mTempDir;
    /**
     * The file the user opened; delete() compares against it so that this file is left in place.
     */
    private File mOriginalFile;
    /**
     * Target path and dir computed by prepareTempDir and used by the copy and delete steps that
     * follow it.
     */
    private File mNewInputFile;
    private String mNewTempDir;
    Metadata mMetadata;

    /**
     * Bytes of raw sample data for the whole edited audio across all channels, e.g. 1000 frames,
     * stereo, 2 bytes wide gives 4000.
     */
    public long getSizeToSave() {
        return mBlocks.getFrames() * mChannels * mBytewidth;
    }

    /**
     * Measures a selection by copying the block list for the screen range and multiplying its
     * frames by channels and byte width; an empty or reversed range gives 0.
     */
    public long getSizeToSave(int startScreenFrame, int endScreenFrame) {
        long result = 0;
        if (startScreenFrame >= endScreenFrame) {
            return result;
        }
        Blocks saveBlocks = mBlocks.copy(startScreenFrame, endScreenFrame);
        Log.i("SoundFile","getSizeToSave: saveFrames = " + saveBlocks.getFrames());
        result = saveBlocks.getFrames() * mChannels * mBytewidth;
        Log.i("SoundFile","getSizeToSave: result = " + result);
        return result;
    }

    /**
     * Same as getSizeToSave for a range but counts only enabled channels, e.g. 1000 frames of
     * stereo 16-bit with one channel disabled gives 1000 * 1 * 2 = 2000.
     */
    public long getSizeToSaveActive(int startScreenFrame, int endScreenFrame) {
        long result = 0;
        if (startScreenFrame >= endScreenFrame) {
            return result;
        }
        Blocks saveBlocks = mBlocks.copy(startScreenFrame, endScreenFrame);
        Log.i("SoundFile","getSizeToSave: saveFrames = " + saveBlocks.getFrames());
        result = saveBlocks.getFrames() * getActiveChannels() * mBytewidth;
        Log.i("SoundFile","getSizeToSave: result = " + result);
        return result;
    }

    /**
     * Throws FileNotFoundException for a missing file and returns null both when no factory
     * handles the name and when Compute fails.
     */
    public static SoundFile create(String fileName, String tempDir, SoundFileProgressListener progressListener,
            SoundFilePlayListener playListener) throws IOException {
        File file = new File(fileName);
        Log.i("sndfile", "fileName = " + fileName);
        Log.e("SoundFile loading...", "Started");
        if (!file.exists()) {
            throw new FileNotFoundException(fileName);
        }
        ISoundFactory factory = SoundFactory.getFactoryForFile(fileName);
        if (factory == null) {
            return null;
        }
        // Set before the factory builds the instance so that Compute can already use the temp dir.
        mTempDir = tempDir;
        SoundFile soundFile = factory.create();
        soundFile.setProgressListener(progressListener);
        soundFile.setPlayListener(playListener);
        soundFile.setOriginalFile(file);
        soundFile.setInputFile(file);
        // The undo manager is attached only after a successful Compute, so a failed load leaves no
        // undo state behind.
        if (soundFile.Compute()) {
            Log.e("SoundFile loading...", "stage 6");
            soundFile.setUndoRedoManager(new UndoRedoManager(file));
            Log.e("SoundFile loading...", "Done");
            return soundFile;
        }
        return null;
    }

    public interface ReadIntBlockListener {
        /**
         * Callback for integer sample blocks, with the same block and frame arguments as the float
         * variant below.
         */
        boolean reportReadBlock(byte[] block, int[] iblock, int offset, int startFileFrame, int totalFrames, int bytesPerSample, int frameBytes);
    }

    public interface ReadFloatBlockListener {
        /**
         * Called for each block read; the listeners in this class use offset as the number of
         * bytes in block, or -1 on a read failure, and return false when reading should stop.
         */
        boolean reportReadBlock(byte[] block, float[] fblock, int offset, int startFileFrame, int totalFrames, int bytesPerSample, int frameBytes, int numChannels);
    }

    public interface SoundFileProgressListener {
        /**
         * Receives the fraction of the file processed so far; mDrawDataListener stops reading when
         * this returns false.
         */
        boolean reportProgress(double fractionComplete);
    }

    public interface SoundFilePlayListener {
        /**
         * Called after each buffer is written to the AudioTrack; returning false makes
         * mSndPlayListener stop playback.
         */
        boolean reportBufferUpdate();
    }

    protected SoundFileProgressListener mProgressListener = null;
    protected SoundFilePlayListener mPlayListener = null;

    public void setProgressListener(SoundFileProgressListener progressListener) {
        mProgressListener = progressListener;
    }

    public void setUndoRedoManager(UndoRedoManager undoRedoManager) {
        mUndoRedoManager = undoRedoManager;
    }

    public boolean isUndoRedoEnabled() {
        return mUndoRedoManager.isEnabled();
    }

    public void setUndoRedoEnabled(boolean flag) {
        mUndoRedoManager.setEnabled(flag);
    }

    public void setPlayListener(SoundFilePlayListener playListener) {
        mPlayListener = playListener;
    }

    @Override
    public void setReadFloatBlockListener(ReadFloatBlockListener readFloatBlockListener) {
        mInputWavReader.setReadFloatBlockListener(readFloatBlockListener);
    }

    /**
     * Used when the new file has the same layout: it reopens the reader and rebuilds only the
     * block list, keeping draw data and the audio track; a matching path returns true without
     * reopening.
     */
    public boolean setInputFileWithEqualSize(String inputFilename) {
        if(mInputFile.getAbsolutePath().equals(inputFilename)) {
            return true;
        }
        // On IOException the method returns false after mInputFile already names the new file.
        try {
            closeFile();
            mInputFile = new File(inputFilename);
            OpenFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        initBlocks();
        return true;
    }

    /**
     * Same as above but rebuilds draw data, blocks and the audio track, for files whose frame
     * count or format may differ.
     */
    public boolean setInputFileWithDifferentSize(String inputFilename) {
        if(mInputFile.getAbsolutePath().equals(inputFilename)) {
            return true;
        }
        try {
            closeFile();
            mInputFile = new File(inputFilename);
            OpenFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        initAllData();
        return true;
    }

    /**
     * Reopens unconditionally, even for the same path, then rebuilds all derived data.
     */
    public boolean setInputFile(String inputFilename) {
        try {
            closeFile();
            mInputFile = new File(inputFilename);
            OpenFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        initAllData();
        return true;
    }

    /**
     * Only stores the File; nothing is opened or reread, so callers that need the data must call
     * OpenFile themselves.
     */
    public void setInputFile(File inputFile) {
        mInputFile = inputFile;
    }

    /**
     * Order is required: initDrawData sets mCurBufferLen through ReinitFromDrawData, initBlocks
     * divides that by mChannels, and initAudioTrack sizes its resample buffer from it.
     */
    protected void initAllData() {
        initDrawData();
        Log.e("initAllData...","stage 1");
        initBlocks();
        Log.e("initAllData...","stage 2");
        initAudioTrack();
        Log.e("initAllData...","stage 3");
    }

    /**
     * New Track objects replace the old ones, so any per-channel enable flags are lost.
     */
    private void initTracks(int numChannels) {
        mTracks = new Track[numChannels];
        for(int i = 0; i < numChannels; i++) {
            mTracks[i] = new Track();
        }
    }

    /**
     * The WAV header fields are copied into this object's fields, and every later size and time
     * calculation here reads them.
     */
    public void OpenFile() throws IOException {
        mInputWavReader = new WavReader(mInputFile);
        mInputWavReader.Open();
        // Compared before mChannels is overwritten, so tracks are rebuilt only when the channel
        // count changes and enable flags survive a reopen with the same layout; the first open
        // always rebuilds because mChannels starts at 0.
        if (mChannels != mInputWavReader.getChannels()) {
            initTracks(mInputWavReader.getChannels());
        }
        mSampleRate = mInputWavReader.getSampleRate();
        mChannels = mInputWavReader.getChannels();
        mBitDepth = mInputWavReader.getBitDepth();
        mFileSize = mInputWavReader.getSizeBytes();
        mDataSize = mInputWavReader.getDataSizeBytes();
        mDataOffset = mInputWavReader.getDataOffset();
        mFramebytes = mInputWavReader.getFramebytes();
        mBytewidth = mInputWavReader.getBytewidth();
        mFrames = mInputWavReader.getFrames();
        Log.i("snd", "sample rate = " + mSampleRate);
        Log.i("snd", "channels = " + mChannels);
        Log.i("snd", "bit depth = " + mBitDepth);
        Log.i("snd", "file size = " + mFileSize);
        Log.i("snd", "data size = " + mDataSize);
        Log.i("snd", "frame bytes = " + mFramebytes);
        Log.i("snd", "byte width = " + mBytewidth);
        Log.i("snd", "frames =" + mFrames);

    }


    /**
     * Builds draw data sized from the file's frame count, then derives the buffer length and
     * screen frame count from it.
     */
    private void initDrawData() {
        mDrawData = new DrawData(mChannels, mFrames, true);
        ReinitFromDrawData();
    }

    public boolean ReinitDrawData(int screenWidthInPixels) {
        return ReinitDrawData(mChannels, screenWidthInPixels);
    }

    /**
     * Builds candidate draw data for the new width and keeps it only if its draw mode differs;
     * returns false and leaves everything unchanged when the mode is the same.
     */
    public boolean ReinitDrawData(int channels, int screenWidthInPixels) {
        DrawData newDrawData = new DrawData(channels, screenWidthInPixels, true);
        if(newDrawData.getDrawMode() == mDrawData.getDrawMode()) {
            return false;
        }
        mDrawData = newDrawData;
        ReinitFromDrawData();
        return true;
    }

    public void ResetDrawDataStereoToMono() {
        mDrawData.ResetStereoToMono();
    }

    public void ResetDrawDataMonoToStereo() {
        mDrawData.ResetMonoToStereo();
    }

    /**
     * Unlike ReinitFromDrawData this leaves mNumScreenFrames alone and only refreshes the screen
     * frame length and buffer length.
     */
    public void ReinitFromDrawDataAfterChannelsChange() {
        mScreenFrameLength = mDrawData.getScreenFrameLength();
        mCurBufferLen = Math.max(mScreenFrameLength, NORMAL_BUFFLEN);
    }

    public void ReinitFromDrawData() {
        mScreenFrameLength = mDrawData.getScreenFrameLength();
        mCurBufferLen = Math.max(mScreenFrameLength, NORMAL_BUFFLEN);
        // Draw data holds one value per channel per screen frame, e.g. a size of 2000 for stereo
        // gives 1000 screen frames.
        mNumScreenFrames = mDrawData.getSize() / mChannels;
    }

    /**
     * Splits the file into consecutive blocks of mCurBufferLen / mChannels frames with a shorter
     * last block, e.g. 16384 samples, stereo and 20000 frames give blocks at 0 and 8192 of 8192
     * frames and one at 16384 of 3616; zero frames give an empty list.
     */
    private void initBlocks() {
        int totalFrames = mFrames;
        int blockSize = mCurBufferLen / mChannels;
        mBlocks = new Blocks(blockSize);
        for (int startFrame = 0, len = 0; startFrame < totalFrames; startFrame += len) {
            if (startFrame + blockSize > totalFrames) {
                len = totalFrames - startFrame;
            } else {
                len = blockSize;
            }
            mBlocks.add(new Block(startFrame, len));
        }
    }

    /**
     * Recomputes the whole waveform by rewinding draw data and passing every block through
     * mDrawDataListener; the reader keeps one listener, so it is set here before each read.
     */
    public boolean UpdateDrawData() throws IOException {
        ResetDrawPosition();
        Log.e("UpdateDrawData...","stage 1");
        setReadFloatBlockListener(mDrawDataListener);
        Log.e("UpdateDrawData...","stage 2");
        return ReadFileFloatBlocks(mBlocks);
    }

    protected ReadFloatBlockListener mDrawDataListener = new ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] block, float[] fblock, int offset, int startFileFrame, int totalFrames, int bytesPerSample, int frameBytes, int numChannels) {
            if (offset != -1) {
                // True when the frames in this block reach the total, e.g. startFileFrame 16384
                // plus 16384 bytes / 4 frame bytes equals 20480 total frames.
                boolean isLast = ((startFileFrame + offset / frameBytes) == totalFrames) ;
                if (!WavReader.byte2f_array(bytesPerSample, block, offset, fblock, 0)) {
                    return false;
                }
                // offset / bytesPerSample is the number of float samples just decoded, which is
                // how far PrepareToDraw advances.
                PrepareToDraw(fblock, offset / bytesPerSample, isLast);
                if (mProgressListener != null) {
                    // Progress is taken at the block's start frame, so the last report is below
                    // 1.0.
                    boolean keepGoing = mProgressListener.reportProgress(startFileFrame * 1.0 / mFrames);
                    if (!keepGoing) {
                        return false;
                    }
                }
            } else {
                return false;
            }
            return true;
        }
    };

    public void ResetDrawPosition() {
        mDrawData.resetDrawPosition();
    }
    protected ReadFloatBlockListener mSndPlayListener = new ReadFloatBlockListener() {
        @Override
        public boolean reportReadBlock(byte[] block, float[] fblock, int offset, int startFileFrame, int totalFrames, int bytesPerSample, int frameBytes, int numChannels) {
            // The last flag uses the same frame arithmetic as the draw listener, so the final
            // block is recognised by reaching totalFrames.
            if (!fillSoundBuffer(block, fblock, offset, bytesPerSample, (startFileFrame + offset / frameBytes) == totalFrames)) {
                Log.e("SoundFile", "Fill sound buffer error");
                return false;
            }
            if (mPlayListener != null) {
                boolean keepGoing = mPlayListener.reportBufferUpdate();
                if (!keepGoing) {
                    Log.e("SoundFile", "reportReadBlock: Break play");
                    return false;
                }
            }
            return true;
        }
    };
    /**
     * 1 means the file rate is played directly, a larger value means that many frames are averaged
     * into one output frame, and 0 means the rate cannot be played.
     */
    private int mSampleRateFactor;
    AudioTrack mAudioTrack;

    public int getMinAudioBufferSize() {
        return minAudioBufferSize;
    }

    public boolean isOnlineResample() {
        return mSampleRateFactor != 1;
    }

    public int getSampleRateFactor() {
        return mSampleRateFactor;
    }

    /**
     * Stops any playing or paused track, then accepts byte widths 1 to 4 and only mono or stereo;
     * any other format logs and returns, leaving the previous track stopped but not released.
     */
    public void initAudioTrack() {
        try {
            if (mAudioTrack != null) {
                if ((mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) || (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)) {
                    mAudioTrack.stop();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        int sampleRate = mSampleRate;
        switch (mBytewidth) {
            case 4:
            case 3:
            case 2:
            case 1:
                break;
            default:
                Log.e("SoundFile", "Cann't play " + mBytewidth + " bytes audio");
                return;
        }
        int channelMask;
        switch (mChannels) {
            case 1:
                channelMask = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            default:
                Log.e("SoundFile", "Cann't play " + mChannels + " channels");
                return;
        }
        mSampleRateFactor = SampleRate.getSampleRateFactor(channelMask, sampleRate);
        if (mSampleRateFactor == 0) {
            Log.e("SoundFile", "Cann't play " + sampleRate + " sampleRate");
            return;
        }
        if (mSampleRateFactor != 1) {
            // The output rate is divided by the factor, e.g. a 96000 Hz file with a factor of 2
            // plays on a 48000 Hz track.
            sampleRate /= mSampleRateFactor;
        }
        Log.i("SoundFile", "initAudioTrack: sampleRate = " + sampleRate);
        if (isOnlineResample()) {
            // Holds one block of floats plus up to mSampleRateFactor - 1 leftover frames from the
            // previous block, as fillSoundBuffer appends after them.
            mTempFloatArray = new float[getCurBufferLen() * 2 + mSampleRateFactor - 1];
        }

        // The minimum buffer is computed for the reduced rate and scaled back up by the factor.
        minAudioBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT) * mSampleRateFactor;
        if (mAudioTrack != null) {
            // The old track is released before the new one is built so that two tracks are never
            // held at once.
            mAudioTrack.release();
        }
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, minAudioBufferSize, AudioTrack.MODE_STREAM);
        if (mAudioTrack == null) {
            Log.e("SoundFile", "audio track is not initialised ");
            return;
        }
    }


    @Override
    public int getCurBufferLen() {
        return mCurBufferLen;
    }

    public AudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    /**
     * Returns true without playing anything when no audio track exists; otherwise sets the play
     * listener, since draw and play share the reader's one listener slot.
     */
    public boolean PlaySound(Blocks blocks) throws IOException {
        if (mAudioTrack != null) {
            this.setReadFloatBlockListener(mSndPlayListener);
            if (!ReadFileFloatBlocks(blocks)) {
                Log.i("SoundFile", "PlaySound: read blocks error");
                return false;
            }
        }
        return true;
    }

    /**
     * Clears leftover resample samples so a new playback does not start with the tail of an
     * earlier one.
     */
    public void initPlayResample() {
        if (isOnlineResample()) {
            playResampleOffset = 0;
        }
    }

    float[] mTempFloatArray;
    /**
     * Converts len bytes of file samples into 16-bit PCM and writes them to the track, muting
     * disabled channels; len -1 marks a failed read and returns false.
     */
    public boolean fillSoundBuffer(byte[] buffer, float[] tempFloatBuffer, int len, int bytesPerSample, boolean isFinished) {

        if (len == -1) {
            return false;
        }
        if (!isOnlineResample()) {
            int len2;
            byte[] buffer2;
            int i, newLEN;
            switch (bytesPerSample) {
                case 1:
                    // 8-bit samples double in size because each becomes a 16-bit sample.
                    len2 = 2 * len;
                    buffer2 = new byte[len2];
                    if (isAllChannelsEnabled()) {
                        for (i = 0; i < len; i++) {
                            // Unsigned 8-bit values are made signed by subtracting 0x80 and put in
                            // the high byte with a zero low byte, e.g. 0xFF becomes 0x7F00, which
                            // is 32512.
                            buffer2[2 * i + 1] = (byte) (buffer[i] - 0x80);
                        }
                    } else {
                        for (i = 0; i < len; i += mChannels) {
                            for (int ch = 0; ch < mChannels; ch++) {
                            	if(isChannelEnabled(ch)) {
                            		buffer2[2*(i+ch)+1] = (byte) (buffer[i+ch] - 0x80);
                            	} else {
                            		buffer2[2*(i+ch)+1] = 0;
                            	}
                            }
                        }
                    }
                    mAudioTrack.write(buffer2, 0, len2);
                    break;
                case 4:
                    // Keeps the two most significant bytes of each 4-byte little-endian sample, so
                    // output is half the input size.
                    newLEN = len / 2;
                    buffer2 = new byte[newLEN];
                    i = 0;
                    int dst_pos = 0;

                    if (isAllChannelsEnabled()) {
                        while (i < len) {
                            buffer2[dst_pos++] = buffer[i + 2];// 2 - offset
                            buffer2[dst_pos++] = buffer[i + 3];
                            i += 4;
                        }
                    } else {
                        while (i < len) {
                            for (int ch = 0; ch < mChannels; ch++) {
                            	if(isChannelEnabled(ch)) {
                            		buffer2[dst_pos++] = buffer[i+ch*4 + 2];// 2 - offset
                            		buffer2[dst_pos++] = buffer[i+ch*4 + 3];
                            	} else {
                            		// Skipping leaves zeros, because a new byte array starts
                            		// zero-filled, which mutes the channel.
                            		dst_pos += 2;
                            	}
                            }
                            i += 4*mChannels;
                        }
                    }
                    mAudioTrack.write(buffer2, 0, newLEN);

                    break;
                case 3:
                    // Keeps the two high bytes of each 3-byte sample, so 3 input bytes become 2
                    // output bytes.
                    newLEN = 2 * len / 3;
                    buffer2 = new byte[newLEN];
                    i = 0;
                    dst_pos = 0;

                    if (isAllChannelsEnabled()) {
                        while (i < len) {
                            buffer2[dst_pos++] = buffer[i + 1];// 1 - offset
                            buffer2[dst_pos++] = buffer[i + 2];
                            i += 3;
                        }
                    } else {
                        while (i < len) {
                            for (int ch = 0; ch < mChannels; ch++) {
                            	if(isChannelEnabled(ch)) {
                            		buffer2[dst_pos++] = buffer[i+ch*3 + 1];// 1 - offset
                            		buffer2[dst_pos++] = buffer[i+ch*3 + 2];
                            	} else {
                            		dst_pos += 2;
                            	}
                            }
                            i += 3*mChannels;
                        }
                    }
                    mAudioTrack.write(buffer2, 0, newLEN);
                    break;
                case 2:
                    // 16-bit data is written as read; disabled channels are zeroed in place, which
                    // changes the caller's buffer.
                    if (!isAllChannelsEnabled()) {
                        for (i = 0; i < len; i += 2*mChannels) {
                        	for (int ch = 0; ch < mChannels; ch++) {
                            	if(!isChannelEnabled(ch)) {
                                    buffer[i+ch*2] = (byte)0;
                                    buffer[i+ch*2 + 1] = (byte)0;
                            	}                    		
                    		}
                        }
                    }
                    mAudioTrack.write(buffer, 0, len);
                    break;
            }
        } else {
            // Decodes after the leftover samples already at the front of mTempFloatArray, so a
            // resample group split across two reads stays whole.
            if (!WavReader.byte2f_array(bytesPerSample, buffer, len,
                    mTempFloatArray, playResampleOffset)) {
                return false;
            }
            int floatLen = len / bytesPerSample + playResampleOffset;
            // samples left over after the last full resample step are kept for the next buffer
            playResampleOffset = ((floatLen / mChannels) % mSampleRateFactor) * mChannels;
            // Example for stereo, factor 2 and 4100 bytes of 16-bit data with no leftover: 2050
            // floats make 1025 frames, one frame is left, so the offset is 2 and 2048 floats are
            // resampled.
            int floatLenAligned = floatLen - playResampleOffset;
            int dst_pos = 0;
            // Each pass reads mSampleRateFactor frames and writes one output frame, so in the
            // example 2048 floats give 512 output frames of 4 bytes, 2048 bytes in all.
            for (int j = 0; j < floatLenAligned; j += mChannels * mSampleRateFactor) {
            	for (int ch = 0; ch < mChannels; ch++) {
            		if(isChannelEnabled(ch)) {
                        // avg resampling
                        float avg = 0.0f;
                        // Sums the same channel across the factor's frames, which sit mChannels
                        // samples apart in the interleaved data.
                        for (int i = ch; i < mChannels * mSampleRateFactor; i += mChannels) {
                            avg += mTempFloatArray[j + i];
                        }
                        //To prevent clipping
                        avg = avg * 32767.0F / mSampleRateFactor;

                        // avg resample & save
                        int tempReduceSamples = (int) avg;
                        // Output is written back into the input byte buffer as little-endian
                        // 16-bit samples.
                        buffer[dst_pos++] = (byte) (tempReduceSamples & 0xff);
                        buffer[dst_pos++] = (byte) ((tempReduceSamples >> 8) & 0xff);
            		} else {
            			dst_pos += 2;
            			buffer[dst_pos - 2] = (byte)0;
            			buffer[dst_pos - 1] = (byte)0;
            		}
            	}
            }
            mAudioTrack.write(buffer, 0, dst_pos);
            // Moves the unprocessed tail to the front for the next call; playResampleOffset
            // already holds its length.
            System.arraycopy(mTempFloatArray, floatLenAligned,
                    mTempFloatArray, 0, playResampleOffset);
        }
        return true;
    }


    /**
     * Inclusive screen-frame range handed to DrawData delete and trim, in frames before the
     * channel multiply.
     */
    class Range {
        public int startScreenFrame;
        public int endScreenFrame;
    }

    /**
     * Screen frame length in samples (frames times channels), as prepareScreenSelectionDelete
     * divides frames times channels by it.
     */
    private int mScreenFrameLength;

    protected int mSampleRate;
    protected int mChannels;
    protected int mFrames;
    protected int mFramebytes;
    protected int mBytewidth;
    protected int mBitDepth;
    protected int mFileSize;
    protected int mDataSize;
    protected int mDataOffset;
    /**
     * One Track per channel holding its enable flag; rebuilt by initTracks when the channel count
     * changes.
     */
    protected Track[] mTracks;

    /**
     * draw_i is the count of valid float samples in fblock, as passed by mDrawDataListener.
     */
    public void PrepareToDraw(float[] fblock, int draw_i, boolean finished) {
        mDrawData.PrepareGainToDraw(fblock, draw_i, finished);
    }

    @Override
    public boolean ReadFileFloatBlocks(Blocks blocks) throws IOException {
        return mInputWavReader.ReadFileFloatBlocks(blocks);
    }

    /**
     * Builds a per-channel enable mask from the tracks and reads only enabled channels; the log
     * prints the active count under the mChannels label.
     */
    public boolean ReadFileFloatBlocksActive(Blocks blocks) throws IOException {
        int activeChannels = getActiveChannels();
        Log.i("SoundFile", "ReadFileFloatBlocksActive: mChannels = " + activeChannels);
        boolean[] channelsEnables = new boolean[mChannels];
        for (int i = 0; i < mChannels; i++) {
            if (this.isChannelEnabled(i)) {
                channelsEnables[i] = true;
            }
        }
        return mInputWavReader.ReadFileFloatBlocksActiveChannel(blocks, channelsEnables, activeChannels);
    }

    /**
     * Converts the screen selection to file frames, cuts them from the block list, then removes
     * the matching screen frames; if either step fails, undoWithoutRedo restores the snapshot
     * taken by beginUndo.
     */
    public boolean editDelete(String title, int startScreenFrame, int endScreenFrame) {
        if (startScreenFrame >= endScreenFrame) { //Ничего удалять не надо
            return false;
        }
        this.beginUndo(title, true);
        int startFileFrame = this.screenFrameToFileFrameWithCorrection(startScreenFrame);
        int endFileFrame = this.screenFrameToFileFrameWithCorrection(endScreenFrame);
        if (!mBlocks.delete(startFileFrame, endFileFrame)) {
            undoWithoutRedo();
            return false;
        }
        int newFrames = mBlocks.getFrames();
        // Runs after the block delete because it needs the new frame count, and before
        // mNumScreenFrames is updated because it also needs the old screen count.
        Range rangeForDelete = prepareScreenSelectionDelete(newFrames, startScreenFrame, endScreenFrame);
        if (!mDrawData.delete(rangeForDelete.startScreenFrame * mChannels, rangeForDelete.endScreenFrame * mChannels)) {
            undoWithoutRedo();
            return false;
        }
        mFrames = newFrames;
        mNumScreenFrames = mDrawData.getSize() / mChannels;
        
        this.applyUndo();
        
        return true;
    }

    /**
     * File-frame variant with no undo step; the screen range is computed after the block delete
     * but while mFrames and mNumScreenFrames still hold their old values, which the conversion
     * needs.
     */
    public boolean editDelete(int startFileFrame, int endFileFrame) {
        Log.i("trim", "startFileFrame = " + startFileFrame + " endFileFrame = " + endFileFrame + " mFrames = " + mFrames);
        if (startFileFrame >= endFileFrame) { //Ничего удалять не надо
            return false;
        }
        if (!mBlocks.delete(startFileFrame, endFileFrame)) {
            return false;
        }
        int startScreenFrame = fileFrameToScreenFrame(startFileFrame);
        int endScreenFrame = fileFrameToScreenFrame(endFileFrame);
        int newFrames = mBlocks.getFrames();
        Range rangeForDelete = prepareScreenSelectionDelete(newFrames, startScreenFrame, endScreenFrame);
        Log.i("delete", "mScreenFrameLength = " + mScreenFrameLength);
        Log.i("delete", "newFrames = " + newFrames + " mNumScreenFrames = " + mNumScreenFrames);
        Log.i("delete", "startScreenFrame = " + startScreenFrame + " endScreenFrame = " + endScreenFrame);
        Log.i("delete", "range.startScreenFrame = " + rangeForDelete.startScreenFrame + " range.endScreenFrame = " + rangeForDelete.endScreenFrame + " mDrawData.getSize() / mChannels = " + mDrawData.getSize() / mChannels);
        if (!mDrawData.delete(rangeForDelete.startScreenFrame * mChannels, rangeForDelete.endScreenFrame * mChannels)) {
            return false;
        }
        mFrames = newFrames;
        mNumScreenFrames = mDrawData.getSize() / mChannels;
        return true;
    }

    /**
     * Keeps only the selection: blocks outside it are dropped, draw data is trimmed to match, and
     * any failure rolls back to the snapshot.
     */
    public boolean editTrim(String title, int startScreenFrame, int endScreenFrame) {
        Log.i("trim", "startScreenFrame = " + startScreenFrame + " endScreenFrame = " + endScreenFrame + " mNumScreenFrames = " + mNumScreenFrames);
        if (startScreenFrame >= endScreenFrame) { //Ничего удалять не надо
            return false;
        }
        this.beginUndo(title, true);
        int startFileFrame = this.screenFrameToFileFrameWithCorrection(startScreenFrame);
        int endFileFrame = this.screenFrameToFileFrameWithCorrection(endScreenFrame);
        if (!mBlocks.trim(startFileFrame, endFileFrame)) {
            undoWithoutRedo();
            return false;
        }
        Log.i("trim", "ok1");
        int newFrames = mBlocks.getFrames();
        Range rangeForDelete = prepareScreenSelectionTrim(newFrames, startScreenFrame, endScreenFrame);
        Log.i("trim", "range.startScreenFrame = " + rangeForDelete.startScreenFrame + " range.endScreenFrame = " + rangeForDelete.endScreenFrame + " mDrawData.getSize() / mChannels = " + mDrawData.getSize() / mChannels);
        if (!mDrawData.trim(rangeForDelete.startScreenFrame * mChannels, rangeForDelete.endScreenFrame * mChannels)) {
            undoWithoutRedo();
            return false;
        }
        Log.i("trim", "ok2");
        mFrames = newFrames;
        mNumScreenFrames = mDrawData.getSize() / mChannels;
        
        this.applyUndo();
        
        return true;
    }

    /**
     * newScreenFrames rounds up, e.g. 51200 frames stereo over 1024 samples gives 100; with 150
     * old screen frames and start 40 the range is 40 to 89, 50 frames; a selection past the last
     * frame instead removes the tail, 100 to 149.
     */
    private Range prepareScreenSelectionDelete(int newFrames, int startScreenFrame, int endScreenFrame) {
        int newScreenFrames = (newFrames * mChannels + mScreenFrameLength - 1) / mScreenFrameLength;
        Range rangeForDelete = new Range();
        Log.i("prep_delete", "newFrames = " + newFrames);
        Log.i("prep_delete", "newScreenFrames = " + newScreenFrames);
        Log.i("prep_delete", "mScreenFrameLength = " + mScreenFrameLength);
        rangeForDelete.startScreenFrame = startScreenFrame;
        rangeForDelete.endScreenFrame = mNumScreenFrames - 1 + startScreenFrame - newScreenFrames;
        if (endScreenFrame > mNumScreenFrames - 1) {
            rangeForDelete.endScreenFrame = mNumScreenFrames - 1;
            rangeForDelete.startScreenFrame = newScreenFrames;
        }

        return rangeForDelete;
    }

    /**
     * Keeps newScreenFrames starting at the selection start, e.g. start 40 and 30 new frames give
     * 40 to 69; past the end, end 160 gives 130 to 149.
     */
    private Range prepareScreenSelectionTrim(int newFrames, int startScreenFrame, int endScreenFrame) {
        int newScreenFrames = (newFrames * mChannels + mScreenFrameLength - 1) / mScreenFrameLength;
        Range range = new Range();
        range.startScreenFrame = startScreenFrame;
        range.endScreenFrame = startScreenFrame + newScreenFrames - 1;
        if (endScreenFrame > mNumScreenFrames - 1) {
            range.endScreenFrame = mNumScreenFrames - 1;
            range.startScreenFrame = endScreenFrame - newScreenFrames;
        }
        
        return range;
    }

    /**
     * Silence keeps the length, so the raw screen range is used for draw data without the prepare
     * helpers.
     */
    public boolean editSilence(String title, int startScreenFrame, int endScreenFrame) {
        if (startScreenFrame >= endScreenFrame) { //Ничего добавлять не надо
            return false;
        }
        beginUndo(title, true);
        int startFileFrame = this.screenFrameToFileFrameWithCorrection(startScreenFrame);
        int endFileFrame = this.screenFrameToFileFrameWithCorrection(endScreenFrame);
        if (!mBlocks.silence(startFileFrame, endFileFrame)) {
            undoWithoutRedo();
            return false;
        }
        if (!mDrawData.silence(startScreenFrame * mChannels, endScreenFrame * mChannels)) {
            undoWithoutRedo();
            return false;
        }
        
        applyUndo();
        
        return true;
    }

    /**
     * Snapshots blocks, draw data and the current file path; the edit methods pair it with
     * applyUndo on success and undoWithoutRedo on failure.
     */
    public void beginUndo(String title, boolean isMergeable) {
        mUndoRedoManager.beginUndo(mBlocks, mDrawData, title, mInputFile.getAbsolutePath(), isMergeable);
    }

    /**
     * isAudioReset is stored with the snapshot and makes undo and redo reload the recorded file in
     * full.
     */
    public void beginUndo(String title, boolean isMergeable, boolean isAudioReset) {
        mUndoRedoManager.beginUndo(mBlocks, mDrawData, title, mInputFile.getAbsolutePath(), isMergeable, isAudioReset);
    }

    public void beginUndoMetadata(String title) {
        mUndoRedoManager.beginUndo(title, mMetadata);
    }

    public void applyUndo() {
        mUndoRedoManager.applyUndo();
    }

    public void addUndo(String title, boolean isMergeable) {
        mUndoRedoManager.addUndo(mBlocks, mDrawData, title, mInputFile.getAbsolutePath(), isMergeable);
    }

    public void addUndo(String title, boolean isMergeable, boolean isAudioReset) {
        mUndoRedoManager.addUndo(mBlocks, mDrawData, title, mInputFile.getAbsolutePath(), isMergeable, isAudioReset);
    }

    public void addUndoMetadata(String title) {
        mUndoRedoManager.addUndo(title, mMetadata);
    }

    public String getLastUndoName() {
        return mUndoRedoManager.getLastUndoName();
    }

    public String getLastRedoName() {
        return mUndoRedoManager.getLastRedoName();
    }

    /**
     * Restores either metadata or audio state; for audio, the recorded file is reloaded fully when
     * the step replaced audio, then the saved draw data and blocks replace the rebuilt ones.
     */
    public UndoRedoData undo() {
        UndoRedoData undoRedoData = mUndoRedoManager.Undo(mBlocks, mDrawData, mInputFile.getAbsolutePath(), mMetadata);
        if (undoRedoData == null) {
            return null;
        }
        else if(!undoRedoData.isNewMetadata()){
            Log.i("Undo", "before mScreenFrameLength =" + mScreenFrameLength);
            Log.i("Undo", "before mNumScreenFrames =" + mNumScreenFrames);
            Log.i("Undo", "before filename =" + mInputFile.getName());
            Log.i("Undo", "before mFrames =" + mFrames);

            if(undoRedoData.isAudioReset()) { //если применялся трек
                setInputFile(undoRedoData.getFileName()); //загрузили предыдущую версию трека
            }
            
            mDrawData = undoRedoData.getDrawData();
            
            // After a full reload the path already matches, so this returns at once; otherwise it
            // reopens the recorded file and rebuilds blocks that the saved blocks then replace.
            setInputFileWithEqualSize(undoRedoData.getFileName());
            
            mBlocks = undoRedoData.getBlocks();
            mFrames = mBlocks.getFrames();
            // Recomputes buffer length and screen frame count from the restored draw data, since
            // the edit may have changed its size.
            ReinitFromDrawData();
            Log.i("Undo", "after mScreenFrameLength =" + mScreenFrameLength);
            Log.i("Undo", "after mNumScreenFrames =" + mNumScreenFrames);
            Log.i("Undo", "after filename =" + mInputFile.getName());
            Log.i("Undo", "after mFrames =" + mFrames);

        } else {
            mMetadata = undoRedoData.getMetadata();
        }
        return undoRedoData;
    }

    /**
     * Same restore as undo but reports only success, used by the edit methods to discard a failed
     * edit.
     */
    public boolean undoWithoutRedo() {
        UndoRedoData undoRedoData = mUndoRedoManager.UndoWithoutRedo();
        if (undoRedoData == null) {
            return false;
        }
        else if(!undoRedoData.isNewMetadata()){
            if(undoRedoData.isAudioReset()) { //если применялся трек
                setInputFile(undoRedoData.getFileName()); //загрузили предыдущую версию трека
            }
            mDrawData = undoRedoData.getDrawData();
            setInputFileWithEqualSize(undoRedoData.getFileName());
            mBlocks = undoRedoData.getBlocks();
            mFrames = mBlocks.getFrames();
            ReinitFromDrawData();

        } else {
            mMetadata = undoRedoData.getMetadata();
        }
        return true;
    }

    /**
     * Reapplies the next step with the same restore order as undo.
     */
    public UndoRedoData redo() {
        UndoRedoData undoRedoData = mUndoRedoManager.Redo(mBlocks, mDrawData, mInputFile.getAbsolutePath(), mMetadata);
        if (undoRedoData == null) {
            return null;
        }
        else if(!undoRedoData.isNewMetadata()){
            Log.i("Redo", "before filename =" + mInputFile.getName());

            if(undoRedoData.isAudioReset()) { //если применялся трек
                setInputFile(undoRedoData.getFileName()); //загрузили предыдущую версию трека
            }

            mDrawData = undoRedoData.getDrawData();
            setInputFileWithEqualSize(undoRedoData.getFileName());
            mBlocks = undoRedoData.getBlocks();
            mFrames = mBlocks.getFrames();
            ReinitFromDrawData();

            Log.i("Redo", "after filename =" + mInputFile.getName());

        } else {
            mMetadata = undoRedoData.getMetadata();
        }
        return undoRedoData;
    }

    public void setFileSaved() {
        mUndoRedoManager.setFileSaved();
    }

    /**
     * Reads the sample data of a screen-frame range into the float array, passing start + count -
     * 1 to Blocks.copy as the end bound.
     */
    public int ReadFileData(float[] data, int startScreenFrameNum, int numScreenFrames, int startChNum, int numCh) throws IOException {
        Blocks blocks = mBlocks.copy(startScreenFrameNum, startScreenFrameNum + numScreenFrames - 1);
        return mInputWavReader.ReadFileFloatChannel(data, blocks, startChNum, numCh);
    }

    public int ReadFileData(byte[] data, int startScreenFrameNum, int numScreenFrames, int startChNum, int numCh) throws IOException {
        Blocks blocks = mBlocks.copy(startScreenFrameNum, startScreenFrameNum + numScreenFrames - 1);
        return mInputWavReader.ReadFileByteChannel(data, blocks, startChNum, numCh);
    }


    public int getRedoSize() {
        return mUndoRedoManager.GetRedoSize();
    }

    public int getUndoSize() {
        return mUndoRedoManager.GetUndoSize();
    }

    public boolean isChanged() {
        return mUndoRedoManager.isChanged();
    }

    /**
     * Clamps to a valid file frame; with zero frames the upper bound is -1, so positive input
     * returns -1.
     */
    public int trapFrames(int frame) {
        return trapInt(frame, 0, mFrames - 1);
    }

    /**
     * The lower bound is checked first, so if min exceeds max a value at or below min still
     * returns min.
     */
    public int trapInt(int value, int min, int max) {
        if (value <= min) {
            return min;
        }
        if (value >= max) {
            return max;
        }
        return value;
    }

    public int trapScreenFrames(int screenFrame) {
        return trapInt(screenFrame, 0, mNumScreenFrames - 1);
    }

    /**
     * Scales by screen frames per file frame and rounds, e.g. 48000 frames, 1000 screen frames and
     * frame 24000 give 500.
     */
    public int fileFrameToScreenFrame(int fileFrame) {
        return trapScreenFrames((int) Math.round(1.0 * fileFrame * mNumScreenFrames / mFrames));
    }

    /**
     * Converts milliseconds to file frames and then to screen frames, e.g. 500 ms at 48000 Hz is
     * 24000 frames, screen frame 500 in the example above.
     */
    public int timeToScreenFrame(long time) {
        return trapScreenFrames((int) Math.round(1.0 * time / 1000.0 * mSampleRate * mNumScreenFrames / mFrames));
    }

    public long screenFrameToTime(int screenFrame) {
        // The last screen frame maps to getMaxTime so the end of the display shows the exact end
        // of the audio instead of a rounded value.
        if (screenFrame == mNumScreenFrames - 1) {
            return getMaxTime();
        }
        return Math.round(1000.0 * screenFrame * mFrames / mNumScreenFrames / mSampleRate);
    }

    public int screenFrameToFileFrame(int screenFrame) {
        return trapFrames((int) Math.round(1.0 * screenFrame * mFrames / mNumScreenFrames));
    }

    /**
     * The last screen frame maps exactly to the last file frame, e.g. 1000 screen frames over
     * 48001 frames: rounding gives 47953 for frame 999, the correction gives 48000, so a selection
     * to the end covers it.
     */
    public int screenFrameToFileFrameWithCorrection(int screenFrame) {
        if (screenFrame == getMaxScreenFrame()) {
            return mFrames - 1;
        }
        return trapFrames((int) Math.round(1.0 * screenFrame * mFrames / mNumScreenFrames));
    }

    public int getFileFrames() {
        return mFrames;
    }


    public int getBitDepth() {
        return mBitDepth;
    }

    public int getScreenFrames() {
        return mNumScreenFrames;
    }

    @Override
    public int getSampleRate() {
        return mSampleRate;
    }

    public void setFileSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    @Override
    public int getChannels() {
        return mChannels;
    }


    public int getMaxScreenFrame() {
        return mNumScreenFrames - 1;
    }

    public boolean isAllChannelsEnabled() {
        for (Track t : mTracks) {
            if (!t.isEnabled()) {
                return false;
            }
        }
        return true;
    }

    public int getActiveChannels() {
        int activeCount = 0;
        for (Track t : mTracks) {
            if (t.isEnabled()) {
                activeCount++;
            }
        }
        return activeCount;
    }

    /**
     * True when no track after ch is enabled, whether or not ch itself is, e.g. with flags on, on,
     * off, channel 1 gives true and channel 0 gives false.
     */
    public boolean isLastActive(int ch) {
        boolean result = false;
        int activeCount = 0;
        for (int i = mTracks.length - 1; i >= 0; i--) {
            if (ch == i) {
                break;
            }
            if (mTracks[i].isEnabled()) {
                activeCount++;
            }
        }
        if (activeCount == 0) {
            result = true;
        }
        return result;
    }


    /**
     * An out-of-range channel is logged and treated as disabled.
     */
    public boolean isChannelEnabled(int ch) {
        if (ch >= 0 && ch < mTracks.length) {
            return mTracks[ch].isEnabled();
        } else {
            Log.e("SoundFile", "isChannelEnabled: wrong channel nummer: " + ch);
        }
        return false;
    }

    public boolean setChannelEnabled(int ch, boolean enabled) {
        if (ch >= 0 && ch < mTracks.length) {
            if (mTracks[ch].isEnabled() != enabled) {
                // Disabling the only enabled channel first enables the next one, wrapping to 0, so
                // at least one channel stays on, e.g. stereo with only channel 1 on and 1 disabled
                // enables channel 0.
                if ((!enabled) && (this.getActiveChannels() == 1)) {
                    int i = (ch < mChannels - 1) ? ch + 1 : 0;
                    mTracks[i].setEnabled(true);
                }
                mTracks[ch].setEnabled(enabled);
                // Returns true only when the flag changed; setting the current value or a bad
                // index returns false.
                return true;
            }
        } else {
            Log.e("SoundFile", "isChannelEnabled: wrong channel nummer: " + ch);
        }
        return false;
    }

    /**
     * Returns a new array, so changes to it do not reach the tracks.
     */
    public boolean[] getChannelsEnables() {
        boolean[] result = new boolean[mTracks.length];
        {
            int i = 0;
            for (Track track : mTracks) {
                result[i++] = track.isEnabled();
            }
        }
        return result;
    }


    public static String[] getFiletype() {
        return null;
    }

    @Override
    public int getBytewidth() {
        return mBytewidth;
    }

    public void closeFile() throws IOException {
        if (mInputWavReader != null) {
            mInputWavReader.CloseFile();
        }
    }

    /**
     * Clears undo data, then deletes the reader's current file only when its path differs from the
     * original file's.
     */
    public void delete() {
        if (mUndoRedoManager != null) {
            mUndoRedoManager.clearAll();
        }
        if (mInputWavReader != null && (!mInputWavReader.getInputFile().getAbsolutePath().equals(getOriginalFile().getAbsolutePath()))) {
            try {
                mInputWavReader.deleteWaveFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Loads the input file for a subclass's format; create treats false as a failed load and
     * returns null.
     */
    protected abstract boolean Compute() throws IOException;

    public int getDrawMode() {
        return mDrawData.getDrawMode();
    }

    public short[] getGains() {
        return mDrawData.getGains();
    }

    public short[] getMaxGains() {
        return mDrawData.getMaxGains();
    }

    public short[] getMinGains() {
        return mDrawData.getMinGains();
    }


    public Blocks getBlocks() {
        return mBlocks;
    }

    public DrawData getDrawData() {
        return mDrawData;
    }

    public void setDrawData(DrawData drawData) {
        mDrawData = drawData;
    }

    public File getOriginalFile() {
        return mOriginalFile;
    }

    public void setOriginalFile(File originalFile) {
        mOriginalFile = originalFile;
    }


    public Metadata getMetadata() {
        return mMetadata;
    }

    public void setMetadata(Metadata metadata) {
        mMetadata = metadata;
    }

    /**
     * Reads metadata from the original file only when none is set, so metadata already loaded or
     * edited is kept.
     */
    public void refreshMetadata() {
        if (getMetadata() == null) {
            Metadata metadata = MetadataFactory
                    .createMetadataReaderFromFile(getOriginalFile().getName())
                    .getMetadata(getOriginalFile());
            if (metadata != null) {
                setMetadata(metadata);
            }
        }
    }

    /**
     * Milliseconds at the file sample rate, e.g. frame 44100 at 44100 Hz gives 1000.
     */
    public long getTimeFromFileFrame(int fileFrame) {
        return Math.round((fileFrame / (1.0 * getSampleRate())) * 1000);

    }

    /**
     * Time of the last frame, frames - 1, not of the end of the audio.
     */
    public long getMaxTime() {
        return getTimeFromFileFrame(getFileFrames() - 1);
    }

    /**
     * Prepares a new tmp dir for copying the input file and undo files.
     * @param newTempDirPath - new tmp dir path
     * @return number of bytes to copy
     */
    public long prepareTempDir(String newTempDirPath) {
        // Starts with the bytes the undo files need and adds the input file's length only when its
        // path changes.
        long result = mUndoRedoManager.prepareSetTempDir(mTempDir, newTempDirPath);
        File oldFile = new File(mInputFile.getAbsolutePath());
        // Replaces every occurrence of the old temp dir string in the path, so the opened file, which
        // is not in the temp dir, keeps its path and stays. Nothing is copied yet; copyToTempDir()
        // must follow, then one of the two delete methods.
        mNewInputFile = new File(mInputFile.getAbsolutePath().replace(mTempDir, newTempDirPath));
        // isInputFileMoved reads mNewInputFile, so it must be set before this check.
        if (isInputFileMoved())
            result += oldFile.length();
        mNewTempDir = newTempDirPath;
        return result;
    }

    /**
     * Returns the new running byte total, or -1 when a copy fails or the progress listener
     * cancels; the undo files are copied after the input file.
     */
    public long copyToTempDir(long bytesDone, long bytesMax, int fileBufferSize, ProgressListener progressListener) {
        try {
            long length = mInputFile.length();
            if (!isInputFileMoved()) {
                // the opened file stays where it is
            }
            else if (length <= fileBufferSize) {
                // A file no larger than one buffer is copied in a single call with one progress
                // report; larger ones go through the chunked copy with progress per chunk.
                FileUtils.copyFile(mInputFile, mNewInputFile);
                bytesDone += length;
                if (progressListener != null) {
                    boolean isContinue = progressListener.reportProgress(bytesDone * 1.0 / bytesMax);
                    if (!isContinue) {
                        return -1;
                    }
                }

            }
            else {
                long copyResult = Helper.copyFile(mInputFile, mNewInputFile, bytesDone, bytesMax, fileBufferSize, progressListener);
                if (copyResult < 0) {
                    return -1;
                }
                bytesDone += copyResult;
            }


        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        long copyToTempDirResult = mUndoRedoManager.copyToTempDir(bytesDone, bytesMax, fileBufferSize, progressListener);
        if (copyToTempDirResult < 0) {
            return -1;
        }
        bytesDone += copyToTempDirResult;


        return bytesDone;
    }

    /**
     * Commits the move: the old input copy is removed, mInputFile points to the new path without
     * reopening the reader, and the shared temp dir is switched.
     */
    public void deleteFromOldTempDir() {
        if (isInputFileMoved())
            mInputFile.delete();
        setInputFile(mNewInputFile);

        mUndoRedoManager.deleteFromOldTempDir();
        mTempDir = mNewTempDir;
    }

    /**
     * Rolls back the move by removing the new copies, keeping the input file and temp dir as they
     * were.
     */
    public void deleteFromNewTempDir() {
        if (isInputFileMoved())
            mNewInputFile.delete();

        mUndoRedoManager.deleteFromNewTempDir();
    }

    /**
     * Compares the planned path with the current absolute path; when no part of the path held the
     * old temp dir, they match and nothing moves.
     */
    private boolean isInputFileMoved() {
        return !mNewInputFile.equals(mInputFile.getAbsoluteFile());
    }

    public long getUndoRedoFilesSize() {
        return mUndoRedoManager.getUndoRedoFilesSize();
    }
}
