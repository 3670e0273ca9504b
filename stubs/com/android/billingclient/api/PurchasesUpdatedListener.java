// Stand-in for the billing library's PurchasesUpdatedListener: hears how a purchase flow ended, with
// the purchases made (null when none).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
