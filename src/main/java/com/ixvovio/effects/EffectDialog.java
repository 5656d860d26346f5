package com.ixvovio.effects;

<<<<<<< HEAD
import android.app.Dialog;
=======
>>>>>>> effects
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.ixvovio.EditActivity;

/**
<<<<<<< HEAD
 * The base of the effect dialogs. OK runs onPositiveButton() and closes the dialog unless the
 * dialog asked to stay open; "Listen" runs OnPreview() and leaves the dialog open; Cancel runs
 * onNegativeButton(). The subclasses build their own dialogs.
 */
public abstract class EffectDialog extends DialogFragment implements DialogInterface.OnClickListener {
=======
 * Base of the effect dialogs. Each dialog builds its own window; this base dispatches the buttons
 * (OK, "Listen", Cancel) to the hooks. In an AlertDialog "Listen" leaves the dialog open, and OK
 * closes it unless the dialog asks to stay open.
 */
public abstract class EffectDialog extends DialogFragment implements DialogInterface.OnClickListener {

>>>>>>> effects
    private boolean mWantToCloseDialog = true;

    @Override
    public void onStart() {
        super.onStart();
<<<<<<< HEAD
        Dialog dialog = getDialog();
        if (!(dialog instanceof AlertDialog)) return;
        final AlertDialog alertDialog = (AlertDialog) dialog;
        Button neutral = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutral != null) {
            neutral.setOnClickListener(v -> onClick(alertDialog, DialogInterface.BUTTON_NEUTRAL));
        }
        Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setOnClickListener(v -> {
                mWantToCloseDialog = true;
                onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
                if (mWantToCloseDialog) dismiss();
            });
=======
        if (getDialog() instanceof AlertDialog) {
            final AlertDialog dialog = (AlertDialog) getDialog();
            Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (neutral != null) {
                neutral.setOnClickListener(v -> onClick(dialog, DialogInterface.BUTTON_NEUTRAL));
            }
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setOnClickListener(v -> {
                    mWantToCloseDialog = true;
                    onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    if (mWantToCloseDialog) {
                        dismiss();
                    }
                });
            }
>>>>>>> effects
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                onPositiveButton();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                OnPreview();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                onNegativeButton();
                break;
        }
    }

    protected void onPositiveButton() {
    }

    protected void onNegativeButton() {
    }

    protected void OnPreview() {
    }

    protected boolean transferDataToWindow() {
        return true;
    }

    protected boolean transferDataFromWindow() {
        return true;
    }

<<<<<<< HEAD
    /**
     * Plays the effect on the selection without changing the file.
     */
=======
>>>>>>> effects
    protected void Preview(Effect effect) {
        ((EditActivity) getActivity()).executePreview(effect);
    }

<<<<<<< HEAD
    protected void setWantToCloseDialog(boolean wantToCloseDialog) {
        mWantToCloseDialog = wantToCloseDialog;
=======
    protected void setWantToCloseDialog(boolean wantToClose) {
        mWantToCloseDialog = wantToClose;
>>>>>>> effects
    }
}
