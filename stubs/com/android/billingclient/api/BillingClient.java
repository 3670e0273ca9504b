// Stand-in for the billing library's BillingClient: a store that connects (subscriptions supported)
// but has nothing on offer and no purchases, and whose purchase flow ends without payment
// (USER_CANCELED, no purchases). Only a test's own call gives it offers (addOfferForTest) or purchases
// (addPurchaseForTest); resetForTest empties it again.
// querySkuDetailsAsync answers the offers among the requested skus, queryPurchases the purchases
// given. The answers of startConnection, querySkuDetailsAsync and launchBillingFlow are posted to the
// main looper, as the store's service answers later; queryPurchases answers at once. endConnection
// drops the answers this client has not delivered yet.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** Response codes. */
    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";

        private FeatureType() {
        }
    }

    private static final List<SkuDetails> offers = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    // For tests

    /** Puts an offer in the store, for querySkuDetailsAsync to find. */
    public static void addOfferForTest(SkuDetails skuDetails) {
        offers.add(skuDetails);
    }

    /** Gives the user a purchase, for queryPurchases to answer. */
    public static void addPurchaseForTest(Purchase purchase) {
        purchases.add(purchase);
    }

    /** Empties the store again: no offers, no purchases. */
    public static void resetForTest() {
        offers.clear();
        purchases.clear();
    }

    // Store

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** The store supports every feature the app asks about (subscriptions). */
    public int isFeatureSupported(String feature) {
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            for (SkuDetails offer : offers) {
                if (offer.getSku().equals(sku)) {
                    found.add(offer);
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, found);
            }
        });
    }

    /** Shows the purchase to the user, who leaves without paying. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }
}
