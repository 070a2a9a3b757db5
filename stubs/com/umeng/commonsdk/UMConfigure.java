// Stand-in for Umeng's common SDK configuration, whose served build fails the JVM's bytecode
// verifier: it keeps what it is given and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    private static String appKey;
    private static String channel;
    private static boolean logEnabled;

    public static synchronized void preInit(Context context, String key, String channelName) {
        appKey = key;
        channel = channelName;
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static synchronized String getAppKey() {
        return appKey;
    }
}
