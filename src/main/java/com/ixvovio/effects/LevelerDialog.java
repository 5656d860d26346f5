/*
 * Lets the user choose the Leveler's pass count and silence threshold from two spinners.
 * newInstance packs the effect's choices as spinner positions into fragment arguments.
 * onCreateDialog restores them from saved state or those arguments, binds to the activity's
 * current Leveler and fills both spinners. OK writes the choices into the effect, has it save
 * them, and notifies the host. Listen applies them to the effect without saving and plays a
 * preview.
 */
package com.ixvovio.effects;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ixvovio.EditActivity;
import com.ixvovio.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LevelerDialog extends EffectDialog implements AdapterView.OnItemSelectedListener {
    /**
     * Zero-based spinner position; the effect's pass count is this plus one, so position 0 means
     * one pass.
     */
    int mLevellerNumPassesChoiceIndex;
    /**
     * Position in the threshold spinner, used directly as an index into LevelerEnums.Db2Signal.
     */
    int mLevellerDbChoiceIndex;
    /**
     * Taken from the hosting EditActivity in onCreateDialog rather than from newInstance, so it is
     * the activity's current effect.
     */
    private Leveler mEffect;
    Spinner spLevellerNumPasses;
    Spinner spLevellerDbSilenceThreshold;
    AlertDialog alertDialog;
    private DialogClickListener callback;

    public static LevelerDialog newInstance(Leveler effect) {
        int mLevellerDbChoiceIndex = effect.mLevellerDbChoiceIndex;
        // Converts the 1-based pass count to a spinner position: 2 passes become position 1.
        int mLevellerNumPassesChoiceIndex = effect.mLevellerNumPasses - 1;
        LevelerDialog f = new LevelerDialog();

        // Supply the choice indexes as arguments.
        Bundle args = new Bundle();
        args.putInt("mLevellerDbChoiceIndex", mLevellerDbChoiceIndex);
        args.putInt("mLevellerNumPassesChoiceIndex", mLevellerNumPassesChoiceIndex);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both indexes are kept current by onItemSelected, so the saved state holds the user's
        // latest choice rather than the effect's values.
        outState.putInt("mLevellerDbChoiceIndex", mLevellerDbChoiceIndex);
        outState.putInt("mLevellerNumPassesChoiceIndex", mLevellerNumPassesChoiceIndex);
    }

    private void setDataFromBundle(Bundle savedInstanceState) {
        mLevellerDbChoiceIndex = savedInstanceState.getInt("mLevellerDbChoiceIndex");
        mLevellerNumPassesChoiceIndex = savedInstanceState.getInt("mLevellerNumPassesChoiceIndex");
    }

    String[] numpasses_array;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state wins over the arguments, so a recreated dialog shows the choices made before
        // recreation.
        if (savedInstanceState != null)
            setDataFromBundle(savedInstanceState);
        else if (getArguments() != null)
            setDataFromBundle(getArguments());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view =
                getActivity().getLayoutInflater().inflate(R.layout.leveler_dialog, null);

        Activity context = getActivity();
        // The host activity must implement DialogClickListener and be an EditActivity, or these
        // casts throw ClassCastException.
        callback = (DialogClickListener) context;
        mEffect = (Leveler) ((EditActivity) context).getCurEffect();
        // Without a current effect there is nothing to edit, so the dialog dismisses itself and
        // still returns a dialog.
        if (mEffect == null) {
            dismiss();
            return builder.create();
        }
        // Points the effect at this activity, so later resource lookups such as GetEffectName use
        // the activity hosting the dialog.
        mEffect.setParentActivity(context);

        // Entries must be ordered as pass counts 1, 2, 3 and so on, since position p is stored as
        // p + 1 passes.
        numpasses_array = context.getResources().getStringArray(R.array.effect_leveler_numpasses);
        List<String> numpasses_data = new ArrayList<String>();
        Collections.addAll(numpasses_data, numpasses_array);

        spLevellerNumPasses = (Spinner) view.findViewById(R.id.spLevellerNumPasses);

        ArrayAdapter<String> spAdapterLevellerNumPasses = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, numpasses_data);

        spAdapterLevellerNumPasses
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spLevellerNumPasses.setAdapter(spAdapterLevellerNumPasses);
        spLevellerNumPasses.setOnItemSelectedListener(this);

        List<String> db_data = new ArrayList<String>();
        // These labels must be in the same order as LevelerEnums.Db2Signal, because the selected
        // position indexes that table.
        String[] db_array = LevelerEnums.GetDbChoices();
        Collections.addAll(db_data, db_array);

        spLevellerDbSilenceThreshold = (Spinner) view.findViewById(R.id.spLevellerDbSilenceThreshold);

        ArrayAdapter<String> spAdapterLevellerDbSilenceThreshold = new ArrayAdapter<String>(
                mEffect.getParentActivity(), android.R.layout.simple_spinner_item, db_data);

        spAdapterLevellerDbSilenceThreshold
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spLevellerDbSilenceThreshold.setAdapter(spAdapterLevellerDbSilenceThreshold);

        spLevellerDbSilenceThreshold.setOnItemSelectedListener(this);

        // Set the layout, title and buttons for the dialog
        builder.setView(view)
                .setTitle(mEffect.GetEffectName())
                .setNeutralButton(R.string.effect_listen, this)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);

        this.alertDialog = builder.create();

        // Runs after both adapters are set, since setSelection needs the spinners' items in place.
        transferDataToWindow();

        // Taps outside the dialog do not cancel it.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    @Override
    protected boolean transferDataToWindow() {
        spLevellerNumPasses.setSelection(mLevellerNumPassesChoiceIndex);
        spLevellerDbSilenceThreshold.setSelection(mLevellerDbChoiceIndex);
        return true;
    }

    @Override
    protected boolean transferDataFromWindow() {
        mLevellerNumPassesChoiceIndex = spLevellerNumPasses.getSelectedItemPosition();
        mLevellerDbChoiceIndex = spLevellerDbSilenceThreshold.getSelectedItemPosition();
        return true;
    }

    @Override
    protected void onPositiveButton() {
        transferDataFromWindow();
        // Converts the position back to a pass count; AfterPromptUser then saves both values and
        // rebuilds the curve before the host is told.
        mEffect.mLevellerNumPasses = mLevellerNumPassesChoiceIndex + 1;
        mEffect.mLevellerDbChoiceIndex = mLevellerDbChoiceIndex;
        mEffect.mLevellerDbSilenceThreshold = LevelerEnums.Db2Signal[mLevellerDbChoiceIndex];

        if (mEffect.AfterPromptUser()) {
            callback.onEffectDialogOkClick(mEffect);
        }
    }

    @Override
    protected void OnPreview() {
        // Unlike OK, the choices reach the effect but are not saved to preferences;
        // CalcLevellerFactors is called directly so the preview uses the new threshold.
        transferDataFromWindow();
        mEffect.mLevellerDbChoiceIndex = mLevellerDbChoiceIndex;
        mEffect.mLevellerNumPasses = mLevellerNumPassesChoiceIndex + 1;
        mEffect.mLevellerDbSilenceThreshold = LevelerEnums.Db2Signal[mLevellerDbChoiceIndex];
        mEffect.CalcLevellerFactors();

        Preview(mEffect);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener, so the view id decides which field to update.
        switch (parent.getId()) {
            case R.id.spLevellerDbSilenceThreshold:
                mLevellerDbChoiceIndex = spLevellerDbSilenceThreshold.getSelectedItemPosition();
                break;
            case R.id.spLevellerNumPasses:
                mLevellerNumPassesChoiceIndex = spLevellerNumPasses.getSelectedItemPosition();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
