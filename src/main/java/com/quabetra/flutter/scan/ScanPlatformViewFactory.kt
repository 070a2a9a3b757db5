/*
 * Builds a ScanPlatformView for each platform-view request, decoding creation params with
 * StandardMessageCodec into a map. It uses the context given at construction, not the one passed
 * to create, and reads lifecycleOwner at creation time.
 */
package com.quabetra.flutter.scan

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ScanPlatformViewFactory(
    private val messenger: BinaryMessenger,
    var lifecycleOwner: LifecycleOwner,
    private val mContext: Context,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        val map: Map<String, Any> = args as Map<String, Any>
        return ScanPlatformView(messenger, lifecycleOwner, mContext, viewId, map)
    }
}
