package com.ixvovio.sounds;

import com.ixvovio.openfile.recyclerview.FileListEntry;

/**
 * Creates SoundFile objects and supplies file list entries and the extensions it accepts.
 */
public interface ISoundFactory {

    // Create a new SoundFile object.
    SoundFile create();

    // Fill in information about a file in the file list.
    boolean FillFileListEntry(FileListEntry entry);

    // Get information about a file.
    FileListEntry GetFileListEntry(String fileName);

    // Get file filter.
    String[] getSupportedExtensions();

}
