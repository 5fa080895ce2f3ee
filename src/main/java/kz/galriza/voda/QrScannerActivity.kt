package kz.galriza.voda

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows the back camera's preview and decodes its NV21 frames with zxing on a worker thread, one
 * frame at a time. The first QR code found ends the activity with RESULT_OK and "voda_qr_content";
 * a missing or unusable camera ends it with "voda_qr_error".
 */
@Suppress("DEPRECATION")
class QrScannerActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private lateinit var preview: SurfaceView
    private val decodeExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val decoding = AtomicBoolean(false)
    private val reader = QRCodeReader()
    private var camera: Camera? = null
    private var frameWidth = 0
    private var frameHeight = 0
    private var surfaceReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preview = SurfaceView(this)
        preview.holder.addCallback(this)
        setContentView(preview)
    }

    override fun onResume() {
        super.onResume()
        val info = Camera.CameraInfo()
        val backCamera = (0 until Camera.getNumberOfCameras()).firstOrNull { id ->
            Camera.getCameraInfo(id, info)
            info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
        } ?: return finishWithError("На устройстве не найдена камера")
        try {
            val opened = Camera.open(backCamera)
            camera = opened
            val parameters = opened.parameters
            if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in parameters.supportedFocusModes.orEmpty()) {
                parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                opened.parameters = parameters
            }
            frameWidth = parameters.previewSize.width
            frameHeight = parameters.previewSize.height
            // The activity is locked to portrait, so the sensor's own orientation is the rotation.
            opened.setDisplayOrientation(info.orientation)
            opened.setPreviewCallback(this)
        } catch (error: RuntimeException) {
            return finishWithError("Не удалось открыть камеру")
        }
        startPreview()
    }

    override fun onPause() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        super.onPause()
    }

    override fun onDestroy() {
        decodeExecutor.shutdownNow()
        super.onDestroy()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
    }

    /**
     * Frames that arrive while the previous one is still being decoded are dropped.
     */
    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        if (isFinishing || !decoding.compareAndSet(false, true)) return
        val width = frameWidth
        val height = frameHeight
        decodeExecutor.execute {
            val content = decode(data, width, height)
            decoding.set(false)
            if (content != null) runOnUiThread {
                if (!isFinishing) {
                    setResult(RESULT_OK, Intent().putExtra("voda_qr_content", content))
                    finish()
                }
            }
        }
    }

    private fun startPreview() {
        val camera = camera ?: return
        if (!surfaceReady) return
        try {
            camera.setPreviewDisplay(preview.holder)
            camera.startPreview()
        } catch (error: Exception) {
            finishWithError("Не удалось открыть камеру")
        }
    }

    private fun decode(data: ByteArray, width: Int, height: Int): String? = try {
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        reader.decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (error: ReaderException) {
        null
    } catch (error: IllegalArgumentException) {
        // A frame shorter than the preview size says.
        null
    } finally {
        reader.reset()
    }

    private fun finishWithError(message: String) {
        setResult(RESULT_CANCELED, Intent().putExtra("voda_qr_error", message))
        finish()
    }
}
