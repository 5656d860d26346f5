/*
 * Immutable snapshot of the browser's state. The constructor stores each argument as given, so the
 * lists are the caller's own objects and are not copied. Most getters hand a field back unchanged.
 * The picker bar's path is the exception: it is kept as one string, and getPickDir and
 * getPickFileName split it into a folder and a file name. They check the disk each time they are
 * called, so their result follows the file system at that moment rather than at save time.
 */
package com.ixvovio.openfile;

import com.ixvovio.openfile.filesystem.BaseFile;
import com.ixvovio.openfile.recyclerview.FileListEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The browser's state kept across a configuration change.
 */
public class BundleOpenFileContainer {
    private final File currentFolder;
    private final List<FileListEntry> files;
    private final String searchString;
    private final String pickPath;
    private final boolean cacheMetadata;
    private final boolean useMetadataInName;
    private final int firstVisible;
    private final ArrayList<BaseFile> oparrayList;
    private final String oppathe;
    private final String oppathe1;
    private final int operation;
    private final ArrayList<File> copyFiles;
    private final int copyMode;
    private final boolean pathbarManualInput;

    public BundleOpenFileContainer(File currentFolder, List<FileListEntry> files, String searchString,
                                   String pickPath, boolean cacheMetadata, boolean useMetadataInName,
                                   int firstVisible, ArrayList<BaseFile> oparrayList, String oppathe,
                                   String oppathe1, int operation, ArrayList<File> copyFiles,
                                   int copyMode, boolean pathbarManualInput) {
        this.currentFolder = currentFolder;
        this.files = files;
        this.searchString = searchString;
        this.pickPath = pickPath;
        this.cacheMetadata = cacheMetadata;
        this.useMetadataInName = useMetadataInName;
        this.firstVisible = firstVisible;
        this.oparrayList = oparrayList;
        this.oppathe = oppathe;
        this.oppathe1 = oppathe1;
        this.operation = operation;
        this.copyFiles = copyFiles;
        this.copyMode = copyMode;
        this.pathbarManualInput = pathbarManualInput;
    }

    public File getCurrentFolder() {
        return currentFolder;
    }

    public List<FileListEntry> getFiles() {
        return files;
    }

    public String getSearchString() {
        return searchString;
    }

    /**
     * The picked path shown in the picker bar names a folder, or a file in a folder.
     */
    public File getPickDir() {
        // A null path gives null from both pick getters, not an empty folder or name.
        if (pickPath == null) return null;
        File pick = new File(pickPath);
        // "/sdcard/Music/a.wav" is not a directory, so this gives "/sdcard/Music". A path that no
        // longer exists is also not a directory, so it is treated as a file and its parent is
        // returned.
        return pick.isDirectory() ? pick : pick.getParentFile();
    }

    public String getPickFileName() {
        if (pickPath == null) return null;
        File pick = new File(pickPath);
        // A directory gives an empty name, so the picker bar then shows only the folder, with no
        // file in it.
        return pick.isDirectory() ? "" : pick.getName();
    }

    public boolean isCacheMetadata() {
        return cacheMetadata;
    }

    public boolean isUseMetadataInName() {
        return useMetadataInName;
    }

    public int getFirstVisible() {
        return firstVisible;
    }

    public ArrayList<BaseFile> getOparrayList() {
        return oparrayList;
    }

    public String getOppathe() {
        return oppathe;
    }

    public String getOppathe1() {
        return oppathe1;
    }

    public int getOperation() {
        return operation;
    }

    public ArrayList<File> getCopyFiles() {
        return copyFiles;
    }

    public int getCopyMode() {
        return copyMode;
    }

    public boolean isPathbarManualInput() {
        return pathbarManualInput;
    }
}
