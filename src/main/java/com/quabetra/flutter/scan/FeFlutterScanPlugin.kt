package com.quabetra.flutter.scan

import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class FeFlutterScanPlugin: FlutterPlugin, ActivityAware {

  private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
      this.flutterPluginBinding = flutterPluginBinding
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
      this.flutterPluginBinding = null
  }

  /**
   * Registration needs the engine binding from onAttachedToEngine. Without it, setup does nothing.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) { setup(binding) }

  override fun onDetachedFromActivityForConfigChanges() { }

  /**
   * Reattaching registers a factory built on the new activity.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { setup(binding) }

  override fun onDetachedFromActivity() { }

  private fun setup(binding: ActivityPluginBinding) {
      flutterPluginBinding?.let {
          val viewFactory = ScanPlatformViewFactory(
              it.binaryMessenger,
              binding.activity as LifecycleOwner,
              it.applicationContext
          )
          it.platformViewRegistry.registerViewFactory("fe/scan_view", viewFactory)
      }
  }
}
