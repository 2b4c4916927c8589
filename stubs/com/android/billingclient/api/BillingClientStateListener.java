// Stand-in for the Play Billing library (com.android.billingclient.api, 1.x), which is not served.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);

    void onBillingServiceDisconnected();
}
