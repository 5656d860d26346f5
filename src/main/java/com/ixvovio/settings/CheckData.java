package com.ixvovio.settings;

/**
 * What a folder check found wrong, ready for a warning dialog.
 */
public class CheckData {
    public String title;
    public String message;
}
