package com.ixvovio.billing.skulist.row;

import com.android.billingclient.api.SkuDetails;

/**
 * One row of the purchase list: a sku with its details (row type 0 would be a header: title only).
 */
public class SkuRowData {
    private String sku, title, price, description, billingType;
    private int type;

    public SkuRowData(SkuDetails details, int rowType, String billingType) {
        this.sku = details.getSku();
        this.title = details.getTitle();
        this.price = details.getPrice();
        this.description = details.getDescription();
        this.type = rowType;
        this.billingType = billingType;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public int getRowType() {
        return type;
    }

    public String getSkuType() {
        return billingType;
    }
}
