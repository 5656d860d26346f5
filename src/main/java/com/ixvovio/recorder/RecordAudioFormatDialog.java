/*
 * Shows a dialog for choosing WAV or MP3 as the recording format, stored in default shared
 * preferences under one key as "0" or "1". onCreateDialog inflates the layout and checks the radio
 * button that matches the stored value, which defaults to "0". It then attaches a listener that
 * saves each new choice at once, so the OK button only dismisses. The fragment is retained across
 * configuration changes.
 */
package com.ixvovio.recorder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixvovio.R;

public class RecordAudioFormatDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private SharedPreferences prefs;
    private static final String FILE_TYPE = "pref_key_record_type";
    private static final String WAV = "0";
    private static final String MP3 = "1";
    private RadioButton wavRb, mp3Rb;
    private RadioGroup rg;
    private AlertDialog alertDialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.audio_format_dialog, null);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        rg = (RadioGroup) view.findViewById(R.id.audio_format_rg);
        wavRb = (RadioButton) view.findViewById(R.id.wav_rb);
        mp3Rb = (RadioButton) view.findViewById(R.id.mp3_rb);

        // A stored value other than "0" or "1" leaves neither button checked.
        String recordType = prefs.getString(FILE_TYPE, "0");
        if (recordType.equalsIgnoreCase(WAV)) {
            rg.check(R.id.wav_rb);
        } else if (recordType.equalsIgnoreCase(MP3)) {
            rg.check(R.id.mp3_rb);
        }

        builder.setView(view)
                .setTitle(R.string.pref_title_record_type)
                .setPositiveButton("Ок", this);
        alertDialog = builder.create();
        // The listener is attached after the initial check, so restoring the saved choice does not
        // write it back.
        radioGroupCheckedLstr();
        setRetainInstance(true);
        return alertDialog;
    }

    private void radioGroupCheckedLstr() {
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.wav_rb:
                        // apply() saves asynchronously, and the choice persists even if the dialog
                        // is closed without pressing OK.
                        prefs.edit().putString(FILE_TYPE, "0").apply();
                        break;
                    case R.id.mp3_rb:
                        prefs.edit().putString(FILE_TYPE, "1").apply();
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message stops the dialog from being
        // dismissed when its view is destroyed on recreation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == AlertDialog.BUTTON_POSITIVE) {
            dialog.dismiss();
        }
    }
}
