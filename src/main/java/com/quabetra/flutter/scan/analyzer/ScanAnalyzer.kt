/*
 * Crops each CameraX analysis frame to a fixed rectangle, converts it to a bitmap and passes it to
 * an ML Kit barcode scanner set for all formats. The first barcode's raw value, or a failure, goes
 * to an optional listener. The frame is released when the scan task completes, or at once if
 * conversion fails.
 */
package com.quabetra.flutter.scan.analyzer

import android.graphics.Rect

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.quabetra.flutter.scan.utils.BitmapUtils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 *
 * 扫码图像处理类
 */
class ScanAnalyzer(private val cropRect: Rect) : ImageAnalysis.Analyzer {
    /**
     * Built once in init and reused for every frame.
     */
    private val mScanner: BarcodeScanner

    /**
     * 设置扫码回调监听
     */
    fun setOnScanListener(l: OnScanListener) {
        mScanListener = l
    }

    /**
     * May stay null, in which case results and failures are silently dropped.
     */
    private var mScanListener: OnScanListener? = null

    init {
        //设置要识别的 条形码格式，全部格式需使用setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
        mScanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(
                Barcode.FORMAT_ALL_FORMATS
            ).build()
        )
    }

    override fun analyze(image: ImageProxy) {
        val bitmap = BitmapUtils.imageProxyToBitmap(image, cropRect)
        if (bitmap == null) {
            mScanListener?.onFail()
            // Releases the frame right away so CameraX can deliver the next one.
            image.close()
            return
        }
        // Rotation 0 means the cropped bitmap is scanned as it is, with no rotation.
        val inputImage = InputImage.fromBitmap(bitmap, 0)
        mScanner.process(inputImage)
            .addOnSuccessListener(object : OnSuccessListener<List<Barcode>> {
                override fun onSuccess(barcodes: List<Barcode>) {
                    // An empty list means no barcode was found, and the listener hears nothing for
                    // this frame.
                    if (barcodes.size > 0) {
                        // Only the first detected barcode is reported, and a null raw value
                        // becomes an empty string.
                        val result = barcodes[0].rawValue ?: ""
                        mScanListener?.onSuccess(result)
                    }
                }
            })
            .addOnCompleteListener(object : OnCompleteListener<List<Barcode>> {
                override fun onComplete(task: Task<List<Barcode>>) {
                    // Runs after both success and failure, so the frame is released once detection
                    // has finished.
                    image.close()
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    mScanListener?.onFail()
                    image.close()
                }
            })
    }

    /**
     * 扫码回调
     */
    interface OnScanListener {
        fun onSuccess(text: String)
        fun onFail()
    }
}
