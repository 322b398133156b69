package ma.gerox.pos

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** OTA web content: a signed bundle staged in the background, active at the next fresh start. */
@RunWith(RobolectricTestRunner::class)
class OtaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val shippedKey = OtaManager.publicKey
    private val bundled by lazy { app.assets.open("index.html").readBytes().decodeToString() }

    @Before
    fun setUp() {
        useTestWorkManager(app)
        OtaManager.publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    }

    @After
    fun tearDown() {
        OtaManager.publicKey = shippedKey
        File(app.noBackupFilesDir, "ota").deleteRecursively()
        OtaManager.boot(app)
    }

    private fun zip(vararg files: Pair<String, String>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> files.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) } }
    }.toByteArray()

    private fun sign(bytes: ByteArray): String = Signature.getInstance("SHA256withECDSA").run {
        initSign(keys.private); update(bytes); Base64.getEncoder().encodeToString(sign())
    }

    private fun UpdateServer.publish(version: Int, bundle: ByteArray, signature: String, minNativeBuild: Int) {
        routes["/web/bundle.zip"] = bundle
        routes["/api/public/updates/web"] = """{"version":$version,"url":"https://updates.example/web/bundle.zip",
            "signature":"$signature","minNativeBuild":$minNativeBuild}""".toByteArray()
    }

    /** A fresh start of MainActivity; waits for the OTA check that it starts on a background thread. */
    private fun start(): WebView {
        val before = Thread.getAllStackTraces().keys
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (Thread.getAllStackTraces().keys - before).filter { it.javaClass == Thread::class.java && !it.isDaemon }.forEach { it.join(30_000) }
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        return (content.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as WebView
    }

    private fun WebView.get(path: String) = shadowOf(this).webViewClient.shouldInterceptRequest(this, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://${MainActivity.APP_HOST}$path")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })!!

    private fun WebView.text(path: String) = get(path).data.readBytes().decodeToString()

    @Test
    fun signedBundleIsStagedThenServedAfterTheNextFreshStart() {
        val bundle = zip("index.html" to "<p>ota 7</p>", "assets/app.js" to "run(7)")
        UpdateServer().use { server ->
            server.publish(7, bundle, sign(bundle), minNativeBuild = 5175388)
            // Staged, but the running page does not change.
            assertEquals(bundled, start().text("/index.html"))
        }
        val webView = start()
        assertEquals("<p>ota 7</p>", webView.text("/index.html"))
        assertEquals("text/html", webView.get("/index.html").mimeType)
        assertEquals("run(7)", webView.text("/assets/app.js"))
        assertEquals("text/javascript", webView.get("/assets/app.js").mimeType)
        assertEquals("<p>ota 7</p>", webView.text("/orders/42"))
    }

    @Test
    fun badSignatureOrTooNewNativeBuildStagesNothing() {
        val bundle = zip("index.html" to "<p>ota 8</p>")
        val tampered = zip("index.html" to "<p>evil</p>")
        for ((served, min) in listOf(tampered to 0, bundle to 5175389)) {
            UpdateServer().use { server ->
                server.publish(8, served, sign(bundle), min)
                start()
            }
            assertEquals(bundled, start().text("/index.html"))
        }
    }
}
