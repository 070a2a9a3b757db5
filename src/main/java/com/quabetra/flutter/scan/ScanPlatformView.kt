/*
 * Hosts one ScanView per Flutter platform view and talks to Dart over a per-view channel; for
 * example, viewId 3 uses "fe_flutter_scan/scan/method_3". Dart sends resume, pause and
 * toggleTorchMode. Native sends onCaptured with the text or onEventException with an error map,
 * and pauses scanning after each, so Dart must call resume to scan again.
 */
package com.quabetra.flutter.scan

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class ScanPlatformView(
    messenger: BinaryMessenger,
    lifecycleOwner: LifecycleOwner,
    context: Context,
    viewId: Int,
    args: Map<String, Any>,
) : PlatformView, MethodChannel.MethodCallHandler, ScanView.CaptureListener, ScanView.ScanExceptionListener {
    private val mChannel: MethodChannel
    private val mView: ScanView
    /**
     * Records what the last toggle asked for, starting from off; it is not read back from the
     * camera.
     */
    private var mTorchMode = false

    init {
        mChannel = MethodChannel(messenger, "fe_flutter_scan/scan/method_$viewId")
        mChannel.setMethodCallHandler(this)

        mView = ScanView(context, args, lifecycleOwner)
        mView.setCaptureListener(this)
        mView.setScanExceptionListener(this)
    }

    override fun getView(): View = mView

    override fun dispose() {
        // Detaching the handler first keeps Dart calls from reaching a view whose camera and
        // executor are being torn down.
        mChannel.setMethodCallHandler(null)
        mView.dispose()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "resume" -> {
                resume()
            }

            "pause" -> {
                pause()
            }

            "toggleTorchMode" -> {
                toggleTorchMode()
            }

            else -> {
                // Returns here so the call isn't also answered with success below.
                result.notImplemented()
                return
            }
        }
        result.success(null)
    }

    override fun onCapture(text: String) {
        mChannel.invokeMethod("onCaptured", text)
        pause()
    }

    override fun onScanEventException(error: String, errorMessage: String) {
        mChannel.invokeMethod("onEventException", hashMapOf("error" to error, "errorMessage" to errorMessage))
        pause()
    }

    private fun resume() {
        mView.resume()
    }

    private fun pause() {
        mView.pause()
    }

    private fun toggleTorchMode() {
        if (mTorchMode) {
            mView.closeTorch()
        } else {
            mView.openTorch()
        }
        mTorchMode = !mTorchMode
    }
}
