package com.ixvovio.openfile.filesystem;

import java.io.File;
import java.io.Serializable;

/**
 * A file handed to the file operations (and through Intents to the copy service), with the name
 * it is to get at its destination.
 */
public class BaseFile implements Serializable {
    private final String path;
    private String newName;

    public BaseFile(String path) {
        this.path = path;
        this.newName = new File(path).getName();
    }

    public String getPath() {
        return path;
    }

    public File getFile() {
        return new File(path);
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }
}
