// Stand-in for the Play Billing library's BillingClient (com.android.billingclient.api, 1.x),
// which is not served; the Play Store can't be reached here. It connects with OK and answers from
// a catalogue that whoever runs the app fills (empty at first). It takes no payment: a purchase
// flow ends in USER_CANCELED with no purchases, and queryPurchases answers only the purchases that
// are held in HELD, none unless a test adds one. Answers come through the main looper, as the
// library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The products that the store lists. */
    public static final List<SkuDetails> CATALOGUE = new ArrayList<>();
    /** The purchases that the store holds for this user. */
    public static final List<Purchase> HELD = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(HELD));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : CATALOGUE) {
            if (params.getSkusList().contains(details.getSku()) && params.getSkuType().equals(details.getType())) {
                found.add(details);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(BillingResponse.OK, found);
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener responseListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int responseCode = BillingResponse.ITEM_NOT_OWNED;
                for (Iterator<Purchase> it = HELD.iterator(); it.hasNext(); ) {
                    if (it.next().getPurchaseToken().equals(purchaseToken)) {
                        it.remove();
                        responseCode = BillingResponse.OK;
                    }
                }
                responseListener.onConsumeResponse(responseCode, purchaseToken);
            }
        });
    }
}
