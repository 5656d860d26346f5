/*
 * Callback at the end of a save, with its outcome, file and frame count.
 */
package com.ixvovio.export;

import java.io.File;

public interface SaveEndedListener {
    void reportSaveEnded(SaveErrorType errorType, boolean result, File file, boolean saveSelectedOnly, int frames);
}
