/*
 * Reads and writes audio tags through JNI calls into the native library loaded as "tag". Each
 * public method opens the file by path, which stores a native handle in the handle field. It then
 * makes its getter or setter calls against that handle and closes it before returning. Each setter
 * only changes the open tags and save commits them, so the setters must run between open and save,
 * and close must come last. If open fails, getMetadata returns null and setMetadata returns false,
 * with no native read or write.
 */
package com.ixvovio.metadata;

import java.io.File;

public class NativeMetadata implements IMetadataNative
{
    /**
     * Native handle of the open file; 0 means the open failed, and the value has meaning only
     * between open and close.
     */
    private long handle;

    static
    {
        // Runs once, when the class is first used, so the native methods below are bound before
        // any call.
        System.loadLibrary("tag");
    }

    private boolean open(File inFile)
    {
        handle = open(inFile.getAbsolutePath());

        return handle != 0;
    }

    private void print()
    {
        print(handle);
    }

    private void close()
    {
        close(handle);
    }

    @Override
    public Metadata getMetadata(File file)
    {
        if (!open(file))
            return null;

        // Every field, including art bytes and bitrate, is read while the handle is open; the
        // Metadata is fully built before close.
        Metadata metadata = new Metadata(getArtist(), getTitle(), getAlbum(), getComment(),
                getGenre(), getTrack(), getYear(), getAlbumArt(), getBitrate());

        close();

        return metadata;
    }

    @Override
    public boolean setMetadata(File file, Metadata metadata)
    {
        if (!open(file))
            return false;

        String value;
        // artist
        value = metadata.getArtist();
        if (value != null)
            setArtist(value);
        // title
        value = metadata.getTitle();
        if (value != null)
            setTitle(value);
        // album
        value = metadata.getAlbum();
        if (value != null)
            setAlbum(value);
        // track
        int intValue = metadata.getTrack();
        if (intValue != Metadata.NULL_INT)
            setTrack(intValue);
        // year
        intValue = metadata.getYear();
        if (intValue != Metadata.NULL_INT)
            setYear(intValue);
        // genre
        value = metadata.getGenre();
        if (value != null)
            setGenre(value);
        // comment
        value = metadata.getComment();
        if (value != null)
            setComment(value);
        // album art
        byte[] byteValue = metadata.getAlbumArt();
        if (byteValue != null)
            setAlbumArt(byteValue);

        // Commits all the setter calls above; close runs whether save succeeded or not, and save's
        // result goes to the caller.
        boolean result = save();

        close();

        return result;
    }

    native private long open(String filePathName);

    native private void close(long handle);

    native private void print(long handle);

    native private int getBitrate(long handle);

    native private String getArtist(long handle);

    native private String getTitle(long handle);

    native private String getAlbum(long handle);

    native private String getComment(long handle);

    native private String getGenre(long handle);

    native private int getTrack(long handle);

    native private int getYear(long handle);

    native private byte[] getAlbumArt(long handle);

    native private boolean save(long handle);

    native private void setArtist(long handle, String artist);

    native private void setTitle(long handle, String title);

    native private void setAlbum(long handle, String album);

    native private void setComment(long handle, String comment);

    native private void setGenre(long handle, String genre);

    native private void setTrack(long handle, int track);

    native private void setYear(long handle, int year);

    native private void setAlbumArt(long handle, byte[] albumArt);

    private int getBitrate()
    {
        return getBitrate(handle);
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

    /**
     * Both the caller and this wrapper test for null, so a null never reaches the native setter.
     */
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

    private void setAlbumArt(byte[] albumArt)
    {
        if (albumArt != null)
            setAlbumArt(handle, albumArt);
    }
}
