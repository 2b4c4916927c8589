/*
 * Hosts the Flutter UI. onCreate initializes API, IAB, Fabric reporting and AudioHelper, registers
 * the generated plugins, then creates an ImagePicker and wires it into a FlutterMethodChannel.
 * Lifecycle callbacks fan out to AudioHelper, IAB and the channel, while saved state, permission
 * results and activity results go to the picker and the channel. Purchases reported by IAB are
 * pushed to Dart as "purchase_event".
 */
package com.miriza.nine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.miriza.nine.api.API;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import io.fabric.sdk.android.Fabric;
import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Map;

public class MainActivity extends FlutterActivity
{
    static final String TAG = "MainActivity";
    private FlutterMethodChannel methodChannel;
    private ImagePicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        API.init();
        IAB.getInstance().init(this);

        Fabric.with(this, new Answers(), new Crashlytics());
        AudioHelper.getInstance().preLoad(this);

        GeneratedPluginRegistrant.registerWith(this);

        picker = new ImagePicker(this);
        // Restored before the channel registration, so a camera file left pending by a previous
        // instance is known when its result arrives.
        picker.restoreSavedInstanceState(savedInstanceState);
        methodChannel = FlutterMethodChannel.registerWith(this, picker);
        IAB.getInstance().setup(this, new IAB.PurchaseListener()
        {
            @Override
            public void onPurchase(Map<String, Object> purchase) {
                // A new MethodChannel wrapper is created for each purchase on the same channel
                // name that Dart listens on.
                MethodChannel channel = new MethodChannel(getFlutterView(), "com.miriza.nine/native/method");
                channel.invokeMethod("purchase_event", purchase);
            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (methodChannel != null) {
            methodChannel.onStop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AudioHelper.getInstance().pauseAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IAB.getInstance().resume();
        AudioHelper.getInstance().resumeAll();
        if (methodChannel != null) {
            methodChannel.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        IAB.getInstance().destroy();

        AudioHelper.getInstance().stopAll();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (picker != null) {
            picker.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the picker resume an album or camera open that was waiting for this permission.
        if (picker != null) {
            picker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to both the picker and the channel, and the picker ignores
        // request codes it did not issue.
        if (picker != null) {
            picker.onActivityResult(requestCode, resultCode, data);
        }

        if (methodChannel != null) {
            methodChannel.onActivityResult(requestCode, resultCode, data);
        }
    }
}
