/*
 * Wraps the Play billing client as a lazily created singleton for the app's subscriptions.
 * initBillingClient must come first, setting the activity and the client that every other call
 * uses. connect then opens the connection, checks subscription support, loads details for four
 * subscription products into a map keyed by product id, and reports through ConnectListener.
 * makePurchase starts the purchase flow with one of those cached details, and the result comes
 * back in onPurchasesUpdated, which passes it to the ads and purchase listeners. restorePurchase
 * asks the client for owned subscriptions and returns an auto-renewing one.
 */
package taldevex.com.echo.util;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.exoplayer2.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {

    private static BillingManager ourInstance;
    /**
     * Static, so one client is shared; each initBillingClient replaces it and ties it to the given
     * activity.
     */
    public static BillingClient client;
    public static final String TAG = "MyBillingManager";
    private Activity mActivity;
    /**
     * Filled only after a successful connect; makePurchase looks products up here.
     */
    private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

    public ConnectListener connectListener;
    public PurchaseListener purchaseListener;
    public DisableAdsListener disableAdsListener;

    private BillingManager() {

    }

    /**
     * synchronized keeps two threads from creating separate instances.
     */
    public synchronized static BillingManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new BillingManager();
        }
        return ourInstance;
    }

    // region INIT
    public void initBillingClient(Activity activity) {
        mActivity = activity;
        client = BillingClient.newBuilder(mActivity).setListener(this).build();
    }

    public void disconnect() {
        if (client != null) {
            client.endConnection();
        }
    }

    public void connect(final ConnectListener connectListener) {
        // Replaces any earlier listener, so only the latest caller hears about this and later
        // connection events.
        this.connectListener = connectListener;
        if (client == null) {
            this.connectListener.onError();
            return;
        }
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Both the connection and subscription support must be OK before products are
                // queried; otherwise the listener gets onError and nothing is cached.
                if (responseCode == BillingClient.BillingResponse.OK && areSubscriptionsSupported()) {
                    Log.i(TAG, "connected");
                    getAvailableSkusData(new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                            if (responseCode == BillingClient.BillingResponse.OK) {
                                Log.i(TAG, "get sku ok");
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    // Entries are added or overwritten by product id and never
                                    // removed, so a reconnect refreshes them.
                                    mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                }
                                if (BillingManager.this.connectListener != null) {
                                    BillingManager.this.connectListener.onSuccessfullyConnect(skuDetailsList);
                                }
                                Log.i(TAG, "get sku success" + skuDetailsList.size());
                            }
                            else {
                                if (BillingManager.this.connectListener != null) {
                                    BillingManager.this.connectListener.onError();
                                }
                                Log.i(TAG, "get sku error");
                            }
                        }
                    });
                }
                else {
                    if (BillingManager.this.connectListener != null) {
                        BillingManager.this.connectListener.onError();
                    }
                    Log.i(TAG, "get sku error 2 " + responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only reported here; nothing reconnects, so callers must call connect again.
                if (BillingManager.this.connectListener != null) {
                    BillingManager.this.connectListener.onDisconnect();
                }
            }
        });
    }

    public Purchase restorePurchase() {
        if (client == null) {
            return null;
        }
        // Reads the client's cached subscription purchases synchronously; a non-OK code, a null
        // list or an empty list all yield null.
        Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
            List<Purchase> purchases = result.getPurchasesList();
            if (purchases != null && !purchases.isEmpty()) {
                return getAvailableOrNull(purchases);
            }
        }
        return null;
    }

    private Purchase getAvailableOrNull(List<Purchase> purchases) {
        // Returns the first auto-renewing purchase in list order; a subscription the user
        // cancelled but still holds is not auto-renewing and is skipped.
        for (Purchase purchase : purchases) {
            if (purchase.isAutoRenewing()) {
                return purchase;
            }
        }
        return null;
    }

    private boolean areSubscriptionsSupported() {
        return client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS) == BillingClient.BillingResponse.OK;
    }

    private void getAvailableSkusData(SkuDetailsResponseListener listener) {
        if (client == null) {
            return;
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuIdList = new ArrayList<>();
        skuIdList.add("sku_id_echo_week");
        skuIdList.add("sku_id_echo_one_month");
        skuIdList.add("sku_id_echo_three_month");
        skuIdList.add("sku_id_echo_twelve_month");
        // Products not set up in the store are absent from the response, so the callback's list
        // may hold fewer than these four.
        params.setSkusList(skuIdList).setType(BillingClient.SkuType.SUBS);
        client.querySkuDetailsAsync(params.build(), listener);
    }

    public void makePurchase(String skuId) {
        // The product id must have been loaded by connect; an id missing from the map passes null
        // details to the builder.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(mSkuDetailsMap.get(skuId))
                .build();
        client.launchBillingFlow(mActivity, flowParams);
    }

    public static String getFormattedPeriod(SkuDetails skuDetails) {

        String str = "";
        // Maps the store's ISO 8601 period code to a Russian label, so 'P3M' gives the three-month
        // label; any other code, such as 'P6M', leaves an empty string.
        switch (skuDetails.getSubscriptionPeriod()) {

            case "P1M":
                str = "1 месяц";
                break;
            case "P1W":
                str = "1 неделя";
                break;
            case "P1Y":
                str = "1 год";
                break;
            case "P3M":
                str = "3 месяца";
                break;
        }
        return str;
    }

    // endregion

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any other code, including the user backing out, counts as a denial, and so does OK with
        // a null list.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            Log.i(TAG, "Purchase completed");
            // On each successful update the ads listener runs before the purchase listener.
            if (disableAdsListener != null) {
                disableAdsListener.onDisableAds();
            }
            if (purchaseListener != null) {
                purchaseListener.onPurchaseCompleted(purchases);
            }
        }
        else {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseDeny();
            }
        }
    }

    public interface ConnectListener {
        void onSuccessfullyConnect(List<SkuDetails> skuList);
        void onDisconnect();
        void onError();
    }

    public interface PurchaseListener {
        void onPurchaseCompleted(List<Purchase> items);
        void onPurchaseDeny();
    }

    public interface DisableAdsListener {
        void onDisableAds();
    }
}
