/*
 * Drives MainActivity under Robolectric as the app's channel peer. It launches the activity and
 * registers a handler on the native channel that queues the arguments of each incoming call. It
 * then invokes app methods on the flutter channel. send drains the main looper so that answers
 * posted there are set before it returns. Answers that come later, such as after an activity
 * result, still land in the same AtomicReference. nextPurchaseEvent hands out the queued events in
 * order.
 */
package com.miriza.nine;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.android.billingclient.api.SkuDetails;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the host and the Dart side: launches MainActivity under Robolectric, sends calls on the
 * app's channel and keeps the purchase events that the app sends back.
 */
final class Dart {
    /**
     * Sentinels that differ from every real answer, including null. Tests compare them with
     * assertSame to tell "not answered yet" and "no handler" apart from a null result.
     */
    static final Object NO_ANSWER = "(no answer)";
    static final Object NOT_IMPLEMENTED = "(not implemented)";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * A blocking queue, so that nextPurchaseEvent can wait for events that arrive after the
     * triggering call has returned.
     */
    final BlockingQueue<Map<String, Object>> purchaseEvents = new LinkedBlockingQueue<>();

    Dart() {
        // Robolectric's media player decodes nothing until it is told what a source holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // setup() takes the activity through create, start and resume before any call is sent.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The handler queues the arguments of every call the app makes on this channel, whatever
        // the method name, and never answers it.
        new MethodChannel(activity.getFlutterView(), "com.miriza.nine/native/method")
                .setMethodCallHandler((call, result) -> purchaseEvents.add(call.arguments()));
    }

    /** Sends the call and answers what has come back once the main looper is idle. */
    AtomicReference<Object> send(String method, Object arguments) {
        AtomicReference<Object> answer = new AtomicReference<>(NO_ANSWER);
        new MethodChannel(activity.getFlutterView(), "com.miriza.nine/flutter/method")
                .invokeMethod(method, arguments, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer.set(result);
                    }

                    @Override
                    public void notImplemented() {
                        answer.set(NOT_IMPLEMENTED);
                    }
                });
        // Idling runs the tasks waiting on the main looper, so answers given on that thread are
        // set before send returns.
        shadowOf(getMainLooper()).idle();
        return answer;
    }

    Object call(String method, Object arguments) {
        // Gives NO_ANSWER when the app answers only after an activity result or a background task;
        // use send for those.
        return send(method, arguments).get();
    }

    /** Host's part: installs an app whose activity answers the intent. */
    void installApp(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.nonLocalizedLabel = packageName;
        // Each install for the same intent adds another resolver, so several installed apps can
        // answer one intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Host's part: a product as the store lists it. */
    static SkuDetails product(String sku, long micros, String title) throws JSONException {
        // The JSON is built by concatenation, so sku and title must not contain quotes. micros /
        // 1e6 gives the display price: 990000 gives "$0.99" and 4990000 gives "$4.99".
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$" + micros / 1e6
                + "\",\"price_amount_micros\":" + micros + ",\"title\":\"" + title + "\",\"description\":\"Gems\"}");
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value, and each key must be a String. An odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static ArrayList<Object> list(Object... items) {
        // Copied into an ArrayList, so the list can be changed, which Arrays.asList alone does not
        // allow.
        return new ArrayList<>(Arrays.asList(items));
    }

    Map<String, Object> nextPurchaseEvent() throws InterruptedException {
        // A null after ten seconds means the app sent no purchase event, and the test fails.
        Map<String, Object> event = purchaseEvents.poll(10, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no purchase_event");
        }
        return event;
    }
}
