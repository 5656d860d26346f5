/*
 * A shared instance plays one file at a time. init stops and frees the previous file and opens the
 * new one through SoundFile.create. start creates an AudioTrack and a thread running play, and
 * pause, stop and seekTo talk to that thread through volatile fields and this object's monitor.
 * The thread converts blocks of up to 4096 frames to 16-bit PCM, keeping at most two channels, and
 * sleeps whenever it is ahead of real time. Reaching the end is reported to the listener on the
 * main thread.
 */
package com.ixvovio.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvovio.sounds.SoundFile;

import java.io.IOException;

/**
 * The browser's one audio player. A file of any format the program reads is opened with the
 * program's own decoders (SoundFile: a WAV in place, anything else decoded once into a temporary
 * WAV); a thread reads its PCM and writes it as 16-bit samples into an AudioTrack. The time is
 * that of the frames written, and the writer keeps pace with the clock as a device's blocking
 * AudioTrack does. Nothing is loaded when the player is made.
 */
public class NativePlayer {
    private static final String TAG = "NativePlayer";
    /**
     * Frames per read and write; it sizes both buffers and the track's minimum buffer.
     */
    private static final int BLOCK_FRAMES = 4096;
    private static NativePlayer sInstance;

    public interface OnPlaybackCompletedListener {
        void onPlaybackCompleted(NativePlayer player);
    }

    private OnPlaybackCompletedListener mCompletionListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SoundFile mSoundFile;
    private AudioTrack mAudioTrack;
    private Thread mThread;
    /**
     * Written on callers' threads and read by the play thread between blocks.
     */
    private volatile boolean mPlaying, mPaused, mStopRequested;
    private volatile int mFrame;
    /**
     * Seek target waiting for the play thread, or -1 when none.
     */
    private volatile int mSeekFrame = -1;

    /**
     * Created lazily; synchronized so that concurrent first callers get the same instance.
     */
    public static synchronized NativePlayer getInstance() {
        if (sInstance == null) sInstance = new NativePlayer();
        return sInstance;
    }

    public void setOnCompletitionListener(OnPlaybackCompletedListener listener) {
        mCompletionListener = listener;
    }

