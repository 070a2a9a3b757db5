/*
 * Registers the "fe/scan_view" platform view factory once an activity is available. Engine
 * attachment only stores the binding. The first activity attachment builds the factory with that
 * activity as lifecycle owner, and later attachments only swap the owner. Engine detachment drops
 * both references.
 */
package com.quabetra.flutter.scan

import androidx.lifecycle.LifecycleOwner
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class FeFlutterScanPlugin: FlutterPlugin, ActivityAware {

  private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null

  private var viewFactory: ScanPlatformViewFactory? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
      this.flutterPluginBinding = flutterPluginBinding
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
      this.flutterPluginBinding = null
      this.viewFactory = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) { setup(binding) }

  /**
   * Nothing is released; the factory keeps the old activity as lifecycle owner until a reattach
   * replaces it.
   */
  override fun onDetachedFromActivityForConfigChanges() { }

  /**
   * Reattaching hands the new activity to the factory registered first, since the registry
   * refuses a second factory for the same view type.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { setup(binding) }

  override fun onDetachedFromActivity() { }

  private fun setup(binding: ActivityPluginBinding) {
      viewFactory?.let {
          // Views created after this bind to the new owner; views already made keep the owner they
          // were built with. The cast throws if the activity isn't a LifecycleOwner.
          it.lifecycleOwner = binding.activity as LifecycleOwner
          return
      }
      flutterPluginBinding?.let {
          val viewFactory = ScanPlatformViewFactory(
              it.binaryMessenger,
              binding.activity as LifecycleOwner,
              it.applicationContext
          )
          this.viewFactory = viewFactory
          it.platformViewRegistry.registerViewFactory("fe/scan_view", viewFactory)
      }
  }
}
