package com.ixvovio;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The program's start, with only the host's (the device's) part done here: the device's storage is
 * the folder the user names, the Play billing service (its stand-in) answers the billing bind, the
 * user has allowed the program the storage (tapped "Allow" on its prompt), the launcher starts
 * OpenFileActivity, and what the screen shows is written to a PNG:
 *
 *   mvn -B -o test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dfolder=/path/to/audio -Dshot=target/start.png
 *
 * Its name doesn't match surefire's test patterns, so the test run doesn't run it. The browser's
 * tests start the program through launch().
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static final int WIDTH = 480, HEIGHT = 800;

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("folder");
        assertNotNull("name the folder of audio files: -Dfolder=/path", folder);
        OpenFileActivity activity = launch(new File(folder));
        shot(activity, new File(System.getProperty("shot", "target/start.png")));
    }

    public static OpenFileActivity launch(File storage) {
        return launch(storage, new Intent(Intent.ACTION_MAIN), true);
    }

    /**
     * Starts the activity for the intent on a device whose storage is the given folder; allow is
     * the user's answer to the storage prompt.
     */
    public static OpenFileActivity launch(File storage, Intent intent, boolean allow) {
        return start(storage, intent, allow).get();
    }

    public static ActivityController<OpenFileActivity> start(File storage, Intent intent, boolean allow) {
        // The device's screen is the size that draw() draws (at mdpi, 1 dp is 1 px).
        RuntimeEnvironment.setQualifiers("w" + WIDTH + "dp-h" + HEIGHT + "dp");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", PlayBillingStandIn.class.getName()),
                new PlayBillingStandIn());
        // The system's permission prompt, an activity that answers a request when the user taps.
        ComponentName prompt = new ComponentName("org.robolectric.permissioncontroller", "GrantPermissionsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(prompt);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(prompt,
                new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS));

        // The user has tapped "Allow" on the storage prompt (or not). Any other prompt stays
        // open: the user hasn't answered it.
        if (allow) shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityController<OpenFileActivity> controller = Robolectric.buildActivity(OpenFileActivity.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Lets the program run until its main thread and its background tasks are idle.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lays the window out on a WIDTH x HEIGHT screen and draws it.
     */
    public static Bitmap draw(android.app.Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void shot(android.app.Activity activity, File png) throws Exception {
        Bitmap bitmap = draw(activity);
        if (png.getParentFile() != null) png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
