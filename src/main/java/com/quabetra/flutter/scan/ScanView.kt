/*
 * Shows a CameraX back-camera preview and feeds frames to a ScanAnalyzer limited to a scan area.
 * Decoded text goes to the CaptureListener and camera binding errors go to the
 * ScanExceptionListener. Construction adds the preview, sets up beep and vibration, builds the
 * analyzer and starts the camera. Whether the camera is started is tracked only by
 * mCameraProviderFuture: startCamera does nothing while it is set and stopCamera clears it, which
 * makes resume and pause repeatable. dispose stops the camera and shuts down the analysis
 * executor.
 */
package com.quabetra.flutter.scan

import android.content.Context
import android.graphics.Rect
import android.util.Size
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.quabetra.flutter.scan.analyzer.ScanAnalyzer
import com.quabetra.flutter.scan.utils.BeepManager
import com.quabetra.flutter.scan.utils.MLKitTrickery
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executors

class ScanView(
    context: Context,
    private val args: Map<String, Any>,
    private val mLifecycleOwner: LifecycleOwner,
) : FrameLayout(context), ScanAnalyzer.OnScanListener {
    private val mBeepManager = BeepManager(context)

    init {
        // Kotlin runs initializers top to bottom, so this call happens before the preview view and
        // the other fields below are created.
        MLKitTrickery.init()
    }

    private val mPreviewView: PreviewView = PreviewView(context).also {
        // COMPATIBLE mode renders the preview through a TextureView.
        it.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    }
    private var mCameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    private var mCamera: Camera? = null
    /**
     * One thread, so the analyzer sees one frame at a time; it is shut down in dispose.
     */
    private val mAnalysisExecutor = Executors.newSingleThreadExecutor()
    private lateinit var mAnalyzer: ScanAnalyzer

    private var captureListener: CaptureListener? = null

    private var scanExceptionListener: ScanExceptionListener? = null

    /**
     * Runs after every property above is set, since addView and startCamera use the preview view
     * and the executor.
     */
    init {
        addView(mPreviewView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        initBeepManager()
        initAnalyser()
        startCamera()
    }

    fun setCaptureListener(listener: CaptureListener) {
        captureListener = listener
    }

    fun setScanExceptionListener(listener: ScanExceptionListener) {
        scanExceptionListener = listener
    }

    fun resume() {
        startCamera()
    }

    fun pause() {
        stopCamera()
    }

    fun openTorch() {
        mCamera?.cameraControl?.enableTorch(true)
    }

    fun closeTorch() {
        mCamera?.cameraControl?.enableTorch(false)
    }

    fun dispose() {
        stopCamera()
        mAnalysisExecutor.shutdown()
    }

    private fun initBeepManager() {
        with(mBeepManager) {
            setPlayBeep(true)
            setVibrate(true)
        }
    }

    private fun initAnalyser() {
        // scanArea must be a list of at least four Ints read as left, top, right, bottom in screen
        // pixels; a bad cast throws during construction.
        val scanArea = args["scanArea"] as List<*>
        val rect = Rect(
            scanArea[0] as Int,
            scanArea[1] as Int,
            scanArea[2] as Int,
            scanArea[3] as Int)

        val size = getSize()
        val screenWidth = context.resources.displayMetrics.widthPixels
        val screenHeight = context.resources.displayMetrics.heightPixels
        // Scales the area from screen pixels to the analysis size. For example, a 1080x2400 screen
        // gives 1080x1920, so the ratios are 1.0 and 0.8 and a top of 600 becomes 480.
        val ratioWidth = size.width / screenWidth.toDouble()
        val ratioHeight = size.height / screenHeight.toDouble()
        val scanRect = Rect(
            (rect.left * ratioWidth).toInt(),
            (rect.top * ratioHeight).toInt(),
            (rect.right * ratioWidth).toInt(),
            (rect.bottom * ratioHeight).toInt(),
        )

        val analyser = ScanAnalyzer(scanRect)
        analyser.setOnScanListener(this)
        mAnalyzer = analyser
    }

    private fun startCamera() {
        if (null != mCameraProviderFuture) {
            return
        }

        mCameraProviderFuture = ProcessCameraProvider.getInstance(context).also { f ->
            f.addListener({
                // A pause or dispose since this start cleared or replaced the future: bind nothing.
                if (f !== mCameraProviderFuture) return@addListener
                try {
                    // get rethrows a failed provider load, which the catch below reports.
                    val provider = f.get()

                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(mPreviewView.surfaceProvider)

                    val cameraSelector = CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build()

                    // Asks for the same size used to scale the scan area, and drops frames while
                    // the analyzer is busy rather than queueing them.
                    val imageAnalyzer = ImageAnalysis.Builder()
                        .setTargetResolution(getSize())
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                    imageAnalyzer.setAnalyzer(mAnalysisExecutor, mAnalyzer)

                    // Clears whatever is bound on the process-wide provider before binding preview
                    // and analysis together.
                    provider.unbindAll()

                    mCamera = provider.bindToLifecycle(
                        mLifecycleOwner,
                        cameraSelector,
                        imageAnalyzer,
                        preview
                    )
                } catch (e: Exception) {
                    // The listener gets the exception text and its full stack trace. Nothing stays
                    // bound, but the future remains set, so resume does nothing until pause clears
                    // it.
                    scanExceptionListener?.onScanEventException(e.toString(), e.stackTraceToString())
                }
            }, ContextCompat.getMainExecutor(context))
        }
    }

    private fun stopCamera() {
        mCameraProviderFuture?.also {
            // A provider still loading has bound nothing, and a failed one has nothing to unbind.
            // Clearing the future stops its queued listener and lets the next startCamera bind again.
            if (it.isDone) {
                runCatching { it.get() }.getOrNull()?.unbindAll()
            }
            mCameraProviderFuture = null
        }
    }

    /**
     * Examples: portrait 1200x1600 has a ratio of 0.75, over 0.7, so it gives 1080x1440. Portrait
     * 720x1280 has 0.5625, so it gives 720x1280. Landscape mirrors this with height as the short
     * side.
     */
    private fun getSize(): Size {
        val displayMetrics = context.resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // 短边最大取1080，长边按屏幕比例取4:3或16:9
        return if (width < height) {
            val realWidth = 1080.coerceAtMost(width)
            val realHeight: Int = if (width.toFloat() / height > 0.7) {
                (realWidth / 3.0f * 4.0f).toInt() //取4:3
            } else {
                (realWidth / 9.0f * 16.0f).toInt() //取16:9
            }
            Size(realWidth, realHeight)
        } else {
            val realHeight = 1080.coerceAtMost(height)
            val realWidth: Int = if (height.toFloat() / width > 0.7) {
                (realHeight / 3.0f * 4.0f).toInt() //取4:3
            } else {
                (realHeight / 9.0f * 16.0).toInt() //取16:9
            }
            Size(realWidth, realHeight)
        }
    }

    override fun onSuccess(text: String) {
        captureListener?.onCapture(text)
    }

    /**
     * A failed scan is reported to the listener as empty text, through the same onCapture call as
     * a success.
     */
    override fun onFail() {
        captureListener?.onCapture("")
    }

    fun interface CaptureListener {
        fun onCapture(text: String)
    }

    fun interface ScanExceptionListener {
        fun onScanEventException(error: String, errorMessage: String)
    }
}
