package com.ixvovio.billing;

/**
 * The interface Billing provider.
 */
public interface BillingProvider {


    /**
     * Gets billing manager.
     *
     * @return the billing manager
     */
    BillingManager getBillingManager();

    /**
     * Is monthly subscribed boolean.
     *
     * @return the boolean
     */
    boolean isMonthlySubscribed();
    /**
     * These query the remaining subscription SKUs in BillingConstans, like the monthly one.
     */
    boolean isThreeMonthlySubscribed();
    boolean isSixMonthlySubscribed();


    boolean isYearlySubscribed();

}
