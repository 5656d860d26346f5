/*
 * Sits between the list adapter and the SKU delegates. It inflates row views and wires each
 * holder's button clicks back to itself. On bind, it writes the trimmed title and hands rows with
 * a non-zero row type to the delegate factory. On click, it maps the position back to row data
 * through the RowDataProvider.
 */
package com.ixvovio.billing.skulist.row;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvovio.R;
import com.ixvovio.billing.BillingProvider;

public class UiManager implements RowViewHolder.OnButtonClickListener {

    private final RowDataProvider mRowDataProvider;
    private final UiDelegatesFactory mDelegatesFactory;


    public UiManager(RowDataProvider dataProvider, BillingProvider billingProvider) {
        mRowDataProvider = dataProvider;
        mDelegatesFactory = new UiDelegatesFactory(billingProvider);
    }

    public UiDelegatesFactory getDelegatesFactory() {
        return mDelegatesFactory;
    }


    public final RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sku_details_row, parent, false);
        // Passes itself as the click listener, so every button press arrives in onButtonClicked
        // with the row position.
        return new RowViewHolder(view, this);
    }


    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        if (data != null) {
            // Trim whatever goes after '(' inclusively.
            int end = data.getTitle().indexOf("(", 0);
            // For example, "Monthly (My App)" gives "Monthly " with its trailing space. With no
            // '(', indexOf returns -1 and the full title is kept.
            String title = end >= 0 ? data.getTitle().substring(0, end) : data.getTitle();
            holder.title.setText(title);
            // Row type 0 gets only the title. Other types also get description, period and button
            // state from their SKU delegate.
            if (data.getRowType() != 0) {
                mDelegatesFactory.onBindViewHolder(data, holder);
            }
        }
    }


    @Override
    public void onButtonClicked(int position) {
        // A null result is ignored, so clicks on positions without data do nothing.
        SkuRowData rowData = mRowDataProvider.getData(position);
        if (rowData != null) {
            mDelegatesFactory.onButtonClicked(rowData);
        }
    }
}
