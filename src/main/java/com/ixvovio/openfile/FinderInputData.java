package com.ixvovio.openfile;

import java.io.File;

/**
 * What Finder lists. Whether metadata comes from the cache matters only to the rows, which load
 * it themselves (FileListEntry.loadData).
 */
public class FinderInputData {
    private final File dir;

    public FinderInputData(File dir, boolean cacheMetadata) {
        this.dir = dir;
    }

    public File getDir() {
        return dir;
    }
}
