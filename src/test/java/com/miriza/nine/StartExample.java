package com.miriza.nine;

import static com.miriza.nine.Dart.list;
import static com.miriza.nine.Dart.map;
import static com.miriza.nine.Dart.product;

import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, does the host's part (the media player, a
 * messaging app, two products in the store) and, as the Dart side, sends a few calls on the
 * channel, printing each answer. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        BillingClient.CATALOGUE.add(product("gems_10", 990000, "10 Gems (Nine)"));
        BillingClient.CATALOGUE.add(product("gems_100", 4990000, "100 Gems (Nine)"));
        Dart dart = new Dart();
        dart.installApp(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.messaging");

        print(dart, "init_native", null);
        String cipher = (String) print(dart, "encrypt", map("key", "0123456789abcdef", "data", "gold=100"));
        print(dart, "decrypt", map("key", "0123456789abcdef", "data", Base64.decode(cipher, Base64.NO_WRAP)));
        print(dart, "audio_play_background", map("key", "music_intro.mp3", "volume", 0.8));
        print(dart, "purchase_products", map("sku", list("gems_10", "gems_100"), "name", "player"));
        print(dart, "analytics_event", list("view", "shop", map()));
    }

    private static Object print(Dart dart, String method, Object arguments) {
        Object answer = dart.call(method, arguments);
        System.out.println(method + " -> " + answer);
        return answer;
    }
}
