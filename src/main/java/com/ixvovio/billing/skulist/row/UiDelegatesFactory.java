/*
 * Maps each of the four subscription SKU ids to its delegate, then forwards binds and clicks to
 * the delegate found for a row's SKU. It also lists the SKUs whose delegate reports a given type,
 * so the rows can be queried.
 */
package com.ixvovio.billing.skulist.row;

import com.android.billingclient.api.BillingClient;
import com.ixvovio.billing.BillingProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UiDelegatesFactory {

    /**
     * Filled once in the constructor and never changed afterwards. Each key is a delegate's
     * SKU_ID.
     */
    private final Map<String, UiManagingDelegate> uiDelegates;

    public UiDelegatesFactory(BillingProvider billingProvider) {
        uiDelegates = new HashMap<>();

        uiDelegates.put(MonthlyDelegate.SKU_ID, new MonthlyDelegate(billingProvider));
        uiDelegates.put(ThreeMonthlyDelegate.SKU_ID, new ThreeMonthlyDelegate(billingProvider));
        uiDelegates.put(SixMonthlyDelegate.SKU_ID, new SixMonthlyDelegate(billingProvider));
        uiDelegates.put(YearlyDelegate.SKU_ID, new YearlyDelegate(billingProvider));
    }


    /**
     * All four delegates return SUBS, so SUBS yields all four ids and any other type yields an
     * empty list. Order follows HashMap iteration and is not fixed.
     */
    public final List<String> getSkuList(@BillingClient.SkuType String skuType) {
        List<String> skuList = new ArrayList<>();
        Set<String> skuSet = uiDelegates.keySet();
        for (String sku : skuSet) {
            UiManagingDelegate delegate = uiDelegates.get(sku);
            if (delegate.getType().equals(skuType)) {
                skuList.add(sku);
            }
        }
        return skuList;
    }

    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        // The SKU must be one of the four registered ids. Otherwise get returns null and the call
        // throws NullPointerException.
        uiDelegates.get(data.getSku()).onBindViewHolder(data, holder);
    }


    public void onButtonClicked(SkuRowData data) {
        uiDelegates.get(data.getSku()).onButtonClicked(data);
    }

}
