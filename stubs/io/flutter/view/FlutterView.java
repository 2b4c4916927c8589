// Stand-in for the Flutter embedding's FlutterView (io.flutter.*), which is not served. There is no
// engine to draw the Dart screens: it is a plain view and the BinaryMessenger that joins the
// native channels with the Dart side by name.
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView extends View implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public FlutterView(Context context) {
        super(context);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (reply == null) {
            reply = new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                }

                @Override
                public void notImplemented() {
                }
            };
        }
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
