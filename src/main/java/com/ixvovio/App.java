/*
 * Application subclass whose public static fields hold process-wide state that other classes read
 * and write directly. This state covers icon sizes, flags, the current file's frame count, up to
 * five activity references, and the buffer file and directory. At start-up, onCreate replaces the
 * VM policy.
 */
package com.ixvovio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;

public class App extends Application {
    public static final int ICON_SIZE = 24;
    public static final int PLAY_ICON_SIZE = 18;
    public static final int IMAGE_ICON_SIZE = 30;
    public static final boolean DEBUG = false;

    public static boolean showFreeLimitsMessage = true;
    public static boolean holdSelRangeOnStartMove = true;

    /**
     * Frame count of the current file; the settings screens offer only FFT window sizes no larger
     * than it.
     */
    public static int curFileFrames;

    public static Activity
            activity1, activity2, activity3, activity4, activity5;

    public static String
            mBufferFileName, curDir;

    public static long curDirSize = 0;
    public static File mBufferFile;


    /**
     * Finishes the stored activities from the fifth down to the first and skips empty slots; the
     * fields still point at the finished activities afterwards.
     */
    public static void close (){
        if (activity5 != null) activity5.finish();
        if (activity4 != null) activity4.finish();
        if (activity3 != null) activity3.finish();
        if (activity2 != null) activity2.finish();
        if (activity1 != null) activity1.finish();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Installs a policy built from a fresh builder, so the process VM policy is replaced by
        // one with no detections enabled.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

}
