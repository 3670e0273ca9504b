// Stand-in for the billing library's SkuDetails: an offer of the store, read from its JSON text, e.g.
// {"productId":"sku_id_echo_one_month","price":"149,00 ₽","subscriptionPeriod":"P1M"}.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    /** The price as the store shows it, with its currency. */
    public String getPrice() {
        return json.optString("price");
    }

    /** The subscription period, e.g. "P1W", "P1M", "P3M", "P1Y". */
    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }
}
