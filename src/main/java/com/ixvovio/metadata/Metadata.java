/*
 * Holds one audio file's tag values as a plain mutable bean that the tag readers fill and the edit
 * dialog reads and builds. Text fields use null, and track and year use NULL_INT, for an absent
 * value; the dialog and the tag writers check for these before touching a field. Album art is kept
 * as raw encoded bytes and decoded into bitmaps only when asked.
 */
package com.ixvovio.metadata;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.ixvovio.helper.Helper;

/**
 * Audio metadata: artist, title, album, comment, genre, track, year, album art and bitrate
 */
public class Metadata
{
    /**
     * Marks an unset track or year: the dialog leaves such fields blank and the tag writers skip
     * them, so a value of 0 is treated as absent.
     */
    public static final int NULL_INT = 0;

    private String mArtist;
    private String mTitle;
    private String mAlbum;
    private String mComment;
    private String mGenre;
    private int mYear;
    private int mTrack;
    private byte[] mAlbumArt;
    /**
     * Thumbnail cache for getAlbumArtBitmap, filled on the first call and reused after that;
     * mAlbumArt has no setter, so the bytes it was decoded from do not change.
     */
    private Bitmap bitmap;
    private int bitrate;

    public Metadata()
    {
    }

    public Metadata(String artist, String title, String album, String comment, String genre, int track, int year, byte[] albumArt)
    {
        // Used by readers that report no bitrate, so getBitrate then returns 0.
        this(artist, title, album, comment, genre, track, year, albumArt, 0);
    }

    public Metadata(String artist, String title, String album, String comment, String genre, int track, int year, byte[] albumArt, int bitrate)
    {
        this.mArtist = artist;
        this.mTitle = title;
        this.mAlbum = album;
        this.mComment = comment;
        this.mGenre = genre;
        this.mTrack = track;
        this.mYear = year;
        this.mAlbumArt = albumArt;
        this.bitrate = bitrate;
    }

    public int getBitrate()
    {
        return bitrate;
    }

    public String getArtist()
    {
        return mArtist;
    }

    public void setArtist(String artist)
    {
        this.mArtist = artist;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String mTitle)
    {
        this.mTitle = mTitle;
    }

    public String getAlbum()
    {
        return mAlbum;
    }

    public void setAlbum(String mAlbum)
    {
        this.mAlbum = mAlbum;
    }

    public String getComment()
    {
        return mComment;
    }

    public void setComment(String comment)
    {
        this.mComment = comment;
    }

    public String getGenre()
    {
        return mGenre;
    }

    public void setGenre(String genre)
    {
        this.mGenre = genre;
    }

    public int getTrack()
    {
        return mTrack;
    }

    public void setTrack(int track)
    {
        this.mTrack = track;
    }

    public int getYear()
    {
        return mYear;
    }

    public void setYear(int year)
    {
        this.mYear = year;
    }

    public byte[] getAlbumArt()
    {
        return mAlbumArt;
    }

    public Bitmap getAlbumArtBitmap()
    {
        byte[] albumArt = getAlbumArt();

        if (albumArt == null)
            return null;

        if (bitmap == null)
        {
            // album art thumbnail size: 40dp in pixels
            int size = (int) (40 * (Resources.getSystem().getDisplayMetrics().densityDpi / 160.0f));

            // The size comes from the system display density: at densityDpi 480, 40 * 480 / 160 =
            // 120, so a 120 by 120 decode is requested.
            bitmap = Helper.decodeSampledBitmapFromResource(albumArt, size, size);
        }

        return bitmap;
    }

    /**
     * Decodes again at the caller's size on every call and leaves the thumbnail cache alone;
     * returns null when there is no art.
     */
    public Bitmap getAlbumArtFullBitmap(int reqWidth, int reqHeight)
    {
        byte[] albumArt = getAlbumArt();

        if (albumArt == null)
            return null;

        return Helper.decodeSampledBitmapFromResource(albumArt, reqWidth, reqHeight);
    }

    @Override
    public String toString()
    {
        // Joins the values with single spaces, leaving out genre, bitrate and art; a null text
        // field prints as "null".
        return mArtist + " " + mTitle + " " + mAlbum + " " + mComment + " " + mYear + " " + mTrack;
    }
}
