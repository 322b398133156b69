/*
 * Launches MainActivity from the package's launcher intent and checks that its WebView fills the
 * screen and loads APP_URL. It then calls the WebViewClient directly with hand-made requests. For
 * the app's URLs, it checks that the client answers with the bundled index.html. For other links,
 * it checks whether the client keeps the link in the app domain or hands it to the system as an
 * ACTION_VIEW intent.
 */
package ma.gerox.pos

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: MainActivity launched as Android's launcher would, showing the bundled page. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = useTestWorkManager(RuntimeEnvironment.getApplication())

    /**
     * A minimal main-frame GET request with a gesture; only the URL differs between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherStartsMainActivityWithTheBundledShell() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test when the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        val webView = (content.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as WebView
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, webView.layoutParams.width)
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, webView.layoutParams.height)
        val shadow = shadowOf(webView)
        assertEquals(MainActivity.APP_URL, shadow.lastLoadedUrl)
        println("Started ${launch.component?.className}: ${shadow.lastLoadedUrl}")

        // The bundled asset, read as text, is the expected body of every intercepted response.
        val bundled = app.assets.open("index.html").readBytes().decodeToString()
        // A deeper path on APP_HOST gets the same bundled page as the root URL.
        for (url in listOf(MainActivity.APP_URL, "https://${MainActivity.APP_HOST}/orders/42")) {
            // A null response would let the request go to the network, so the !! fails the test.
            val response = shadow.webViewClient.shouldInterceptRequest(webView, request(url))!!
            assertEquals("text/html", response.mimeType)
            assertEquals(bundled, response.data.readBytes().decodeToString())
        }

        // A site link stays in the app domain; API paths and other hosts go to the system.
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(webView, request("https://novapos.example/orders?id=7#top")))
        // A site path that is not under /api keeps its path, query and fragment and is loaded on
        // APP_HOST.
        assertEquals("https://${MainActivity.APP_HOST}/orders?id=7#top", shadow.lastLoadedUrl)
        for (url in listOf("https://novapos.example/api/orders", "https://example.org/help")) {
            assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(webView, request(url)))
            // nextStartedActivity takes the intent off the queue, so each loop pass reads only its
            // own intent.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
    }
}
