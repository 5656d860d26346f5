/*
 * Runs the row for the twelve-month subscription SKU. Binding lays its checks over the base
 * result: owned text when yearly is active, a disabled half-transparent button when any other plan
 * is active, and otherwise the price with the button enabled. A click goes to the billing manager,
 * which gets an extra SKU list if another plan is active.
 */
package com.ixvovio.billing.skulist.row;

import com.android.billingclient.api.BillingClient;
import com.ixvovio.R;
import com.ixvovio.billing.BillingProvider;

import java.util.ArrayList;

public class YearlyDelegate extends UiManagingDelegate {

    /**
     * Must equal the row's SKU id. The factory map and the base class's yearly period label are
     * both keyed on it.
     */
    public static final String SKU_ID = "subscription_12m_p8";

    public YearlyDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);
        // Check if we are already subscribed and ->
        if (mBillingProvider.isYearlySubscribed()) {
            // Change text
            holder.button.setText(R.string.button_own);
            // Another subscription is active: disable this button.
        } else if (mBillingProvider.isMonthlySubscribed()) {
            // Monthly, three-month and six-month each lead to the same disabled state at alpha
            // 0.5.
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
            // Full opacity is set again here because a recycled holder may still be at 0.5 from an
            // earlier bind.
            holder.button.setAlpha(1f);
            holder.button.setText(data.getPrice());
        }
    }

    @Override
    public void onButtonClicked(SkuRowData data) {
        // A null row is ignored here before any billing call is made.
        if (data != null) {
            // With any shorter plan active, the three-argument overload gets a list holding
            // SKU_ID. Otherwise the plain two-argument flow starts.
            if (mBillingProvider.isMonthlySubscribed() || mBillingProvider.isThreeMonthlySubscribed() || mBillingProvider.isSixMonthlySubscribed()) {
                ArrayList<String> oldSkuList = new ArrayList<>();
                oldSkuList.add(SKU_ID);
                mBillingProvider.getBillingManager().initiatePurchaseFlow(data.getSku(), oldSkuList, data.getSkuType());
            } else {
                mBillingProvider.getBillingManager().initiatePurchaseFlow(data.getSku(), data.getSkuType());
            }
        }
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.SUBS;
    }

}
