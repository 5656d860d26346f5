/*
 * Pairs a click listener that forwards clicks to onSave with a helper that extracts a filename's
 * extension.
 */
package com.ixvovio.utils;

import android.view.View;

import java.io.File;

public class Contact {
    private String mDstFilename;
    private int mNewFileKind;

    private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;

    private void enableZoomButtons() {

    }

    private void onSave() {

    }

    private String getExtensionFromFilename(String filename) {
        // The result keeps the dot: "tone.mp3" gives ".mp3". With no dot, lastIndexOf returns -1
        // and substring throws StringIndexOutOfBoundsException.
        return filename.substring(filename.lastIndexOf('.'), filename.length());
    }

    private void afterSavingRingtone(CharSequence title, String outPath, File outFile, int fileKind) {

    }

    private void saveRingtone(final CharSequence title) {

    }

    /**
     * Ignores the sender, so every view using it triggers the same save.
     */
    private View.OnClickListener mSaveListener = new View.OnClickListener() {
        public void onClick(View sender) {
            onSave();
        }
    };
}
