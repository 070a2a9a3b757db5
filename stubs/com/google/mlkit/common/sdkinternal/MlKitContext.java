// Stand-in for ML Kit's context holder (see vision/barcode/BarcodeScanning): a scanner client can
// only be made once ML Kit has been given the application.
package com.google.mlkit.common.sdkinternal;

import android.content.Context;

public class MlKitContext {
    private static MlKitContext instance;

    private final Context applicationContext;

    private MlKitContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized MlKitContext initializeIfNeeded(Context context) {
        if (instance == null) {
            instance = new MlKitContext(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized MlKitContext getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MlKitContext has not been initialized");
        }
        return instance;
    }
}
