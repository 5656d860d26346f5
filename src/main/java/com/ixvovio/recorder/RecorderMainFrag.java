/*
 * Drives the main recorder screen. The buttons call recorder operations inherited from
 * BaseRecorderFragment, and widgets are redrawn when an UpdateUiEvent arrives on the main thread,
 * switching on mRecorder.state(). Views are bound in onCreateView, and the event bus is registered
 * between onStart and onStop. The three settings buttons follow their preferences through
 * subscriptions that live from onResume to onPause. After each redraw, the timer and VU meter
 * loops repost themselves through mHandler while recording or playback continues. A back event
 * opens a dialog that keeps the sample by renaming it, or deletes it, and then finishes the
 * activity.
 */
package com.ixvovio.recorder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.f2prateek.rx.preferences2.Preference;
import com.ixvovio.Analytics;
import com.ixvovio.R;
import com.ixvovio.recorder.event_bus.Events;
import com.ixvovio.recorder.event_bus.UpdateUiEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecorderMainFrag extends BaseRecorderFragment implements View.OnClickListener {

    /**
     * Argument key under which newInstance stores the initial recorder state.
     */
    static final String ARGUMENT_RECORDER_STATE = "arg_recorder_state";

    @BindView(R.id.stateLED)
    ImageView mStateLED;
    @BindView(R.id.stateProgressBar)
    ProgressBar mStateProgressBar;
    @BindView(R.id.vumeter_layout_top)
    LinearLayout mVUMeterLayoutTop;
    @BindView(R.id.timerView)
    TextView mTimerView;
    @BindView(R.id.recordButton)
    ImageButton mRecordButton;
    @BindView(R.id.stopButton)
    ImageButton mStopButton;
    @BindView(R.id.pauseButton)
    ImageButton mPauseButton;
    @BindView(R.id.playButton)
    ImageButton mPlayButton;
    @BindView(R.id.btnEdit)
    ImageButton btnEdit;
    @BindView(R.id.btnGoToAnalyse)
    ImageButton btnGoNextPage;
    @BindView(R.id.btnSave)
    ImageButton btnSave;

    @BindView(R.id.changeTypeButton)
    Button changeTypeButton;
    @BindView(R.id.changeFormatButton)
    Button changeFormatButton;
    @BindView(R.id.changeFrequencyButton)
    Button changeFrequencyButton;
    @BindView(R.id.text_file_name_main)
    EditText mFileNameEditText;

    @BindView(R.id.recProgressWheel)
    ProgressBar recProgress;

    /**
     * Reactive views of the format, mode and sample-rate preferences. They are created in
     * initButtonSettings and subscribed in setStateSettingsBtn.
     */
    private Preference<String> format, type, rate;

    /**
     * Raw stored preference strings, read once in onCreate. They are the settings buttons' first
     * text until the bindings replace them with labels.
     */
    private String def_format, def_type, def_rate;

    /**
     * Holds the preference subscriptions. It is recreated in each onResume and disposed in
     * onPause, so it is live only between those two calls.
     */
    private CompositeDisposable disposables;

    /**
     * Puts the state into the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    static RecorderMainFrag newInstance(int state) {
        RecorderMainFrag fragment = new RecorderMainFrag();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_RECORDER_STATE, state);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These defaults only matter for the first display; the sample rate falls back to "8000"
        // when nothing is stored.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        def_format = sp.getString("pref_key_record_type", getString(R.string.recorder_setting_wav));
        def_type = sp.getString("rec_mode", getString(R.string.recorder_setting_mono));
        def_rate = sp.getString("rec_sample_rate", "8000");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.recorder_main, container, false);
        // Binding must come first because every init call below touches the bound views.
        ButterKnife.bind(this, rootView);

        initMainViews();
        initButtonSettings();
        changeStateListener(mFileNameEditText);
        setBitrate();
        registerExternalStorageListener();

        return rootView;
    }


    private void initButtonSettings() {
        // The keys match the ones read in onCreate and the ones written by the toggle methods
        // below.
        format = rxPreferences.getString("pref_key_record_type");
        type = rxPreferences.getString("rec_mode");
        rate = rxPreferences.getString("rec_sample_rate");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Guarded because EventBus throws when the same subscriber is registered twice.
        if(!eventBus.isRegistered(this)){
            eventBus.register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh container is needed on each resume, because a disposed CompositeDisposable
        // immediately disposes anything added afterwards. It must exist before setStateSettingsBtn
        // adds to it.
        disposables = new CompositeDisposable();
        setStateSettingsBtn();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the button bindings; the fresh subscriptions made in onResume start from the
        // current preference values, so changes made while paused still show.
        disposables.dispose();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(eventBus.isRegistered(this)){
            eventBus.unregister(this);
        }
    }

    @Override
    public void onClick(View v) {

        // Debounce: any click within 300 ms of the last accepted click is dropped, and a record or
        // stop click within 1500 ms is dropped too. With the last click at t=0, play at t=400 runs
        // but record at t=400 is ignored. Only accepted clicks move mLastClickTime.
        if ((System.currentTimeMillis() - mLastClickTime) < 300) return;
        // Disabled buttons are ignored even if a click reaches this listener.
        if (!v.isEnabled()) return;
        if (v.getId() == R.id.recordButton && (System.currentTimeMillis() - mLastClickTime) < 1500) return;
        if (v.getId() == R.id.stopButton && (System.currentTimeMillis() - mLastClickTime) < 1500) return;
        mLastClickTime = System.currentTimeMillis();

        // Remembered before dispatch; the dialogs in onBack reset it to 0 when they are declined
        // or cancelled.
        mLastButtonId = v.getId();

        switch (v.getId()) {
            case R.id.stopButton:
                stop();
                break;

            case R.id.playButton:
                play();
                break;

            case R.id.pauseButton:
                pause();
                break;

            case R.id.recordButton:
                record();
                break;

            case R.id.btnSave:
                save();
                break;

            case R.id.btnEdit:
                edit();
                break;

            case R.id.btnGoToAnalyse:
                goNextPage();
                break;

            case R.id.changeFormatButton:
                setRecorderAudioFormat();
                break;

            case R.id.changeTypeButton:
                setRecorderAudioType();
                break;

            case R.id.changeFrequencyButton:
                setRecorderAudioFrequency();
                break;
        }
    }

    private void initMainViews() {
        // Dimmed LED and zeroed click state give a neutral start before the first UpdateUiEvent.
        mStateLED.setAlpha(0.2f);
        mLastClickTime = 0;
        mLastButtonId = 0;

        mRecordButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        mPauseButton.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnGoNextPage.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        // Shows the raw stored value at first, e.g. "16" for mode; the subscription made in
        // onResume swaps in the label.
        changeFormatButton.setText(def_format);
        changeFormatButton.setOnClickListener(this);

        changeTypeButton.setText(def_type);
        changeTypeButton.setOnClickListener(this);

        changeFrequencyButton.setText(def_rate);
        changeFrequencyButton.setOnClickListener(this);

        // Format string with three integer slots, filled by updateTimerView with hours, minutes
        // and seconds.
        mTimerFormat = getResources().getString(R.string.timer_format);

        recProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Each wrapper forwards to an inherited recorder operation; edit and save pass the file name
     * field.
     */
    void record() {
        onRecord();
    }

    void stop() {
        stopRecord();
    }

    void pause() {
        pausePlayer();
    }

    void play() {
        startPlayer();
    }

    void edit() {
        onEdit(mFileNameEditText);
    }

    void save() {
        onSave(mFileNameEditText);
    }

    @Subscribe
    public void onBack(Events.OnBackEvent event) {

        // Only the back event tagged for this page is handled; any other tag is ignored.
        if (event.getOnBack().equals("onbck_main_event")) {
            Log.i("onBack", "TRUE");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setTitle(R.string.delete_dialog_title);

            alertDialogBuilder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> {
                        Log.i("PositiveButton", "CLICKED");
                        String fileName = mFileNameEditText.getText().toString();
                        // The extension follows the requested type: "audio/mpeg" gives .mp3 and
                        // anything else .wav, so a name of "memo" is checked as memo.wav by
                        // default.
                        String recordExtension = ("audio/mpeg".equals(mRequestedType)) ? ".mp3" : ".wav";

                        // If a record with that name already exists, a second dialog asks before
                        // renaming over it. Otherwise the rename happens at once.
                        if(mRecorder.isRecordExisted(fileName + recordExtension)){
                            Log.i("DIALOG", "File Already Existed");
                            AlertDialog.Builder overwriteRecord = new AlertDialog.Builder(getContext());
                            overwriteRecord.setIcon(android.R.drawable.ic_dialog_alert);
                            overwriteRecord.setTitle(getString(R.string.overwrite_dialog_title, fileName));
                            overwriteRecord.setMessage(getString(R.string.overwrite_dialog_message));
                            overwriteRecord.setPositiveButton(android.R.string.ok, (dialog1, which1) -> {
                                // Same teardown as the no-conflict branch: rename, clear the name
                                // field through the bus, reset, and finish with RESULT_CANCELED.
                                mRecorder.renameSampleFile(fileName);
                                eventBus.post(new Events.ClearFileNameEvent(true));
                                mRecorder.reset();
                                getActivity().setResult(Activity.RESULT_CANCELED);
                                getActivity().finish();
                            });
                            overwriteRecord.setNegativeButton(android.R.string.cancel, (dialog1, which1) -> {
                                // Declining leaves the screen open and clears the remembered
                                // button id.
                                mLastButtonId = 0;
                            });

                            overwriteRecord.setOnCancelListener(dialog1 -> {
                                mLastButtonId = 0;
                            });
                            overwriteRecord.show();
                        }else{
                            mRecorder.renameSampleFile(fileName);
                            eventBus.post(new Events.ClearFileNameEvent(true));
                            mRecorder.reset();
                            dialog.cancel();
                            dialog.dismiss();
                            // Forces state 0 after the reset and copies it into the inherited
                            // state field before finishing.
                            mRecorder.setState(0);
                            state = mRecorder.state();
                            Log.i("RECORDER STATE", String.valueOf(state));
                            getActivity().setResult(Activity.RESULT_CANCELED);
                            getActivity().finish();
                        }


                    });

            alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> {
                        Log.i("NegativeButton", "CLICKED");
                        // This button deletes the sample instead of keeping it, then closes the
                        // activity.
                        mRecorder.delete();
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        dialog.dismiss();
                        getActivity().finish();
                    });

            // Dismissing with back or an outside touch keeps both the sample and the screen, and
            // only clears the remembered button id.
            alertDialogBuilder.setOnCancelListener(dialog -> {
                mLastButtonId = 0;
            });

            alertDialogBuilder.show();
        }
    }

    protected void goNextPage(){

        // Moves the pager to page index 1 with smooth scrolling.
        soundRecorder.viewPager.setCurrentItem(1, true);

    }

    @Subscribe
    public void hideExitButtons(Events.HideButtonEvents event) {
        // Acts only when the flag is true. updateMainUi posts this event itself in the empty idle,
        // state 1 and state 4 branches, so the name field hides in those states.
        if (event.isHide()) {
            mFileNameEditText.setVisibility(View.GONE);
            mShowFinishButtons = false;
        }
    }

    private void showExitButtons() {
        mFileNameEditText.setVisibility(View.VISIBLE);
        mShowFinishButtons = true;
    }

    @Subscribe
    public void clearFileName(Events.ClearFileNameEvent event) {
        // Sent with true after a rename in onBack; a false flag leaves the text as it is.
        if (event.isClear()) mFileNameEditText.setText("");
    }

    private void updateTimerView() {
        // States 1 and 2 count as ongoing: the timer then shows live progress, and otherwise the
        // whole sample length.
        int state = mRecorder.state();
        boolean ongoing = state == 1 || state == 2;

        long time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
        // Splits the value into hours, minutes and seconds; 3725 gives 1, 2 and 5.
        String timeStr = String.format(mTimerFormat,
                time / 3600,
                time / 60 % 60,
                time % 60);
        mTimerView.setText(timeStr);

        if (state == 2) {
            // Playback percentage: a time of 30 against a sample length of 120 gives 25.
            mStateProgressBar.setProgress((int) (100 * time / mRecorder.sampleLength()));
        } else if (state == 1) {
            updateTimeRemaining();
        }
        // Reschedules itself every 500 ms while ongoing. The loop ends on its own once the state
        // leaves 1 and 2.
        if (ongoing)
            mHandler.postDelayed(mUpdateTimer, 500);
    }

    private void updateVUMeterView() {
        // One flag per LED, where true means off; all eleven views are rebuilt on every pass.
        boolean [] ledOff = new boolean[11];

        if (mVUMeterLayoutTop.getVisibility() == View.VISIBLE && mRecorder.state() == 1) {
            int maxAmp = mRecorder.getMaxAmplitude();
            // Scales amplitude to an LED index against 32768. An amplitude of 16384 gives 5, so
            // LEDs 0 to 5 light; 32767 gives 10. The clamp keeps the index at 10 or below.
            int ledNum = 11 * maxAmp / 32768;
            if (ledNum >= 11) ledNum = 10;
            for(int i = 0; i < 11; i++) {
                ledOff[i] = !(i <= ledNum);
            }
            // The meter keeps polling every 100 ms only while it is visible and the state is 1.
            mHandler.postDelayed(mUpdateVUMetur, 100);
        } else if (mVUMeterLayoutTop.getVisibility() == View.VISIBLE) {
            for(int i = 0; i < 11; i++) {
                ledOff[i] = true;
            }
        }
        if (mVUMeterLayoutTop.getVisibility() == View.VISIBLE) {
            // Views are replaced rather than recolored. Equal weights give the eleven LEDs equal
            // widths, each with a 5 px left margin.
            mVUMeterLayoutTop.removeAllViews();
            int i = 0;
            for (boolean anOff : ledOff) {
                View l = new View(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                params.setMargins(5, 0, 0, 0);

                l.setLayoutParams(params);
                if (anOff) {
                    l.setBackgroundColor(Color.DKGRAY);
                } else {
                    // Lit LEDs are green for indexes 0 to 3, yellow for 4 to 7, and red for 8 to
                    // 10.
                    if (i > 7) {
                        l.setBackgroundColor(Color.RED);
                    } else if (i > 3) {
                        l.setBackgroundColor(Color.YELLOW);
                    } else {
                        l.setBackgroundColor(Color.GREEN);
                    }

                }

                mVUMeterLayoutTop.addView(l);
                i++;
            }
        }
    }

    /**
     * Both runnables check mStopUiUpdate, so setting it stops their loops at the next tick without
     * removing callbacks already posted.
     */
    private Runnable mUpdateTimer = new Runnable() {
        public void run() {
            if (!mStopUiUpdate) {
                updateTimerView();
            }
        }
    };

    private Runnable mUpdateVUMetur = new Runnable() {
        @Override
        public void run() {
            if (!mStopUiUpdate) {
                updateVUMeterView();
            }
        }
    };

    /**
     * Play and pause share one slot, so only one of them is visible at a time. Stop and save swap
     * the same way below.
     */
    private void enablePlayerPauseButton() {
        mPlayButton.setVisibility(View.GONE);
        mPauseButton.setVisibility(View.VISIBLE);
    }

    private void disablePlayerPauseButton() {
        mPauseButton.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.VISIBLE);
    }

    private void enableSaveButton() {
        mStopButton.setVisibility(View.GONE);
        btnSave.setVisibility(View.VISIBLE);
    }

    private void disableSaveButton() {
        btnSave.setVisibility(View.GONE);
        mStopButton.setVisibility(View.VISIBLE);
    }

    private void changeRecordToPauseBtn() {
        mRecordButton.setImageResource(R.drawable.ic_pause_white_48dp);

    }

    private void changePauseToRecordBtn() {
        mRecordButton.setImageResource(R.drawable.ic_mic_white_48dp);
    }

    /**
     * Delivered on the main thread. isAdded guards the getResources and getActivity calls for the
     * case where the fragment is detached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateMainUi(UpdateUiEvent event) {
        boolean update = event.isUpdate();

        if (isAdded() && update) {
            Resources r = getResources();

            switch (mRecorder.state()) {
                // State 0 also clears the remembered button and shows play instead of pause, then
                // falls into the state 3 handling.
                case 0:
                    mLastButtonId = 0;
                    disablePlayerPauseButton();
                    // falls through

                case 3:
                    // A zero sample length means nothing is recorded: settings are open, playback
                    // is off and the name field is hidden. A sample shows play, edit and save,
                    // with the name field visible.
                    if (mRecorder.sampleLength() == 0) {
                        enableButton(mRecordButton);
                        changePauseToRecordBtn();
                        disablePlayerPauseButton();
                        enableSettingsButton(changeFormatButton);
                        enableSettingsButton(changeTypeButton);
                        enableSettingsButton(changeFrequencyButton);
                        disableButton(mPlayButton);
                        disableButton(mStopButton);
                        disableButton(btnEdit);
                        disableSaveButton();
                        mRecordButton.requestFocus();
                        mTimerView.setTextColor(getResources().getColor(R.color.record_timer_color_def));
                        mStateLED.setVisibility(View.VISIBLE);
                        mStateLED.setAlpha(0.2f);
                        mStateLED.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off_white_36dp));
                        eventBus.post(new Events.HideButtonEvents(true));
                        mVUMeterLayoutTop.setVisibility(View.VISIBLE);
                        mStateProgressBar.setVisibility(View.GONE);
                        getActivity().setTitle(r.getString(R.string.record_your_message));
                    } else {

                        disablePlayerPauseButton();
                        enableButton(mRecordButton);
                        changePauseToRecordBtn();
                        enableButton(mPlayButton);
                        enableButton(btnEdit);
                        enableSettingsButton(changeFormatButton);
                        enableSettingsButton(changeTypeButton);
                        enableSettingsButton(changeFrequencyButton);
                        disableButton(mStopButton);
                        enableSaveButton();
                        mStateLED.setVisibility(View.GONE);
                        showExitButtons();
                        mVUMeterLayoutTop.setVisibility(View.GONE);
                        mStateProgressBar.setVisibility(View.GONE);
                        getActivity().setTitle(r.getString(R.string.message_recorded));
                    }
                    mFileNameEditText.setEnabled(true);
                    mFileNameEditText.clearFocus();

                    stopRecProgressAnim(recProgress);

                    // An interrupted sample hides the LED whichever branch above ran.
                    if (mSampleInterrupted) {
                        mStateLED.setVisibility(View.GONE);
                    }
                    break;

                // State 1: the record button shows pause, all settings are locked, the LED is
                // fully lit and the progress wheel animates.
                case 1:
                    changeRecordToPauseBtn();
                    disableButton(mPlayButton);
                    disableButton(btnEdit);
                    disableSaveButton();
                    disableSettingsButton(changeFormatButton);
                    disableSettingsButton(changeTypeButton);
                    disableSettingsButton(changeFrequencyButton);
                    enableButton(mStopButton);
                    mStateLED.setVisibility(View.VISIBLE);
                    mStateLED.setAlpha(1f);
                    mStateLED.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_white_36dp));
                    mTimerView.setTextColor(Color.WHITE);
                    eventBus.post(new Events.HideButtonEvents(true));
                    mVUMeterLayoutTop.setVisibility(View.VISIBLE);
                    mStateProgressBar.setVisibility(View.GONE);


                    startRecProgressAnim(recProgress);

                    getActivity().setTitle(r.getString(R.string.recording_message));
                    break;

                // State 2: record is disabled and the playback progress bar is visible. The
                // hide-then-show of play and pause leaves pause visible.
                case 2:
                    disablePlayerPauseButton();
                    disableButton(mRecordButton);
                    enablePlayerPauseButton();
                    disableButton(mPlayButton);
                    disableButton(btnEdit);
                    disableSaveButton();
                    disableSettingsButton(changeFormatButton);
                    disableSettingsButton(changeTypeButton);
                    disableSettingsButton(changeFrequencyButton);
                    enableButton(mStopButton);
                    mStateLED.setVisibility(View.GONE);
                    showExitButtons();
                    mVUMeterLayoutTop.setVisibility(View.GONE);
                    mStateProgressBar.setVisibility(View.VISIBLE);

                    stopRecProgressAnim(recProgress);

                    getActivity().setTitle(r.getString(R.string.review_message));
                    break;

                // State 4: the record icon returns to the microphone and settings stay locked. The
                // LED shows mic-off at full alpha and the wheel stops.
                case 4:
                    changePauseToRecordBtn();
                    stopRecProgressAnim(recProgress);
                    disableButton(mPlayButton);
                    disableButton(btnEdit);
                    disableSaveButton();
                    disableSettingsButton(changeFormatButton);
                    disableSettingsButton(changeTypeButton);
                    disableSettingsButton(changeFrequencyButton);
                    enableButton(mStopButton);
                    mStateLED.setVisibility(View.VISIBLE);
                    mStateLED.setAlpha(1f);
                    mStateLED.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off_white_36dp));
                    mTimerView.setTextColor(Color.WHITE);
                    eventBus.post(new Events.HideButtonEvents(true));
                    mVUMeterLayoutTop.setVisibility(View.VISIBLE);
                    mStateProgressBar.setVisibility(View.GONE);


                    getActivity().setTitle(r.getString(R.string.record_your_message_pause));
                    break;

                // Any other state leaves the widgets unchanged, but the timer and meter below
                // still refresh.
                default:
                    break;
            }

            // These calls restart the timer and VU loops for the new state.
            updateTimerView();
            updateVUMeterView();

            // Asks the activity to rebuild its options menu for the new state.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * One switch serves all three buttons: a value maps to its label or rate text, and an unknown
     * value leaves the text unchanged. UpdateVizPrefsEvent is posted on every emission, including
     * the first one on subscription.
     */
    void bindPreferenceForBtn(final Button button, final Preference<String> pref){

        disposables.add(pref.asObservable().subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
                    switch (s){
                        case "0":
                            button.setText(R.string.recorder_setting_wav);
                            break;

                        case "1":
                            button.setText(R.string.recorder_setting_mp3);
                            break;
                        case "16":
                            button.setText(R.string.recorder_setting_mono);
                            break;
                        case "12":
                            button.setText(R.string.recorder_setting_stereo);
                            break;
                        case "8000":
                            button.setText("8000");
                            break;
                        case "11025":
                            button.setText("11025");
                            break;
                        case "12000":
                            button.setText("12000");
                            break;
                        case "16000":
                            button.setText("16000");
                            break;
                        case "22050":
                            button.setText("22050");
                            break;
                        case "24000":
                            button.setText("24000");
                            break;
                        case "32000":
                            button.setText("32000");
                            break;
                        case "44100":
                            button.setText("44100");
                            break;
                        case "48000":
                            button.setText("48000");
                            break;
                    }

                    eventBus.post(new Events.UpdateVizPrefsEvent(true));
                }));
    }

    /**
     * Needs disposables from onResume and the preferences from initButtonSettings, so it must run
     * after both.
     */
    void setStateSettingsBtn(){
        bindPreferenceForBtn(changeFormatButton, format);
        bindPreferenceForBtn(changeTypeButton, type);
        bindPreferenceForBtn(changeFrequencyButton, rate);
    }

    /**
     * Toggles the format between "0" and "1", reading a missing value as "0"; any other stored
     * value is left alone. The bound subscription then relabels the button.
     */
    protected void setRecorderAudioFormat() {
        Analytics.sendCategory("Recorder", "btn changeFormat");
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String audioType = preferences.getString("pref_key_record_type", "0");

        if(audioType.equalsIgnoreCase("0")){
            preferences.edit().putString("pref_key_record_type", "1").apply();
        }
        else if(audioType.equalsIgnoreCase("1")){
            preferences.edit().putString("pref_key_record_type", "0").apply();
        }
    }

    /**
     * Same toggle for "rec_mode", between "16" and "12", the values RecorderAudioTypeDialog also
     * writes.
     */
    protected void setRecorderAudioType(){
        Analytics.sendCategory("Recorder", "btn changeType");
    	preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String audioType = preferences.getString("rec_mode", "16");

        if(audioType.equalsIgnoreCase("16")){
            preferences.edit().putString("rec_mode", "12").apply();
        } else if(audioType.equalsIgnoreCase("12")){
            preferences.edit().putString("rec_mode", "16").apply();
        }
	}

	protected void setRecorderAudioFrequency() {
        Analytics.sendCategory("Recorder", "btn changeRate");

        // Posting with zero delay shows the dialog after the current click handling returns. Any
        // exception from show is printed and swallowed.
        new Handler().postDelayed(() -> {
            try {
                new RecorderAudioRateDialog().show(getFragmentManager(), null);
            } catch (Exception e) {
	            e.printStackTrace();
            }
        }, 0);
	}

}
