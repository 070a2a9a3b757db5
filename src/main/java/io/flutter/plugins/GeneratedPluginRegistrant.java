package io.flutter.plugins;

import com.ixnobex.printer.PrinterPlugin;
import com.ixnobex.sound_record.SoundRecordPlugin;
import com.quabetra.flutter.scan.FeFlutterScanPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin registrant, which Flutter generates into every app: registers the app's
 * plugins with the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new PrinterPlugin());
        flutterEngine.getPlugins().add(new SoundRecordPlugin());
        flutterEngine.getPlugins().add(new FeFlutterScanPlugin());
    }
}
