// Stand-in for ML Kit's barcode scanning, whose detector is native code built for Android devices
// and cannot load in the JVM that Robolectric runs on. Decoding is handed to ZXing; the answer
// comes through the real Task classes of play-services-tasks.
package com.google.mlkit.vision.barcode;

import com.google.mlkit.common.sdkinternal.MlKitContext;

public class BarcodeScanning {

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        MlKitContext.getInstance();
        return new BarcodeScanner();
    }
}
