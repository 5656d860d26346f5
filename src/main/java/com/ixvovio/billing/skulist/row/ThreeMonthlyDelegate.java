/*
 * Runs the row for the three-month subscription SKU. It layers on the base binding: the owned text
 * if this plan is active, a disabled button if yearly, monthly or six-month is active, and
 * otherwise the price with the button enabled. Clicks go to the billing manager's purchase flow,
 * with an extra SKU list when another plan is active.
 */
package com.ixvovio.billing.skulist.row;

import com.android.billingclient.api.BillingClient;
import com.ixvovio.R;
import com.ixvovio.billing.BillingProvider;

import java.util.ArrayList;

public class ThreeMonthlyDelegate extends UiManagingDelegate {

    /**
     * Shared key for the factory map and the base class's period switch. Rows whose SKU differs
     * are never routed here.
     */
    public static final String SKU_ID = "subscription_3m_p4";

    public ThreeMonthlyDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        // The base call enables the button and writes the price. The branch below decides what
        // remains.
        super.onBindViewHolder(data, holder);
        // Check if we are already subscribed and ->
        if (mBillingProvider.isThreeMonthlySubscribed()) {
            // Change text
            holder.button.setText(R.string.button_own);
            // Another subscription is active: disable this button.
        } else if (mBillingProvider.isYearlySubscribed()) {
            // The test order puts the own plan first. For example, three-month plus monthly both
            // true gives the owned label, not the disabled state.
            holder.button.setEnabled(false);
            holder.button.setAlpha(0.5f);
        } else if (mBillingProvider.isMonthlySubscribed()) {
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
        // When any other plan is active, the three-argument flow gets a single-entry list holding
        // SKU_ID. Otherwise the two-argument flow is used.
        if (mBillingProvider.isYearlySubscribed() || mBillingProvider.isMonthlySubscribed() || mBillingProvider.isSixMonthlySubscribed()) {
            ArrayList<String> oldSkuList = new ArrayList<>();
            oldSkuList.add(SKU_ID);
            mBillingProvider.getBillingManager().initiatePurchaseFlow(data.getSku(), oldSkuList, data.getSkuType());
        } else {
            mBillingProvider.getBillingManager().initiatePurchaseFlow(data.getSku(), data.getSkuType());
        }
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.SUBS;
    }

}
