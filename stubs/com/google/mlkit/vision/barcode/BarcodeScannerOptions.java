// Stand-in for ML Kit's BarcodeScannerOptions (see BarcodeScanning). All formats is the one
// choice the app makes, and ZXing's reader tries them all.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {

    public static class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}
