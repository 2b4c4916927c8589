/*
 * Holds a single billing session for the app. setup builds the BillingManager and marks it ready
 * once the client finishes setup; only then can product queries and purchases start. Each updated
 * purchase is checked with the server through verify and tracked by token while the check runs. It
 * is consumed if the server accepts it, and reported to the PurchaseListener as a map whose "type"
 * is a PurchaseType ordinal. Each verification sends the device id from init and the name from the
 * last fetchProducts call, so those calls need to come first.
 */
package com.miriza.nine;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.miriza.nine.api.API;
import com.miriza.nine.billing.BillingManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IAB {

    /**
     * Receives purchase outcomes as maps. An empty map is sent when an update pass ends with no
     * verification pending.
     */
    public interface PurchaseListener {
        void onPurchase(Map<String, Object> result);
    }

    public static final String TAG = IAB.class.getName();

    /**
     * Tokens whose server check is still running. A purchase seen again before its check ends is
     * skipped, and each token is removed when its check finishes.
     */
    private ArrayList<String> verifyPurchases = new ArrayList<>();
    private BillingManager billingManager;
    /**
     * Set only from the setup-finished callback. fetchProducts and purchase refuse to run until
     * then.
     */
    private boolean managerReady = false;

    private String deviceId;
    /**
     * Name from the latest fetchProducts call, sent with each verification.
     */
    private String name;

    /**
     * Only the ordinal reaches the listener: fail is 0, verify_fail is 1, purchase is 2 and
     * resotre is 3. Reordering these constants changes the numbers the receiver sees.
     */
    private enum PurchaseType {
        fail, verify_fail, purchase, resotre
    }


    private static IAB instance;
    private IAB() { }
    /**
     * Creates the instance on first use. It is synchronized so that two threads cannot each create
     * one.
     */
    public static synchronized IAB getInstance() {
        if (instance == null) {
            instance = new IAB();
        }
        return instance;
    }


    /**
     * Reads ANDROID_ID for verify. Until this runs, deviceId is null.
     */
    public void init(Activity activity) {
        deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Replaces any earlier BillingManager. Its listener handles store updates: a purchase is
     * skipped if it is already being verified or already consumed. Otherwise its token is recorded
     * and sent to verify, whose three outcomes each remove the token and report to the listener.
     */
    void setup(Activity activity, final PurchaseListener listener) {
        billingManager = new BillingManager(activity, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                managerReady = true;
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                Log.d(TAG, "Purchase updated");
                for (final Purchase purchase : purchases) {
                    if (verifyPurchases.contains(purchase.getPurchaseToken())) {
                        Log.d(TAG, "--- SKIP : " + purchase.getSku() + " " + purchase.getPurchaseToken());
                        continue;
                    }

                    Log.d(TAG, "PAYMENT:" + purchase.getSku() + " " + purchase.getPurchaseToken());

                    // A token that has already been consumed needs no verification.
                    if (billingManager.consumed(purchase.getPurchaseToken())) {
                        Log.d(TAG, "--- Consumed : " + purchase.getSku() + " " + purchase.getPurchaseToken());
                        continue;
                    }

                    // The token is added before the asynchronous check starts, so a repeated
                    // update for the same token is skipped in the meantime.
                    verifyPurchases.add(purchase.getPurchaseToken());

                    verify(purchase.getSku(), purchase.getPurchaseToken(), new VerifyListener() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            verifyPurchases.remove(purchase.getPurchaseToken());
                            Log.d(TAG, "PAYMENT APPLIED");
                            // Consumption happens only after the server approves the purchase.
                            billingManager.consumeAsync(purchase.getPurchaseToken());
                            Map<String, Object> metaMap = new HashMap<>();
                            metaMap.put("type", PurchaseType.purchase.ordinal());
                            metaMap.put("data", JsonUtils.jsonToMap(result));
                            listener.onPurchase(metaMap);
                        }

                        @Override
                        public void onFail() {
                            verifyPurchases.remove(purchase.getPurchaseToken());
                            Map<String, Object> metaMap = new HashMap<>();
                            metaMap.put("type", PurchaseType.verify_fail.ordinal());
                            listener.onPurchase(metaMap);
                        }

                        @Override
                        public void onFail(String msg) {
                            verifyPurchases.remove(purchase.getPurchaseToken());
                            Map<String, Object> metaMap = new HashMap<>();
                            metaMap.put("type", PurchaseType.verify_fail.ordinal());
                            if (msg != null && !msg.isEmpty())
                                metaMap.put("message", msg);
                            listener.onPurchase(metaMap);
                        }
                    });
                }

                // Checked after the loop. If nothing is pending, the listener still gets an empty
                // map; for example, this happens when every purchase was skipped or the list was
                // empty.
                if (verifyPurchases.size() <= 0) {
                    listener.onPurchase(new HashMap<String, Object>());
                }
            }

            @Override
            public void onConsumeFinished(String token, int result) {
                Log.d(TAG, "CONSUMED:" + token);
            }
        });
    }

    /**
     * Re-queries purchases, but only when the client last reported OK.
     */
    public void resume() {
        if (billingManager != null) {
            if (billingManager.getBillingClientResponseCode() == BillingClient.BillingResponse.OK) {
                billingManager.queryPurchases();
            }
        }
    }

    public void destroy() {
        if (billingManager != null)
            billingManager.destroy();
    }

    /**
     * Stores name even when it then refuses. It returns false without querying when billing isn't
     * ready or the list is null; otherwise the listener gets the answer later.
     */
    public boolean fetchProducts(SkuDetailsResponseListener listener, List<String> productList, String name) {
        this.name = name;
        if (!managerReady || productList == null)
            return false;

        Log.d(TAG, productList.toString());
        billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, productList, listener);
        return true;
    }

    /**
     * True only means the purchase flow was started. The outcome arrives through
     * onPurchasesUpdated.
     */
    public boolean purchase(String id) {
        if (!managerReady)
            return false;

        billingManager.initiatePurchaseFlow(id, BillingClient.SkuType.INAPP);

        return true;
    }

    /**
     * Any exception while building or queuing the call, a network failure, or a missing or
     * unreadable body leads to onFail(). An error status whose JSON has a "msg" field leads to
     * onFail(msg).
     */
    public void verify(String sku, String token, final VerifyListener listener) {
        try {
            Call<JSONObject> call = API.service.purchase("android", deviceId, token, sku, name, token);
            call.enqueue(new Callback<JSONObject>() {
                @Override
                public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                    // An error status carries its JSON in the error body. A missing or unreadable
                    // body counts as failure without a message, even when the status is successful.
                    JSONObject result = response.body();
                    if (result == null && response.errorBody() != null) {
                        try {
                            result = new JSONObject(response.errorBody().string());
                        } catch (Exception e) {
                        }
                    }
                    if (result == null) {
                        listener.onFail();
                        return;
                    }

                    // A body is present at this point, so a successful status means the server
                    // accepted the purchase.
                    if (response.isSuccessful()) {
                        listener.onSuccess(result);
                        return;
                    }else{
                        try {
                            listener.onFail(result.getString("msg"));
                        }catch (JSONException jex){
                            jex.printStackTrace();
                            listener.onFail();
                        }
                        return;
                    }
                }

                @Override
                public void onFailure(Call<JSONObject> call, Throwable t) {
                    listener.onFail();
                }
            });
        } catch (Exception e) {
            listener.onFail();
        }
    }

    /**
     * Outcomes of verify: onSuccess receives the server's JSON, onFail(msg) receives the server's
     * message, and onFail() covers every other failure.
     */
    private interface VerifyListener {
        public void onSuccess(JSONObject result);

        public void onFail();

        public void onFail(String msg);
    }
}
