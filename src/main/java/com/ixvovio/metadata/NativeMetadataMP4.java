/*
 * Reads and writes tags of MP4-family files through JNI calls into the "tag" native library, using
 * an int handle kept in a field. Each public method opens the file by path, works through that
 * handle and closes it before returning. Reading fills every text and number field plus album art,
 * and the Metadata it builds has bitrate 0. Writing first checks with a save that the file can be
 * written, then sets only the text, track and year fields that are present and saves again. The
 * art bytes in the Metadata are not passed to the native side.
 */
package com.ixvovio.metadata;

import java.io.File;

public class NativeMetadataMP4 implements IMetadataNative
{
    /**
     * Native handle of the open file, 0 when opening failed; here it is an int, while
     * NativeMetadata uses a long.
     */
    private int handle;

    static
    {
        System.loadLibrary("tag");
    }

    native private int open(String filePathName);

    native private void close(int handle);

    native private String getArtist(int handle);

    native private String getTitle(int handle);

    native private String getAlbum(int handle);

    native private String getComment(int handle);

    native private String getGenre(int handle);

    native private int getTrack(int handle);

    native private int getYear(int handle);

    native private byte[] getAlbumArt(long handle);

    native private boolean save(int handle);

    native private void setArtist(int handle, String artist);

    native private void setTitle(int handle, String title);

    native private void setAlbum(int handle, String album);

    native private void setComment(int handle, String comment);

    native private void setGenre(int handle, String genre);

    native private void setTrack(int handle, int track);

    native private void setYear(int handle, int year);

    private boolean open(File file, boolean canWrite)
    {
        handle = open(file.getAbsolutePath());

        return handle != 0;
    }

    private void close()
    {
        close(handle);
    }

    @Override
    public Metadata getMetadata(File file)
    {
        if (!open(file, false))
            return null;

        // Uses the constructor without bitrate, so getBitrate on the result returns 0.
        Metadata metadata = new Metadata(getArtist(), getTitle(), getAlbum(), getComment(),
                getGenre(), getTrack(), getYear(), getAlbumArt());

        close();

        return metadata;
    }

    @Override
    public boolean setMetadata(File file, Metadata metadata)
    {
        if (!open(file, false))
            return false;

        // make sure the file can be written before changing any tag
        if (!save())
        {
            // The handle is closed on this early exit as well, before any tag has been changed.
            close();
            return false;
        }

        // The wrappers skip null text and a NULL_INT track or year, so those tags keep their
        // current values.
        setArtist(metadata.getArtist());
        setTitle(metadata.getTitle());
        setAlbum(metadata.getAlbum());
        setComment(metadata.getComment());
        setGenre(metadata.getGenre());
        setTrack(metadata.getTrack());
        setYear(metadata.getYear());

        // The result of this second save becomes the method's result, and close runs either way.
        boolean result = save();

        close();

        return result;
    }

    private String getArtist()
    {
        return getArtist(handle);
    }

    private String getTitle()
    {
        return getTitle(handle);
    }

    private String getAlbum()
    {
        return getAlbum(handle);
    }

    private String getComment()
    {
        return getComment(handle);
    }

    private String getGenre()
    {
        return getGenre(handle);
    }

    private int getTrack()
    {
        return getTrack(handle);
    }

    private int getYear()
    {
        return getYear(handle);
    }

    private byte[] getAlbumArt()
    {
        return getAlbumArt(handle);
    }

    private boolean save()
    {
        return save(handle);
    }

    private void setArtist(String artist)
    {
        if (artist != null)
            setArtist(handle, artist);
    }

    private void setTitle(String title)
    {
        if (title != null)
            setTitle(handle, title);
    }

    private void setAlbum(String album)
    {
        if (album != null)
            setAlbum(handle, album);
    }

    private void setComment(String comment)
    {
        if (comment != null)
            setComment(handle, comment);
    }

    private void setGenre(String genre)
    {
        if (genre != null)
            setGenre(handle, genre);
    }

    private void setTrack(int track)
    {
        if (track != Metadata.NULL_INT)
            setTrack(handle, track);
    }

    private void setYear(int year)
    {
        if (year != Metadata.NULL_INT)
            setYear(handle, year);
    }
}
