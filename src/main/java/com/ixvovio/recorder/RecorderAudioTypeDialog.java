/*
 * Shows a single-choice dialog for the "rec_mode" preference and writes the choice to the default
 * SharedPreferences as soon as a radio button changes, not when OK is pressed. onCreateDialog
 * reads the stored value and checks the matching button. Only then does radioGroupCheckedLstr
 * attach the listener, so the preset check does not cause a write. The positive button only
 * dismisses. The fragment is retained across recreation, and onDestroyView keeps that retained
 * dialog from being dismissed with its view.
 */
package com.ixvovio.recorder;

import android.annotation.SuppressLint;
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

public class RecorderAudioTypeDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * RecorderMainFrag reads and toggles this same key, so a choice made here also changes its
     * mode button.
     */
    private static final String AUDIO_TYPE = "rec_mode";
    public static final String MONO = "16";
    public static final String STEREO = "12";

    private RadioGroup rg;
    private RadioButton monoRb, stereoRb;
    private SharedPreferences prefs;
    private AlertDialog alertDialog;

    @SuppressLint("NewApi")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         View v = getActivity().getLayoutInflater().inflate(R.layout.audio_type_dialog, null);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        rg = (RadioGroup) v.findViewById(R.id.audio_type_rg);
        monoRb = (RadioButton) v.findViewById(R.id.mono_rb);
        stereoRb = (RadioButton) v.findViewById(R.id.stereo_rb);

        // A missing value counts as MONO. A stored value that matches neither constant leaves both
        // buttons unchecked.
        String audioType = prefs.getString(AUDIO_TYPE, MONO);

        if(audioType.equalsIgnoreCase(MONO)){
            rg.check(R.id.mono_rb);
        }else if(audioType.equalsIgnoreCase(STEREO)){
            rg.check(R.id.stereo_rb);
        }

        builder.setView(v)
                .setTitle(R.string.pref_title_mode)
                .setPositiveButton("\u041e\u043a", this);
        alertDialog = builder.create();

        radioGroupCheckedLstr();

        setRetainInstance(true);

        return alertDialog;
    }

    /**
     * Must run after rg and prefs are assigned in onCreateDialog. A checked id other than the two
     * known buttons writes nothing.
     */
    private void radioGroupCheckedLstr() {
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.mono_rb:
                        prefs.edit().putString(AUDIO_TYPE, MONO).apply();
                        break;
                    case R.id.stereo_rb:
                        prefs.edit().putString(AUDIO_TYPE, STEREO).apply();
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops a retained instance's dialog from being dismissed
        // when its view is torn down during recreation.
        if (getDialog()!=null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (i == Dialog.BUTTON_POSITIVE) {
            dialogInterface.dismiss();
        }
    }
}
