/*
 * Shows the cut-silence effect's dialog, with a spinner of dB levels and a duration text field,
 * and keeps both choices in private shared preferences. Saved values are read back when the dialog
 * is built, and each spinner pick or keystroke writes them again. OK checks that the duration is a
 * positive number before handing the effect to the host activity. The host activity must be an
 * EditActivity that implements DialogClickListener, and its current effect must be an
 * EffectCutSilence; within this class the chosen values go nowhere but the preferences.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.ui.EditTextExtended;

public class CutSilenceDialog extends EffectDialog {

    /**
     * Preferences file and keys: the spinner position is stored as an int, its displayed text as a
     * string, and the duration as the raw text typed.
     */
    public static final String EDIT_PREFERENCES = "edit_preferences";
    public static final String EDIT_PREFERENCES_DB_LEVEL = "db_level";
    public static final String EDIT_PREFERENCES_DB_LEVEL_VALUE = "db_level_value";
    public static final String EDIT_PREFERENCES_SECONDS = "seconds";
    public static final String EDIT_PREFERENCES_DEF_SECONDS = "0.5";
    public static final int EDIT_PREFERENCES_DEF_DB_LEVEL = -20;
    private final String TAG = "CutSilenceDialog";
    private AlertDialog alertDialog;
    private DialogClickListener callback;
    private EffectCutSilence mEffect;
    private EditTextExtended edtDuration;
    boolean mBlockTextChange=false;
    /**
     * Holds a spinner position (an index into db_levels_array), not a dB value; left at 0 when
     * nothing is stored, so the first entry is selected.
     */
    int db_level=0;
    /**
     * Stays null unless a duration was saved earlier, in which case the field is pre-filled with
     * it.
     */
    String seconds=null;
    private SharedPreferences preferences;

    @Override
    protected boolean transferDataFromWindow() {
        return true;
    }

    /**
     * The argument bundle stays empty; the effect itself is fetched from the activity in
     * onCreateDialog.
     */
    public static CutSilenceDialog newInstance(EffectCutSilence silence) {
        CutSilenceDialog fragment = new CutSilenceDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }

    private void setDataFromBundle(Bundle state) {
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i(TAG,"OnCreateDialog");
        if (savedInstanceState != null) {   //// Restore last state.
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.cut_silence_dialog, null);

        ////// Callbacks
        Activity activity= getActivity();
        // Both casts throw ClassCastException if the hosting activity is not an EditActivity
        // implementing DialogClickListener.
        callback = (DialogClickListener) activity;
        mEffect = (EffectCutSilence) ((EditActivity) activity).getCurEffect();
        // A Dialog must still be returned, so an empty one from the builder is handed back after
        // dismissing.
        if(mEffect == null){
            Log.i(TAG,"dismiss");   //nothing to do
            dismiss();
            return builder.create();
        }
        mEffect.setParentActivity(activity);

        //restore dialog parameters from preferences
        preferences = activity.getSharedPreferences(EDIT_PREFERENCES, Context.MODE_PRIVATE);

        // The contains checks leave the field defaults in place on first use, when nothing has
        // been stored yet.
        if(preferences.contains(EDIT_PREFERENCES_DB_LEVEL)) {
            db_level = preferences.getInt(EDIT_PREFERENCES_DB_LEVEL, CutSilenceDialog.EDIT_PREFERENCES_DEF_DB_LEVEL);
        }
        if(preferences.contains(EDIT_PREFERENCES_SECONDS)){
            seconds=preferences.getString(EDIT_PREFERENCES_SECONDS,EDIT_PREFERENCES_DEF_SECONDS);
        }

        builder.setView(view)
                .setTitle(mEffect.GetEffectName())

                    .setPositiveButton(R.string.button_ok, this)
                    .setNegativeButton(R.string.button_cancel, this);

        final Spinner dbLevelSpinner = (Spinner) view.findViewById(R.id.db_spinner);
        edtDuration= (EditTextExtended)view.findViewById(R.id.edt_duration);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item,this.getResources().getStringArray(R.array.db_levels_array));

// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dbLevelSpinner.setAdapter(adapter);

        // The stored position selects directly, e.g. a saved 3 selects the fourth entry of
        // db_levels_array.
        if(db_level!=-1)
            dbLevelSpinner.setSelection( db_level);

        if(seconds!=null){
            edtDuration.setText(seconds);
        }

        dbLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                int selected=dbLevelSpinner.getSelectedItemPosition();
                String value=dbLevelSpinner.getItemAtPosition(position).toString();

                //save on preferences
                SharedPreferences.Editor editor = preferences.edit();
                // Both the index and its label are saved, so readers of the preferences get the
                // display text without loading the array.
                editor.putInt(EDIT_PREFERENCES_DB_LEVEL, selected);
                editor.putString(EDIT_PREFERENCES_DB_LEVEL_VALUE,value);

                // apply writes asynchronously, so selection changes do not block the UI thread.
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Every change saves the raw text, including empty or non-numeric input; it is checked
        // only when OK is pressed.
        edtDuration.setExtendedTextChangedListener((extendedEditText, s) -> {

            String seconds = ((EditTextExtended) extendedEditText).getText().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(EDIT_PREFERENCES_SECONDS, seconds);

            editor.apply();
        });

        alertDialog = builder.create();
      // Posted through a Handler on the current thread's looper, so it runs about 10 ms after the
      // dialog is returned.
      new Handler().postDelayed(this::transferDataToWindow, 10);
        alertDialog.setCanceledOnTouchOutside(false);   //prevent click outside
        return alertDialog;
    }

    @Override
    protected void onPositiveButton() {
        String input = edtDuration.getText().toString();
        double duration;
        try {
            // Empty or unparsable text counts as 0, e.g. "", "abc" and "-1" are all rejected
            // below, while "0.5" passes.
            duration = input.isEmpty() ? 0 : Double.parseDouble(input);
        } catch (NumberFormatException e) {
            duration = 0;
        }
        // The dialog is marked to stay open, so the user can correct the value.
        if(duration <= 0){
            Toast.makeText(getContext(),R.string.cut_silence_dialog_empty_field,Toast.LENGTH_LONG).show();
            setWantToCloseDialog(false);
            return;
        }
        Log.i("onPositiveButton", "True");
        setWantToCloseDialog(true);
        transferDataFromWindow();
        // The host activity receives the same effect instance that was fetched in onCreateDialog.
        callback.onEffectDialogOkClick(mEffect);
    }

    @Override
    protected boolean transferDataToWindow() {
        // Only raises the flag; the fields were already filled from preferences in onCreateDialog.
        mBlockTextChange=true;
        return true;
    }


    @Override
    protected void OnPreview() {
        transferDataFromWindow();
        Preview(mEffect);
    }

}
