package com.ixvovio.openfile.utils;

/**
 * Where a file operation works: the plain file system.
 */
public enum OpenMode {
    FILE
}
