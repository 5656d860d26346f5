/*
 * Edits the echo effect's delay (seconds) and decay (0 to 1) in a dialog with OK, Cancel and
 * Listen buttons. The starting values come from the effect through the argument bundle and are
 * kept in the instance state across recreation. Delay is capped at the length of the current
 * selection, or of the whole file. Typing updates the fields live and enables or disables OK and
 * Listen through checkDoNothing. OK parses both fields, writes them into the effect and passes it
 * to the host activity, while Listen previews the effect with the current values.
 */
package com.ixvovio.effects;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.sounds.SoundFile;
import com.ixvovio.ui.EditTextExtended;
import com.ixvovio.ui.InputFilterDoubleMinMax;

public class EchoDialog extends EffectDialog implements EditTextExtended.TextWatcherExtendedListener {

    final double DECAY_MIN=0.0;
    final double DECAY_MAX=1.0;

    /**
     * Longest allowed delay in seconds, equal to the selected span's duration; set in
     * onCreateDialog.
     */
    float delayMax;
    float mDelay;
    float mDecay;
    boolean mBlockTextChange=false;
    private DialogClickListener callback;
    private EffectEcho mEffect;
    private EditTextExtended etDelay;
    private EditTextExtended etDecay;
    AlertDialog alertDialog;

    /**
     * Stores the effect's values under "mDelay" and "mDecay", the same keys that
     * onSaveInstanceState writes and setDataFromBundle reads.
     */
    public static EchoDialog newInstance(EffectEcho echo) {
        float delay=echo.delay;
        float decay=echo.decay;

        EchoDialog frag = new EchoDialog();
        Bundle args = new Bundle();
        args.putFloat("mDelay", delay);
        args.putFloat("mDecay",decay);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putFloat("mDelay", mDelay);
        outState.putFloat("mDecay",mDecay);
    }

