/*
 * Holds the rows given by updateData and delegates the rest: each row gives its own view type, and
 * the UiManager creates and binds the holders. setUiManager must run before the RecyclerView asks
 * for a holder.
 */
package com.ixvovio.billing.skulist;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.ixvovio.billing.skulist.row.RowDataProvider;
import com.ixvovio.billing.skulist.row.RowViewHolder;
import com.ixvovio.billing.skulist.row.SkuRowData;
import com.ixvovio.billing.skulist.row.UiManager;

import java.util.List;

/**
 * The rows of the purchase list; binding and clicks go through the UiManager.
 */
public class SkusAdapter extends RecyclerView.Adapter<RowViewHolder> implements RowDataProvider {
    public static final int TYPE_NORMAL = 1;

    private UiManager mUiManager;
    private List<SkuRowData> mListData;

    void setUiManager(UiManager uiManager) {
        mUiManager = uiManager;
    }

    void updateData(List<SkuRowData> data) {
        // Keeps the caller's list itself and redraws every row.
        mListData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mListData.get(position).getRowType();
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mUiManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        mUiManager.onBindViewHolder(getData(position), holder);
    }

    @Override
    public int getItemCount() {
        // Zero until the first updateData, so an attached but empty adapter binds nothing.
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public SkuRowData getData(int position) {
        // Returns null instead of throwing for a missing list or a negative position, for example
        // NO_POSITION (-1) from a holder that has left the adapter.
        return mListData == null || position < 0 ? null : mListData.get(position);
    }
}
