// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter.*), which is not served and
// whose engine can't run here. With no engine and no codec, it carries method calls between the
// Dart side and the channels by the channel's name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Hands the call to the handler set for the channel's name; reply may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Sets, or with null clears, the handler for the channel's name. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
