// Stand-in for Flutter's PlatformViewRegistry: keeps the factories by view type and creates a view
// with the next view id when the Dart side asks for one.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformViewRegistry {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();
    private int nextViewId;

    public PlatformViewRegistry(Context context) {
        this.context = context;
    }

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    public synchronized PlatformView create(String viewTypeId, Object args) {
        return factories.get(viewTypeId).create(context, nextViewId++, args);
    }
}