    private void setDataFromBundle(Bundle state) {
        // getFloat returns 0 for a missing key.
        mDelay=state.getFloat("mDelay");
        mDecay=state.getFloat("mDecay");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Saved state wins over the arguments, so edits survive a configuration change.
        if (savedInstanceState != null) {   //// Restore last state.
            setDataFromBundle(savedInstanceState);
        } else if (getArguments() != null) {
            setDataFromBundle(getArguments());
        }
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();


        final View view = inflater.inflate(R.layout.echo_dialog, null);

////// Callbacks
        FragmentActivity activity= getActivity();
        callback = (DialogClickListener) activity;
        mEffect = (EffectEcho) ((EditActivity) activity).getCurEffect();
        if(mEffect == null){
            dismiss();
            return builder.create();
        }
        mEffect.setParentActivity(activity);

        //// find max echo length
        EditActivity editActivity= (EditActivity) activity;
        SoundFile mSoundFile=editActivity.getSoundFile();
        int startPosition, endPosition;
        // Sample rate is frames per second, so dividing a frame count by it gives seconds.
        int numFrames = mSoundFile.getSampleRate();

        if(editActivity.isShowSelection()) {
            startPosition = mSoundFile.screenFrameToFileFrameWithCorrection(editActivity.getStartScreenPos());
            endPosition = mSoundFile.screenFrameToFileFrameWithCorrection(editActivity.getEndScreenPos());
        }else{
            endPosition=  mSoundFile.getFileFrames()-1;
            startPosition=0;
        }
        // The frame range is inclusive: start 0, end 44099 at 44100 Hz gives 1.0 s.
        float duration=(float)(endPosition-startPosition+1)/numFrames;
        delayMax =duration;

        if(mDelay>duration) {
            // Truncates to one decimal so the formatted text stays within the cap, e.g. duration
            // 2.37 gives 23.7, then 23, then 2.3.
            mDelay = (int) (duration * 10) / 10f;
        }
        Log.i("echo","onCreateDialog min = "+ DECAY_MIN+" max = "+ delayMax);
        Log.i("echo","onCreateDialog mDelay = "+mDelay + " mDecay = "  +mDecay);

        //limit the input filter
        etDelay=(EditTextExtended)view.findViewById(R.id.etEcho_Delay);
        // Limits typed values to [0, delayMax]; the key listener allows both "." and "," because
        // parsing later turns commas into dots.
        etDelay.setFilters(new InputFilter[]{ new InputFilterDoubleMinMax(0,delayMax)});
        etDelay.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        etDelay.setExtendedTextChangedListener(this);


        etDecay=(EditTextExtended) view.findViewById(R.id.etEcho_Decay);
        etDecay.setFilters(new InputFilter[]{new InputFilterDoubleMinMax(DECAY_MIN,DECAY_MAX)});
        etDecay.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        etDecay.setExtendedTextChangedListener(this);

        builder.setView(view)
                .setTitle(mEffect.GetEffectName())

                .setNeutralButton(R.string.effect_listen, this)
                .setPositiveButton(R.string.button_ok, this)
                .setNegativeButton(R.string.button_cancel, this);

        alertDialog = builder.create();

        // Deferred because checkDoNothing needs the dialog's buttons, which AlertDialog provides
        // only once the dialog has been shown.
        new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
            transferDataToWindow();
        }
        }, 10);
        alertDialog.setCanceledOnTouchOutside(false);   //prevent click outside
        return alertDialog;
    }

    @Override
    protected boolean transferDataToWindow() {
        // setText fires the text listener; the flag stops onExtendTextChanged from re-parsing the
        // text it just formatted.
        mBlockTextChange=true;
        // String.format uses the default locale and may write "0,5"; the parsers accept this by
        // replacing the comma.
        etDelay.setText(String.format("%.1f",mDelay));
        etDecay.setText(String.format("%.1f",mDecay));

        checkDoNothing();
        mBlockTextChange=false;
        return true;
    }

    @Override
    protected boolean transferDataFromWindow() {
        try {
            // If the decay fails to parse, mDelay has already been overwritten while mDecay keeps
            // its old value.
            mDelay=Float.parseFloat(etDelay.getText().toString().replace(",","."));
            Log.i("Echodialog","onPositiveButton delay = "+mDelay);
            mDecay=Float.parseFloat(etDecay.getText().toString().replace(",","."));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPositiveButton() {
        // A failed parse keeps the dialog open for the user to correct the field.
        if (!transferDataFromWindow()) {
            setWantToCloseDialog(false);
            return;
        }

        // The effect is changed only after both fields parsed.
        mEffect.delay=mDelay;
        mEffect.decay=mDecay;
        Log.i("Echodialog","onPositiveButton delay = "+mDelay+" decay = "+mDecay);
        callback.onEffectDialogOkClick(mEffect);
    }

    @Override
    protected void OnPreview() {
        transferDataFromWindow();

        // Copies the parsed values into the effect so the preview plays what is typed.
        mEffect.delay=mDelay;
        mEffect.decay=mDecay;
        Preview(mEffect);
    }

    @Override
    public void onExtendTextChanged(View view, Editable editable) {
        // Ignores changes made by transferDataToWindow itself.
        if(mBlockTextChange){
            return;
        }
        switch (((EditTextExtended)view).getId()){
            case R.id.etEcho_Decay:
                try {
                    // A failed parse keeps the previous value, so the button state reflects the
                    // last number that parsed.
                    mDecay=Float.parseFloat(etDecay.getText().toString().replace(",","."));
                }catch (Exception e){

                }
                break;
            case R.id.etEcho_Delay:

                try {
                    mDelay=Float.parseFloat(etDelay.getText().toString().replace(",","."));
                }catch (Exception e){

                }
                Log.i("Echodialog","onPositiveButton delay = "+mDelay);
                break;
        }
        // Button state is recomputed after each accepted change.
        checkDoNothing();
    }

    private void checkDoNothing(){
        Button bupdate =alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) ;
        Button blisten=alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        // Disabled when delay is under 0.1 s or within 0.5 s of delayMax: with delayMax 2.0, a
        // delay of 1.6 disables the buttons and 1.5 enables them; with delayMax 0.5 no delay
        // passes both tests.
        if((delayMax-mDelay)<0.5f ||
        mDelay<0.1f ) {
            bupdate.setEnabled(false);
            blisten.setEnabled(false);
        }
        else {
            bupdate.setEnabled(true);
            blisten.setEnabled(true);
        }
    }
}
