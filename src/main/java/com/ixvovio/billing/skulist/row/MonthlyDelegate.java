/*
 * Runs the row for the one-month subscription SKU. On bind, it shows one of three states depending
 * on which subscriptions the billing provider reports: owned, blocked by another active plan, or
 * for sale at its price. On click, it starts a purchase flow through the billing manager.
 * UiDelegatesFactory registers it under SKU_ID and routes binds and clicks for that SKU here.
 */
package com.ixvovio.billing.skulist.row;

import com.android.billingclient.api.BillingClient;
import com.ixvovio.R;
import com.ixvovio.billing.BillingProvider;

import java.util.ArrayList;

public class MonthlyDelegate extends UiManagingDelegate {

    /**
     * Used as the key in UiDelegatesFactory's map and as a case in the base class's period switch,
     * so it must equal the SKU id the rows carry.
     */
    public static final String SKU_ID = "subscription_1m_p2";

    public MonthlyDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        // The base binding runs first, so the branches below override the button text and enabled
        // state it sets.
        super.onBindViewHolder(data, holder);
        // Check if we are already subscribed and ->
        if (mBillingProvider.isMonthlySubscribed()) {
            // Change text
            holder.button.setText(R.string.button_own);
            // Another subscription is active: disable this button.
        } else if (mBillingProvider.isYearlySubscribed()) {
            // The checks run in order, so the own-SKU test wins. For example, if both monthly and
            // yearly report true, the button reads as owned and stays enabled from the base call.
            holder.button.setEnabled(false);
            holder.button.setAlpha(0.5f);
        } else if (mBillingProvider.isThreeMonthlySubscribed()) {
            holder.button.setEnabled(false);
            holder.button.setAlpha(0.5f);
        } else if (mBillingProvider.isSixMonthlySubscribed()) {
            holder.button.setEnabled(false);
            holder.button.setAlpha(0.5f);
        } else {
            // return buttons back
            holder.button.setEnabled(true);
            holder.button.setAlpha(1f);
            holder.button.setText(data.getPrice());
        }
    }

    @Override
    public void onButtonClicked(SkuRowData data) {
        // When any of the other three plans is active, the three-argument overload is called with
        // a one-element list holding this class's SKU_ID. Otherwise the two-argument flow starts.
        if (mBillingProvider.isYearlySubscribed() || mBillingProvider.isThreeMonthlySubscribed() || mBillingProvider.isSixMonthlySubscribed()) {
            ArrayList<String> oldSkuList = new ArrayList<>();
            oldSkuList.add(SKU_ID);
            mBillingProvider.getBillingManager().initiatePurchaseFlow(data.getSku(), oldSkuList, data.getSkuType());
        } else {
            // We are not subscribed yet. Handle purchase as usual.
            mBillingProvider.getBillingManager().initiatePurchaseFlow(data.getSku(), data.getSkuType());
        }
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.SUBS;
    }

}
