// Stand-in for the Flutter engine's BinaryMessenger. No engine or Dart VM runs here, so this
// messenger plays the missing Dart side: native code registers its channel handlers on it, and a
// caller (the start, the tests) sends method calls, listens on event channels, creates registered
// platform views and reads what native code invoked on Dart. Values pass as Java objects.
package io.flutter.plugin.common;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, List<MethodCall>> invokedOnDart = new ConcurrentHashMap<>();
    private final PlatformViewRegistry platformViewRegistry;

    public BinaryMessenger(PlatformViewRegistry platformViewRegistry) {
        this.platformViewRegistry = platformViewRegistry;
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        setHandler(methodHandlers, channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        setHandler(streamHandlers, channel, handler);
    }

    /** A null handler unregisters the channel's handler. */
    private static <T> void setHandler(Map<String, T> handlers, String channel, T handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void invokeOnDart(String channel, MethodCall call) {
        invokedOnDart(channel).add(call);
    }

    /** Dart's side: calls a method on a channel; a channel without a handler is not implemented. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Dart's side: listens on an event channel; the returned list fills as events arrive. */
    public List<Object> listen(String channel, Object arguments) {
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        streamHandlers.get(channel).onListen(arguments, events::add);
        return events;
    }

    /** Dart's side: what native code has invoked on Dart through a channel, in order. */
    public List<MethodCall> invokedOnDart(String channel) {
        return invokedOnDart.computeIfAbsent(channel, c -> Collections.synchronizedList(new ArrayList<>()));
    }

    /** Dart's side: everything native code has invoked on Dart, by channel. */
    public Map<String, List<MethodCall>> invokedOnDart() {
        return invokedOnDart;
    }

    /** Dart's side: creates a platform view of a registered type with its creation arguments. */
    public PlatformView createPlatformView(String viewType, Object creationArguments) {
        return platformViewRegistry.create(viewType, creationArguments);
    }

    /** What a method call was answered with; pending until the handler replies. */
    public static class Reply implements MethodChannel.Result {
        private volatile boolean replied;
        private volatile boolean notImplemented;
        private volatile Object value;

        @Override
        public void success(Object result) {
            value = result;
            replied = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            replied = true;
        }

        public boolean isReplied() {
            return replied;
        }

        public boolean isNotImplemented() {
            return notImplemented;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public String toString() {
            return !replied ? "(no reply yet)" : notImplemented ? "(not implemented)" : String.valueOf(value);
        }
    }
}
