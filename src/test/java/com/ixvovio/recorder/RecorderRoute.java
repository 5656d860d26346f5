package com.ixvovio.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.ixvovio.EditActivity;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.Start;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The way a user reaches the recorder: the browser's Record menu opens the editor with "record",
 * which starts the recorder for a result. The browser shows the device's storage, the given folder.
 */
public class RecorderRoute {
    public OpenFileActivity browser;
    public ActivityController<EditActivity> editor;
    public Intent recorderIntent;
    public ActivityController<SoundRecorder> recorder;

    public static RecorderRoute open(File storage) {
        return open(storage, true);
    }

    /** allowMicrophone: the user's answer to the recorder's microphone prompt. */
    public static RecorderRoute open(File storage, boolean allowMicrophone) {
        RecorderRoute route = new RecorderRoute();
        route.browser = Start.launch(storage);
        ((Toolbar) route.browser.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(R.id.menu_record, 0);
        route.editor = Robolectric.buildActivity(EditActivity.class,
                shadowOf(route.browser).getNextStartedActivityForResult().intent).setup();
        route.recorderIntent = shadowOf(route.editor.get()).getNextStartedActivityForResult().intent;
        route.recorder = Robolectric.buildActivity(SoundRecorder.class, route.recorderIntent).setup();
        if (allowMicrophone)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return route;
    }

    public void close() {
        recorder.pause().stop().destroy();
        editor.pause().stop().destroy();
    }
}
