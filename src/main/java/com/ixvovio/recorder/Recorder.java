/*
 * Records and plays back one take at a time, shared across threads. startRecording reads the
 * settings, opens the file writer or encoder and the AudioRecord, then resumeRecording starts a
 * thread that runs record. That loop reads tenth-second blocks, keeps the peak level, splits the
 * channels, writes them, counts frames and hands each block to an optional listener. Pausing or
 * stopping first changes mState so the loop ends, then joins the thread before touching the
 * microphone or the file. mState, mFrames, mMaxAmplitude and mAudioListener are shared between the
 * UI thread and the recording thread.
 */
package com.ixvovio.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvovio.helper.Helper;
import com.ixvovio.recorder.event_bus.UpdateUiEvent;
import com.ixvovio.sounds.mp3.MP3Encoder;
import com.ixvovio.sounds.wav.WavWriter;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The recorder that the activity holds and both pages drive. It records the microphone with
 * AudioRecord at the settings' rate and channels, 16 bit, straight into the take's file in the
 * settings' folder: a WAV through WavWriter or an MP3 through MP3Encoder.encodeShort. The take is
 * played with MediaPlayer. States: 0 idle, 1 recording, 2 playing, 3 stopped with a take, 4 paused;
 * every change posts an UpdateUiEvent.
 */
public class Recorder {
    private static final String TAG = "Recorder";

    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;
    public static final int STOPPED_STATE = 3;
    public static final int PAUSED_STATE = 4;

    /** Gets each block of input as it is recorded, on the recording thread. */
    public interface AudioListener {
        /**
         * buffer holds interleaved samples and count is samples, not frames. The same array is
         * refilled for the next block, so a listener that keeps data must copy it.
         */
        void onAudio(short[] buffer, int count);
    }

    private final Context mContext;
    /**
     * The recording loop polls this value as its only stop signal, hence volatile.
     */
    private volatile int mState = IDLE_STATE;
    private File mSampleFile;
    private int mSampleRate;
    private int mChannels;
    private boolean mIsWav;
    /**
     * Only the recording thread adds to this; the UI thread reads it for progress and length.
     */
    private volatile long mFrames;
    /**
     * Read-and-reset in getMaxAmplitude and the merge in record both lock this object, so a peak
     * is not lost between the read and the reset.
     */
    private volatile int mMaxAmplitude;
    private AudioRecord mAudioRecord;
    private Thread mThread;
    private WavWriter mWavWriter;
    private MP3Encoder mMP3Encoder;
    private BufferedOutputStream mMP3Stream;
    private byte[] mMP3Buffer;
    private MediaPlayer mPlayer;
    /**
     * Swapped from the UI thread while the recording thread reads it once per block.
     */
    private volatile AudioListener mAudioListener;

    public Recorder(Context context) {
        // Holds the application context, which outlives any activity.
        mContext = context.getApplicationContext();
    }

    public int state() {
        return mState;
    }

    /**
     * Stores the state and tells every subscriber to refresh.
     */
    public void setState(int state) {
        mState = state;
        EventBus.getDefault().post(new UpdateUiEvent(true));
    }

    public File sampleFile() {
        return mSampleFile;
    }

    public void setAudioListener(AudioListener listener) {
        mAudioListener = listener;
    }

    /** Seconds played while playing, else seconds recorded so far. */
    public long progress() {
        // getCurrentPosition is in milliseconds, so 2500 ms shows as 2 s.
        if (mState == PLAYING_STATE && mPlayer != null)
            return mPlayer.getCurrentPosition() / 1000;
        // Frames per second equals the sample rate: 154350 frames at 44100 Hz gives 3 s.
        return mSampleRate == 0 ? 0 : mFrames / mSampleRate;
    }

    /** Length of the take in whole seconds, rounded up; 0 when there is no take. */
    public long sampleLength() {
        if (mSampleFile == null || mSampleRate == 0)
            return 0;
        // Rounds up: 44101 frames at 44100 Hz gives 2 s.
        return (mFrames + mSampleRate - 1) / mSampleRate;
    }

    /** The highest level (0..32767) recorded since the last call. */
    public int getMaxAmplitude() {
        int max;
        synchronized (this) {
            max = mMaxAmplitude;
            mMaxAmplitude = 0;
        }
        // record takes Math.abs of a short widened to int, so a sample of -32768 yields 32768; the
        // clamp keeps the result within 0..32767.
        return Math.min(max, 32767);
    }

