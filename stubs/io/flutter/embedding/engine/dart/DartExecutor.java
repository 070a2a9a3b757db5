// Stand-in for Flutter's DartExecutor: no Dart code runs here; it hands out the stand-in messenger
// that plays the Dart side.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger;

    public DartExecutor(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
