package com.ixvovio.openfile.filesystem;

import java.io.File;

public class RootHelper {

    /**
     * The file as a BaseFile, or null for a hidden file when hidden files are not shown.
     */
    public static BaseFile generateBaseFile(File file, boolean showHidden) {
        if (!showHidden && file.isHidden()) return null;
        return new BaseFile(file.getPath());
    }
}
