/*
 * Shared helpers for the browser tests. They write test WAV files, lay out the activity before
 * reading its views, find rows by the name they show, and tap rows, menu items and dialog buttons.
 * Each tap helper ends with Start.settle, so the work the tap queues has run before the caller
 * checks the screen. Private state such as the selection mode is read by reflection.
 */
package com.ixvovio.openfile;

import static org.junit.Assert.assertNotNull;

import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.Start;
import com.ixvovio.sounds.wav.WavWriter;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What a user sees and taps on the browser's screen, for the tests.
 */
class Screen {
    /** A mono 16-bit WAV of the given length at 8000 Hz, written by the program's WavWriter. */
    static File wav(File dir, String name, int seconds) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        WavWriter writer = new WavWriter(file.getPath(), 8000, 1, 16);
        writer.createWaveFile();
        // One 16-bit sample per frame takes two bytes, so one second at 8000 Hz is 16000 bytes.
        byte[] pcm = new byte[8000 * 2 * seconds];
        for (int i = 0; i < pcm.length / 2; i++) {
            // A sine of amplitude 8000 stays well inside the short range of -32768 to 32767.
            short s = (short) (8000 * Math.sin(i * 0.1));
            // The low byte is stored first, the little-endian order of WAV; s >> 8 gives the high
            // byte.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        writer.write(pcm, 0, pcm.length);
        writer.closeWaveFile();
        return file;
    }

    static RecyclerView list(OpenFileActivity activity) {
        // Drawing first lays out the list so that its child views exist; the helpers below find
        // only rows that are laid out.
        Start.draw(activity);
        return activity.findViewById(R.id.openfileList);
    }

    /** The names the rows on screen show. */
    static List<String> names(OpenFileActivity activity) {
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<>();
        // A list that is not visible counts as showing no rows, so an empty result can also mean
        // the list is hidden.
        if (list.getVisibility() != View.VISIBLE) return names;
        // The children are the rows laid out on screen, not every entry of the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    static View row(OpenFileActivity activity, String name) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.file_name)).getText().toString().equals(name)) return row;
        }
        // The failure message lists the names that are on screen, showing what was there instead.
        throw new AssertionError(name + " is not on screen: " + names(activity));
    }

    static String details(OpenFileActivity activity, String name) {
        return ((TextView) row(activity, name).findViewById(R.id.file_details)).getText().toString();
    }

    static void tap(OpenFileActivity activity, String name) {
        row(activity, name).performClick();
        Start.settle();
    }

    static void longPress(OpenFileActivity activity, String name) {
        row(activity, name).performLongClick();
        Start.settle();
    }

    /** The crumbs of the path bar, as one text. */
    static String pathBar(OpenFileActivity activity) {
        Start.draw(activity);
        StringBuilder text = new StringBuilder();
        collectTexts(activity.findViewById(R.id.pathbar), text);
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        // A hidden view is skipped together with its whole subtree, so crumbs that are not shown
        // add no text.
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText is a TextView too, so it is excluded to keep typed text out of the crumbs.
        if (view instanceof TextView && !(view instanceof EditText)) text.append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), text);
        }
    }

    static Toolbar toolbar(OpenFileActivity activity) {
        return activity.findViewById(R.id.my_toolbar);
    }

    /** Taps an item of the toolbar's menu. */
    static void menu(OpenFileActivity activity, int id) {
        // Settling before the tap runs any queued work first, so the item acts on the screen as it
        // now stands.
        Start.settle();
        toolbar(activity).getMenu().performIdentifierAction(id, 0);
        Start.settle();
    }

    /** Taps an item of the selection mode's menu. */
    static void action(OpenFileActivity activity, int id) throws Exception {
        ActionMode mode = actionMode(activity);
        assertNotNull("selection mode is not on", mode);
        mode.getMenu().performIdentifierAction(id, 0);
        Start.settle();
    }

    static ActionMode actionMode(OpenFileActivity activity) throws Exception {
        // Reads the activity's private mode field; action() treats null as selection mode being
        // off.
        java.lang.reflect.Field field = OpenFileActivity.class.getDeclaredField("mCurrentActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }

    static String dialogTitle() {
        return ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The next activity the program started for a result, passing over the permission prompts. */
    static org.robolectric.shadows.ShadowActivity.IntentForResult startedForResult(OpenFileActivity activity) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        // Permission requests are recorded as started for a result too, so they are drained until
        // another intent is left; null means nothing else was started.
        do {
            started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()));
        return started;
    }

    static AlertDialog dialog() {
        // Robolectric's latest dialog is the one shown most recently, cast to the support
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the text into the dialog's field, if it has one, and taps its positive button. */
    static void answer(String text) {
        AlertDialog dialog = dialog();
        assertNotNull("no dialog", dialog);
        // With null text the field is left as it is, for dialogs that only ask for confirmation.
        if (text != null) {
            // When text is given, the dialog must contain an EditText; the first one found is
            // used.
            EditText field = findEditText(dialog.getWindow().getDecorView());
            field.setText(text);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    private static EditText findEditText(View view) {
        // A depth-first search in child order; the first EditText met is returned, and null when
        // there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
