package com.ixvovio.billing.skulist;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixvovio.billing.skulist.row.RowDataProvider;

/**
 * Adds space below each row: the last adapter position gets mHeaderGap, every other row gets
 * mRowGap.
 */
public class CardsWithHeadersDecoration extends RecyclerView.ItemDecoration {

    private final RowDataProvider mRowDataProvider;
    private final int mHeaderGap;
    private final int mRowGap;

    /**
     * Creates a new 'cards with headers' decoration.
     *
     * @param dataProvider provider of the data in the adapter
     * @param headerGap the gap that will be added below the last item
     * @param rowGap the gap that will be added below every other item
     */
    public CardsWithHeadersDecoration(RowDataProvider dataProvider, int headerGap,
            int rowGap) {
        mRowDataProvider = dataProvider;
        mHeaderGap = headerGap;
        mRowGap = rowGap;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {

        // A view with no adapter position yields -1 here, so it gets mRowGap unless the adapter is
        // empty.
        int position = parent.getChildAdapterPosition(view);
        mRowDataProvider.getData(position);
        if (position == parent.getAdapter().getItemCount() - 1) {
            // Add space for the card bottom margin.
            outRect.bottom = mHeaderGap;
        } else {
            outRect.bottom = mRowGap;
        }
    }
}
