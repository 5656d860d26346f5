/*
 * Represents one file row in a RecyclerView list, holding the file's size, date, folder counts,
 * audio properties, tags and play/check state. loadData decides whether the entry needs
 * (re)loading and, with the database cache on, first tries a cached MediaData row whose size and
 * modification time still match the file. Otherwise a DataLoadTask runs on AsyncTask's serial
 * executor: its background step claims the entry under the entry's lock, skips files that are not
 * on screen or not in the current folder, and reads audio properties and tags. Its main-thread
 * step copies the results back, writes or updates the cache row and tells the listener to update
 * or remove the row.
 */
package com.ixvovio.openfile.recyclerview;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.ixvovio.metadata.Metadata;
import com.ixvovio.metadata.NativeMetadata;
import com.ixvovio.openfile.db_cache.CacheDBHelper;
import com.ixvovio.openfile.db_cache.MediaData;
import com.ixvovio.player.AudioWrapper;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFactory;

import java.io.File;
import java.util.Date;

public class FileListEntry {

    /**
     * Together with lastModified this is the key used by equals and hashCode; getPath and every
     * cache lookup use its absolute path.
     */
    private File file;
    private String name;
    /**
     * Starts from the constructor argument (0 with the one-argument constructor), is refreshed by
     * loadData on a reload, and is the size written to the cache row.
     */
    private long size;
    private int filesNumber;
    private int dirsNumber;
    private Date lastModified;
    /**
     * Volatile because isLoaded reads these without locking, while DataLoadTask writes them inside
     * synchronized blocks on this entry.
     */
    private volatile boolean loading;
    private volatile boolean loaded;
    /**
     * Once true, the artist, title, album and cover getters return the cached fields and loadData
     * skips the database lookup; only the cache-miss branch of loadData sets it back to false.
     */
    private boolean cached;
    private boolean checked;
    private boolean playing;
    private boolean paused;
    /**
     * Replaced on every loadData call; the running task reads it for visibility checks and for
     * update or remove callbacks.
     */
    private UpdateFileListener updateListener;
    private int position;

    private long frames;
    private int sampleRate;
    private int channels;
    private int bitDepth;
    private long duration;
    private long bitrate;
    private Metadata metadata;
    /**
     * Filled lazily by getCover; loadData clears it on a reload so the next getCover picks up new
     * art.
     */
    private Bitmap image;
    private Bitmap cachedImage;
    private String cachedArtist;
    private String cachedTitle;
    private String cachedAlbum;

    /**
     * Callbacks the list gives to loadData: visibility and current-folder checks gate background
     * loading, and the two notify methods report the outcome.
     */
    public static interface UpdateFileListener {
        void onUpdateFileListEntry(String path);
        void onRemoveFileListEntry(FileListEntry entry);
        boolean isFileVisible(String path);
        String getCurDirectory();
    }

    /**
     * Size defaults to 0 until loadData or setSize replaces it.
     */
    public FileListEntry(String path) {
        this(path, 0);
    }

