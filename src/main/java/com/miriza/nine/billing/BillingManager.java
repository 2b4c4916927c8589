/*
 * Starts a BillingClient connection when it is constructed and records the last setup or
 * disconnect code. It forwards purchase updates and consume answers to the one
 * BillingUpdatesListener it is given. Once setup answers OK, the listener is told and the held
 * in-app purchases are queried at once; they go through the same onPurchasesUpdated path as live
 * updates. Consume requests are deduplicated by token in a set that nothing here empties.
 */
package com.miriza.nine.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the connection to the store's BillingClient and passes its answers to one
 * BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, @BillingResponse int result);

        /**
         * Gets every purchases update, with an empty list when the update brings none (a cancel,
         * an error).
         */
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener updatesListener;
    private final BillingClient billingClient;
    /**
     * Stays SERVICE_DISCONNECTED until setup answers, and a later disconnect sets it back;
     * getBillingClientResponseCode exposes it.
     */
    private int billingClientResponseCode = BillingResponse.SERVICE_DISCONNECTED;
    /** Tokens asked to be consumed; each one is sent to the client once. */
    private final Set<String> tokensToBeConsumed = new HashSet<>();

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        this.activity = activity;
        this.updatesListener = updatesListener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingResponse int responseCode) {
                Log.d(TAG, "Setup finished: " + responseCode);
                billingClientResponseCode = responseCode;
                // When setup answers anything other than OK, the listener hears nothing and only
                // the code is kept.
                if (responseCode == BillingResponse.OK) {
                    updatesListener.onBillingClientSetupFinished();
                    // Runs straight after setup so that purchases held from earlier sessions reach
                    // the listener without a new purchase.
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClientResponseCode = BillingResponse.SERVICE_DISCONNECTED;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@BillingResponse int responseCode, List<Purchase> purchases) {
        Log.d(TAG, "Purchases updated: " + responseCode);
        // A failed or cancelled update, or one with a null list, is passed on as an empty list, so
        // the listener never gets null.
        if (responseCode != BillingResponse.OK || purchases == null) {
            purchases = new ArrayList<>();
        }
        updatesListener.onPurchasesUpdated(purchases);
    }

    public void queryPurchases() {
        // Answers synchronously. A non-OK result is dropped without telling the listener.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingResponse.OK) {
            onPurchasesUpdated(BillingResponse.OK, result.getPurchasesList());
        }
    }

    public void querySkuDetailsAsync(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(String skuId, String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build();
        // The outcome comes back later through onPurchasesUpdated, because the constructor
        // registered this object as the client's listener.
        billingClient.launchBillingFlow(activity, params);
    }

    public void consumeAsync(String purchaseToken) {
        // Set.add returns false for a token that is already present, so repeat requests for the
        // same token are ignored, even after the first one has finished.
        if (!tokensToBeConsumed.add(purchaseToken)) {
            return;
        }
        billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@BillingResponse int responseCode, String token) {
                // The listener gets the token and the code whether the consume succeeded or
                // failed.
                updatesListener.onConsumeFinished(token, responseCode);
            }
        });
    }

    public boolean consumed(String purchaseToken) {
        // Turns true as soon as consumeAsync has been asked for the token, before the client
        // answers.
        return tokensToBeConsumed.contains(purchaseToken);
    }

    public int getBillingClientResponseCode() {
        return billingClientResponseCode;
    }

    public void destroy() {
        // Ends the connection that the constructor started.
        billingClient.endConnection();
    }
}
