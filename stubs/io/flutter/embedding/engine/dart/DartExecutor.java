/*
 * Stand-in for Flutter's DartExecutor (the Flutter engine and the Dart VM can't be had here).
 * It is the engine's in-memory messenger: the platform side sets handlers and sends calls to
 * Dart; whoever plays the Dart side sets listeners and calls the platform handlers.
 */
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class DartExecutor implements BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    private final Map<String, Consumer<MethodCall>> listeners = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        Consumer<MethodCall> listener = listeners.get(channel);
        if (listener != null) {
            listener.accept(call);
        }
    }

    /** Dart side: receives the calls that the platform sends on the channel. */
    public void setListener(String channel, Consumer<MethodCall> listener) {
        listeners.put(channel, listener);
    }

    /** Dart side: calls the platform handler of the channel; with none, the call is not implemented. */
    public void call(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
