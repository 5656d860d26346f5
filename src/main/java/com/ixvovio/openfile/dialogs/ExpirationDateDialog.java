/*
 * Builds a retained alert dialog that tells the user how many days remain until the subscription
 * ends or renews. It reads the day count and the auto-renew flag from static OpenFileActivity
 * getters. A checkbox lets the user hide the message in future: its checked state is stored
 * inverted under the show_expiration_message preference, read when the dialog is built and
 * rewritten on each change. show commits the fragment while allowing state loss, and onDestroyView
 * keeps the retained dialog from being dismissed when its view is recreated.
 */
package com.ixvovio.openfile.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;

public class ExpirationDateDialog extends DialogFragment implements DialogInterface.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private TextView expirationDateTxt;

    private CheckBox cbCancel;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.expiration_date_dialog, null);
        expirationDateTxt = view.findViewById(R.id.expiration_message);
        cbCancel = view.findViewById(R.id.cb_cancel_exp_message);
        cbCancel.setOnCheckedChangeListener(this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isShow = sharedPreferences.getBoolean("show_expiration_message", true);
        // The listener is already attached, so if this call changes the checkbox state it fires
        // onCheckedChanged. That writes back the same preference value that was just read.
        cbCancel.setChecked(!isShow);

        // A difference of 0 or 1 picks a today or tomorrow string. Any other value, negatives
        // included, takes the default branch. For example, 5 while auto-renewing gives the
        // renew_subscription text, then 5, a space and the expiration_days text.
        switch (OpenFileActivity.getDifference()){
            case 0:
                if(OpenFileActivity.isAutoRenewing()){
                    expirationDateTxt.setText(getString(R.string.today_renew_subscription));
                } else {
                    expirationDateTxt.setText(getString(R.string.today_ended_subscription));
                }
                break;
            case 1:
                if(OpenFileActivity.isAutoRenewing()){
                    expirationDateTxt.setText(getString(R.string.tomorrow_renew_subscription));
                } else {
                    expirationDateTxt.setText(getString(R.string.tomorrow_ended_subscription));
                }
                break;
            default:
                if(OpenFileActivity.isAutoRenewing()){
                    expirationDateTxt.setText(getString(R.string.renew_subscription) + OpenFileActivity.getDifference() + " " + getString(R.string.expiration_days));
                } else {
                    expirationDateTxt.setText(getString(R.string.ended_subscription) + OpenFileActivity.getDifference() + " " + getString(R.string.expiration_days));
                }
                break;
        }

        builder.setView(view)
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.button_ok, this);

        Dialog dialog = builder.create();
        // Retaining the instance keeps the fragment alive across configuration changes, and
        // onDestroyView then stops its dialog from being dismissed.
        setRetainInstance(true);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // keep the retained dialog from being dismissed when its view is destroyed
        if ((getDialog() != null) && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Adding to the back stack lets Back pop the dialog. commitAllowingStateLoss avoids
            // the exception a plain commit throws after the activity has saved its state. Anything
            // still thrown is only logged.
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag).addToBackStack(null);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e("IllegalStateException", "Exception", e);
        }
    }

    /**
     * Empty because the OK button only needs to close the dialog, which AlertDialog already does
     * after a button click.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored inverted: a checked box means the message should not be shown.
        editor.putBoolean("show_expiration_message", !isChecked);
        editor.apply();

    }
}
