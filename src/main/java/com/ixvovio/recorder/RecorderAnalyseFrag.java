/*
 * Drives the analysis page of the recorder: its buttons record, stop, play, pause, edit and save a
 * sample while an InstrumentPanel draws an analysis of the input. Clicks are debounced in onClick
 * and passed to the inherited recorder actions. The screen is rebuilt from mRecorder.state()
 * whenever an UpdateUiEvent arrives on the main thread. The fragment is an EventBus subscriber
 * only between onStart and onStop, so events posted while it is stopped, including its own panel
 * and preference events, do not reach it. Analysis settings come from shared preferences through
 * UpdateVizPrefsEvent, which onResume posts, and stereo channel mode hides the panel wherever the
 * mode is checked.
 */
package com.ixvovio.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixvovio.R;
import com.ixvovio.recorder.audio_analyse.InstrumentPanel;
import com.ixvovio.recorder.event_bus.Events;
import com.ixvovio.recorder.event_bus.UpdateUiEvent;
import com.ixvovio.recorder.utils.dsp.Window;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecorderAnalyseFrag extends BaseRecorderFragment implements View.OnClickListener {

    /**
     * Bundle key under which newInstance stores the page number.
     */
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";

    @BindView(R.id.recordButtonViz)
    ImageButton mRecordButtonViz;
    @BindView(R.id.stopButtonViz)
    ImageButton mStopButtonViz;
    @BindView(R.id.pauseButtonViz)
    ImageButton mPauseButtonViz;
    @BindView(R.id.stateLEDViz)
    ImageView mStateLEDViz;
    @BindView(R.id.recProgressWheelViz)
    ProgressBar recProgressViz;
    @BindView(R.id.stateProgressBarViz)
    ProgressBar mStateProgressBarViz;
    @BindView(R.id.timerViewViz)
    TextView mTimerViewViz;
    @BindView(R.id.push_btn_analyse_txt)
    TextView mPushBtnTxt;
    @BindView(R.id.text_file_name_analyse)
    EditText mFileNameEditTextAnalyse;
    @BindView(R.id.panelLayout)
    FrameLayout layout;
    @BindView(R.id.playButtonViz)
    ImageButton mPlayButtonViz;
    @BindView(R.id.btnGoToMain)
    ImageButton btnGoToMain;
    @BindView(R.id.btnSaveViz)
    ImageButton btnSaveViz;
    @BindView(R.id.btnEditViz)
    ImageButton btnEditViz;
    /**
     * Fetched in onCreateView and used by updateVizPrefs to create the wake lock.
     */
    protected PowerManager powerManager = null;
    /**
     * Created lazily when keepAwake is on. onStop releases it but keeps the object, so the
     * updateVizPrefs run that onResume triggers can acquire it again. It is set back to null only
     * when keepAwake is off.
     */
    protected PowerManager.WakeLock wakeLock = null;
    /**
     * Bound to the looper of the thread that creates the fragment and used to repost mUpdateTimer
     * every 500 ms.
     */
    private final Handler mHandler = new Handler();
    /**
     * Last channel mode read from preferences, compared against AudioFormat.CHANNEL_IN_STEREO.
     */
    int channelConfig;

    private InstrumentPanel mInstrumentPanel;

    /**
     * Never started as a thread: it is only posted to mHandler as a Runnable, so run executes on
     * the handler's thread. Unless mStopUiUpdate is set it refreshes the timer, which posts this
     * runnable again while recording or playback continues.
     */
    private Thread mUpdateTimer = new Thread() {
        @Override
        public void run() {
            if (!mStopUiUpdate) {
                updateTimerView();
            }
        }
    };

    /**
     * Stores the page number in the arguments bundle, which survives fragment re-creation, rather
     * than in a field.
     */
    static RecorderAnalyseFrag newInstance(int pageNumber) {
        RecorderAnalyseFrag pageOneFragment = new RecorderAnalyseFrag();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, pageNumber);
        pageOneFragment.setArguments(arguments);
        return pageOneFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recorder_analyse, container, false);
        // Binding must come before initAnalyseViews and the listeners below, because they use the
        // bound views.
        ButterKnife.bind(this, view);
        setBitrate();
        initAnalyseViews();
        registerExternalStorageListener();
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        pageChangeListener();
        changeStateListener(mFileNameEditTextAnalyse);
        return view;
    }

    /**
     * Installs the pager's single page-change listener, replacing any set before. On every scroll
     * callback it rereads the channel mode, so a mode changed in settings takes effect as the user
     * swipes.
     */
    private void pageChangeListener() {
        soundRecorder.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                channelConfig = SoundRecorderPreferenceActivity.getMode(getContext());
                if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
                    // In stereo the push hint is replaced by an explanatory text and the panel
                    // frame is hidden; the mono branch leaves the frame's visibility unchanged.
                    mPushBtnTxt.setText(R.string.stereo_mode_not_working_accurately);
                    layout.setVisibility(View.GONE);
                } else {
                    mPushBtnTxt.setText(R.string.push_btn_analyse_txt);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same object registers twice, hence the check. Registration has
        // to happen before onResume posts UpdateVizPrefsEvent, or this fragment would not receive
        // it.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        mInstrumentPanel.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // updateVizPrefs uses the default posting thread mode, so it runs synchronously here and
        // the panel is configured before surfaceStart below.
        eventBus.post(new Events.UpdateVizPrefsEvent(true));
        mInstrumentPanel.onResume();
        mInstrumentPanel.surfaceStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        // Releases the screen lock while the fragment is stopped; the lock object is kept for
        // reuse.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        mInstrumentPanel.onStop();
    }

    /**
     * Filters clicks in this order: any click within 300 ms of the last accepted click, then
     * disabled views, then record or stop clicks within 1500 ms of the last accepted click of any
     * button. For example, a stop click 800 ms after a record click is dropped, while a play click
     * at the same moment goes through. Only accepted clicks update mLastClickTime and
     * mLastButtonId.
     */
    @Override
    public void onClick(View v) {
        //this is supposed to avoid accidental double clicks
        if (System.currentTimeMillis() - mLastClickTime < 300) {
            return;
        }
        if (!v.isEnabled()) {
            return;
        }
        if (v.getId() == R.id.recordButtonViz
                && System.currentTimeMillis() - mLastClickTime < 1500) {
            return;
        }
        if (v.getId() == R.id.stopButtonViz
                && System.currentTimeMillis() - mLastClickTime < 1500) {
            return;
        }
        mLastClickTime = System.currentTimeMillis();
        mLastButtonId = v.getId();
        switch (v.getId()) {
            case R.id.recordButtonViz:
                record();
                break;
            case R.id.stopButtonViz:
                stop();
                break;
            case R.id.playButtonViz:
                play();
                break;
            case R.id.pauseButtonViz:
                pause();
                break;
            case R.id.btnEditViz:
                edit();
                break;
            case R.id.btnSaveViz:
                save();
                break;
            case R.id.btnGoToMain:
                goPreviousPage();
                break;
        }
    }

    /**
     * Zeroing mLastClickTime means the first click is never filtered. All seven buttons are routed
     * to onClick. The InstrumentPanel that onStart, onResume and onStop call into is created here
     * and added to the panel frame with setZOrderOnTop(true).
     */
    private void initAnalyseViews() {
        mStateLEDViz.setAlpha(0.2f);
        recProgressViz.setVisibility(View.VISIBLE);
        mTimerFormat = getResources().getString(R.string.timer_format);
        mLastClickTime = 0;
        mLastButtonId = 0;
        mRecordButtonViz.setOnClickListener(this);
        mStopButtonViz.setOnClickListener(this);
        mPauseButtonViz.setOnClickListener(this);
        mPlayButtonViz.setOnClickListener(this);
        btnEditViz.setOnClickListener(this);
        btnGoToMain.setOnClickListener(this);
        btnSaveViz.setOnClickListener(this);
        mInstrumentPanel = new InstrumentPanel(getActivity());
        layout.addView(mInstrumentPanel);
        mInstrumentPanel.setZOrderOnTop(true);
    }

    /**
     * Posts the show event before starting, so showHidePanel shows the panel unless the mode is
     * stereo.
     */
    void record() {
        eventBus.post(new Events.ShowHidePanelEvent(true));
        onRecord();
    }

    /**
     * Only a show event outside stereo mode makes the panel visible; a hide event, or any event in
     * stereo, hides it.
     */
    @Subscribe
    public void showHidePanel(Events.ShowHidePanelEvent event) {
        channelConfig = SoundRecorderPreferenceActivity.getMode(getContext());
        if (event.isShow() && channelConfig != AudioFormat.CHANNEL_IN_STEREO) {
            mInstrumentPanel.setVisibility(View.VISIBLE);
        } else mInstrumentPanel.setVisibility(View.GONE);
    }

    /**
     * Mirrors record: the panel is hidden first, then recording stops.
     */
    void stop() {
        eventBus.post(new Events.ShowHidePanelEvent(false));
        stopRecord();
    }

    void pause() {
        pausePlayer();
    }

    void play() {
        startPlayer();
    }

    void edit() {
        onEdit(mFileNameEditTextAnalyse);
    }

    void save() {
        onSave(mFileNameEditTextAnalyse);
    }

    /**
     * Returns the pager to the first page with a smooth scroll.
     */
    void goPreviousPage() {
        soundRecorder.viewPager.setCurrentItem(0, true);
    }

    /**
     * Acts only on a true flag; showExitButtons, called from updateAnalyseUi, restores the field
     * and the flag.
     */
    @Subscribe
    public void hideExitButtons(Events.HideButtonEvents events) {
        if (events.isHide()) {
            mFileNameEditTextAnalyse.setVisibility(View.GONE);
            mShowFinishButtons = false;
        }
    }

    private void showExitButtons() {
        mFileNameEditTextAnalyse.setVisibility(View.VISIBLE);
        mShowFinishButtons = true;
    }

    /**
     * Reacts only to the back event tagged for this page. OK keeps the recording under the typed
     * name, first asking for confirmation when a file with that name and matching extension
     * already exists. Cancel deletes the recording. Either completed path ends the activity with
     * RESULT_CANCELED, while dismissing a dialog without choosing only clears mLastButtonId.
     */
    @Subscribe
    public void onBack(Events.OnBackEvent event) {
        if (event.getOnBack().equals("onbck_analyse_event")) {
            AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(getContext());
            mAlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            mAlertDialogBuilder.setTitle(R.string.delete_dialog_title);
            mAlertDialogBuilder.setPositiveButton(android.R.string.ok,
                    (dialog, which) -> {
                        // check if the new filename already
                        // exists and give a popup if it does
                        String newSampleName = mFileNameEditTextAnalyse.getText().toString();
                        // The extension follows mRequestedType: the name memo with audio/mpeg is
                        // checked as memo.mp3, and with any other type as memo.wav.
                        String outputFormat = "audio/mpeg".equals(mRequestedType) ? ".mp3" : ".wav";
                        if (mRecorder.isRecordExisted(newSampleName + outputFormat)) {
                            AlertDialog.Builder alertDialogOverwriteBuilder
                                    = new AlertDialog.Builder(getContext());
                            alertDialogOverwriteBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                            alertDialogOverwriteBuilder.setTitle(getString(R.string.overwrite_dialog_title, newSampleName));
                            alertDialogOverwriteBuilder.setMessage(getString(R.string.overwrite_dialog_message));
                            alertDialogOverwriteBuilder.setPositiveButton(android.R.string.ok,
                                    (dialog1, which1) -> {
                                        // Confirmed overwrite: the same steps as the no-conflict
                                        // branch below, namely rename, clear the name field, reset
                                        // the recorder and close.
                                        mRecorder.renameSampleFile(newSampleName);
                                        eventBus.post(new Events.ClearFileNameEvent(true));
                                        mRecorder.reset();
                                        getActivity().setResult(Activity.RESULT_CANCELED);
                                        getActivity().finish();
                                    }
                            );
                            alertDialogOverwriteBuilder.setNegativeButton(android.R.string.cancel,
                                    (dialog12, which12) -> {
                                        // Backing out of the overwrite leaves the recording and
                                        // the activity as they are.
                                        mLastButtonId = 0;
                                    }
                            );
                            alertDialogOverwriteBuilder.setOnCancelListener(dialog13 -> {
                                mLastButtonId = 0;
                            });
                            alertDialogOverwriteBuilder.show();
                        } else {
                            mRecorder.renameSampleFile(newSampleName);
                            eventBus.post(new Events.ClearFileNameEvent(true));
                            mRecorder.reset();
                            getActivity().setResult(Activity.RESULT_CANCELED);
                            dialog.dismiss();
                            getActivity().finish();
                        }
                    }
            );
            mAlertDialogBuilder.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> {
                        // Cancel discards the recording instead of keeping it.
                        mRecorder.delete();
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        dialog.dismiss();
                        getActivity().finish();
                    }
            );
            mAlertDialogBuilder.setOnCancelListener(dialog -> {
                mLastButtonId = 0;
            });
            mAlertDialogBuilder.show();
        }
    }

    @Subscribe
    public void clearFileName(Events.ClearFileNameEvent event) {
        if (event.isClear()) {
            mFileNameEditTextAnalyse.setText("");
        }
    }

    /**
     * Shows live progress while the state is 1 or 2 and the full sample length otherwise. The
     * value is split into hours, minutes and seconds, so 3725 gives 1, 2 and 5.
     */
    private void updateTimerView() {
        int state = mRecorder.state();

        // states 1 (recording) and 2 (playing) keep the timer running
        boolean ongoing = state == 1 || state == 2;

        long time = ongoing ? mRecorder.progress() : mRecorder.sampleLength();
        String timeStr = String.format(mTimerFormat, time / 3600, time / 60 % 60, time % 60);
        mTimerViewViz.setText(timeStr);

        if (state == 2) {
            // Playback position as a percentage of the sample: 30 of 120 gives 25.
            mStateProgressBarViz.setProgress((int) (100 * time / mRecorder.sampleLength()));
        } else if (state == 1) {
            updateTimeRemaining();
        }
        if (ongoing) {
            // Reschedules itself only while the state is 1 or 2. Once the state leaves those, the
            // loop ends until the next UpdateUiEvent calls this again.
            mHandler.postDelayed(mUpdateTimer, 500);
        }
    }

    private void enablePlayerPauseButton() {
        mPlayButtonViz.setVisibility(View.GONE);
        mPauseButtonViz.setVisibility(View.VISIBLE);
    }

    private void disableAnalysePlayerPauseButton() {
        mPauseButtonViz.setVisibility(View.GONE);
        mPlayButtonViz.setVisibility(View.VISIBLE);
    }

    /**
     * Stop and save share one slot; this pair of methods leaves exactly one of the two visible.
     */
    private void enableAnalyseSaveButton() {
        mStopButtonViz.setVisibility(View.GONE);
        btnSaveViz.setVisibility(View.VISIBLE);
    }

    private void disableAnalyseSaveButton() {
        btnSaveViz.setVisibility(View.GONE);
        mStopButtonViz.setVisibility(View.VISIBLE);
    }

    private void changeRecordToPauseBtn() {
        mRecordButtonViz.setImageResource(R.drawable.ic_pause_white_36dp);
    }

    private void changePauseToRecordBtn() {
        mRecordButtonViz.setImageResource(R.drawable.ic_mic_white_36dp);
    }


    /*
     * Called when Recorder changed it's state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateAnalyseUi(UpdateUiEvent event) {
        boolean update = event.isUpdate();
        // getResources and getActivity need an attached fragment, so events that arrive while it
        // is detached are ignored.
        if (isAdded() && update) {
            Resources res = getResources();

            // States 0 and 3 share one layout, chosen by whether a sample exists. States 1 and 2
            // match the timer's ongoing states. State 4 shows the mic-off LED and restores the
            // record icon.
            switch (mRecorder.state()) {
                // State 0 also clears mLastButtonId and resets play/pause, then falls through into
                // state 3.
                case 0:
                    mLastButtonId = 0;
                    disableAnalysePlayerPauseButton();
                    // fall through
                case 3:
                    // A zero sample length means nothing has been recorded yet.
                    if (mRecorder.sampleLength() == 0) {
                        /* just-initialized state */
                        enableButton(mRecordButtonViz);
                        changePauseToRecordBtn();
                        disableAnalysePlayerPauseButton();
                        disableButton(mPlayButtonViz);
                        disableButton(mStopButtonViz);
                        disableButton(btnEditViz);
                        disableAnalyseSaveButton();
                        mRecordButtonViz.requestFocus();
                        mStateLEDViz.setVisibility(View.VISIBLE);
                        mStateLEDViz.setAlpha(0.2f);
                        mStateLEDViz.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off_white_36dp));
                        mTimerViewViz.setTextColor(getResources().getColor(R.color.record_timer_color_def));
                        mPushBtnTxt.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.GONE);
                        // While registered, hideExitButtons receives this and hides the file-name
                        // field.
                        eventBus.post(new Events.HideButtonEvents(true));
                        mStateProgressBarViz.setVisibility(View.GONE);

                        getActivity().setTitle(res.getString(R.string.record_your_message));
                    } else {
                        /* we are now in preview mode with a recording */
                        disableAnalysePlayerPauseButton();
                        enableButton(mRecordButtonViz);
                        changePauseToRecordBtn();
                        enableButton(mPlayButtonViz);
                        enableButton(btnEditViz);
                        disableButton(mStopButtonViz);
                        enableAnalyseSaveButton();
                        mStateLEDViz.setVisibility(View.GONE);
                        mPushBtnTxt.setVisibility(View.GONE);
                        showExitButtons();
                        mStateProgressBarViz.setVisibility(View.GONE);
                        layout.setVisibility(View.GONE);

                        getActivity().setTitle(res.getString(R.string.message_recorded));
                    }
                    mFileNameEditTextAnalyse.setEnabled(true);
                    mFileNameEditTextAnalyse.clearFocus();
                    stopRecProgressAnim(recProgressViz);
                    // When mSampleInterrupted is set, the LED is hidden whichever branch ran
                    // above.
                    if (mSampleInterrupted) {
                        mStateLEDViz.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    changeRecordToPauseBtn();
                    disableButton(mPlayButtonViz);
                    disableButton(btnEditViz);
                    disableAnalyseSaveButton();
                    enableButton(mStopButtonViz);
                    mStateLEDViz.setVisibility(View.VISIBLE);
                    mStateLEDViz.setAlpha(1.0f);
                    mStateLEDViz.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_white_36dp));
                    mTimerViewViz.setTextColor(-1);
                    eventBus.post(new Events.HideButtonEvents(true));
                    mStateProgressBarViz.setVisibility(View.GONE);
                    startRecProgressAnim(recProgressViz);
                    // In stereo the analysis frame stays hidden even while recording, and the hint
                    // text is shown instead.
                    if (SoundRecorderPreferenceActivity.getMode(getContext()) == AudioFormat.CHANNEL_IN_STEREO) {
                        layout.setVisibility(View.GONE);
                        mPushBtnTxt.setVisibility(View.VISIBLE);
                    } else {
                        layout.setVisibility(View.VISIBLE);
                        mPushBtnTxt.setVisibility(View.GONE);
                    }
                    getActivity().setTitle(res.getString(R.string.recording_message));
                    break;
                case 2:
                    disableAnalysePlayerPauseButton();
                    disableButton(mRecordButtonViz);
                    enablePlayerPauseButton();
                    disableButton(mPlayButtonViz);
                    disableButton(btnEditViz);
                    disableAnalyseSaveButton();
                    enableButton(mStopButtonViz);
                    mStateLEDViz.setVisibility(View.GONE);
                    mPushBtnTxt.setVisibility(View.GONE);
                    showExitButtons();
                    layout.setVisibility(View.GONE);
                    mStateProgressBarViz.setVisibility(View.VISIBLE);
                    stopRecProgressAnim(recProgressViz);
                    getActivity().setTitle(res.getString(R.string.review_message));
                    break;
                case 4:
                    changePauseToRecordBtn();
                    disableButton(mPlayButtonViz);
                    disableButton(btnEditViz);
                    disableAnalyseSaveButton();
                    enableButton(mStopButtonViz);
                    mStateLEDViz.setVisibility(View.VISIBLE);
                    mStateLEDViz.setAlpha(1.0f);
                    mStateLEDViz.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off_white_36dp));
                    mTimerViewViz.setTextColor(-1);
                    eventBus.post(new Events.HideButtonEvents(true));
                    layout.setVisibility(View.GONE);
                    mPushBtnTxt.setVisibility(View.VISIBLE);
                    mStateProgressBarViz.setVisibility(View.GONE);
                    stopRecProgressAnim(recProgressViz);
                    getActivity().setTitle(res.getString(R.string.record_your_message_pause));
                    break;
            }
            // Refreshes the timer for the new state and restarts the 500 ms loop when recording or
            // playing.
            updateTimerView();
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Reads the analysis preferences, stored as strings, and passes them to the panel. Each value
     * falls back to a default when missing or unparsable, because Integer.valueOf and Enum.valueOf
     * throw on null or bad text and the exception is caught.
     */
    @Subscribe
    public void updateVizPrefs(Events.UpdateVizPrefsEvent event) {
        if (event.isUpdate()) {

            int sampleRate;

            try {
                sampleRate = Integer.valueOf(preferences.getString("rec_sample_rate", null));
            } catch (Exception e) {
                sampleRate = 8000;
            }
            // Rates below 8000 are raised to 8000, so a stored 4000 becomes 8000.
            if (sampleRate < 8000)
                sampleRate = 8000;
            mInstrumentPanel.setSampleRate(sampleRate);

            int blockSize;
            try {
                blockSize = Integer.valueOf(preferences.getString("blockSize", null));
            } catch (Exception e) {
                blockSize = 256;
            }
            mInstrumentPanel.setBlockSize(blockSize);

            // This default stays when the stored name is missing or is not a Window.Function
            // constant.
            Window.Function windowFunc = Window.Function.BLACKMAN_HARRIS;
            try {
                windowFunc = Window.Function.valueOf(preferences.getString("windowFunc", null));
            } catch (Exception e) {
            }
            mInstrumentPanel.setWindowFunc(windowFunc);

            int decimate;
            try {
                decimate = Integer.valueOf(preferences.getString("decimateRate", null));
            } catch (Exception e) {
                decimate = 2;
            }
            mInstrumentPanel.setDecimation(decimate);

            int averageLen;
            try {
                averageLen = Integer.valueOf(preferences.getString("averageLen", null));
            } catch (Exception e) {
                averageLen = 4;
            }
            mInstrumentPanel.setAverageLen(averageLen);

            InstrumentPanel.Instruments instruments = InstrumentPanel.Instruments.SPECTRUM_AND_POWER;
            try {
                String instrStr = preferences.getString("instruments", null);
                if (instrStr != null)
                    instruments = InstrumentPanel.Instruments.valueOf(instrStr);
            } catch (Exception e) {
            }
            mInstrumentPanel.setInstruments(instruments);

            boolean keepAwake;
            try {
                keepAwake = preferences.getBoolean("keepAwake", false);
            } catch (Exception e) {
                keepAwake = false;
            }

            // Creates the dim-screen lock once and acquires it only if not held. Wake locks are
            // reference-counted by default, so every extra acquire would need its own release.
            if (keepAwake) {
                if (wakeLock == null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
                }
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } else {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                // Dropping the reference means the next enable creates a fresh lock.
                wakeLock = null;
            }
        }
    }
}
