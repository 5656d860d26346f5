/*
 * Keeps four flags recording which subscription SKUs from BillingConstans appear in the latest
 * purchase list, and passes billing setup completion on to its OpenFileActivity. The controller
 * owns one UpdateListener, an inner class that writes the controller's own flags, so the getters
 * reflect whatever the most recent onPurchasesUpdated call reported. Before any update arrives,
 * all four getters return false.
 */
package com.ixvovio.billing;

import com.android.billingclient.api.Purchase;
import com.ixvovio.OpenFileActivity;

import java.util.List;

public class BillingController {

    /**
     * Created together with the controller, and its private constructor makes getUpdateListener
     * the only way to obtain it.
     */
    private final UpdateListener mUpdateListener = new UpdateListener();
    private OpenFileActivity     mActivity;

    public BillingController(OpenFileActivity activity) {
        this.mActivity = activity;
    }


    // Where we maintain our UI state, which is domain specific.
    //---------------------------------------------------------------------------------------------
    private boolean mMonthly;
    private boolean mThreeMonthly;
    private boolean mSixMonthly;
    private boolean mYearly;


    public UpdateListener getUpdateListener() {
        return mUpdateListener;
    }

    public boolean isMonthlySubscribed() {
        return mMonthly;
    }

    public boolean isThreeMonthlySubscribed() {
        return mThreeMonthly;
    }

    public boolean isSixMonthlySubscribed() {
        return mSixMonthly;
    }

    public boolean isYearlySubscribed() {
        return mYearly;
    }


    //---------------------------------------------------------------------------------------------
    // BILLING MANAGER UPDATE LISTENER
    //---------------------------------------------------------------------------------------------
    public class UpdateListener implements BillingManager.BillingUpdatesListener {

        private UpdateListener() {
        }

        @Override
        public void onBillingClientSetupFinished() {
            mActivity.onBillingManagerSetupFinished();
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Clearing first makes each call a full replacement: an empty list leaves every flag
            // false, and a subscription missing from a later list is dropped.
            mMonthly = false;
            mThreeMonthly = false;
            mSixMonthly = false;
            mYearly = false;

            for (Purchase purchase : purchases) {
                // Only the first SKU of each purchase is checked; SKUs other than the four
                // constants fall through and change nothing, and duplicates set the same flag
                // again.
                switch (purchase.getSkus().get(0)) {
                    case BillingConstans.SKU_MONTHLY:
                        mMonthly = true;
                        break;
                    case BillingConstans.SKU_THREE_MONTHLY:
                        mThreeMonthly = true;
                        break;
                    case BillingConstans.SKU_SIX_MONTHLY:
                        mSixMonthly = true;
                        break;
                    case BillingConstans.SKU_YEARLY:
                        mYearly = true;
                        break;
                }
            }
        }
    }
}
