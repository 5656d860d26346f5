package com.ixvovio.effects;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;

import com.android.vending.billing.PlayBillingStandIn;
import com.ixvovio.EditActivity;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.sounds.SoundViewParams;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The editor as the browser opens it (a file:// intent, the billing stand-in bound), driven as a user. */
public final class Editor {
    private Editor() {}

    /** The editor last opened, to pause and resume it as another screen comes and goes. */
    public static org.robolectric.android.controller.ActivityController<EditActivity> controller;

    public static EditActivity open(File file) {
        Application app = RuntimeEnvironment.getApplication();
        // the device's free space, which StatFs reports
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 24, 1 << 23, 1 << 23);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", PlayBillingStandIn.class.getName()),
                new PlayBillingStandIn());
        Intent intent = new Intent(app, EditActivity.class).setData(Uri.parse("file://" + file));
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        EditActivity activity = controller.get();
        waitFor(() -> activity.getSoundFile() != null && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** Runs the main thread (and lets the program's threads run) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Selects file frames start..end on the waveform, as the selection markers do. */
    public static void select(EditActivity activity, int startFrame, int endFrame) {
        SoundFile sound = activity.getSoundFile();
        activity.reportEnd(new SoundViewParams(activity.getOffset(), activity.getZoom(),
                sound.fileFrameToScreenFrame(startFrame), sound.fileFrameToScreenFrame(endFrame), 0, true));
    }

    /** Picks the options-menu item with this id, as the toolbar's menu does. */
    public static void menu(EditActivity activity, int id) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertTrue("menu item " + id + " enabled", item.isEnabled());
        activity.onOptionsItemSelected(item);
        waitUntilIdle();
    }

    /** The effects menu item of the effect registered as id (EffectManager order). */
    public static void effect(EditActivity activity, int effectId) {
        menu(activity, 500 + effectId);
    }

    public static DialogFragment dialog(EditActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MyDialog");
    }

    /** Presses a button of the effect's dialog; OK then waits until the effect has run. */
    public static void press(EditActivity activity, int which) {
        Dialog dialog = dialog(activity).getDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        waitUntilIdle();
    }

    /** Waits until the latest progress dialog (the effect's or the preview's) has closed. */
    public static void waitUntilIdle() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !(progress instanceof android.app.ProgressDialog) || !progress.isShowing());
    }

    public static float[] samples(EditActivity activity) throws Exception {
        return EffectRun.samples(activity.getSoundFile());
    }
}
