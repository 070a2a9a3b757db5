// Stand-in for the Umeng Flutter plugin's native class, which no registry serves: it keeps the
// context the app hands it.
package com.umeng.umeng_common_sdk;

import android.content.Context;

public class UmengCommonSdkPlugin {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }
}
