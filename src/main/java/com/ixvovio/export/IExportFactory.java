package com.ixvovio.export;

import android.app.Activity;

/**
 * Creates the options fragment of one output format and names the extensions it writes.
 */
public interface IExportFactory {
    ExportFragment create(Activity activity);

    // Extensions in lower case, without the dot.
    String[] getSupportedExtensions();
}
