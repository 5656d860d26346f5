/*
 * Same dialog as the browser's notice, differing only in its message resource. Its OK button has
 * no listener, so OK just closes the dialog.
 */
package com.ixvovio.openfile.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ixvovio.R;

/**
 * Tells what the free version leaves out (the editor's notice on saving).
 */
public class FreeLimitsDialogSecond extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built from resources on each call, so a recreated fragment shows the same text.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.free_limits_title)
                .setMessage(R.string.free_limits_second_message)
                .setPositiveButton(R.string.button_ok, null)
                .create();
    }
}
