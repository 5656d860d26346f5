/*
 * Runs the row for the six-month subscription SKU. Binding picks one of three states from the
 * provider's subscription flags: owned text, a disabled half-transparent button, or an enabled
 * button showing the price. A click starts the billing manager's purchase flow, and the overload
 * it uses depends on whether another plan is active.
 */
package com.ixvovio.billing.skulist.row;

import com.android.billingclient.api.BillingClient;
import com.ixvovio.R;
import com.ixvovio.billing.BillingProvider;

import java.util.ArrayList;

public class SixMonthlyDelegate extends UiManagingDelegate {

    /**
     * Must match the SKU id in the row data, because both the factory map and the period switch
     * look rows up by it.
     */
    public static final String SKU_ID = "subscription_6m_p6";

    public SixMonthlyDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        // Sets description, period and price first. The checks below then decide which of these
        // the button keeps.
        super.onBindViewHolder(data, holder);
        // Check if we are already subscribed and ->
        if (mBillingProvider.isSixMonthlySubscribed()) {
            // Change text
            holder.button.setText(R.string.button_own);
            // Another subscription is active: disable this button.
        } else if (mBillingProvider.isYearlySubscribed()) {
            // Any other active plan greys out the button at alpha 0.5 and disables it, so this row
            // cannot be bought alongside it.
            holder.button.setEnabled(false);
            holder.button.setAlpha(0.5f);
        } else if (mBillingProvider.isThreeMonthlySubscribed()) {
            holder.button.setEnabled(false);
            holder.button.setAlpha(0.5f);
        } else if (mBillingProvider.isMonthlySubscribed()) {
            holder.button.setEnabled(false);
            holder.button.setAlpha(0.5f);
        } else {
            // No plan is active, so the enabled state, full opacity and price text are restored. A
            // recycled holder may still carry settings from an earlier bind.
            holder.button.setEnabled(true);
            holder.button.setAlpha(1f);
            holder.button.setText(data.getPrice());
        }
    }

    @Override
    public void onButtonClicked(SkuRowData data) {
        // If yearly, three-month or monthly is active, the three-argument overload gets a list
        // containing SKU_ID. With no plan active, the plain flow runs.
        if (mBillingProvider.isYearlySubscribed() || mBillingProvider.isThreeMonthlySubscribed() || mBillingProvider.isMonthlySubscribed()) {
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
