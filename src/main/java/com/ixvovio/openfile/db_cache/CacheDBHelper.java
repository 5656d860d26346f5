/*
 * SQLite cache of per-file media metadata in a single "media" table, with each row keyed by the
 * file path stored in name. The singleton must be created with initializeInstance, which uses the
 * application context, before getInstance is called. Reads turn each row into a MediaData and
 * decode the cover image bytes with FMHelper. Writes turn a MediaData into ContentValues. The
 * folder operations delete rows by path prefix or by parent folder.
 */
package com.ixvovio.openfile.db_cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ixvovio.openfile.FMHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CacheDBHelper extends SQLiteOpenHelper
{
    private static final String TAG = CacheDBHelper.class.getCanonicalName();

    private static CacheDBHelper mDatabaseInstance;

    /**
     * The application context is kept so the singleton holds no reference to an activity.
     */
    public static synchronized void initializeInstance(Context context) {
        if (mDatabaseInstance == null) {
            mDatabaseInstance = new CacheDBHelper(context.getApplicationContext());
        }
    }

    /**
     * Throws until initializeInstance has run, which fixes the call order.
     */
    public static synchronized CacheDBHelper getInstance() {
        if (mDatabaseInstance == null) {
            throw new IllegalStateException(CacheDBHelper.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return mDatabaseInstance;
    }

    private static final String TABLE_CACHE_MEDIA = "media";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_MODIFIED = "modified";
    private static final String COLUMN_DURATION  = "duration";
    private static final String COLUMN_FRAMES = "frames";
    private static final String COLUMN_CHANNELS = "channels";
    private static final String COLUMN_BIT_DEPTH = "bit_depth";
    private static final String COLUMN_SAMPLE_RATE = "sample_rate";
    private static final String COLUMN_BITRATE = "bitrate";
    private static final String COLUMN_IMAGE = "image";
    private static final String COLUMN_ARTIST = "artist";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_ALBUM = "album";

    private static final String DATABASE_NAME = "media_cache.db";
    /**
     * Raising this number triggers onUpgrade, which drops all cached rows.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CACHE_MEDIA + "( " + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME + " VARCHAR(4096), " + COLUMN_SIZE + " INT, "
            + COLUMN_MODIFIED + " INT, " + COLUMN_DURATION + " INT, " + COLUMN_FRAMES + " INT, "
            + COLUMN_CHANNELS + " INT, " + COLUMN_BIT_DEPTH + " INT, " + COLUMN_SAMPLE_RATE + " INT, "
            + COLUMN_BITRATE + " INT, "
            + COLUMN_IMAGE + " BLOB, " + COLUMN_ARTIST + " VARCHAR(1024) NULL, "
            + COLUMN_TITLE + " VARCHAR(1024) NULL, "
            + COLUMN_ALBUM + " VARCHAR(1024) NULL" + ");";

    private CacheDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // The cache is dropped and rebuilt instead of migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CACHE_MEDIA);
        onCreate(db);
    }

    /**
     * Get the list of all cached media data
     * @return
     */
    public List<MediaData> getMediaDataListAll()
    {
        return getMediaDatas("select * from " + TABLE_CACHE_MEDIA, null);
    }

    /**
     * Get the list of cached media data whose name starts with the given directory
     * @return
     */
    public List<MediaData> getMediaDataListDir(String dir)
    {
        // LIKE with dir+"%" matches every path starting with dir, including nested folders and
        // siblings that share the prefix: "/sd/music" also matches "/sd/music2/a.mp3". SQLite LIKE
        // also ignores ASCII case, and any % or _ in dir acts as a wildcard.
        return getMediaDatas("select * from " + TABLE_CACHE_MEDIA + " WHERE " + COLUMN_NAME + " LIKE ?",
                new String[]{dir+"%"});
    }

    @NonNull
    private List<MediaData> getMediaDatas(String sql, String[] args)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        List<MediaData> mediaDataList = new ArrayList<>();

        String selectQuery = sql;

        Cursor cursor = db.rawQuery(selectQuery, args);

        // Looping through all rows and adding to list
        if(cursor.moveToFirst()){
            do
            {
                // Numeric columns are read as strings and parsed, so a NULL in any of them would
                // make the parse throw; getContentValues always writes them.
                int id = Integer.parseInt(cursor.getString(0));
                String name = cursor.getString(1);
                long size = Long.parseLong(cursor.getString(2));
                // The modified column holds epoch milliseconds, as written by getContentValues.
                Date modified = new Date(Long.parseLong(cursor.getString(3)));
                long duration = Long.parseLong(cursor.getString(4));
                long frames = Long.parseLong(cursor.getString(5));
                int channels = Integer.parseInt(cursor.getString(6));
                int bitDepth = Integer.parseInt(cursor.getString(7));
                int sampleRate = Integer.parseInt(cursor.getString(8));
                int bitrate = Integer.parseInt(cursor.getString(9));
                // The image blob is NULL when no image was stored, since getContentValues leaves
                // it out.
                byte[] image = cursor.getBlob(10);
                Bitmap bitmap = null;
                if (image != null){
                    bitmap = FMHelper.getImage(image);
                }
                String artist = cursor.getString(11);
                String title = cursor.getString(12);
                String album = cursor.getString(13);

                mediaDataList.add(new MediaData(id, name, size, modified, duration, frames,
                        channels, bitDepth, sampleRate, bitrate, bitmap, artist, title, album));
            }
            while(cursor.moveToNext());
        }

        cursor.close();

        return mediaDataList;
    }

    /**
     * Add/insert media data into the database
     * @param article
     */
    public void addMediaData(MediaData article)
    {
        ContentValues values = getContentValues(article);

        // name has no unique constraint, so adding a path twice creates two rows, and
        // findMediaData returns only the first.
        getWritableDatabase().insert(TABLE_CACHE_MEDIA, null, values);
    }

    public void updateMediaData(MediaData mediaData)
    {
        ContentValues values = getContentValues(mediaData);

        // The row is matched by MediaData id, which must be the row id read back from this table.
        // Null image and text fields are left out of values, so an update with null there keeps
        // the stored value instead of clearing it.
        getWritableDatabase().update(TABLE_CACHE_MEDIA, values, COLUMN_ID + "    = ?",
                new String[] { String.valueOf(mediaData.getId()) });
    }

    @NonNull
    private ContentValues getContentValues(MediaData mediaData)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, mediaData.getName());
        values.put(COLUMN_SIZE, mediaData.getSize());
        values.put(COLUMN_MODIFIED, mediaData.getLastModified().getTime());
        values.put(COLUMN_DURATION, mediaData.getDuration());
        values.put(COLUMN_FRAMES, mediaData.getFrames());
        values.put(COLUMN_CHANNELS, mediaData.getChannels());
        values.put(COLUMN_BIT_DEPTH, mediaData.getBitDepth());
        values.put(COLUMN_SAMPLE_RATE, mediaData.getSampleRate());
        values.put(COLUMN_BITRATE, mediaData.getBitrate());
        // Null fields are left out, so they stay NULL on insert and unchanged on update.
        if (mediaData.getImage() != null)
            values.put(COLUMN_IMAGE , FMHelper.getBytes(mediaData.getImage()));
        if (mediaData.getArtist() != null)
            values.put(COLUMN_ARTIST, mediaData.getArtist());
        if (mediaData.getTitle() != null)
            values.put(COLUMN_TITLE, mediaData.getTitle());
        if (mediaData.getAlbum() != null)
            values.put(COLUMN_ALBUM, mediaData.getAlbum());
        return values;
    }

    /**
     * Exact, case-sensitive match on the full path; returns the first matching row, or null if
     * none.
     */
    public MediaData findMediaData(String name)
    {
        String query = "Select * FROM " + TABLE_CACHE_MEDIA + " WHERE " + COLUMN_NAME + " = ?;";

        SQLiteDatabase database = this.getWritableDatabase();

        Cursor cursor = database.rawQuery(query, new String[] { name });

        MediaData mediaData  = null;

        if(cursor.moveToFirst())
        {
            // Column 1 is not read because the name is already known from the argument.
            int id = Integer.parseInt(cursor.getString(0));
            long size = Long.parseLong(cursor.getString(2));
            Date modified = new Date(Long.parseLong(cursor.getString(3)));
            long duration = Long.parseLong(cursor.getString(4));
            long frames = Long.parseLong(cursor.getString(5));
            int channels = Integer.parseInt(cursor.getString(6));
            int bitDepth = Integer.parseInt(cursor.getString(7));
            int sampleRate = Integer.parseInt(cursor.getString(8));
            int bitrate = Integer.parseInt(cursor.getString(9));
            byte[] image = cursor.getBlob(10);
            Bitmap bitmap = null;
            if (image != null){
                bitmap = FMHelper.getImage(image);
            }
            String artist = cursor.getString(11);
            String title = cursor.getString(12);
            String album = cursor.getString(13);

            mediaData = new MediaData(id, name, size, modified, duration, frames,
                    channels, bitDepth, sampleRate, bitrate, bitmap, artist, title, album);
        }
        cursor.close();
        return mediaData;
    }

    public void deleteMediaData(int id)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_CACHE_MEDIA, COLUMN_ID + "    = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * @return the database size
     */
    public long getDbSize(Context context) {

        String dbPath = context.getDatabasePath(DATABASE_NAME).getPath();
        File file = new File(dbPath);
        // Length of the main database file only; File.length returns 0 if the file does not exist.
        long size = file.length();
        return size;
    }

    public void deleteAllFromFolder(String dir) {
        // The trailing separator stops "/sd/music" from matching "/sd/music2". For example, the
        // prefix "/sd/music/" is 10 characters, so "/sd/music/a.mp3" matches on its first 10
        // characters, but the first 10 characters of "/sd/music2/x" are "/sd/music2", which do not
        // match. Files in nested folders are deleted too, and unlike LIKE this comparison is exact
        // and case-sensitive.
        String prefix = dir.endsWith(File.separator) ? dir : dir + File.separator;
        getWritableDatabase().delete(TABLE_CACHE_MEDIA,
                "substr(" + COLUMN_NAME + ", 1, length(?)) = ?",
                new String[] { prefix, prefix });
    }

    /**
     * Deletes cached rows for files directly inside dir whose full path is missing from filesList;
     * rows in subfolders are kept.
     */
    public void deleteAllFromFolderNotInList(String dir, List<String> filesList)
    {
        List<MediaData> mediaDataList = getInstance().getMediaDataListDir(dir);
        for (MediaData mediaData : mediaDataList) {
            // getParent has no trailing separator, so a dir passed with one, such as "/sd/music/",
            // matches no row and nothing is deleted.
            if (dir.equals(new File(mediaData.getName()).getParent())
                    && !filesList.contains(mediaData.getName())){
                deleteMediaData(mediaData.getId());
            }
        }
    }
}
