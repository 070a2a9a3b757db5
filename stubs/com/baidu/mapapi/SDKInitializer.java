// Stand-in for Baidu's map SDK initialiser, which no registry serves: it keeps the user's privacy
// consent and initialises only after consent was given, as the real SDK requires.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static boolean agreePrivacy;
    private static boolean initialized;

    public static synchronized void setAgreePrivacy(Context context, boolean agree) {
        agreePrivacy = agree;
    }

    public static synchronized void initialize(Context context) {
        if (!agreePrivacy) {
            throw new IllegalStateException("setAgreePrivacy(context, true) must come before initialize");
        }
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
