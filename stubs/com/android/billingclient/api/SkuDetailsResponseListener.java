// Stand-in for the billing library's SkuDetailsResponseListener: hears the offers that
// BillingClient.querySkuDetailsAsync found.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
