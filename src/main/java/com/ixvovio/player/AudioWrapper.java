/*
 * Keeps one shared playlist and drives the NativePlayer singleton through it, reporting playback
 * and list changes to registered listeners. The public setPlayFile and updatePlaylist drop
 * directories into mPlayList; under shuffle, mShuffleList holds a shuffled copy and getCurList
 * chooses which list mFilePosition indexes. playNext and playPrevious move mFilePosition, skip
 * entries the private setPlayFile can't open, and wrap around at most once per call, guarded by
 * mWrapping. init must run before play, because play needs mFileName and the Handler that init
 * creates. A Handler runnable then reports the play time every 500 ms while playing.
 */
package com.ixvovio.player;

import android.os.Handler;
import android.util.Log;

import com.ixvovio.openfile.recyclerview.FileListEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class AudioWrapper {

    private static final String TAG = AudioWrapper.class.getSimpleName();
    private static AudioWrapper mAudioWripper;

    private boolean mShuffle;
    private Loop mLoop = Loop.NONE;

    /**
     * Index into whichever list getCurList returns, so under shuffle it doesn't index mPlayList.
     */
    private int mFilePosition;
    private FileListEntry mCurFileEntry;
    /**
     * True only while playNext or playPrevious recurse after wrapping, so a second run past the
     * end stops instead of wrapping again.
     */
    private boolean mWrapping;
    private List<FileListEntry> mPlayList = new ArrayList<>();
    /**
     * Null until shuffle is first enabled or a list is loaded under shuffle.
     */
    private List<FileListEntry> mShuffleList;

    private static Random sRandom;

    public int getFilePlayCount(){
        return mPlayList.size();
    }

    /**
     * One-based for display, while getCurFilePlayNumber returns the zero-based index.
     */
    public String getCurFilePlayNumberString(){
        return String.valueOf(1+mFilePosition);
    }

    public int getCurFilePlayNumber(){
        return mFilePosition;
    }

    public interface AudioWrapperListener {
        void onAudioPlay(FileListEntry fileListEntry);

        void onAudioPause(FileListEntry fileListEntry);

        void onAudioStop(FileListEntry fileListEntry);

        void onAudioFileOpen(FileListEntry fileListEntry);

        void onAudioFileChange(FileListEntry previousEntry, FileListEntry nextEntry);

        void onAudioPlayTimeChanged(FileListEntry fileListEntry, long ms);

        void onAudioSeeked(FileListEntry fileListEntry, long ms);

        void onAudioPlayCompletion(NativePlayer player);

        void onAudioLoopChange(Loop loop);

        void onAudioShuffleChange(boolean newValue);

        void onPositionChange();
    }

    private ArrayList<AudioWrapperListener> mAudioWrapperListeners = new ArrayList<>();

    public void addAudioWrapperListener(AudioWrapperListener audioWrapperListener) {
        mAudioWrapperListeners.add(audioWrapperListener);
    }

    public void removeAudioWrapperListener(AudioWrapperListener audioWrapperListener) {
        mAudioWrapperListeners.remove(audioWrapperListener);
    }

    public void setLoop(Loop loop) {
        if (mLoop != loop) {
            mLoop = loop;
            for (AudioWrapperListener audioWrapperListener : mAudioWrapperListeners) {
                audioWrapperListener.onAudioLoopChange(loop);
            }
        }
    }

    public Loop getLoop() {
        return mLoop;
    }

    public boolean isShuffle() {
        return mShuffle;
    }

    /**
     * Entries must be read through this list, since mFilePosition is relative to it.
     */
    public List<FileListEntry> getCurList() {
        if (mShuffle) {
            return mShuffleList;
        } else {
            return mPlayList;
        }
    }

    public void setShuffle(boolean shuffle) {
        if (mShuffle != shuffle) {
            // Turning shuffle off finds the current entry in mPlayList by identity; if it isn't
            // there, mFilePosition keeps its shuffled index.
            if (!shuffle) {
                int i = 0;
                for (FileListEntry entry : mPlayList) {
                    if (entry == mCurFileEntry) {
                        mFilePosition = i;
                        break;
                    }
                    i++;
                }
            } else {
                // mShuffle is still false here, so shuffleFiles reads the current entry from
                // mPlayList and moves it to index 0 of the new shuffled copy.
                mShuffleList = new ArrayList<>(mPlayList);
                mFilePosition = shuffleFiles(0, mFilePosition);
            }
            mShuffle = shuffle;

            for (AudioWrapperListener audioWrapperListener : mAudioWrapperListeners) {
                audioWrapperListener.onAudioShuffleChange(mShuffle);
            }
        }
    }


    /**
     * Replaces the playlist with the non-directory entries of nplaylist and does nothing when they
     * already equal mPlayList. With a file loaded, the current entry is found by path in the new
     * list: if it is missing, playback stops and the old list stays; otherwise mFilePosition
     * follows it.
     */
    public void updatePlaylist(List<FileListEntry> nplaylist) {
        List<FileListEntry> newPlaylist = new ArrayList<>();
        for (FileListEntry e : nplaylist) {
            if (!e.getFile().isDirectory()) {
                newPlaylist.add(e);
            }
        }

        if (!mPlayList.equals(newPlaylist)) {
            if (isPaused() || isPlaying()) {
                // Read through getCurList because mFilePosition indexes that list.
                FileListEntry curEntry = getCurList().get(mFilePosition);
                int newPos = 0;
                List<FileListEntry> modifyList = new ArrayList<>(newPlaylist);
                // A shuffled copy is built in every case and becomes mShuffleList below, even with
                // shuffle off.
                Collections.shuffle(modifyList, getRandom());
                // the current file is looked up in the list that will be played from
                List<FileListEntry> searchList = mShuffle ? modifyList : newPlaylist;

                String curPath = curEntry.getPath();
                boolean foundnew = false;
                for (FileListEntry entry : searchList) {
                    if (entry.getPath().equals(curPath)) {
                        foundnew = true;
                        break;
                    }
                    newPos++;
                }

                if (!foundnew) {
                    Log.i(TAG, "update list stop");
                    stop();
                    // Leaves mPlayList unchanged and skips onPositionChange.
                    return;
                }

                mPlayList.clear();
                mPlayList.addAll(newPlaylist);
                if (mShuffle) {
                    // move the current file to the head of the shuffled list
                    if (newPos != 0) {
                        FileListEntry temp = modifyList.get(0);

                        // The current file swaps with the head, e.g. at newPos 3 the entries at 0
                        // and 3 trade places, so it sits first and the rest stay shuffled.
                        modifyList.set(0, modifyList.get(newPos));
                        modifyList.set(newPos, temp);
                    }
                    newPos = 0;
                }

                mFilePosition = newPos;
                mShuffleList = modifyList;
            } else {
                mPlayList.clear();
                mPlayList.addAll(newPlaylist);
                // Keeps the old index in range: 7 on a new 5-entry list becomes 4, and an empty
                // list gives max(0, -1) = 0.
                mFilePosition = Math.max(0, Math.min(mFilePosition, mPlayList.size() - 1));

                if (mShuffle) {
                    mShuffleList = new ArrayList<>(mPlayList);
                    Collections.shuffle(mShuffleList, getRandom());
                }
            }

            for (AudioWrapperListener audioWrapperListener : mAudioWrapperListeners) {
                audioWrapperListener.onPositionChange();
            }
        }
    }

    /**
     * newPosition counts every entry of newEntries, directories included; an empty list or an
     * out-of-range index returns false without touching state.
     */
    public boolean setPlayFile(List<FileListEntry> newEntries, int newPosition) {
        Log.i(TAG, "setPlayFile pos= " + newPosition);
        if (newEntries.size() == 0 || newPosition < 0 || newPosition >= newEntries.size()) {
            return false;
        }
        List<FileListEntry> modifyPlayList = new ArrayList<FileListEntry>();

        int index = 0;
        int i = 0;
        int newListPosition = 0;
        // Maps newPosition to its index among non-directories: with [dir, a, b] and newPosition 2,
        // newListPosition is 1. If newPosition names a directory, newListPosition stays 0.
        for (FileListEntry entry : newEntries) {
            if (!entry.getFile().isDirectory()) {
                modifyPlayList.add(entry);
                if (index == newPosition) {
                    newListPosition = i;
                }
                i++;
            }
            index++;
        }
        FileListEntry oldEntry = null;
        // Only a loaded file counts as the previous one, so listeners get onAudioFileOpen rather
        // than onAudioFileChange when nothing was loaded.
        if (isPaused() || isPlaying()) {
            oldEntry = getCurrentFile();
        }
        // A different list stops the player and replaces mPlayList before the chosen file is
        // located.
        if (!mPlayList.equals(modifyPlayList)) {
            if (mNativePlayer != null) {
                mNativePlayer.stop();
            }

            mPlayList.clear();
            mPlayList.addAll(modifyPlayList);
            if (!mShuffle) {
                String path = modifyPlayList.get(newListPosition).getPath();
                i = 0;
                for (FileListEntry entry : mPlayList) {
                    if (entry.getPath().equals(path)) {
                        mFilePosition = i;
                        break;
                    }
                    i++;
                }
            } else {
                mShuffleList = new ArrayList<>(mPlayList);
                // mShuffleList is a fresh copy of mPlayList here, so newListPosition still names
                // the chosen entry when shuffleFiles moves it to index 0.
                mFilePosition = shuffleFiles(0, newListPosition);
            }
        } else {
            if (mShuffle) {
                // With the same list under shuffle, the chosen path is found in the existing
                // shuffled list, which is then reshuffled with it at index 0.
                String path = modifyPlayList.get(newListPosition).getPath();
                i = 0;
                for (FileListEntry entry : mShuffleList) {
                    if (entry.getPath().equals(path)) {
                        mFilePosition = i;
                        break;
                    }
                    i++;
                }
                mFilePosition = shuffleFiles(0, mFilePosition);
            } else {
                mFilePosition = newListPosition;
            }

            // the same file was chosen again: toggle play/pause
            if (oldEntry == modifyPlayList.get(newListPosition)) {
                if (isPaused()) {
                    play();
                } else {
                    pause();
                }
                return true;
            }

        }
        // Also reached when the same list is given with a different file.
        return setPlayFile(oldEntry);
    }

    /**
     * Opens the entry at mFilePosition of the current list, notifies listeners and starts
     * playback. false means a directory or a failed init, which playNext and playPrevious use to
     * try the next candidate.
     */
    private boolean setPlayFile(FileListEntry oldEntry) {
        if (mNativePlayer != null) {
            mNativePlayer.stop();
        }
        mCurFileEntry = getCurList().get(mFilePosition);

        if (mCurFileEntry.getFile().isDirectory()) {
            return false;
        }

        String name = mCurFileEntry.getFile().getAbsolutePath();

        Log.i(TAG, "setPlayFile name = " + name);

        if (init(name)) {
            // null means nothing was loaded before, so listeners see an open rather than a change.
            if (oldEntry == null) {
                for (AudioWrapperListener audioWrapperListener : mAudioWrapperListeners) {
                    audioWrapperListener.onAudioFileOpen(mCurFileEntry);
                }
            } else {
                for (AudioWrapperListener audioWrapperListener : mAudioWrapperListeners) {
                    Log.e(TAG, "Now playing:" + name);
                    audioWrapperListener.onAudioFileChange(oldEntry, mCurFileEntry);
                }
            }
            // Starts playback unless the player reports playing and not paused.
            if (!isPlaying() || isPaused())
                play();
        } else {
            return false;
        }
        return true;
    }

    ///manual == calledFromUser
    public void playPrevious(boolean manual) {
        FileListEntry oldEntry = null;
        if (isPaused() || isPlaying()) {
            oldEntry = getCurrentFile();
        }

        // Automatic advance in SINGLE mode reloads the same file, while a manual press still moves
        // back.
        if (mLoop == Loop.SINGLE && !manual) {
            setPlayFile(oldEntry);
            return;
        }
        int oldPos = mFilePosition;

        mFilePosition--;
        // Steps back over entries that fail to open until one plays or the index drops below 0.
        while (mFilePosition >= 0 && !setPlayFile(oldEntry)) {
            Log.i(TAG, "playNext try filepos = " + mFilePosition + " oldposition = " + oldPos);
            mFilePosition--;
        }
        if (mFilePosition < 0) {
            // Running past the start stops for automatic advance without looping, for an empty list,
            // or when a wrap already tried every entry; otherwise it wraps to the end once.
            if ((mLoop == Loop.NONE && !manual) || mWrapping || mPlayList.isEmpty()) {
               Log.e(TAG, "playPrevious before first");
                stop();
            } else {
                if (mShuffle) {
                    // Moves a random entry to the last slot of a reshuffled list and sets the
                    // position one past it, so the recursive call's decrement lands on it: with 5
                    // entries shuffleFiles returns 4 and mFilePosition becomes 5.
                    mFilePosition = shuffleFiles(mPlayList.size() - 1, getRandom().nextInt(mPlayList.size())) + 1;
                } else {
                    // One past the end, so the recursive call's decrement starts at the last
                    // entry.
                    mFilePosition = mPlayList.size();
                }
                mWrapping = true;
                try {
                    playPrevious(manual);
                } finally {
                    mWrapping = false;
                }
            }
        }
    }

    public void playNext(boolean manual) {
        // Unlike playPrevious, the last loaded entry is passed even when stopped, since
        // mCurFileEntry isn't cleared by stop.
        FileListEntry oldEntry = getCurrentFile();

        if (mLoop == Loop.SINGLE && !manual) {
            Log.e(TAG, "Loop.SINGLE && !manual");
            setPlayFile(oldEntry);
            return;
        }

        int oldPos = mFilePosition;
        mFilePosition++;
        // Steps forward over entries that fail to open until one plays or the index reaches the
        // list size.
        while (mFilePosition < mPlayList.size() && !setPlayFile(oldEntry)) {
            Log.i(TAG, "playNext try filepos = " + mFilePosition + " oldposition = " + oldPos);
            mFilePosition++;
        }
        if (mFilePosition >= mPlayList.size()) {
            if ((mLoop == Loop.NONE && !manual) || mWrapping || mPlayList.isEmpty()) {
                Log.e(TAG, "playNext after last");
                stop();
            } else {
                if (mShuffle) {
                    // Moves a random entry to index 0 of a reshuffled list and sets the position
                    // to -1, so the recursive call's increment lands on it.
                    mFilePosition = shuffleFiles(0, getRandom().nextInt(mPlayList.size())) - 1;
                } else {
                    mFilePosition = -1;
                }
                mWrapping = true;
                try {
                    playNext(manual);
                } finally {
                    mWrapping = false;
                }
            }
        }
    }

    // shuffles the list and moves the entry at oldPos to newPos
    private int shuffleFiles(int newPos, int oldPos) {
        // With fewer than two entries nothing moves and oldPos is returned unchanged.
        if (mShuffleList.size() < 2) {
            return oldPos;
        }
        // Read before shuffling, so callers must ensure getCurList is the list oldPos refers to.
        FileListEntry entry = getCurList().get(oldPos);
        Collections.shuffle(mShuffleList, getRandom());
        int i = 0;
        for (FileListEntry f : mShuffleList) {
            // Matched by identity, which works because mShuffleList holds the same objects as
            // mPlayList.
            if (f == entry) {
                if (i != newPos) {
                    mShuffleList.set(i, mShuffleList.get(newPos));
                    mShuffleList.set(newPos, entry);
                }
                break;
            }
            i++;
        }
        return newPos;
    }

    /**
     * One Random shared by all shuffling, created lazily on first use.
     */
    public static Random getRandom() {
        if (sRandom == null) {
            sRandom = new Random();
        }
        return sRandom;
    }

    public static synchronized AudioWrapper getInstance() {
        if (mAudioWripper == null) {
            mAudioWripper = new AudioWrapper();
        }
        return mAudioWripper;
    }

    public long getCurrentTime() {
        return mNativePlayer.getCurrentTime();
    }

    public FileListEntry getCurrentFile() {
        return mCurFileEntry;
    }

    private static final int AUDIO_PROGRESS_UPDATE_TIME = 500;
    private NativePlayer mNativePlayer;

    /**
     * Wires the native player's completion callback to the listeners; the wrapper doesn't advance
     * by itself, so any move to the next file must come from a listener.
     */
    private AudioWrapper() {
        if (mAudioWripper != null) {
            throw new IllegalStateException("Already instantiated");
        }

        mNativePlayer = NativePlayer.getInstance();
        mNativePlayer.setOnCompletitionListener(new NativePlayer.OnPlaybackCompletedListener() {
            @Override
            public void onPlaybackCompleted(NativePlayer nativePlayer) {
                for (AudioWrapperListener audioWrapperListener : mAudioWrapperListeners) {
                    audioWrapperListener.onAudioPlayCompletion(nativePlayer);
                }
            }
        });
    }

    /**
     * Static and cleared by stop, so play throws after stop until init runs again.
     */
    private static String mFileName;
    private Handler mProgressUpdateHandler;

    public void play() {
        Log.i(TAG, "play wrapper");
        if (mFileName == null)
            throw new IllegalStateException("Uri cannot be null. Call init() before calling this method");
        if (mNativePlayer == null)
            throw new IllegalStateException("Call init() before calling this method");

        // Already running: no restart of the progress ticks and no onAudioPlay.
        if (mNativePlayer.isPlaying() && !mNativePlayer.isPaused())
            return;

        // Removing before posting keeps a single progress chain even when play is called
        // repeatedly.
        mProgressUpdateHandler.removeCallbacks(mUpdateProgress);
        mProgressUpdateHandler.postDelayed(mUpdateProgress, AUDIO_PROGRESS_UPDATE_TIME);

        mNativePlayer.start();
        for (AudioWrapperListener audioWrapperListener : mAudioWrapperListeners) {
            audioWrapperListener.onAudioPlay(getCurrentFile());
        }
    }

    /**
     * Reposts itself only while playing and not paused, so pausing ends the chain and play starts
     * a new one.
     */
    private Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            if (mProgressUpdateHandler != null && mNativePlayer.isPlaying() && !mNativePlayer.isPaused()) {
                // The first tick after a seek reports nothing, since seek already announced the
                // new time through onAudioSeeked.
                if (!afterSeek) {
                    for (AudioWrapperListener audioWrapperListener : mAudioWrapperListeners) {
                        audioWrapperListener.onAudioPlayTimeChanged(getCurrentFile(), mNativePlayer.getCurrentTime());
                    }
                }
                afterSeek = false;
                mProgressUpdateHandler.postDelayed(this, AUDIO_PROGRESS_UPDATE_TIME);
            }
        }
    };

    public void pause() {
        if (mNativePlayer == null)
            return;

        if (mNativePlayer.isPlaying()) {
            mNativePlayer.pause();
            for (AudioWrapperListener audioWrapperListener : mAudioWrapperListeners) {
                audioWrapperListener.onAudioPause(getCurrentFile());
            }
        }
    }

    public void stop() {
        Log.i(TAG, "stop play");
        if (mNativePlayer == null)
            return;

        mNativePlayer.stop();
        // Clearing the name makes play refuse until init loads a file again.
        mFileName = null;

        for (AudioWrapperListener audioWrapperListener : mAudioWrapperListeners) {
            audioWrapperListener.onAudioStop(getCurrentFile());
        }
    }

    public boolean init(String fileName) {
        if (fileName == null) {
            try {
                throw new IllegalArgumentException("Uri cannot be null");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mAudioWripper == null) {
            mAudioWripper = new AudioWrapper();
        }
        mFileName = fileName;

        // Drops pending ticks from the old Handler before replacing it; new Handler() binds to the
        // calling thread's Looper, so init must run on a thread that has one.
        if (mProgressUpdateHandler != null) {
            mProgressUpdateHandler.removeCallbacks(mUpdateProgress);
        }
        mProgressUpdateHandler = new Handler();
        return mNativePlayer.init(mFileName);
    }

    /**
     * Stops and frees the native player and drops the Handler, leaving the wrapper without a
     * player.
     */
    void release() {
        if (mNativePlayer != null) {
            mNativePlayer.stop();
            mNativePlayer.release();
            mNativePlayer = null;
            mProgressUpdateHandler = null;
        }
    }

    /**
     * Set by seek and cleared by the next progress tick.
     */
    boolean afterSeek = false;

    public void seek(long timeInMillis) {
        Log.i(TAG, "seek msec = " + timeInMillis);
        for (AudioWrapperListener audioWrapperListener : mAudioWrapperListeners) {
            audioWrapperListener.onAudioSeeked(getCurrentFile(),timeInMillis);
        }
        mNativePlayer.seekTo(timeInMillis);
        afterSeek = true;
    }

    public boolean isPaused() {
        return mNativePlayer.isPaused();
    }

    public boolean isPlaying() {
        return mNativePlayer.isPlaying();
    }

    /**
     * Seeks 10 000 ms past the current time; rewind seeks 10 000 ms back with no clamping here, so
     * near the start the target can be negative.
     */
    public void forward() {
        mNativePlayer.seekTo(mNativePlayer.getCurrentTime() + 10 * 1000);
    }

    public void rewind() {
        mNativePlayer.seekTo(mNativePlayer.getCurrentTime() - 10 * 1000);
    }

    public String getFileName() {
        return mFileName;
    }

    public long getDuration() {
        return mNativePlayer.getDuration();
    }

    /**
     * Loop modes with integer ids; getLoop maps an id back and returns NONE for an unknown id,
     * e.g. 5 gives NONE.
     */
    public enum Loop {
        NONE(0),SINGLE(1),MULTIPLE(2);

        int value;

        Loop(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public boolean Compare(int value) {
            return this.value==value;
        }

        public static Loop getLoop(int id) {
            for (Loop l : Loop.values()) {
                if (l.Compare(id)) {
                    return l;
                }
            }
            return NONE;
        }
    }
}
