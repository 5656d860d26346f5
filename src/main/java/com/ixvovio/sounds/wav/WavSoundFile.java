/*
 * Gives the sound framework its WAV support. A factory builds WavSoundFile instances, reports the
 * supported extensions, and fills a FileListEntry with the format that WavReader reads from the
 * file. Compute loads the file through the inherited SoundFile pipeline.
 */
package com.ixvovio.sounds.wav;

import com.ixvovio.openfile.recyclerview.FileListEntry;
import com.ixvovio.sounds.ISoundFactory;
import com.ixvovio.sounds.SoundFile;

import java.io.IOException;

public class WavSoundFile extends SoundFile {
    /**
     * This shared array is returned as-is by getFiletype, so a caller that edits it changes the
     * list that every factory reports.
     */
    private static String[] extentions = {"wav"};


    // Factory for WAV sound files
    static public ISoundFactory getFactory() {
        return new ISoundFactory() {

            @Override
            public SoundFile create() {
                return new WavSoundFile();
            }

            @Override
            public String[] getSupportedExtensions() {
                return getFiletype();
            }

            @Override
            public boolean FillFileListEntry(FileListEntry entry) {
                if (!entry.getFile().exists())
                    return false;
                // Returns false when the file is missing or WavReader throws an IOException, after
                // printing the stack trace.
                WavReader reader = new WavReader(entry.getFile());
                try {
                    reader.Open();
                    entry.setFrames(reader.getFrames());
                    entry.setSampleRate(reader.getSampleRate());
                    entry.setChannels(reader.getChannels());
                    entry.setBitDepth(reader.getBitDepth());
                    // Duration is in milliseconds: 441000 frames at 44100 Hz gives 10000.
                    entry.setDuration((long) (1000.0 * entry.getFrames() / entry.getSampleRate()));
                    reader.CloseFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            public FileListEntry GetFileListEntry(String filename) {
                FileListEntry entry = new FileListEntry(filename);
                if (FillFileListEntry(entry)) {
                    return entry;
                }else {
                    return null;
                }
            }
        };
    }

    public static String[] getFiletype(){
        return extentions;
    }

    /**
     * No decode step is needed here: it runs the inherited OpenFile, initAllData and
     * UpdateDrawData in that order, and any IOException propagates.
     */
    @Override
    protected boolean Compute()throws IOException{
        OpenFile();

        initAllData();

        UpdateDrawData();
        return true;
    }
}
