/*
 * Subscription dialog. The view's creation and onManagerReady can happen in either order, and
 * whichever comes second calls handleManagerAndUiReady. It queries subscription details only when
 * the billing client answered OK. The answer is moved to the UI thread and turned into adapter
 * rows, and the wait screen is then replaced by the list. A failed setup, a failed query or an
 * empty result shows an error text chosen by the client's response code.
 */
package com.ixvovio.billing.skulist;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.SkuDetails;
import com.ixvovio.R;
import com.ixvovio.billing.BillingProvider;
import com.ixvovio.billing.skulist.row.SkuRowData;
import com.ixvovio.billing.skulist.row.UiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription dialog: lists the subscriptions with their prices, or tells why it can't.
 */
public class AcquireFragment extends DialogFragment {
    private static final String TAG = "AcquireFragment";

    private RecyclerView mRecyclerView;
    private SkusAdapter mAdapter;
    private View mLoadingView;
    private TextView mErrorTextView;
    /**
     * Non-null once onManagerReady ran; onCreateView uses that to learn whether the manager
     * answered before the view existed.
     */
    private BillingProvider mBillingProvider;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.acquire_fragment, container, false);
        mErrorTextView = root.findViewById(R.id.error_textview);
        mRecyclerView = root.findViewById(R.id.list);
        mLoadingView = root.findViewById(R.id.screen_wait);
        setWaitScreen(true);
        // When the manager answered first the list starts here; otherwise onManagerReady starts it
        // later.
        if (mBillingProvider != null) {
            handleManagerAndUiReady();
        }
        return root;
    }

    /** Rebinds the rows after the purchases changed. */
    public void refreshUI() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /** The billing manager has answered: list the subscriptions once the view exists. */
    public void onManagerReady(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
        // A non-null list view means onCreateView has already run.
        if (mRecyclerView != null) {
            handleManagerAndUiReady();
        }
    }

    /**
     * Needs the views from onCreateView.
     */
    private void setWaitScreen(boolean set) {
        mRecyclerView.setVisibility(set ? View.GONE : View.VISIBLE);
        mLoadingView.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    private void handleManagerAndUiReady() {
        setWaitScreen(true);
        // Code -1 (no answer yet) and every failure code go straight to the error text.
        if (mBillingProvider.getBillingManager().getBillingClientResponseCode() == BillingResponseCode.OK) {
            querySkuDetails();
        } else {
            displayAnError();
        }
    }

    private void displayAnError() {
        // The answer can arrive while the activity is closing or after the fragment is detached;
        // the views are left alone then.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mLoadingView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.VISIBLE);
        switch (mBillingProvider.getBillingManager().getBillingClientResponseCode()) {
            // OK here means billing works but the query gave no usable skus.
            case BillingResponseCode.OK:
                mErrorTextView.setText(R.string.error_no_skus);
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                mErrorTextView.setText(R.string.error_billing_unavailable);
                break;
            default:
                mErrorTextView.setText(R.string.error_billing_default);
        }
    }

    private void querySkuDetails() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        mAdapter = new SkusAdapter();
        final UiManager uiManager = new UiManager(mAdapter, mBillingProvider);
        mAdapter.setUiManager(uiManager);
        // The sku ids to query come from the UiManager's delegates factory.
        List<String> skus = uiManager.getDelegatesFactory().getSkuList(SkuType.SUBS);
        mBillingProvider.getBillingManager().querySkuDetailsAsync(SkuType.SUBS, skus, (result, skuDetailsList) -> {
            // the client answers on its own thread
            mErrorTextView.post(() -> {
                // An empty or null list counts as a failure; with code OK, displayAnError then
                // shows the no-skus message.
                if (result.getResponseCode() != BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    Log.w(TAG, "Unsuccessful query. Error code: " + result.getResponseCode());
                    displayAnError();
                    return;
                }
                List<SkuRowData> rows = new ArrayList<>();
                for (SkuDetails details : skuDetailsList) {
                    // Every row is a normal subscription row, in the order the client returned
                    // them.
                    rows.add(new SkuRowData(details, SkusAdapter.TYPE_NORMAL, SkuType.SUBS));
                }
                // The adapter, decoration and layout manager are attached only on the first
                // answer, so a second query doesn't stack another decoration.
                if (mRecyclerView.getAdapter() == null) {
                    Resources res = getResources();
                    mRecyclerView.setAdapter(mAdapter);
                    mRecyclerView.addItemDecoration(new CardsWithHeadersDecoration(mAdapter,
                            res.getDimensionPixelSize(R.dimen.header_gap), res.getDimensionPixelSize(R.dimen.row_gap)));
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                }
                mAdapter.updateData(rows);
                setWaitScreen(false);
            });
        });
    }
}
