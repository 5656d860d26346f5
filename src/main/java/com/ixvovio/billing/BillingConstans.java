/*
 * Declares the four subscription SKU identifiers, which the billing controllers match purchases
 * against, and exposes them as one list.
 */
package com.ixvovio.billing;

import java.util.Arrays;
import java.util.List;

public class BillingConstans {
    public static final String SKU_MONTHLY = "subscription_1m_p2";
    public static final String SKU_THREE_MONTHLY = "subscription_3m_p4";
    public static final String SKU_SIX_MONTHLY = "subscription_6m_p6";
    public static final String SKU_YEARLY = "subscription_12m_p8";

    private static final String[] SUBSCRIPTIONS_SKUS = {
            SKU_MONTHLY, SKU_THREE_MONTHLY,
            SKU_SIX_MONTHLY, SKU_YEARLY
    };

    /**
     * Arrays.asList returns a fixed-size view backed by the private array, in order from monthly
     * to yearly.
     */
    public static final List<String> getSkuList() {
        return Arrays.asList(SUBSCRIPTIONS_SKUS);
    }
}
