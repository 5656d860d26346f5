package com.ixvovio.openfile;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

/**
 * Asks the media scanner to scan the storage again, after a folder was put in or out of the
 * media library (.nomedia).
 */
public class FileActionsHelper {
    public static void rescanMedia(Context context) {
        MediaScannerConnection.scanFile(context,
                new String[]{Environment.getExternalStorageDirectory().getAbsolutePath()}, null, null);
    }
}
