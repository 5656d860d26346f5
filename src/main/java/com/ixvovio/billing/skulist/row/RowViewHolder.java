package com.ixvovio.billing.skulist.row;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixvovio.R;

/**
 * The views of one row of the purchase list (layout sku_details_row).
 */
public final class RowViewHolder extends RecyclerView.ViewHolder {
    public TextView title, description, period;
    public Button button;

    /** Handles the row's button; gets the row's adapter position. */
    public interface OnButtonClickListener {
        void onButtonClicked(int position);
    }

    public RowViewHolder(final View itemView, final OnButtonClickListener clickListener) {
        super(itemView);
        title = itemView.findViewById(R.id.sku_title);
        description = itemView.findViewById(R.id.sku_description);
        period = itemView.findViewById(R.id.sku_period);
        button = itemView.findViewById(R.id.sku_button);
        if (button != null) {
            button.setOnClickListener(view -> clickListener.onButtonClicked(getAdapterPosition()));
        }
    }
}
