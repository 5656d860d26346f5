package com.ixvovio.openfile;

import com.ixvovio.openfile.recyclerview.FileListEntry;

import java.util.List;

/**
 * One folder's listing: its rows, and whether it is kept out of the media library (.nomedia).
 */
public class FileListing {
    private final List<FileListEntry> children;
    private final boolean excludeFromMedia;

    public FileListing(List<FileListEntry> children, boolean excludeFromMedia) {
        this.children = children;
        this.excludeFromMedia = excludeFromMedia;
    }

    public List<FileListEntry> getChildren() {
        return children;
    }

    public boolean isExcludeFromMedia() {
        return excludeFromMedia;
    }
}
