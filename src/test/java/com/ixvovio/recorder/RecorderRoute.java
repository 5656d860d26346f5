package com.ixvovio.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.PlayBillingStandIn;
import com.ixvovio.EditActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The way a user reaches the recorder: the editor opened with "record" starts it for a result. */
public class RecorderRoute {
    public ActivityController<EditActivity> editor;
    public Intent recorderIntent;
    public ActivityController<SoundRecorder> recorder;

    public static RecorderRoute open() {
        RecorderRoute route = new RecorderRoute();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", PlayBillingStandIn.class.getName()), new PlayBillingStandIn());
        route.editor = Robolectric.buildActivity(EditActivity.class,
                new Intent(app, EditActivity.class).setData(Uri.parse("record"))).setup();
        route.recorderIntent = shadowOf(route.editor.get()).getNextStartedActivityForResult().intent;
        route.recorder = Robolectric.buildActivity(SoundRecorder.class, route.recorderIntent).setup();
        return route;
    }

    public void close() {
        recorder.pause().stop().destroy();
        editor.pause().stop().destroy();
    }
}
