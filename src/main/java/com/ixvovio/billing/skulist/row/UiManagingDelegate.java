/*
 * Base for the per-SKU row delegates. It holds the shared BillingProvider, does the common binding
 * of description, price and period label, and by default starts a two-argument purchase flow on
 * click. Subclasses call this binding first and then adjust the button.
 */
package com.ixvovio.billing.skulist.row;

import android.widget.Toast;

import com.ixvovio.R;
import com.ixvovio.billing.BillingProvider;

public abstract class UiManagingDelegate {

    protected final BillingProvider mBillingProvider;

    public UiManagingDelegate(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
    }

    /**
     * Sets the button enabled and shows the price. Subclasses that call this first can then
     * disable it or replace the text.
     */
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        holder.description.setText(data.getDescription());
        holder.button.setText(data.getPrice());
        holder.button.setEnabled(true);

        // Chooses the period label by SKU id. Any SKU not listed leaves the period text as it was.
        switch (data.getSku()) {
            case MonthlyDelegate.SKU_ID:
                holder.period.setText(R.string.period_txt_monthly);
                break;
            case ThreeMonthlyDelegate.SKU_ID:
                holder.period.setText(R.string.period_txt_three_monthly);
                break;
            case SixMonthlyDelegate.SKU_ID:
                holder.period.setText(R.string.period_txt_six_monthly);
                break;
            case YearlyDelegate.SKU_ID:
                holder.period.setText(R.string.period_txt_year_monthly);
                break;
        }
    }


    /**
     * Default purchase with SKU and type only. Each subclass shown overrides this.
     */
    public void onButtonClicked(SkuRowData data) {
        mBillingProvider.getBillingManager().initiatePurchaseFlow(data.getSku(), data.getSkuType());
    }


    /**
     * The factory compares this value with the requested SKU type in getSkuList.
     */
    public abstract String getType();
    protected void showAlreadyPurchasedToast() {
        Toast.makeText(mBillingProvider.getBillingManager().getContext(), R.string.alert_already_purchased, Toast.LENGTH_SHORT).show();
    }
}
