package com.ixvovio.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.f2prateek.rx.preferences2.RxSharedPreferences;
import com.ixvovio.R;
import com.ixvovio.recorder.event_bus.Events;
import com.ixvovio.recorder.event_bus.UpdateUiEvent;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;

/**
 * What the recorder's two pages share: the activity's recorder, the controls' actions (record,
 * pause, stop, play, save, edit) and the button look for enabled and disabled.
 */
public class BaseRecorderFragment extends Fragment {

    protected SoundRecorder soundRecorder;
    protected Recorder mRecorder;
    protected EventBus eventBus = EventBus.getDefault();
    protected RxSharedPreferences rxPreferences;
    protected SharedPreferences preferences;
    protected Handler mHandler = new Handler();

    protected long mLastClickTime;
    protected int mLastButtonId;
    protected String mTimerFormat;
    /** "audio/mpeg" when the take is an MP3, "audio/wav" for a WAV. */
    protected String mRequestedType;
    protected boolean mShowFinishButtons;
    protected boolean mStopUiUpdate;
    /** The take was stopped by the recorder (no room left, storage gone). */
    protected boolean mSampleInterrupted;
    protected int state;

    private long mBytesPerSecond;
    private EditText mFileNameView;
    private BroadcastReceiver mStorageReceiver;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        soundRecorder = (SoundRecorder) context;
        mRecorder = soundRecorder.mRecorder;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        rxPreferences = RxSharedPreferences.create(preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        mStopUiUpdate = false;
        eventBus.post(new UpdateUiEvent(true));
    }

    @Override
    public void onStop() {
        super.onStop();
        mStopUiUpdate = true;
    }

    @Override
    public void onDestroyView() {
        if (mStorageReceiver != null) {
            getActivity().unregisterReceiver(mStorageReceiver);
            mStorageReceiver = null;
        }
        super.onDestroyView();
    }

    /** The type and the bytes a second of a take with the current settings. */
    protected void setBitrate() {
        Context context = getContext();
        boolean wav = SoundRecorderPreferenceActivity.getIsWav(context);
        mRequestedType = wav ? "audio/wav" : "audio/mpeg";
        int channels = SoundRecorderPreferenceActivity.getMode(context) == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        // an MP3 take is counted at LAME's highest rate, 320 kbit/s
        mBytesPerSecond = wav ? SoundRecorderPreferenceActivity.getSampleRate(context) * channels * 2L : 40000;
    }

    /** Stops the take when its folder has room for less than a second more. */
    protected void updateTimeRemaining() {
        File take = mRecorder.sampleFile();
        if (take != null && take.getParentFile().getUsableSpace() < mBytesPerSecond) {
            mSampleInterrupted = true;
            mRecorder.stopRecording();
        }
    }

    /** A take on storage that goes away is lost. */
    protected void registerExternalStorageListener() {
        if (mStorageReceiver != null)
            return;
        mStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
                    mSampleInterrupted = true;
                    mRecorder.delete();
                } else {
                    mSampleInterrupted = false;
                    eventBus.post(new UpdateUiEvent(true));
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        getActivity().registerReceiver(mStorageReceiver, filter);
    }

    /** The name field shows, as its hint, the name a take keeps when nothing is typed. */
    protected void changeStateListener(EditText fileName) {
        mFileNameView = fileName;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecorderStateChanged(UpdateUiEvent event) {
        if (mRecorder.state() == Recorder.RECORDING_STATE)
            setBitrate();
        File take = mRecorder.sampleFile();
        if (mFileNameView != null)
            mFileNameView.setHint(take != null ? FilenameUtils.getBaseName(take.getName())
                    : getString(R.string.recorder_file_name_hint));
    }

    /** Record button: starts a take, pauses it, or goes on with it. */
    protected void onRecord() {
        switch (mRecorder.state()) {
            case Recorder.RECORDING_STATE:
                mRecorder.pauseRecording();
                break;
            case Recorder.PAUSED_STATE:
                mRecorder.resumeRecording();
                break;
            default:
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    soundRecorder.requestRecordPermission();
                    return;
                }
                mSampleInterrupted = false;
                setBitrate();
                if (!mRecorder.startRecording())
                    Toast.makeText(getContext(), R.string.recorder_start_error, Toast.LENGTH_LONG).show();
        }
    }

    protected void stopRecord() {
        mRecorder.stop();
    }

    protected void pausePlayer() {
        mRecorder.pausePlayback();
    }

    protected void startPlayer() {
        mRecorder.startPlayback();
    }

    /** Keeps the take under the typed name, then opens it in the editor. */
    protected void onEdit(EditText name) {
        keepTake(name, () -> {
            Intent data = new Intent();
            data.setData(Uri.parse("content://" + mRecorder.sampleFile().getAbsolutePath()));
            soundRecorder.setResult(Activity.RESULT_OK, data);
            mRecorder.reset();
            soundRecorder.finish();
        });
    }

    /** Keeps the take under the typed name; the page is then ready for a new take. */
    protected void onSave(EditText name) {
        keepTake(name, () -> {
            Toast.makeText(getContext(), getString(R.string.recorder_saved,
                    mRecorder.sampleFile().getName()), Toast.LENGTH_LONG).show();
            eventBus.post(new Events.ClearFileNameEvent(true));
            mRecorder.reset();
        });
    }

    /** Renames the take to the typed name (asking before it replaces a file), then runs then. */
    private void keepTake(EditText nameView, Runnable then) {
        mRecorder.stop();
        File take = mRecorder.sampleFile();
        if (take == null)
            return;
        String name = nameView.getText().toString().trim();
        String fileName = name + "." + FilenameUtils.getExtension(take.getName());
        if (name.isEmpty() || fileName.equals(take.getName())) {
            then.run();
        } else if (mRecorder.isRecordExisted(fileName)) {
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.overwrite_dialog_title, name))
                    .setMessage(R.string.overwrite_dialog_message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        mRecorder.renameSampleFile(name);
                        then.run();
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            mRecorder.renameSampleFile(name);
            then.run();
        }
    }

    protected void enableButton(ImageButton button) {
        button.setEnabled(true);
        button.setAlpha(1f);
    }

    protected void disableButton(ImageButton button) {
        button.setEnabled(false);
        button.setAlpha(0.3f);
    }

    protected void enableSettingsButton(Button button) {
        button.setEnabled(true);
        button.setAlpha(1f);
    }

    protected void disableSettingsButton(Button button) {
        button.setEnabled(false);
        button.setAlpha(0.3f);
    }

    /** The wheel turns round the LED while a take is recorded. */
    protected void startRecProgressAnim(ProgressBar progressBar) {
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void stopRecProgressAnim(ProgressBar progressBar) {
        progressBar.setVisibility(View.INVISIBLE);
    }
}
