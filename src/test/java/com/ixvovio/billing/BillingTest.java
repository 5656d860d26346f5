/*
 * Launches OpenFileActivity through Start.start in a fresh temporary folder and checks how the
 * owned subscriptions of PlayBillingStandIn reach it. With none, the activity reports not
 * subscribed and both ad views are GONE; with the yearly SKU it reports subscribed. A
 * BillingClickEvent posted on the default EventBus opens the fragment tagged "dialog", whose error
 * line shows the billing-unavailable text. Owned subscriptions are set before launch and cleared
 * in tearDown, which also closes the controller, so no test inherits another's state.
 */
package com.ixvovio.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.ixvovio.OpenFileActivity;
import com.ixvovio.R;
import com.ixvovio.Start;
import com.ixvovio.player.PlayerTest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The subscription state and the subscription dialog, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by launch and closed in tearDown.
     */
    private ActivityController<OpenFileActivity> controller;

    private OpenFileActivity launch() {
        controller = Start.start(tmp.getRoot(), new Intent(Intent.ACTION_MAIN), true);
        return controller.get();
    }

    @After
    public void tearDown() {
        // Called with no SKUs, it empties the owned list so a subscription set by one test does
        // not carry into the next.
        PlayBillingStandIn.setOwnedSubscriptions();
        PlayerTest.close(controller);
    }

    @Test
    public void unpaidStaysUnsubscribedWithAdsHidden() {
        OpenFileActivity activity = launch();
        assertFalse(activity.isSubscribed());
        assertNotNull(activity.getSupportActionBar());
        // With no subscription both ad views stay GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adView1).getVisibility());
    }

    @Test
    public void anOwnedSubscriptionMakesTheUserSubscribed() {
        // Must run before launch, because the subscription state checked below is the one the
        // activity sees while starting.
        PlayBillingStandIn.setOwnedSubscriptions(BillingConstans.SKU_YEARLY);
        OpenFileActivity activity = launch();
        assertTrue(activity.isSubscribed());
    }

    @Test
    public void subscriptionDialogShowsThatBillingIsUnavailable() {
        OpenFileActivity activity = launch();
        // The activity picks this event up from the default EventBus; settle lets the posted work
        // and the fragment transaction run.
        EventBus.getDefault().post(new BillingClickEvent("billing_click"));
        Start.settle();
        // The subscription dialog is looked up by the tag "dialog" in the support fragment
        // manager.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        assertTrue(dialog.isVisible());
        TextView error = dialog.getView().findViewById(R.id.error_textview);
        // The error line is made visible and carries the billing-unavailable string.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.error_billing_unavailable), error.getText().toString());
    }
}
