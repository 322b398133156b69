package ma.gerox.pos

import android.app.Activity
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors

/**
 * A back-camera preview laid over [parent] at a rectangle in physical pixels. Each preview frame
 * is decoded with ZXing off the main thread, and a decoded text goes to [onCode] on the main
 * thread.
 */
@Suppress("DEPRECATION")
class NativeScannerOverlay(
    activity: Activity,
    private val parent: FrameLayout,
    private var left: Int,
    private var top: Int,
    private var width: Int,
    private var height: Int,
    private val continuous: Boolean,
    private val onCode: (String) -> Unit,
    private val onCloseRequest: () -> Unit,
) : SurfaceHolder.Callback {

    companion object {
        /** In continuous mode the same code counts again only after this pause. */
        private const val REPEAT_PAUSE_MS = 1500L
    }

    private val preview = SurfaceView(activity)
    private val main = Handler(Looper.getMainLooper())
    private val decoder = Executors.newSingleThreadExecutor()
    private val reader = MultiFormatReader()
    private var camera: Camera? = null
    @Volatile private var decoding = false
    @Volatile private var stopped = false
    private var lastCode: String? = null
    private var lastCodeAt = 0L

    fun start() {
        preview.layoutParams = bounds()
        preview.holder.addCallback(this)
        parent.addView(preview)
        // Camera.open() opens the first back-facing camera, or gives null when there is none.
        val cam = try { Camera.open() } catch (_: Exception) { null }
        if (cam == null) {
            stop()
            onCloseRequest()
            return
        }
        camera = cam
        cam.setPreviewCallback { data, _ -> onFrame(data) }
    }

    fun updateBounds(left: Int, top: Int, width: Int, height: Int) {
        this.left = left; this.top = top; this.width = width; this.height = height
        preview.layoutParams = bounds()
    }

    fun stop() {
        if (stopped) return
        stopped = true
        camera?.let { cam ->
            try {
                cam.setPreviewCallback(null)
                cam.stopPreview()
            } catch (_: Exception) {
            }
            cam.release()
        }
        camera = null
        decoder.shutdown()
        parent.removeView(preview)
    }

    private fun bounds() = FrameLayout.LayoutParams(width, height).apply {
        leftMargin = left
        topMargin = top
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            camera?.setPreviewDisplay(holder)
            camera?.startPreview()
        } catch (_: Exception) {
            stop()
            onCloseRequest()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        try { camera?.stopPreview() } catch (_: Exception) {}
    }

    private fun onFrame(data: ByteArray?) {
        val cam = camera ?: return
        // Frames that arrive while one is being decoded are dropped.
        if (data == null || stopped || decoding) return
        val size = cam.parameters.previewSize
        decoding = true
        decoder.execute {
            val text = try {
                val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
            } catch (_: ReaderException) {
                null
            } finally {
                reader.reset()
                decoding = false
            }
            if (text != null) main.post { deliver(text) }
        }
    }

    private fun deliver(code: String) {
        if (stopped) return
        if (!continuous) {
            stop()
            onCode(code)
            onCloseRequest()
            return
        }
        val now = SystemClock.elapsedRealtime()
        val repeated = code == lastCode && now - lastCodeAt < REPEAT_PAUSE_MS
        lastCode = code
        lastCodeAt = now
        if (!repeated) onCode(code)
    }
}
