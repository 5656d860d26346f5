/*
 * Wraps the Play billing client. The constructor builds the client and starts a connection; an OK
 * setup calls onBillingClientSetupFinished and then queryPurchases. Every request goes through
 * executeServiceRequest, which runs it at once when connected and otherwise reconnects first.
 * Purchased items are acknowledged when needed and gathered in mPurchases, which is handed to the
 * listener and searched for a replaced subscription. querySkuDetailsAsync must cache a sku's
 * details before initiatePurchaseFlow can launch it.
 */
package com.ixvovio.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks to the Play billing client: connects, reads the owned purchases and starts purchase flows.
 * The owner learns about the results through its BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /** Response code until the billing client has answered the connection request. */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * Set to null by destroy; executeServiceRequest then drops every request.
     */
    private BillingClient mBillingClient;
    /**
     * True only after an OK setup and false again on disconnect; it decides whether a request runs
     * now or waits for a new connection.
     */
    private boolean mIsServiceConnected;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final Activity mActivity;
    /**
     * Purchased items only, cleared by each queryPurchases; the listener receives this same list
     * object.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /** The details of every queried sku: a purchase flow needs them. */
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    /**
     * Overwritten by every setup answer, failed ones included.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
        // Runs only when setup answers OK; after a failed setup the listener is never called here,
        // and only getBillingClientResponseCode shows the failure.
        startServiceConnection(() -> {
            mBillingUpdatesListener.onBillingClientSetupFinished();
            queryPurchases();
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Any other result, such as a user cancel or a null list, is only logged and the listener
        // isn't called.
        if (result.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            // The listener gets the whole accumulated list, not just the purchases of this update.
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else {
            Log.w(TAG, "onPurchasesUpdated() resultCode: " + result.getResponseCode());
        }
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        initiatePurchaseFlow(skuId, null, billingType);
    }

    /**
     * Buys skuId; when a purchase of one of oldSkus is owned, the new subscription replaces it.
     */
    public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus, final String billingType) {
        executeServiceRequest(() -> {
            // Details exist only for skus returned by an earlier querySkuDetailsAsync; otherwise
            // no flow starts.
            SkuDetails details = mSkuDetails.get(skuId);
            if (details == null) {
                Log.w(TAG, "No details for " + skuId + " (" + billingType + ")");
                return;
            }
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(details);
            String oldToken = null;
            // When several owned purchases share a sku with oldSkus, the last matching one in the
            // list supplies the token.
            for (Purchase p : mPurchases) {
                if (oldSkus != null && !Collections.disjoint(p.getSkus(), oldSkus)) {
                    oldToken = p.getPurchaseToken();
                }
            }
            // Only a matching owned purchase turns the flow into a subscription replacement;
            // otherwise it is a plain purchase.
            if (oldToken != null) {
                params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldSkuPurchaseToken(oldToken).build());
            }
            mBillingClient.launchBillingFlow(mActivity, params.build());
        });
    }

    public Context getContext() {
        return mActivity;
    }

    public void destroy() {
        // A client that isn't ready is left in place, so later requests can still reconnect
        // through it.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        executeServiceRequest(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
            // Each returned detail is cached under its sku before the caller is told, replacing
            // any earlier entry for that sku, so a purchase flow started from the caller's answer
            // finds it.
            mBillingClient.querySkuDetailsAsync(params, (result, detailsList) -> {
                if (detailsList != null) {
                    for (SkuDetails d : detailsList) {
                        mSkuDetails.put(d.getSku(), d);
                    }
                }
                listener.onSkuDetailsResponse(result, detailsList);
            });
        });
    }

    /** -1 until the client has answered, then its response (0 = OK). */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    private void handlePurchase(Purchase purchase) {
        // Pending and other non-purchased states are neither acknowledged nor recorded.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        if (!purchase.isAcknowledged()) {
            // The acknowledgement answer is only logged; the purchase is recorded whatever it
            // says.
            mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(),
                    r -> Log.d(TAG, "acknowledgePurchase: " + r.getResponseCode()));
        }
        mPurchases.add(purchase);
    }

    /** Reads the owned subscriptions again and hands them to the listener. */
    public void queryPurchases() {
        executeServiceRequest(() -> {
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(SkuType.SUBS);
            if (mBillingClient == null || result.getResponseCode() != BillingResponseCode.OK) {
                Log.w(TAG, "queryPurchases: " + result.getResponseCode());
                return;
            }
            // Clearing first means onPurchasesUpdated rebuilds the list from this query alone
            // instead of adding to the old entries.
            mPurchases.clear();
            onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
        });
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d(TAG, "Setup finished. Response code: " + result.getResponseCode());
                // Stored even when setup fails, so AcquireFragment can choose its error message
                // from it.
                mBillingClientResponseCode = result.getResponseCode();
                if (mBillingClientResponseCode == BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next request through executeServiceRequest will start a new connection
                // first.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * While disconnected, each request starts its own connection and runs only if that setup
     * answers OK; after a failed setup the request is not run.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient == null) {
            return;
        }
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }
}
