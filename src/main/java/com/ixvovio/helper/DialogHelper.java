/*
 * Shows a dialog in one call; its OK button has no listener, so clicking it just closes the
 * dialog.
 */
package com.ixvovio.helper;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.ixvovio.R;

/**
 * A plain warning: a title, a message and OK.
 */
public class DialogHelper {

    public static void showWarning(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null)
                .show();
    }

    /**
     * Resolves both string resources through the context, then reuses the text overload.
     */
    public static void showWarning(Context context, int title, int message) {
        showWarning(context, context.getString(title), context.getString(message));
    }
}
