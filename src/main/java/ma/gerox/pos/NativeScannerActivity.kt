package ma.gerox.pos

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * Full-screen camera scanner. Codes and the closing go to MainActivity through
 * NativeScannerEvents.
 */
class NativeScannerActivity : AppCompatActivity() {

    private var overlay: NativeScannerOverlay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val continuous = intent.getBooleanExtra("continuous", false)
        val root = FrameLayout(this)
        setContentView(root)
        val metrics = resources.displayMetrics
        overlay = NativeScannerOverlay(
            this,
            root,
            0,
            0,
            metrics.widthPixels,
            metrics.heightPixels,
            continuous,
            { code -> NativeScannerEvents.emitCode(code) },
            // A single scan, or a camera that cannot be opened, closes the scanner.
            { finish() },
        ).also { it.start() }
    }

    override fun onDestroy() {
        overlay?.stop()
        overlay = null
        // Back and finish() both end here. A configuration change does not close the scanner.
        if (isFinishing) NativeScannerEvents.emitClosed()
        super.onDestroy()
    }
}
