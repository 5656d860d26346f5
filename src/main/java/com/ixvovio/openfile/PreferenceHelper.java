package com.ixvovio.openfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The browser's folder preferences, the keys of the settings screen (openfile_preferences).
 */
public class PreferenceHelper {
    private static final String SAVE_ON_EXIT = "saveDirOnExit";
    private static final String HOME_DIR = "homeDir";
    private static final String LAST_DIR = "lastDir";
    private static final String BACK_NAVIGATION = "useBackNavigation";
    private static final String MEDIA_EXCLUSION = "mediaExclusion";

    private final SharedPreferences prefs;

    public PreferenceHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The last folder when it is kept on exit, else the home folder; the device's storage when
     * neither is set or the folder can't be listed.
     */
    public File getStartDir() {
        String path = prefs.getBoolean(SAVE_ON_EXIT, false) ? prefs.getString(LAST_DIR, null) : null;
        if (path == null) path = prefs.getString(HOME_DIR, null);
        File dir = path == null ? null : new File(path);
        if (dir == null || !dir.isDirectory() || dir.list() == null) {
            dir = Environment.getExternalStorageDirectory();
        }
        return dir;
    }

    public void saveLastDir(String dir) {
        prefs.edit().putString(LAST_DIR, dir).apply();
    }

    public boolean useBackNavigation() {
        return prefs.getBoolean(BACK_NAVIGATION, true);
    }

    public boolean isMediaExclusionEnabled() {
        return prefs.getBoolean(MEDIA_EXCLUSION, false);
    }
}
