package com.ixvovio.helper;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Write checks for folders, on the device's own storage and on a removable SD card.
 */
public class FileUtil {

    /**
     * True when the file lies on a removable SD card: under one of the app's external roots other
     * than the primary one.
     */
    public static boolean isOnExtSdCard(File file, Context context) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            return false;
        }
        File[] dirs = context.getExternalFilesDirs("external");
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) continue;
            int index = dirs[i].getAbsolutePath().lastIndexOf("/Android/data");
            if (index > 0 && path.startsWith(dirs[i].getAbsolutePath().substring(0, index))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a file can be written to the folder directly, or through a tree the user granted
     * with the Storage Access Framework.
     */
    public static boolean isWritableNormalOrSaf(File folder, Context context) {
        if (folder == null || (folder.exists() && !folder.isDirectory())) return false;
        if (isWritable(new File(folder, "DummyFile"))) return true;
        DocumentFile document = getDocumentFile(context, folder);
        return document != null && document.canWrite();
    }

    /**
     * The file as a document of the SD-card tree the user granted (pref "URI"), or null.
     */
    public static DocumentFile getDocumentFile(Context context, File file) {
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString("URI", null);
        if (uri == null || !isOnExtSdCard(file, context)) return null;
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(uri));
        String root = document.getName();
        String path = file.getAbsolutePath();
        int start = root == null ? -1 : path.indexOf("/" + root);
        if (start < 0) return null;
        String relative = path.substring(start + root.length() + 1);
        for (String part : relative.split("/")) {
            if (part.isEmpty()) continue;
            document = document.findFile(part);
            if (document == null) return null;
        }
        return document;
    }

    /**
     * True when the file can be opened for writing; a file made only for the test is removed.
     */
    public static boolean isWritable(File file) {
        if (file == null) return false;
        boolean existed = file.exists();
        try {
            new FileOutputStream(file, true).close();
        } catch (IOException e) {
            return false;
        }
        boolean result = file.canWrite();
        if (!existed) file.delete();
        return result;
    }
}