    /** Starts a new take; an unsaved take before it is deleted. */
    public boolean startRecording() {
        // Closes any running take or playback before a new file is made.
        stop();
        // Deletes the previous take's file. After reset or delete, mSampleFile is null, so a kept
        // take is not touched here.
        if (mSampleFile != null)
            mSampleFile.delete();
        mSampleFile = null;
        mFrames = 0;
        mSampleRate = SoundRecorderPreferenceActivity.getSampleRate(mContext);
        int channelConfig = SoundRecorderPreferenceActivity.getMode(mContext);
        mChannels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        mIsWav = SoundRecorderPreferenceActivity.getIsWav(mContext);
        File dir = new File(SoundRecorderPreferenceActivity.getSavePath(mContext));
        Helper.createDirIfNotExists(dir);
        File file = new File(Helper.getUniqueName("record", mIsWav ? "wav" : "mp3", dir.getPath()));
        try {
            if (mIsWav) {
                mWavWriter = new WavWriter(file, mSampleRate, mChannels, 16);
                if (!mWavWriter.createWaveFile())
                    throw new IOException("can't create " + file);
            } else {
                mMP3Encoder = new MP3Encoder();
                if (!mMP3Encoder.Initialize(mSampleRate, mChannels,
                        SoundRecorderPreferenceActivity.getMP3Mode(mContext),
                        SoundRecorderPreferenceActivity.getMP3Quality(mContext),
                        SoundRecorderPreferenceActivity.getMP3Speed(mContext),
                        SoundRecorderPreferenceActivity.getMP3Bitrate(mContext)))
                    throw new IOException("the MP3 encoder did not start");
                // The output buffer must hold one encoded block. At 44100 Hz it is 5512 + 7200 =
                // 12712 bytes.
                mMP3Stream = new BufferedOutputStream(new FileOutputStream(file));
                // LAME's worst case for a block of a tenth of a second
                mMP3Buffer = new byte[(int) (1.25 * mSampleRate / 10) + 7200];
            }
            // The buffer is at least a fifth of a second of 16-bit samples, twice the tenth-second
            // read in record. At 44100 Hz stereo that is 35280 bytes.
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(mSampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT), mSampleRate * mChannels * 2 / 5);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A failed AudioRecord is reported through its state rather than always by an
            // exception, so the state is checked.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IOException("the microphone can't be opened");
        } catch (IOException | RuntimeException e) {
            // Whatever was opened is closed and the half-made file removed; mSampleFile stays
            // null, so no take exists afterwards.
            Log.e(TAG, "startRecording", e);
            closeTake();
            file.delete();
            return false;
        }
        // The file becomes the take only after every part opened.
        mSampleFile = file;
        return resumeRecording();
    }

    public void pauseRecording() {
        if (mState != RECORDING_STATE)
            return;
        // Setting the state before joining makes the loop exit after its current block. The
        // microphone is stopped only once no read is in flight.
        mState = PAUSED_STATE;
        joinThread();
        mAudioRecord.stop();
        setState(PAUSED_STATE);
    }

    public boolean resumeRecording() {
        // Null when no take is open, for example after stopRecording or a failed start.
        if (mAudioRecord == null)
            return false;
        mAudioRecord.startRecording();
        // startRecording can leave the microphone idle (for example when another app holds it), so
        // this is checked. The take is then closed in the stopped state.
        if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            stopRecording();
            return false;
        }
        // The state must be 1 before the thread starts, or its loop would end at once.
        mState = RECORDING_STATE;
        mThread = new Thread(this::record, "Recorder");
        mThread.start();
        setState(RECORDING_STATE);
        return true;
    }

    public void stopRecording() {
        // Returns early when nothing is recording or paused, so a stop during playback posts no
        // state from here.
        if (mAudioRecord == null)
            return;
        // The order matters: stop flag, wait for the thread, flush and close the file, then
        // notify. Closing first would flush the encoder while the thread still writes.
        mState = STOPPED_STATE;
        joinThread();
        closeTake();
        setState(STOPPED_STATE);
    }

    private void joinThread() {
        // A thread joining itself would never return, so a call from the recording thread skips
        // the wait.
        if (mThread != null && mThread != Thread.currentThread()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller.
                Thread.currentThread().interrupt();
            }
        }
        mThread = null;
    }

    /** Releases the microphone and finishes the take's file. */
    private void closeTake() {
        if (mAudioRecord != null) {
            // After a pause the microphone is already stopped, so only release is needed.
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
        try {
            if (mWavWriter != null)
                mWavWriter.closeWaveFile();
            if (mMP3Stream != null) {
                try {
                    // Writes the encoder's last buffered frames, and the stream is closed even if
                    // that write fails.
                    mMP3Stream.write(mMP3Buffer, 0, mMP3Encoder.flushEncoder(mMP3Buffer, mMP3Buffer.length));
                } finally {
                    mMP3Stream.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "closeTake", e);
        }
        // The native encoder is freed even when writing failed. Nulling the fields makes a second
        // closeTake do nothing.
        if (mMP3Encoder != null)
            mMP3Encoder.Cleanup();
        mWavWriter = null;
        mMP3Encoder = null;
        mMP3Stream = null;
    }

    /** The recording thread: reads blocks of a tenth of a second while the state is 1. */
    private void record() {
        // Each read is a tenth of a second: at 44100 Hz stereo, 8820 shorts split into two arrays
        // of 4410. In mono, right is the same array as left.
        short[] buffer = new short[mSampleRate / 10 * mChannels];
        short[] left = new short[mSampleRate / 10];
        short[] right = mChannels == 2 ? new short[left.length] : left;
        try {
            while (mState == RECORDING_STATE) {
                int count = mAudioRecord.read(buffer, 0, buffer.length);
                // AudioRecord.read reports errors as negative counts.
                if (count < 0)
                    throw new IOException("AudioRecord.read returned " + count);
                // 8820 stereo samples make 4410 frames. An odd count drops the last, incomplete
                // frame.
                int frames = count / mChannels;
                int max = 0;
                for (int i = 0; i < frames * mChannels; i++)
                    max = Math.max(max, Math.abs(buffer[i]));
                synchronized (this) {
                    mMaxAmplitude = Math.max(mMaxAmplitude, max);
                }
                if (mChannels == 2) {
                    for (int i = 0; i < frames; i++) {
                        left[i] = buffer[2 * i];
                        right[i] = buffer[2 * i + 1];
                    }
                } else {
                    System.arraycopy(buffer, 0, left, 0, frames);
                }
                if (mIsWav) {
                    if (mChannels == 2)
                        mWavWriter.writeShortStereo(left, right, 0, frames);
                    else
                        mWavWriter.writeShortMono(left, 0, frames);
                } else {
                    // encodeShort returns how many bytes it put in mMP3Buffer, and exactly those
                    // are written.
                    mMP3Stream.write(mMP3Buffer, 0,
                            mMP3Encoder.encodeShort(left, right, frames, mMP3Buffer, mMP3Buffer.length));
                }
                mFrames += frames;
                // Read once, so a listener cleared by the UI thread during the block is not called
                // with null.
                AudioListener listener = mAudioListener;
                if (listener != null)
                    listener.onAudio(buffer, frames * mChannels);
            }
        } catch (IOException e) {
            Log.e(TAG, "record", e);
            // The loop ends here, and the stop runs on the main looper, which is where the UI
            // thread handles the state change and its event.
            new Handler(Looper.getMainLooper()).post(this::stopRecording);
        }
    }

    public boolean startPlayback() {
        if (mSampleFile == null)
            return false;
        try {
            // The player is created once and kept after a pause, so a later start resumes from the
            // same position.
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(mSampleFile.getAbsolutePath());
                // When playback reaches the end, the player is released and the state returns to
                // stopped.
                mPlayer.setOnCompletionListener(mp -> stopPlayback());
                mPlayer.prepare();
            }
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startPlayback", e);
            // Releases a player that failed during set-up.
            stopPlayback();
            return false;
        }
        setState(PLAYING_STATE);
        return true;
    }

    public void pausePlayback() {
        if (mPlayer == null)
            return;
        mPlayer.pause();
        // A paused playback is reported as the stopped state; only mPlayer remembers the position.
        setState(STOPPED_STATE);
    }

    public void stopPlayback() {
        if (mPlayer == null)
            return;
        // After release the next startPlayback prepares again from the beginning.
        mPlayer.release();
        mPlayer = null;
        setState(STOPPED_STATE);
    }

    /** Ends recording or playing, whichever goes on. */
    public void stop() {
        stopRecording();
        stopPlayback();
    }

    private File folder() {
        // The current take's folder, or the settings' folder when there is no take.
        return mSampleFile != null ? mSampleFile.getParentFile()
                : new File(SoundRecorderPreferenceActivity.getSavePath(mContext));
    }

    public boolean isRecordExisted(String fileName) {
        return new File(folder(), fileName).exists();
    }

    /** Keeps the take as name + its extension in its folder, replacing a file of that name. */
    public void renameSampleFile(String name) {
        // The file must be closed before it can be renamed.
        stop();
        if (mSampleFile == null || name.trim().isEmpty())
            return;
        // "  song " becomes "song.wav" or "song.mp3", following the take's own format.
        File target = new File(folder(), name.trim() + (mIsWav ? ".wav" : ".mp3"));
        if (target.equals(mSampleFile))
            return;
        // Any file of that name is removed first. If the rename still fails, the take keeps its
        // old name.
        target.delete();
        if (mSampleFile.renameTo(target))
            mSampleFile = target;
    }

    /** Forgets the take (its file stays) and goes idle. */
    public void reset() {
        stop();
        // With mSampleFile null, the next startRecording no longer deletes this file.
        mSampleFile = null;
        mFrames = 0;
        setState(IDLE_STATE);
    }

    /** Deletes the take's file and goes idle. */
    public void delete() {
        stop();
        if (mSampleFile != null)
            mSampleFile.delete();
        // reset calls stop again, which does nothing by now, then goes idle.
        reset();
    }
}