    public FileListEntry(String path, long size) {
        file = new File(path);
        name = file.getName();
        this.size = size;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * Also copies the bitrate from the metadata; passing null keeps the previous bitrate.
     */
    public void setMetadata(Metadata metadata) {
        Log.i("DataLoadTask","set metadata for " + name);
        this.metadata = metadata;
        if (this.metadata != null) {
            bitrate = this.metadata.getBitrate();
        }
    }

    /**
     * Returns the stored image once one has been found; otherwise cached art wins over the
     * metadata's album art, and null is returned while neither is present.
     */
    public Bitmap getCover() {
        if (image == null) {
            if (isCached()) {
                image = cachedImage;
            } else if (metadata != null) {
                image = metadata.getAlbumArtBitmap();
            }
        }
        return image;
    }

    /**
     * When cached is true the cached value is returned even if it is null, with no fallback to
     * metadata; album and title follow the same rule.
     */
    public String getArtist() {
        if (isCached()) {
            return cachedArtist;
        } else if (metadata != null) {
            return metadata.getArtist();
        } else {
            return null;
        }
    }

    public String getAlbum() {
        if (isCached()) {
            return cachedAlbum;
        } else if (metadata != null) {
            return metadata.getAlbum();
        } else {
            return null;
        }
    }

    public String getTitle() {
        if (isCached()) {
            return cachedTitle;
        } else if (metadata != null) {
            return metadata.getTitle();
        } else {
            return null;
        }
    }

    public long getBitrate() {
        return bitrate;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getFrames() {
        return frames;
    }

    public void setFrames(long frames) {
        this.frames = frames;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setFilesNumber(int filesNumber) {
        this.filesNumber = filesNumber;
    }

    public void setDirsNumber(int dirsNumber) {
        this.dirsNumber = dirsNumber;
    }

    public int getFilesNumber() {
        return filesNumber;
    }

    public int getDirsNumber() {
        return dirsNumber;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isCached() {
        return cached;
    }

    public Bitmap getCachedImage() {
        return cachedImage;
    }

    public String getCachedArtist() {
        return cachedArtist;
    }

    public String getCachedTitle() {
        return cachedTitle;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        result = prime * result + ((lastModified == null) ? 0 : lastModified.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileListEntry other = (FileListEntry) obj;
        if (file == null) {
            if (other.file != null)
                return false;
        } else if (!file.equals(other.file))
            return false;
        if (lastModified == null) {
            if (other.lastModified != null)
                return false;
        } else if (!lastModified.equals(other.lastModified))
            return false;
        return true;
    }

    /**
     * The no-argument form marks a skipped load; a non-canceled result with a null entry means the
     * file produced no audio entry and leads to removal.
     */
    private class QueryResult {
        boolean canceled;
        FileListEntry entry;
        public QueryResult(FileListEntry entry) {
            this.entry = entry;
            canceled = false;
        }
        public QueryResult() {
            canceled = true;
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * Carries the file and cache choice into the background task, because the task's parameters
     * must be passed through execute.
     */
    class LoadDataInitials {
        private File file;
        private boolean useDbCache;
        private int dbCacheId;
        public LoadDataInitials(File file, boolean useDbCache, int dbCacheId) {
            this.file = file;
            this.useDbCache = useDbCache;
            this.dbCacheId = dbCacheId;
        }

        public File getFile() {
            return file;
        }

        public boolean isUseDbCache() {
            return useDbCache;
        }

        public int getDbCacheId() {
            return dbCacheId;
        }
    }

    @Override
    public String toString() {
        return name + (metadata != null ? " " + metadata.getArtist() + " " +
                metadata.getTitle() + " " + metadata.getAlbum() : "");
    }

    /**
     * Synchronized on this entry, the same lock DataLoadTask uses to claim the load.
     */
    public synchronized void loadData(UpdateFileListener updateListener, boolean useDbCache) {
        this.updateListener = updateListener;

        // && binds tighter than ||, so this reads: a first load of an existing file, or a loaded
        // entry whose file length or modification time no longer matches. Example: loaded with
        // size 1000, file now 1200 bytes, so it reloads.
        if (!isLoaded() && file != null && file.exists() ||
                isLoaded() && (file.length() != size ||
                        file.lastModified() != (lastModified.getTime()
                        ))) {
            // Clearing loaded lets the task's claim go through, and the refreshed size and date
            // are the values stored in the cache.
            if (isLoaded()) {
                loaded = false;
                image = null;
                size = file.length();
                lastModified = new Date(file.lastModified());
            }
            if (useDbCache) {

                // When the entry is already cached, this branch does nothing further.
                if (!isCached()) {
                    // A row is used only if both the stored size and modification time equal the
                    // file's current ones.
                    MediaData data = CacheDBHelper.getInstance()
                            .findMediaData(file.getAbsolutePath());
                    if (data != null && file.length() == data.getSize() &&
                            (file.lastModified() == data.getLastModified().getTime()) ) {
                        setFromCache(data);
                        if (updateListener != null) {
                            // Posted like onPostExecute's update: loadData may run in RecyclerView's
                            // scroll callback, where a change to the rows is not shown.
                            new Handler().post(() -> updateListener.onUpdateFileListEntry(file.getAbsolutePath()));
                        }
                    } else {
                        try {
                            // On a stale row its id is passed on, so the task updates that row
                            // instead of adding a second one; -1 means there is no row.
                            cached = false;
                            if (data != null) {
                                loadDataAsync(true, data.getId());
                            } else {
                                loadDataAsync(true, -1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                try {
                    // With the cache off the id is never read, so -1 is passed.
                    loadDataAsync(false, -1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets the cached flag and copies stored values; the metadata field is left as it was.
     */
    public void setFromCache(MediaData mediaData) {
        cached = true;
        cachedImage = mediaData.getImage();
        cachedArtist = mediaData.getArtist();
        cachedTitle = mediaData.getTitle();
        cachedAlbum = mediaData.getAlbum();
        duration = mediaData.getDuration();
        frames = mediaData.getFrames();
        channels = mediaData.getChannels();
        bitDepth = mediaData.getBitDepth();
        sampleRate = mediaData.getSampleRate();
        bitrate = mediaData.getBitrate();
    }

    /**
     * The serial executor runs these tasks one at a time in submission order.
     */
    private void loadDataAsync(boolean useDbCache, int dbCacheId) {
        new DataLoadTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new LoadDataInitials(file, useDbCache, dbCacheId));
    }

    private class DataLoadTask extends AsyncTask<LoadDataInitials, String, QueryResult> {

        /**
         * Set in the background step and read by onPostExecute to pick between adding and updating
         * the cache row.
         */
        boolean useDbCache;
        int dbCacheId;
        @Override
        protected QueryResult doInBackground(LoadDataInitials... loadDataInitialsArr) {
            try {

                LoadDataInitials loadDataInitials = loadDataInitialsArr[0];
                final File file = loadDataInitials.getFile();
                final String filePath = file.getAbsolutePath();
                String curDir = file.getParent();
                useDbCache = loadDataInitials.isUseDbCache();
                dbCacheId = loadDataInitials.getDbCacheId();

                boolean fileIsAudio = false;
                // The check and the claim happen under one lock, so a second task for the same
                // entry returns a canceled result instead of loading twice.
                synchronized (FileListEntry.this) {
                    if (loaded || loading) {
                        return new QueryResult();
                    }
                    loading = true;
                }
                // With no listener, visibility and folder checks are skipped and the file is
                // always loaded.
                if (updateListener != null) {
                    // the file currently opened in the player is loaded even when it is not shown
                    if (AudioWrapper.getInstance().getFileName() != null && AudioWrapper.getInstance().getFileName().equals(filePath)) {
                        fileIsAudio = true;
                    }

                    // A skipped load leaves loaded false, and onPostExecute clears loading, so a
                    // later loadData can try again.
                    if (!(updateListener.isFileVisible(filePath) || fileIsAudio)) {

                        return new QueryResult();
                    }

                    // Drops loads queued for a folder the user has already left.
                    if (!(updateListener.getCurDirectory().equals(curDir)) && !fileIsAudio) {
                        return new QueryResult();
                    }
                }
                FileListEntry entry = null;
                // No factory means the file type is not handled; the resulting null entry makes
                // onPostExecute remove the row.
                ISoundFactory soundFactory = SoundFactory.getFactoryForFile(filePath);
                if (soundFactory != null) {
                        // The factory builds a separate entry with the audio properties; native
                        // metadata is attached to it and copied over later.
                        entry = soundFactory.GetFileListEntry(filePath);
                        if (entry != null) {
                            NativeMetadata natMeta = new NativeMetadata();
                            Metadata metadata = natMeta.getMetadata(entry.getFile());
                            entry.setMetadata(metadata);
                        }
                }

                return new QueryResult(entry);

            } catch (Exception e) {
                e.printStackTrace();
                return new QueryResult();
            }

        }

        @Override
        protected void onProgressUpdate(String... path) {

        }

        @Override
        protected void onPostExecute(FileListEntry.QueryResult result) {
            // loading is cleared for every result, but loaded is set only for a non-canceled
            // result with an entry.
            synchronized (FileListEntry.this) {
                loading = false;
                if (!result.canceled && result.entry != null) {
                    loaded = true;
                }
            }

            if (result.canceled) {
                return;
            }

            // Runs on the main thread, so these fields are written after the background step has
            // finished reading the file.
            if (result.entry != null) {
                frames = result.entry.getFrames();
                sampleRate = result.entry.getSampleRate();
                channels = result.entry.getChannels();
                bitDepth = result.entry.getBitDepth();
                duration = result.entry.getDuration();
                metadata = result.entry.getMetadata();
                bitrate = result.entry.getBitrate();

                // The cached fields are filled from the metadata for storage, but cached stays
                // false, so the getters keep reading from the metadata.
                if (useDbCache) {
                    CacheDBHelper dbHelper = CacheDBHelper.getInstance();

                    if (metadata != null) {
                        // A file without album art keeps any earlier cachedImage instead of
                        // overwriting it with null.
                        if (metadata.getAlbumArtBitmap() != null) {
                            cachedImage = metadata.getAlbumArtBitmap();
                        }
                        cachedArtist = metadata.getArtist();
                        cachedTitle = metadata.getTitle();
                        cachedAlbum = metadata.getAlbum();
                    }
                    // A negative id means no row was found for this path, so a new row is added;
                    // otherwise the row with that id is overwritten.
                    if (dbCacheId < 0) {
                        dbHelper.addMediaData(new MediaData(file.getAbsolutePath(),
                                size, lastModified, duration, frames, channels, bitDepth, sampleRate, bitrate,
                                cachedImage, cachedArtist, cachedTitle, cachedAlbum));
                    } else {
                        dbHelper.updateMediaData(new MediaData(dbCacheId, file.getAbsolutePath(),
                                size, lastModified, duration, frames, channels, bitDepth, sampleRate, bitrate,
                                cachedImage, cachedArtist, cachedTitle, cachedAlbum));
                    }
                }
                if (updateListener != null) {
                    updateListener.onUpdateFileListEntry(file.getAbsolutePath());
                }
            } else {
                // No audio entry could be built for this file, so the listener is asked to drop
                // the row.
                if (updateListener != null) {
                    updateListener.onRemoveFileListEntry(FileListEntry.this);
                }
            }
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
