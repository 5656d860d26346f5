/*
 * Returns the row data at an adapter position; UiManager uses it to resolve button clicks.
 */
package com.ixvovio.billing.skulist.row;

public interface RowDataProvider {
    SkuRowData getData(int position);
}
