/*
 * Value holder for one cached entry. It has no setters, so its values are fixed once it is built.
 * Two constructors exist. The one without an id leaves the id at -1, and the one with an id fills
 * every other field through it and then sets the id. The image is kept as the Bitmap it was given.
 */
package com.ixvovio.openfile.db_cache;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * One row of the metadata cache: a file's path, size and date with what was read from it.
 */
public class MediaData {
    /**
     * Stays -1 unless the constructor that takes an id is used.
     */
    private int id = -1;
    private String name;
    private long size;
    private Date lastModified;
    private long duration;
    private long frames;
    private int channels;
    private int bitDepth;
    private int sampleRate;
    private long bitrate;
    private Bitmap image;
    private String artist;
    private String title;
    private String album;

    public MediaData(int id, String name, long size, Date lastModified, long duration, long frames, int channels,
                     int bitDepth, int sampleRate, long bitrate, Bitmap image, String artist, String title, String album) {
        // Delegating first and setting the id afterwards keeps the field assignments in one place,
        // so a new column needs to be added only to the second constructor.
        this(name, size, lastModified, duration, frames, channels, bitDepth, sampleRate, bitrate, image, artist, title, album);
        this.id = id;
    }

    public MediaData(String name, long size, Date lastModified, long duration, long frames, int channels,
                     int bitDepth, int sampleRate, long bitrate, Bitmap image, String artist, String title, String album) {
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
        this.duration = duration;
        this.frames = frames;
        this.channels = channels;
        this.bitDepth = bitDepth;
        this.sampleRate = sampleRate;
        this.bitrate = bitrate;
        this.image = image;
        this.artist = artist;
        this.title = title;
        this.album = album;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public long getDuration() {
        return duration;
    }

    public long getFrames() {
        return frames;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public long getBitrate() {
        return bitrate;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }
}
