package com.quabetra.flutter.scan.utils

import android.content.Context
import com.google.mlkit.common.sdkinternal.MlKitContext

/**
 * ML Kit needs its context before a scanner client is made, which an app normally gets from ML
 * Kit's init provider in the merged manifest; a plugin's host may lack it. init() hands ML Kit the
 * running application, found without a context through ActivityThread.
 */
object MLKitTrickery {
    fun init() {
        val application = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Context
        MlKitContext.initializeIfNeeded(application)
    }
}
