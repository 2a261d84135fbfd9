// Stand-in for Cafe Bazaar's in-app billing helper (IabHelper; the store's billing client is not served):
// a purchase flow that answers "not paid" for every SKU. Only a test may give it another answer.
package com.farsitel.bazaar.iab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /**
     * The store's side of a purchase: the purchase it made, or null when nothing was paid.
     */
    public interface Store {
        Purchase purchase(String sku, String developerPayload);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    // No store can be reached here, so every purchase ends as cancelled by the user. A test may
    // replace this (ReflectionHelpers.setStaticField) with a store that pays.
    private static Store store = new Store() {
        @Override
        public Purchase purchase(String sku, String developerPayload) {
            return null;
        }
    };

    public IabHelper(Context context) {
    }

    /**
     * Answers on the main thread, after the caller returns, as the store's purchase screen would.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Purchase purchase = store.purchase(sku, extraData);
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
                }
            }
        });
    }
}
