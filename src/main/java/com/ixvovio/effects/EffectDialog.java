/*
 * onStart replaces the listeners of the AlertDialog's neutral and positive buttons so that onClick
 * decides what happens. Subclasses override the empty hooks, and call setWantToCloseDialog(false)
 * from onPositiveButton to keep the dialog showing.
 */
package com.ixvovio.effects;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.ixvovio.EditActivity;

/**
 * Base of the effect dialogs. Each dialog builds its own window; this base dispatches the buttons
 * (OK, "Listen", Cancel) to the hooks. In an AlertDialog "Listen" leaves the dialog open, and OK
 * closes it unless the dialog asks to stay open.
 */
public abstract class EffectDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Reset to true before every OK click, so a refusal from an earlier click doesn't carry over.
     */
    private boolean mWantToCloseDialog = true;

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only once the dialog is shown, hence onStart; their own AlertDialog
        // handlers would dismiss on every click, and these replacements don't.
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
            // Cancel isn't rewired in onStart, so it keeps AlertDialog's closing behaviour.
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

    /**
     * The defaults report success, so dialogs that don't override them never block.
     */
    protected boolean transferDataToWindow() {
        return true;
    }

    protected boolean transferDataFromWindow() {
        return true;
    }

    /**
     * Assumes the host activity is an EditActivity; any other host makes the cast fail.
     */
    protected void Preview(Effect effect) {
        ((EditActivity) getActivity()).executePreview(effect);
    }

    protected void setWantToCloseDialog(boolean wantToClose) {
        mWantToCloseDialog = wantToClose;
    }
}
