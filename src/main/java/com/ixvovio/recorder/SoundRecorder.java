package com.ixvovio.recorder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixvovio.R;
import com.ixvovio.recorder.event_bus.Events;

import org.greenrobot.eventbus.EventBus;

/**
 * The recorder screen, started by the editor for a result: two pages (record, analyse) over one
 * Recorder. It finishes with RESULT_OK and data "content://<path>" when the take is to be edited,
 * RESULT_CANCELED otherwise.
 */
public class SoundRecorder extends AppCompatActivity {

    private static final int REQUEST_RECORD_AUDIO = 1;

    public ViewPager viewPager;
    public Recorder mRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the pages take the recorder when they attach, which a restore does in super.onCreate
        mRecorder = new Recorder(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_recorder);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new RecorderPagerAdapter(getSupportFragmentManager()));
        requestRecordPermission();
    }

    public void requestRecordPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sound_recorder, menu);
        return true;
    }

    /** The settings can't change while a take is recorded or played. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int state = mRecorder.state();
        menu.findItem(R.id.menu_recorder_settings)
                .setEnabled(state == Recorder.IDLE_STATE || state == Recorder.STOPPED_STATE);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_recorder_settings) {
            startActivity(new Intent(this, SoundRecorderPreferenceActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The page that shows asks whether to keep the take. */
    @Override
    public void onBackPressed() {
        EventBus.getDefault().post(new Events.OnBackEvent(
                viewPager.getCurrentItem() == 0 ? "onbck_main_event" : "onbck_analyse_event"));
    }

    @Override
    protected void onDestroy() {
        mRecorder.stop();
        super.onDestroy();
    }
}
