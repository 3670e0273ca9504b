// Stand-in for the billing library's BillingClientStateListener: hears how BillingClient.startConnection
// went.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
