/*
 * STAND-IN for the Play Store's in-app billing service (the binder that answers the intent
 * "com.android.vending.billing.InAppBillingService.BIND"), for the host that runs the program here.
 * It answers unpaid: RESPONSE_CODE 0 (OK) and no owned items. Only a test's own call to
 * setOwnedSubscriptions changes that; nothing in the program calls it.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
    private static final ArrayList<String> sOwnedSubscriptions = new ArrayList<>();

    /** For tests only: the subscription skus the store reports as owned (none: unpaid). */
    public static synchronized void setOwnedSubscriptions(String... skus) {
        sOwnedSubscriptions.clear();
        sOwnedSubscriptions.addAll(Arrays.asList(skus));
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST",
                "subs".equals(type) ? new ArrayList<>(sOwnedSubscriptions) : new ArrayList<>());
        return result;
    }
}
