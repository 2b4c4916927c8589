/*
 * Runs the purchase methods against BillingClient's static CATALOGUE and HELD lists and a
 * MockWebServer, whose URL is handed over through API.BASE_URL_PROPERTY. On resume, each held
 * purchase is checked by a POST to the server. A good answer is sent as a type 2 event, with its
 * JSON converted to maps and lists, and the purchase is consumed. A failed check sends type 1 and
 * leaves the purchase held.
 */
package com.miriza.nine;

import static android.os.Looper.getMainLooper;
import static com.miriza.nine.Dart.map;
import static com.miriza.nine.Dart.product;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.miriza.nine.api.API;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final MockWebServer server = new MockWebServer();
    private Dart dart;

    @Before
    public void launch() throws Exception {
        // The store lists are static, so each test empties them before launching.
        BillingClient.CATALOGUE.clear();
        BillingClient.HELD.clear();
        server.start();
        // Set before the activity is launched, so the app sees this server's address.
        System.setProperty(API.BASE_URL_PROPERTY, server.url("/").toString());
        dart = new Dart();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Test code alone makes the store hold a paid purchase. */
    private static void holdPurchase(String sku, String token) throws Exception {
        // The second argument of the Purchase constructor is the signature, empty here.
        BillingClient.HELD.add(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}", ""));
    }

    @Test
    public void productsAnswerTheStoresListHighestPriceFirst() throws Exception {
        BillingClient.CATALOGUE.add(product("gems_10", 990000, "10 Gems (Nine)"));
        BillingClient.CATALOGUE.add(product("gems_100", 4990000, "100 Gems (Nine)"));
        BillingClient.CATALOGUE.add(product("coins", 1990000, "Coins"));

        // Only the asked skus come back, highest price first. The bracketed suffix is cut from
        // each title, so "100 Gems (Nine)" becomes "100 Gems". The price 4990000 micros becomes
        // 4.99.
        Object answer = dart.call("purchase_products", map("sku", Arrays.asList("gems_10", "gems_100"), "name", "player"));
        assertEquals(Arrays.asList(
                map("id", "gems_100", "price", 4.99, "price_str", "$4.99", "title", "100 Gems", "desc", "Gems"),
                map("id", "gems_10", "price", 0.99, "price_str", "$0.99", "title", "10 Gems", "desc", "Gems")), answer);

        // Without a sku list, purchase_products answers null.
        assertNull(dart.call("purchase_products", map("name", "player")));
    }

    @Test
    public void purchaseStartsTheFlowAndTheUnpaidStoreSendsAnEmptyEvent() throws Exception {
        assertEquals(true, dart.call("purchase", map("id", "gems_10")));
        // With nothing paid, the flow's update carries no purchases, and the app sends an empty
        // event map.
        assertEquals(map(), dart.nextPurchaseEvent());
        assertEquals(false, dart.call("purchase", map("name", "player")));
        // Nothing was bought, so no check request reaches the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void heldPurchaseIsCheckedOnceThenConsumedAndSent() throws Exception {
        CountDownLatch answerNow = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // The server holds its answer until the latch opens, so the second onResume falls
                // while the first check is still open.
                answerNow.await(10, TimeUnit.SECONDS);
                return new MockResponse().setBody("{\"gems\":100,\"items\":[1,{\"id\":\"x\"}],\"note\":null}");
            }
        });
        // Asking for products first gives the app the player name that it sends with the check.
        dart.call("purchase_products", map("sku", Arrays.asList("gems_100"), "name", "player"));
        holdPurchase("gems_100", "token-1");

        dart.activity.onResume();
        dart.activity.onResume(); // still being checked: skipped
        answerNow.countDown();
        Map<String, Object> event = dart.nextPurchaseEvent();
        assertEquals(2, event.get("type"));
        Map<String, Object> data = map("gems", 100, "items", Arrays.asList(1, map("id", "x")), "note", null);
        // The response JSON arrives as nested maps and lists, and its null stays null.
        assertEquals(data, event.get("data"));

        dart.activity.onResume(); // consumed: skipped
        // After the consume, the app sends an empty purchase event.
        assertEquals(map(), dart.nextPurchaseEvent());
        shadowOf(getMainLooper()).idle();
        // Idling lets the consume answer run, which removes the purchase from HELD.
        assertTrue(BillingClient.HELD.isEmpty());
        // Three resumes led to one check request.
        assertEquals(1, server.getRequestCount());

        RecordedRequest request = server.takeRequest();
        assertEquals("POST /billing_android HTTP/1.1", request.getRequestLine());
        List<String> fields = Arrays.asList(request.getBody().readUtf8().split("&"));
        assertTrue(fields.toString(), fields.containsAll(Arrays.asList(
                "platform=android", "id=token-1", "sku=gems_100", "name=player", "data=token-1")));
    }

    @Test
    public void failedCheckSendsVerifyFailAndKeepsThePurchase() throws Exception {
        // The first check fails with 500 and its msg field is sent back as message. The second
        // answer is not JSON, so its event carries no message.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"msg\":\"bad\"}"));
        server.enqueue(new MockResponse().setBody("not json"));
        holdPurchase("gems_10", "token-2");

        dart.activity.onResume();
        assertEquals(map("type", 1, "message", "bad"), dart.nextPurchaseEvent());
        dart.activity.onResume();
        assertEquals(map("type", 1), dart.nextPurchaseEvent());
        shadowOf(getMainLooper()).idle();
        // Neither failure consumed the purchase, so it is still held.
        assertEquals(1, BillingClient.HELD.size());
    }
}
