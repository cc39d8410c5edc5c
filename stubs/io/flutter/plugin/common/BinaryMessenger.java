/*
 * Stand-in for Flutter's BinaryMessenger (the Flutter engine can't be had here). It carries
 * decoded method calls in memory between the platform side and the Dart side of a channel.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sets the platform handler that answers the calls sent on the channel; null clears it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Hands a call from the platform to the Dart side's listener of the channel. */
    void send(String channel, MethodCall call);
}
