/*
 * Starts the service named by the intent with Context.startService; nothing watches or binds to
 * it.
 */
package com.ixvovio.openfile.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Starts a file-operation service.
 */
public class ServiceWatcherUtil {
    public static void runService(Context context, Intent intent) {
        context.startService(intent);
    }
}
