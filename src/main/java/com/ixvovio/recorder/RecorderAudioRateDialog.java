/*
 * Shows a dialog of radio buttons for the recording sample rate and keeps the shared preference
 * "rec_sample_rate" in step with the selection. onCreateDialog checks the button matching the
 * stored string, defaulting to "8000". A stored value outside the nine listed rates leaves nothing
 * checked. Each later change is written at once, so the OK button only dismisses, and the fragment
 * is retained across configuration changes.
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

public class RecorderAudioRateDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private AlertDialog alertDialog;
    private RadioButton rb_48000;
    private RadioButton rb_44100;
    private RadioButton rb_32000;
    private RadioButton rb_24000;
    private RadioButton rb_22050;
    private RadioButton rb_16000;
    private RadioButton rb_12000;
    private RadioButton rb_11025;
    private RadioButton rb_8000;
    private RadioGroup rg;
    /**
     * The same key RecorderAnalyseFrag reads to set the panel's sample rate.
     */
    private static final String SAMPLE_RATE = "rec_sample_rate";
    private SharedPreferences prefs;

    @SuppressLint("NewApi")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle inState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.audio_rate_dialog, null);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        rg = (RadioGroup) view.findViewById(R.id.audio_rate_rg);
        rb_48000 = (RadioButton) view.findViewById(R.id.rb_48000);
        rb_44100 = (RadioButton) view.findViewById(R.id.rb_44100);
        rb_32000 = (RadioButton) view.findViewById(R.id.rb_32000);
        rb_24000 = (RadioButton) view.findViewById(R.id.rb_24000);
        rb_22050 = (RadioButton) view.findViewById(R.id.rb_22050);
        rb_16000 = (RadioButton) view.findViewById(R.id.rb_16000);
        rb_12000 = (RadioButton) view.findViewById(R.id.rb_12000);
        rb_11025 = (RadioButton) view.findViewById(R.id.rb_11025);
        rb_8000 = (RadioButton) view.findViewById(R.id.rb_8000);
        String sampleRate = prefs.getString(SAMPLE_RATE, "8000");
        if (sampleRate.equalsIgnoreCase("48000")) {
            rg.check(R.id.rb_48000);
        } else if (sampleRate.equalsIgnoreCase("44100")) {
            rg.check(R.id.rb_44100);
        } else if (sampleRate.equalsIgnoreCase("32000")) {
            rg.check(R.id.rb_32000);
        } else if (sampleRate.equalsIgnoreCase("24000")) {
            rg.check(R.id.rb_24000);
        } else if (sampleRate.equalsIgnoreCase("22050")) {
            rg.check(R.id.rb_22050);
        } else if (sampleRate.equalsIgnoreCase("16000")) {
            rg.check(R.id.rb_16000);
        } else if (sampleRate.equalsIgnoreCase("12000")) {
            rg.check(R.id.rb_12000);
        } else if (sampleRate.equalsIgnoreCase("11025")) {
            rg.check(R.id.rb_11025);
        } else if (sampleRate.equalsIgnoreCase("8000")) {
            rg.check(R.id.rb_8000);
        }

        builder.setView(view)
                .setTitle(R.string.pref_title_samplerate)
                .setPositiveButton("Ок", this);
        alertDialog = builder.create();

        // The listener is attached after the initial check, so opening the dialog does not write
        // the preference back.
        radioGroupCheckedLstr();

        // Retained so the instance survives configuration changes; onDestroyView handles the
        // dialog side of this.
        setRetainInstance(true);
        return alertDialog;
    }

    private void radioGroupCheckedLstr() {
        // Writes the checked rate string immediately through apply, which saves asynchronously; an
        // id not listed here writes nothing.
        rg.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_48000:
                    prefs.edit().putString(SAMPLE_RATE, "48000").apply();
                    break;
                case R.id.rb_44100:
                    prefs.edit().putString(SAMPLE_RATE, "44100").apply();
                    break;
                case R.id.rb_32000:
                    prefs.edit().putString(SAMPLE_RATE, "32000").apply();
                    break;
                case R.id.rb_24000:
                    prefs.edit().putString(SAMPLE_RATE, "24000").apply();
                    break;
                case R.id.rb_22050:
                    prefs.edit().putString(SAMPLE_RATE, "22050").apply();
                    break;
                case R.id.rb_16000:
                    prefs.edit().putString(SAMPLE_RATE, "16000").apply();
                    break;
                case R.id.rb_12000:
                    prefs.edit().putString(SAMPLE_RATE, "12000").apply();
                    break;
                case R.id.rb_11025:
                    prefs.edit().putString(SAMPLE_RATE, "11025").apply();
                    break;
                case R.id.rb_8000:
                    prefs.edit().putString(SAMPLE_RATE, "8000").apply();
                    break;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // On a retained dialog, clearing the dismiss message keeps the fragment from being
        // dismissed when its view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The selection is already saved, so OK only closes the dialog.
        if (which == AlertDialog.BUTTON_POSITIVE) {
            dialog.dismiss();
        }
    }
}
