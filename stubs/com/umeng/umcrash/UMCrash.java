// Stand-in for Umeng's crash reporting (UMCrash of com.umeng.umsdk:apm). The served class cannot
// load without Umeng's common SDK, whose served build fails the JVM's bytecode verifier, so this
// keeps the configuration it is given and sends nothing.
package com.umeng.umcrash;

import android.os.Bundle;

public class UMCrash {
    private static Bundle config;

    public static synchronized void initConfig(Bundle bundle) {
        config = new Bundle(bundle);
    }

    public static synchronized Bundle getConfig() {
        return config;
    }
}