    /** Not synchronized: stop() waits for the play thread, which takes the lock as it ends. */
    public boolean init(String path) {
        // stop must come first: it waits for the play thread, which still reads the old SoundFile,
        // before release deletes that file.
        stop();
        release();
        try {
            // Decoded temporary files go under java.io.tmpdir. On failure, no file is loaded and
            // init returns false.
            mSoundFile = SoundFile.create(path, System.getProperty("java.io.tmpdir"), null, null);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "init: " + path, e);
            mSoundFile = null;
        }
        mFrame = 0;
        return mSoundFile != null;
    }

    public synchronized void start() {
        if (mSoundFile == null) return;
        // Resuming restarts the track and wakes the play thread waiting in play.
        if (mPlaying && mPaused) {
            mPaused = false;
            if (mAudioTrack != null) mAudioTrack.play();
            notifyAll();
            return;
        }
        if (mPlaying) return;
        // Files with more than two channels play only their first two.
        int channels = Math.min(mSoundFile.getChannels(), 2);
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBuffer = AudioTrack.getMinBufferSize(mSoundFile.getSampleRate(), channelMask, AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSoundFile.getSampleRate(), channelMask,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, BLOCK_FRAMES * 2 * channels), AudioTrack.MODE_STREAM);
        mPlaying = true;
        mPaused = false;
        mStopRequested = false;
        // The thread gets its own references, so a later init or start that swaps the fields does
        // not change what it reads.
        final SoundFile soundFile = mSoundFile;
        final AudioTrack track = mAudioTrack;
        mThread = new Thread(() -> play(soundFile, track, channels), TAG);
        mThread.start();
    }

    private void play(SoundFile soundFile, AudioTrack track, int outChannels) {
        int channels = soundFile.getChannels();
        int width = soundFile.getBytewidth();
        int frames = soundFile.getFileFrames();
        // The input block holds raw frames at the file's width; the output holds the same frames
        // as 16-bit samples at outChannels. For 24-bit stereo that is 4096×2×3 = 24576 bytes in
        // and 16384 bytes out.
        byte[] data = new byte[BLOCK_FRAMES * channels * width];
        byte[] out = new byte[BLOCK_FRAMES * outChannels * 2];
        track.play();
        long clockStart = System.nanoTime();
        // The clock pair holds the time and frame at which pacing last restarted. It is reset
        // after a pause or seek, so time spent paused is not counted.
        int clockFrame = mFrame;
        boolean completed = false;
        try {
            while (!mStopRequested) {
                synchronized (this) {
                    // Waits on the monitor until start or stop calls notifyAll; stop's flag also
                    // ends the wait.
                    while (mPaused && !mStopRequested) {
                        wait();
                        clockStart = System.nanoTime();
                        clockFrame = mFrame;
                    }
                }
                if (mStopRequested) break;
                // A seek is applied between blocks, so it takes effect within one block.
                if (mSeekFrame >= 0) {
                    mFrame = mSeekFrame;
                    mSeekFrame = -1;
                    clockStart = System.nanoTime();
                    clockFrame = mFrame;
                }
                // The remaining frames, capped at one block; zero or less means the end of the
                // file.
                int count = Math.min(BLOCK_FRAMES, frames - mFrame);
                if (count <= 0) {
                    completed = true;
                    break;
                }
                // A negative read ends playback without a completion notice.
                if (soundFile.ReadFileData(data, mFrame, count, -1, 0) < 0) break;
                for (int i = 0; i < count; i++) {
                    for (int ch = 0; ch < outChannels; ch++) {
                        int p = (i * channels + ch) * width;
                        // 8-bit data is unsigned with 0x80 as silence, so 128 is subtracted and
                        // the result shifted up. Wider data is little-endian, and its top two
                        // bytes are taken. Example: 8-bit 0xFF gives 127<<8 = 32512, and 24-bit
                        // bytes 00 34 12 give 0x1234.
                        short sample = width == 1 ? (short) (((data[p] & 0xff) - 0x80) << 8)
                                : (short) ((data[p + width - 1] << 8) | (data[p + width - 2] & 0xff));
                        // Written low byte first.
                        out[(i * outChannels + ch) * 2] = (byte) sample;
                        out[(i * outChannels + ch) * 2 + 1] = (byte) (sample >> 8);
                    }
                }
                track.write(out, 0, count * outChannels * 2);
                mFrame += count;
                // The milliseconds of audio written since the clock pair, minus the milliseconds
                // elapsed. At 44100 Hz, 8192 frames written is 185 ms; if 100 ms have passed, the
                // thread sleeps 85 ms.
                long ahead = (mFrame - clockFrame) * 1000L / soundFile.getSampleRate()
                        - (System.nanoTime() - clockStart) / 1000000L;
                if (ahead > 0) Thread.sleep(ahead);
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "play", e);
        }
        // The track is stopped and released by the thread that used it.
        track.stop();
        track.release();
        synchronized (this) {
            // Shared state is cleared only if no new start has replaced the track in the meantime.
            if (mAudioTrack == track) {
                mAudioTrack = null;
                mPlaying = false;
                mPaused = false;
            }
        }
        // Only running out of frames reports completion; a stop or a failed read does not.
        if (completed) {
            mHandler.post(() -> {
                if (mCompletionListener != null) mCompletionListener.onPlaybackCompleted(this);
            });
        }
    }

    /**
     * The play thread sees the flag at its next block, while pausing the track stops output at
     * once.
     */
    public synchronized void pause() {
        if (!mPlaying) return;
        mPaused = true;
        if (mAudioTrack != null) mAudioTrack.pause();
    }

    /**
     * The join happens outside the monitor because the play thread needs the monitor as it ends. A
     * call from the play thread itself does not wait on itself.
     */
    public void stop() {
        Thread thread;
        synchronized (this) {
            mStopRequested = true;
            notifyAll();
            thread = mThread;
            mThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException ignore) {
            }
        }
        synchronized (this) {
            mPlaying = false;
            mPaused = false;
            // After a stop, the position goes back to the start.
            mFrame = 0;
            mSeekFrame = -1;
        }
    }

    /**
     * Deletes the SoundFile through delete(); it is called after stop.
     */
    public synchronized void release() {
        if (mSoundFile != null) {
            mSoundFile.delete();
            mSoundFile = null;
        }
    }

    /**
     * True from start until stop or the end of the file, paused or not.
     */
    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean isPaused() {
        return mPaused;
    }

    public long getCurrentTime() {
        // A pending seek is reported at once, before the thread applies it. The time is
        // frame×1000/rate, so frame 88200 at 44100 Hz is 2000 ms.
        return mSoundFile == null ? 0 : (long) (mSeekFrame >= 0 ? mSeekFrame : mFrame) * 1000 / mSoundFile.getSampleRate();
    }

    public long getDuration() {
        return mSoundFile == null ? 0 : (long) mSoundFile.getFileFrames() * 1000 / mSoundFile.getSampleRate();
    }

    public void seekTo(long ms) {
        if (mSoundFile == null) return;
        // Converts milliseconds to frames and clamps the result to [0, total frames]; 2500 ms at
        // 48000 Hz is frame 120000. Seeking to the end makes the next block count zero, which
        // completes playback.
        int frame = (int) Math.max(0, Math.min(ms * mSoundFile.getSampleRate() / 1000, mSoundFile.getFileFrames()));
        // While playing, the frame is handed to the thread; otherwise it is set directly, and the
        // next start plays from there.
        if (mPlaying) mSeekFrame = frame;
        else mFrame = frame;
    }
}
