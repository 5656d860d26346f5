/*
 * Runs the noise reduction effect as a two-step full-screen dialog. In the first step the user
 * marks a stretch of pure noise in a NoiseReductionSelNoiseFragment. In the second step the user
 * sets removal parameters in a NoiseReductionParamsFragment, and both fragments sit in the child
 * container frgmCont under one tag. The effect comes from EditActivity in onCreateDialog, the
 * values to show come from arguments or saved state in onCreateView, and a delayed
 * transferDataToWindow then installs the fragment for the current step. Leaving step one starts a
 * PrepareNoiseTask on the selected range, and only its success callback moves the dialog to step
 * two, where OK writes the parameters into the effect and hands it to the activity's
 * DialogClickListener.
 */
package com.ixvovio.effects.noise;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.ixvovio.EditActivity;
import com.ixvovio.R;
import com.ixvovio.effects.DialogClickListener;
import com.ixvovio.effects.EffectDialog;
import com.ixvovio.sounds.SoundFile;

public class NoiseReductionDialog
extends
EffectDialog
implements
    View.OnClickListener,
    IPrepareNoiseEndListener
{


    private final String TAG = "NoiseReductionDialog";

    /**
     * Step indices held in mCurSelection; they choose the fragment built by getFragment as well as
     * the button labels and the title.
     */
    static final int FIRST_STEP = 0;
    static final int SECOND_STEP = 1;

    private Handler mHandler;
    private Bundle mSavedInstanceState = null;
    boolean mBlockTextChange;

    private Button btnOk;
    private Button btnCancel;
    private Button btnNeutral;
    private int mCurSelection;

    //берём из аргументов
    private double mSensitivity;
    private double mGain;
    private double mFreq;

    // другие параметры
    private int mOffset;
    private double mZoom;
    /**
     * Selection bounds and playback position in screen frames; -1 in a bound means no selection
     * yet, and getFragment then places both bounds in the middle of the screen range.
     */
    private int mStartScreenPos, mEndScreenPos, mPlayFileFrame;
    private int mCurTimeMode;
    private boolean mLeaveNoise;

    private Activity mActivity;
    private SoundFile mSoundFile;
    private EffectNoiseReduction mEffect;

    // Фрагмент с тем, что предлагается пользователю, если есть
    private Fragment mFragment;

    final String INITIAL_FRAG = "initial_fragment";

    private DialogClickListener callback;
    public CheckBox dontShowAgain;

    /**
     * Copies the effect's current sensitivity, gain and frequency smoothing into the arguments, so
     * a fresh dialog opens with the effect's last settings; onCreateView reads them back under the
     * same keys.
     */
    public static NoiseReductionDialog newInstance(EffectNoiseReduction effect) {
        NoiseReductionDialog frag = new NoiseReductionDialog();
        Bundle args = new Bundle();
        args.putDouble("mSensitivity", effect.mSensitivity);
        args.putDouble("mGain", effect.mNoiseGain);
        args.putDouble("mFreq", effect.mFreqSmoothingHz);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The keys match setDataFromBundle, which restores them in onCreateView when the dialog is
        // recreated.
        savedInstanceState.putInt("mCurSelection", mCurSelection);
        savedInstanceState.putDouble("mSensitivity", mSensitivity);
        savedInstanceState.putDouble("mGain", mGain);
        savedInstanceState.putDouble("mFreq", mFreq);
        savedInstanceState.putInt("mOffset", mOffset);
        savedInstanceState.putDouble("mZoom", mZoom);
        savedInstanceState.putInt("mStartScreenPos", mStartScreenPos);
        savedInstanceState.putInt("mEndScreenPos", mEndScreenPos);
        savedInstanceState.putInt("mPlayFileFrame", mPlayFileFrame);

    }

    private void setDataFromBundle(Bundle savedInstanceState) {

        // A bundle without mCurSelection falls back to the first step.
        mCurSelection = savedInstanceState.getInt("mCurSelection", FIRST_STEP);
        mSensitivity = savedInstanceState.getDouble("mSensitivity");
        mGain = savedInstanceState.getDouble("mGain");
        mFreq = savedInstanceState.getDouble("mFreq");
        mOffset = savedInstanceState.getInt("mOffset");
        mZoom = savedInstanceState.getDouble("mZoom");
        mStartScreenPos = savedInstanceState.getInt("mStartScreenPos");
        mEndScreenPos = savedInstanceState.getInt("mEndScreenPos");
        mPlayFileFrame = savedInstanceState.getInt("mPlayFileFrame");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();

        // The hosting activity must be an EditActivity whose current effect is an
        // EffectNoiseReduction and which implements DialogClickListener, or these casts throw.
        mEffect = (EffectNoiseReduction) ((EditActivity)activity).getCurEffect();
        callback = (DialogClickListener)activity;
        // With no effect the dialog is dismissed at once, and onCreateView sees the null mEffect
        // and builds no content.
        if (mEffect == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        mEffect.setParentActivity(activity);

        return super.onCreateDialog(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Without an effect onCreateDialog dismissed the dialog, so there is nothing to show.
        if (mEffect == null)
            return null;

        // Saved state takes precedence over the arguments; a non-null mSavedInstanceState also
        // stops setFirstStep from showing the help dialog again after recreation.
        if (savedInstanceState != null) {

            // при восстановлении сохранённых данных
            mSavedInstanceState = savedInstanceState;
            setDataFromBundle(savedInstanceState);

        } else if (getArguments() != null) {

            mCurSelection = FIRST_STEP;
            mSensitivity = getArguments().getDouble("mSensitivity");
            mGain = getArguments().getDouble("mGain");
            mFreq = getArguments().getDouble("mFreq");
            mOffset = 0;
            mZoom = 1.0;
            mPlayFileFrame = 0;
            // -1 marks the bounds as unset until getFragment fills them in.
            mStartScreenPos = -1;
            mEndScreenPos = -1;
            mCurTimeMode = 0;
            mLeaveNoise = false;

        }

        View view = inflater.inflate(R.layout.noise_removal_dialog, null);

        mActivity = getActivity();
        // mSoundFile supplies the screen range for the default selection and the screen-to-file
        // frame conversion in prepareNoise.
        mSoundFile = ((EditActivity)mActivity).getSoundFile();

        btnOk = (Button)view.findViewById(R.id.button_ok);
        btnOk.setOnClickListener(this);

        btnCancel = (Button)view.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(this);

        btnNeutral = (Button)view.findViewById(R.id.button_neutral);
        btnNeutral.setOnClickListener(this);
        // The neutral button serves as Back and is shown only on the second step.
        btnNeutral.setVisibility(View.GONE);

        mHandler = new Handler();

        // Posted rather than called directly, so it runs after onCreateView has returned this
        // view, when the frgmCont container can receive the child fragment and getDialog() can
        // take the title.
        mHandler.postDelayed(new Runnable() { public void run()
            {
                transferDataToWindow(); // передаём данные из сохранённых параметров в окно диалога
            }
        }, 10);

        return view;
    }

    // растягиваем окно диалога на весь экран
    @Override
    public void onResume() {

        ViewGroup.LayoutParams param = getDialog().getWindow().getAttributes();
        // -1 is the value of MATCH_PARENT, so the dialog window fills the screen in both
        // directions.
        param.width = - 1;
        param.height = - 1;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) param);
        super.onResume();
    }

    /*
    настройка окна из данных
     */
    @Override
    public boolean transferDataToWindow() {

        Log.i(TAG, "start transferDataToWindow");

        mBlockTextChange = true;

        // After recreation the child fragment manager restores the fragment under INITIAL_FRAG, so
        // that fragment is reused instead of adding a second copy; a new one is created only on a
        // first start.
        if (getChildFragmentManager().findFragmentByTag(INITIAL_FRAG) == null) {

            mFragment = getFragment(mCurSelection);

            if (mFragment != null) {

                getChildFragmentManager().beginTransaction().
                        add(R.id.frgmCont, mFragment, INITIAL_FRAG).commit();

            }

        } else {

            mFragment = getChildFragmentManager().findFragmentByTag(INITIAL_FRAG);

        }

        switch (mCurSelection) {

            case FIRST_STEP:

                // Passing the current step as the old one makes a first-step start count as a
                // fresh entry, which lets setFirstStep offer the help dialog.
                setFirstStep(mCurSelection);
                break;

            case SECOND_STEP:

                setSecondStep();
                break;

        }

        return true;
    }

    /*
    создаёт фрагмент для указанного шага по текущим данным
     */
    private Fragment getFragment(int iPage) {

        Fragment frag;

        switch (iPage) {

            case FIRST_STEP:

                // Example: with getMaxScreenFrame() of 1000, both bounds become 500. That is an
                // empty selection in the middle, which the user must widen before OK is accepted.
                if (mSoundFile != null && (mStartScreenPos == -1 || mEndScreenPos == -1)) {

                    mStartScreenPos = mSoundFile.getMaxScreenFrame() / 2;
                    mEndScreenPos = mSoundFile.getMaxScreenFrame() / 2;

                }

                Log.i(TAG, "getFragment: select noise");
                frag = NoiseReductionSelNoiseFragment.newInstance(mOffset, mZoom, mStartScreenPos, mEndScreenPos,
                                                                mPlayFileFrame, mCurTimeMode);
                return frag;

            case SECOND_STEP:

                Log.i(TAG, "getFragment: remove parameters");
                frag = NoiseReductionParamsFragment.newInstance(mSensitivity, mGain, mFreq, mLeaveNoise);
                return frag;
        }

        return null;
    }

    // роутер кликов
    @Override
    public void onClick(View v) {

        // Cancel closes the dialog from either step.
        if( v.getId() == R.id.button_cancel) {

            onNegativeButton();
            return;

        }

        switch (mCurSelection) {

        case FIRST_STEP:

            if( v.getId() == R.id.button_ok)
            {
                NoiseReductionSelNoiseFragment frag;
                frag = (NoiseReductionSelNoiseFragment) mFragment;

                // Reads the fragment's fields into this dialog, so the selection, view position
                // and time mode survive the step change and a later Back.
                frag.transferDataFromWindow();
                mStartScreenPos = frag.getStartScreenPos();
                mEndScreenPos = frag.getEndScreenPos();
                mOffset = frag.getOffset();
                mZoom = frag.getZoom();
                mCurTimeMode = frag.getCurTimeMode();
                mPlayFileFrame = frag.getPlayFileFrame();

                // Equal bounds would give an empty noise sample, so the dialog stays on this step
                // and only shows a message.
                if (mStartScreenPos == mEndScreenPos) {

                    Toast.makeText(getActivity(), R.string.merge_zero_range, Toast.LENGTH_SHORT).show();
                }
                else {

                    setSelection(SECOND_STEP); // переходим ко второму шагу
                }
            }

            break;

        case SECOND_STEP:

            // On step two the only other button left is the visible neutral one, so any click
            // other than OK means Back.
            if( v.getId() == R.id.button_ok)
            {
                NoiseReductionParamsFragment frag;
                frag = (NoiseReductionParamsFragment) mFragment;

                frag.transferDataFromWindow();
                mSensitivity = frag.getSensitivity();
                mGain = frag.getGain();
                mFreq = frag.getFreq();
                mLeaveNoise = frag.isLeaveNoise();

                onPositiveButton(); // заканчиваем удалением шума
            }
            else {

                setSelection(FIRST_STEP); // возвращаемся на шаг 1

            }

            break;
        default:
            break;

        }
    }

    /**
     * Switches steps. Going back redraws the first step at once, while going forward only starts
     * noise preparation; the second step's buttons are set later by reportPrepareNoiseEnded.
     */
    private void setSelection(int selection) {

        int oldSelection = mCurSelection;
        mCurSelection = selection;

        switch(mCurSelection) {

            case FIRST_STEP:
                // When returning, oldSelection is SECOND_STEP, so setFirstStep does not show the
                // help dialog again.
                setFirstStep(oldSelection);
                break;

            case SECOND_STEP:

                prepareNoise();     // отдельный поток, который в фоне обрабатывает шум
                break;
        }


        // When going forward, prepareNoise has reset the step to FIRST_STEP, so this rebuilds the
        // selection fragment from the values just read; the parameters fragment appears only once
        // the task reports back.
        setFragmentFromSelection();
    }

    private void setFragmentFromSelection() {

        Fragment oldFragment = mFragment;
        Fragment frag = getFragment(mCurSelection);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        Log.i(TAG, "setSelection: frag == null " + (mFragment == null) +
                (" new frag == null " + (frag == null))
            );



        // Every added or replacing fragment carries INITIAL_FRAG, so transferDataToWindow can find
        // the current one after recreation.
        if (frag == null && oldFragment != null) {

            transaction.remove(oldFragment);

        }
        else if (oldFragment == null) {

            transaction.add(R.id.frgmCont, frag, INITIAL_FRAG);

        }
        else {

            transaction.replace(R.id.frgmCont, frag, INITIAL_FRAG);

        }

        transaction.commit();

        // mFragment must follow the fragment on screen, because onClick casts it to the type of
        // the current step.
        mFragment = frag;
    }

    // по выделенному участку в фоне подготавливаем шум
    private void prepareNoise() {

        // setSelection has already set SECOND_STEP. It is reset to FIRST_STEP so the dialog stays
        // on step one until the task succeeds and reportPrepareNoiseEnded sets SECOND_STEP.
        if (mCurSelection == SECOND_STEP) {

            mCurSelection = FIRST_STEP;

            PrepareNoiseTask task;
            // The task receives file frames, converted from the screen-frame bounds by the sound
            // file, and this dialog as the listener for its result.
            task = new PrepareNoiseTask(getActivity(), mEffect,
                    mSoundFile.screenFrameToFileFrameWithCorrection(mStartScreenPos),
                    mSoundFile.screenFrameToFileFrameWithCorrection(mEndScreenPos));
            task.setPrepareNoiseEndListener(this);
            task.execute();

        } else {

            Log.e(TAG, "prepareNoise: error - wrong state");
        }
    }

    @Override
    public void reportPrepareNoiseEnded(boolean success, boolean selectionOk) {

        // Both the preparation and the selection check must pass; otherwise the dialog stays on
        // step one with the selection fragment in place.
        if (success && selectionOk) {
            // если ок, то переходим ко второму шагу
            Log.i(TAG, "reportPrepareNoiseEnded: ok");

            // The order matters: mCurSelection must be SECOND_STEP before setFragmentFromSelection
            // runs, so that getFragment builds the parameters fragment.
            mCurSelection = SECOND_STEP;
            setSecondStep();
            setFragmentFromSelection();

        }
        else {

            Log.i(TAG, "reportPrepareNoiseEnded: error");

            // здесь нужно придумать, как реагировать на ошибки

        }

        return;
    }



    private void setFirstStep(int oldSelection) {

        Log.i(TAG, "setFirstStep: ");
        btnNeutral.setVisibility(View.GONE);
        btnOk.setText(R.string.next);
        getDialog().setTitle(R.string.effect_noise_removal_first_step_title);

        // The help opens only on a fresh first entry: not after recreation and not when coming
        // back from step two.
        if (mSavedInstanceState == null && oldSelection == FIRST_STEP) {

            showHelpDialog();
        }
    }

    private void setSecondStep() {

        Log.i(TAG, "setSecondStep: ");
        btnNeutral.setVisibility(View.VISIBLE);
        btnNeutral.setText(R.string.back);
        btnOk.setText(R.string.button_ok);
        getDialog().setTitle(R.string.effect_noise_removal_second_step_title);
    }

    /*
    показываем окно с руководством, если пользователь не отказался от него
     */
    private void showHelpDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.checkbox, null);

        dontShowAgain = (CheckBox) dialogView.findViewById(R.id.skip_next_time);

        builder.setView(dialogView);

        builder.setTitle(R.string.effect_noise_removal_help_step1_title);
        builder.setMessage(R.string.effect_noise_removal_help_step1);
        // OK stores the checkbox state under skipNoiseReductionHelpMessage, the same key read
        // below before the help is shown.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean checkBoxResult = false;

                if(dontShowAgain.isChecked()){
                    checkBoxResult = true;
                }

                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("skipNoiseReductionHelpMessage", checkBoxResult);
                editor.apply();
            }
        });

        // The builder is set up either way but is shown only while the user has not asked to skip
        // it.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("skipNoiseReductionHelpMessage", false)) {

            builder.show();

        }

    }

    /*
    записываем параметры в эффект и завершаем работу диалогового окна
     */
    @Override
    protected void onPositiveButton() {

        // The edited values go into the effect before AfterPromptUser, whose result decides
        // whether the effect is handed to the activity.
        mEffect.mSensitivity = mSensitivity;
        mEffect.mNoiseGain = mGain;
        mEffect.mFreqSmoothingHz = mFreq;
        mEffect.mbLeaveNoise = mLeaveNoise;

        // запускаем эффект
        if (mEffect.AfterPromptUser()) {

            callback.onEffectDialogOkClick(mEffect);

        }

        // освобождаем прослушиватель воспроизведения, который использовался здесь для указания границ при прослушивании
        ((EditActivity)getActivity()).resetPlayListener();
        // The dialog is dismissed whether or not AfterPromptUser accepted the values.
        dismiss();
    }

    @Override
    protected void onNegativeButton() {

        // освобождаем прослушиватель воспроизведения, который использовался здесь для указания границ при прослушивании
        ((EditActivity)getActivity()).resetPlayListener();
        dismiss();

    }

}
