/*
 * Tests MainActivity's camera scanner under Robolectric, in both its embedded and full-screen
 * forms. Each test starts a scanner through the activity and finds the one SurfaceView preview
 * with its NativeScannerOverlay. scanner() must run before feed(), because the overlay only holds
 * a camera once its surfaceCreated has been called. feed() then builds a preview frame in the
 * camera's byte layout and waits for the overlay's decoder to finish. events() turns each script
 * the WebView evaluated while the main looper ran into "event code" strings that the tests
 * compare.
 */
package ma.gerox.pos

import android.Manifest
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** The camera scanner, embedded and full screen, as the page starts it through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    private lateinit var activity: MainActivity
    private lateinit var root: ViewGroup
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // WorkManager is swapped in before the activity is built, because Robolectric does not run
        // its start-up initializer.
        useTestWorkManager(app)
        // The permission is granted before the activity exists, so starting a scanner finds it
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Scanner previews are added to this first child of the content view, next to the WebView
        // at index 0, so the tests check this group for their presence.
        root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        webView = root.getChildAt(0) as WebView
    }

    /**
     * This is a snapshot list, so a view removed later is not in a list taken afterwards.
     */
    private val ViewGroup.views get() = (0 until childCount).map { getChildAt(it) }

    /**
     * Reads a private field by reflection. It throws if the field is renamed, and because the cast
     * is unchecked, a wrong type only fails where the value is used.
     */
    private fun <T> Any.field(name: String): T =
        @Suppress("UNCHECKED_CAST") (javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T)

    /** The preview in [parent], its overlay (the preview's surface callback) and its camera. */
    private fun scanner(parent: ViewGroup): Triple<SurfaceView, NativeScannerOverlay, Camera> {
        // single() fails the test if the parent holds no SurfaceView or more than one.
        val view = parent.views.filterIsInstance<SurfaceView>().single()
        // The overlay is found as the only callback registered on the preview's holder.
        val overlay = shadowOf(view).fakeSurfaceHolder.callbacks.single() as NativeScannerOverlay
        // Called directly so the overlay opens its camera and starts previewing. The camera field
        // is read only after this call.
        overlay.surfaceCreated(view.holder)
        val camera = overlay.field<Camera>("camera")
        assertTrue(shadowOf(camera).isPreviewing)
        return Triple(view, overlay, camera)
    }

    /** Feeds a preview frame (blank, or a QR code of [text]), waits for its decoding, returns the page events. */
    private fun feed(overlay: NativeScannerOverlay, camera: Camera, text: String?): List<String> {
        val size = camera.parameters.previewSize
        // Sized at one byte per pixel plus half as much again; a 640x480 preview gives 460800
        // bytes. Every byte is -1, which draws a blank frame.
        val data = ByteArray(size.width * size.height * 3 / 2) { -1 }
        text?.let {
            val code = QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300)
            // Dark modules of the 300x300 code are written as 0 into the first width*height bytes,
            // at index y*width+x, from the top-left corner. This assumes a preview at least 300
            // pixels in each direction.
            for (y in 0 until code.height) for (x in 0 until code.width) if (code[x, y]) data[y * size.width + x] = 0
        }
        shadowOf(camera).invokePreviewCallback(data)
        // Waiting on an empty task means decoding work queued before it has run, provided the
        // decoder runs its tasks in order.
        overlay.field<ExecutorService>("decoder").submit {}.get(10, TimeUnit.SECONDS)
        return events()
    }

    /** Runs the main looper and gives each script the page got as "event code". */
    private fun events(): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val out = mutableListOf<String>()
        // Starts from the script already shown, so scripts from earlier steps are not counted
        // again.
        var last = shadowOf(webView).lastEvaluatedJavascript
        while (!looper.isIdle) {
            looper.runOneTask()
            val js = shadowOf(webView).lastEvaluatedJavascript
            // The comparison is by reference, so a task that evaluated nothing new adds nothing.
            if (js === last) continue
            last = js
            // A script such as dispatchEvent(new CustomEvent('name',{detail:{"code":"A-1"}}));
            // gives the name and the detail JSON. The !! fails the test on any script without a
            // detail.
            val (name, detail) = Regex("'(.+?)',\\{detail:(.*)\\}\\)\\);$").find(js)!!.destructured
            // optString gives "" when there is no code, and trim then drops the trailing space,
            // leaving just the event name.
            out += "$name ${JSONObject(detail).optString("code")}".trim()
        }
        return out
    }

    @Test
    fun embeddedScannerSendsTheFirstCodeToThePageAndCloses() {
        // Margins and size are the given position and size times the last-but-one factor: 10*2=20,
        // 20.5*2=41, 100*2=200 and 50*2=100.
        activity.startEmbeddedCameraScanner(10.0, 20.5, 100.0, 50.0, 2.0, false)
        val (view, overlay, camera) = scanner(root)
        val bounds = view.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(20, 41, 200, 100), listOf(bounds.leftMargin, bounds.topMargin, bounds.width, bounds.height))

        // A blank frame decodes to nothing and reaches the page as nothing.
        assertEquals(emptyList<String>(), feed(overlay, camera, null))
        // The first code found is sent, quotes included, and is followed at once by a close
        // request to the page.
        assertEquals(listOf("gerox:camera-scan TICKET-0042 \"7\"", "gerox:camera-close-request"),
            feed(overlay, camera, "TICKET-0042 \"7\""))
        assertFalse(view in root.views)
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun continuousScannerSkipsRepeatsUntilThePauseAndBackStopsIt() {
        // The final true keeps the scanner open after a code, unlike the first test.
        activity.startEmbeddedCameraScanner(0.0, 0.0, 300.0, 200.0, 1.0, true)
        val (view, overlay, camera) = scanner(root)
        activity.updateEmbeddedCameraScanner(5.0, 6.0, 70.0, 80.0, 1.5)
        val bounds = view.layoutParams as FrameLayout.LayoutParams
        // The update rescales by 1.5, and the half is rounded up: 5*1.5=7.5 gives 8, 6*1.5 gives
        // 9, 70*1.5 gives 105 and 80*1.5 gives 120.
        assertEquals(listOf(8, 9, 105, 120), listOf(bounds.leftMargin, bounds.topMargin, bounds.width, bounds.height))

        assertEquals(listOf("gerox:camera-scan A-1"), feed(overlay, camera, "A-1"))
        // The same code read again at once is suppressed.
        assertEquals(emptyList<String>(), feed(overlay, camera, "A-1"))
        // Advances the main looper clock 1.6 seconds, past the pause, so the same code is sent
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(listOf("gerox:camera-scan A-1"), feed(overlay, camera, "A-1"))
        // A different code is sent at once, with no pause.
        assertEquals(listOf("gerox:camera-scan B-2"), feed(overlay, camera, "B-2"))

        // Back closes only the embedded scanner; the activity itself is not finishing.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(listOf("gerox:camera-close-request"), events())
        assertFalse(view in root.views)
        assertTrue(shadowOf(camera).isReleased)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun fullScreenScannerSendsItsCodeAndItsClosingToThePage() {
        activity.launchNativeCameraScanner(false)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(NativeScannerActivity::class.java.name, intent.component!!.className)
        // The activity is built by hand from the intent that MainActivity started.
        val controller = Robolectric.buildActivity(NativeScannerActivity::class.java, intent).setup()
        val scannerRoot = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val (_, overlay, camera) = scanner(scannerRoot)

        assertEquals(listOf("gerox:camera-scan 6111234567890"), feed(overlay, camera, "6111234567890"))
        // A single code finishes the full-screen activity.
        assertTrue(controller.get().isFinishing)
        controller.destroy()
        // The page only hears that the scanner closed once that activity is destroyed.
        assertEquals(listOf("gerox:camera-closed"), events())
        assertTrue(shadowOf(camera).isReleased)
    }
}
