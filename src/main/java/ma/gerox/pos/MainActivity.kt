/*
 * Hosts the point-of-sale web app in a full-screen WebView inside a FrameLayout. Pages come from
 * the app asset domain, trying OTA content first and then bundled assets, while outside links go
 * to the system. The page reaches native features through the GeroxBridge JavaScript interface,
 * and native results come back as window CustomEvents sent with evaluateJavascript. Web camera
 * requests, the full-screen and embedded scanners and photo capture for file inputs all share one
 * permission launcher: each caller stores its request in a pending field, and the launcher's
 * result callback reads and clears it. Update, OTA and notification work is started in onCreate
 * and onStart and unhooked in onDestroy.
 */
package ma.gerox.pos

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject
import java.io.File
import kotlin.math.roundToInt

/**
 * Hosts the POS web app in a full-screen WebView and serves app-owned assets
 * locally.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Requests to APP_HOST are answered locally by interceptLocal. APP_URL is loaded only on a
     * fresh start.
     */
    companion object {
        const val APP_HOST = "appassets.androidplatform.net"
        const val APP_URL = "https://$APP_HOST/index.html"

        /**
         * Navigations to these hosts, except /api/ and /_serverFn/ paths, are rewritten onto
         * APP_HOST by handleNavigation, which keeps the path, query and fragment.
         */
        val SITE_HOSTS = setOf("novapos.example", "www.novapos.example")
    }

    /**
     * Set in onCreate. webView and rootView must exist before any scanner, event or chooser method
     * runs.
     */
    private lateinit var webView: WebView
    private lateinit var rootView: FrameLayout
    private lateinit var assetLoader: WebViewAssetLoader
    private lateinit var bridge: GeroxBridge
    /**
     * Non-null only while an embedded overlay is shown. The back button and
     * stopEmbeddedCameraScanner rely on this.
     */
    private var embeddedScanner: NativeScannerOverlay? = null

    /**
     * Single slots: a new request of the same kind replaces the stored one. Each is cleared by the
     * callback that consumes it.
     */
    private var pendingFileChooser: ValueCallback<Array<Uri>>? = null
    private var pendingCameraRequest: PermissionRequest? = null
    /**
     * Null means no full-screen scanner is waiting on the camera permission. Otherwise it holds
     * the continuous flag to open with once permission is granted.
     */
    private var pendingNativeScannerContinuous: Boolean? = null
    private var pendingEmbeddedScannerRequest: EmbeddedScannerRequest? = null
    /**
     * Set only while a capture started by launchImageCapture is outstanding. The result callback
     * uses the URI's presence to tell a camera capture from a document pick.
     */
    private var pendingCameraCaptureUri: Uri? = null
    private var pendingCameraCaptureFile: File? = null
    /**
     * True when onShowFileChooser has put a photo capture on hold until the camera permission is
     * answered.
     */
    private var pendingCameraCaptureAfterPermission = false

    /**
     * Rectangle in CSS pixels as sent by the page. When built in startEmbeddedCameraScanner,
     * pixelRatio is already floored at 1.
     */
    private data class EmbeddedScannerRequest(
        val leftCss: Double,
        val topCss: Double,
        val widthCss: Double,
        val heightCss: Double,
        val pixelRatio: Double,
        val continuous: Boolean,
    )

    /**
     * One result handler serves both camera captures and document pickers. It takes and clears all
     * pending chooser state before answering, so the next chooser starts clean.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->

            val cb = pendingFileChooser ?: return@registerForActivityResult
            val captureUri = pendingCameraCaptureUri
            val captureFile = pendingCameraCaptureFile
            pendingFileChooser = null
            pendingCameraCaptureUri = null
            pendingCameraCaptureFile = null

            /**
             * A successful capture returns the FileProvider URI of the temp file, because the
             * camera wrote to EXTRA_OUTPUT and res.data may carry nothing. In every other case the
             * temp file is deleted, and parseResult reads any picked URIs from the intent, giving
             * null on cancel.
             */
            if (captureUri != null && res.resultCode == RESULT_OK) {
                cb.onReceiveValue(arrayOf(captureUri))
            } else {
                captureFile?.delete()
                cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data))
            }
        }

    /**
     * Every kind of camera request waiting on the permission is served from one answer. Several
     * can be waiting at once, for example the startup request from onCreate together with a web
     * permission request.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->

            pendingCameraRequest?.let { request ->
                pendingCameraRequest = null
                // Granting all requested resources, or denying them, lets the page's media request
                // either resolve or fail.
                if (granted) request.grant(request.resources) else request.deny()
            }
            val continuous = pendingNativeScannerContinuous
            pendingNativeScannerContinuous = null
            if (granted && continuous != null) openNativeScanner(continuous)
            val embeddedRequest = pendingEmbeddedScannerRequest
            pendingEmbeddedScannerRequest = null
            if (granted && embeddedRequest != null) showEmbeddedScanner(embeddedRequest)
            // For a capture that was on hold: if permission was denied or the camera could not
            // start, the chooser is answered with null so the page's file input is released. If
            // the capture launched, fileChooserLauncher answers later.
            if (pendingCameraCaptureAfterPermission) {
                pendingCameraCaptureAfterPermission = false
                if (!granted || !launchImageCapture()) {

                    pendingFileChooser?.onReceiveValue(null)
                    pendingFileChooser = null
                }
            }
        }


    /**
     * Notification closures queued while POST_NOTIFICATIONS is not granted.
     * notificationPermissionLauncher drains the queue.
     */
    private val pendingDownloadNotifications = mutableListOf<() -> Unit>()
    /**
     * Keeps at most one notification permission dialog in flight. It is reset when the answer
     * arrives.
     */
    private var notificationPermissionRequested = false

    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            notificationPermissionRequested = false
            // The list is copied before clearing, so a closure that posts again cannot change the
            // list while it is being iterated.
            val notifications = pendingDownloadNotifications.toList()
            pendingDownloadNotifications.clear()
            if (granted) {
                // runCatching keeps one failing closure from stopping the rest.
                notifications.forEach { show -> runCatching { show() } }
            } else if (notifications.isNotEmpty()) {
                Toast.makeText(
                    this,
                    "Fichier enregistré. Notifications désactivées : autorisez les notifications NOVAPOS dans les réglages Android.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns true only when the camera intent was launched. False tells the caller to use the
     * regular picker instead.
     */
    private fun launchImageCapture(): Boolean {
        return try {
            // The photo goes to a temp file in the cache's "shares" directory. The FileProvider
            // authority "$packageName.updates" must cover that directory; if it does not,
            // getUriForFile throws and false is returned.
            val directory = File(cacheDir, "shares").apply { mkdirs() }
            val file = File.createTempFile("product-photo-", ".jpg", directory)
            val uri = FileProvider.getUriForFile(this, "$packageName.updates", file)
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // The URI grant flags plus ClipData pass write access for the output URI to the
                // camera app.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newRawUri("product-photo", uri)
            }
            // With no camera app to handle the intent, the empty temp file is removed and false is
            // returned.
            if (intent.resolveActivity(packageManager) == null) {
                file.delete()
                false
            } else {
                pendingCameraCaptureUri = uri
                pendingCameraCaptureFile = file
                fileChooserLauncher.launch(intent)
                true
            }
        } catch (_: Exception) {
            // Clears capture state so the chooser result is not mistaken for a capture.
            pendingCameraCaptureFile?.delete()
            pendingCameraCaptureUri = null
            pendingCameraCaptureFile = null
            false
        }
    }

    /**
     * The detail is a JSON object built by JSONObject, so quotes in the code are escaped; for
     * example, code 12"3 gives {"code":"12\"3"}. Without a code the detail is {}. The script is
     * posted to the WebView so it runs on the UI thread.
     */
    private fun emitNativeScannerEvent(name: String, code: String? = null) {
        val detail = code?.let { JSONObject().put("code", it).toString() } ?: "{}"
        webView.post {
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('$name',{detail:$detail}));", null)
        }
    }

    /**
     * Results come back through the NativeScannerEvents callbacks set in onCreate, not through an
     * activity result.
     */
    private fun openNativeScanner(continuous: Boolean) {
        startActivity(
            Intent(this, NativeScannerActivity::class.java)
                .putExtra("continuous", continuous),
        )
    }

    /** Opens the full-screen scanner on the UI thread, asking for the camera permission first if needed. */
    fun launchNativeCameraScanner(continuous: Boolean) {
        // runOnUiThread lets callers on any thread use this. The permission launcher and views are
        // touched only on the UI thread.
        runOnUiThread {
            if (hasCameraPermission()) {
                openNativeScanner(continuous)
            } else {
                // Only the latest flag is kept, so an earlier waiting request is overwritten.
                pendingNativeScannerContinuous = continuous
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /** Shows the embedded scanner over the given CSS rectangle on the UI thread. */
    fun startEmbeddedCameraScanner(
        leftCss: Double,
        topCss: Double,
        widthCss: Double,
        heightCss: Double,
        pixelRatio: Double,
        continuous: Boolean,
    ) {
        runOnUiThread {
            // The ratio is floored at 1, so 0.5 becomes 1.0 and a CSS rectangle is never scaled
            // down.
            val request = EmbeddedScannerRequest(
                leftCss,
                topCss,
                widthCss,
                heightCss,
                pixelRatio.coerceAtLeast(1.0),
                continuous,
            )
            if (hasCameraPermission()) {
                showEmbeddedScanner(request)
            } else {
                pendingEmbeddedScannerRequest = request
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * Moves or resizes the shown overlay when the page's scan area changes. It does nothing when
     * no overlay is shown. toPx floors the ratio here.
     */
    fun updateEmbeddedCameraScanner(
        leftCss: Double,
        topCss: Double,
        widthCss: Double,
        heightCss: Double,
        pixelRatio: Double,
    ) {
        runOnUiThread {
            embeddedScanner?.updateBounds(
                leftCss.toPx(pixelRatio),
                topCss.toPx(pixelRatio),
                widthCss.toPx(pixelRatio),
                heightCss.toPx(pixelRatio),
            )
        }
    }

    /**
     * Clearing the reference also makes the back button fall through to web history.
     */
    fun stopEmbeddedCameraScanner() {
        runOnUiThread {
            embeddedScanner?.stop()
            embeddedScanner = null
        }
    }

    /**
     * Any existing overlay is stopped first, so only one overlay sits in rootView. Scans are
     * forwarded as gerox:camera-scan events. The close callback tells the page and drops the
     * reference.
     */
    private fun showEmbeddedScanner(request: EmbeddedScannerRequest) {
        embeddedScanner?.stop()
        embeddedScanner = NativeScannerOverlay(
            this,
            rootView,
            request.leftCss.toPx(request.pixelRatio),
            request.topCss.toPx(request.pixelRatio),
            request.widthCss.toPx(request.pixelRatio),
            request.heightCss.toPx(request.pixelRatio),
            request.continuous,
            { code -> emitNativeScannerEvent("gerox:camera-scan", code) },
            {
                // Clearing embeddedScanner keeps stopEmbeddedCameraScanner and the back button
                // from acting on a closed overlay.
                emitNativeScannerEvent("gerox:camera-close-request")
                embeddedScanner = null
            },
        ).also { it.start() }
    }

    /** CSS pixels to physical pixels. */
    private fun Double.toPx(pixelRatio: Double): Int =
        (this * pixelRatio.coerceAtLeast(1.0)).roundToInt().coerceAtLeast(0)

    /**
     * Shell for navigations: the OTA index.html, falling back to the bundled
     * index.html.
     */
    private fun shellResponse(): WebResourceResponse? =
        OtaManager.shell() ?: try {
            // Returns null when neither the OTA shell nor the bundled index.html can be opened.
            WebResourceResponse("text/html", "utf-8", assets.open("index.html"))
        } catch (_: Exception) {
            null
        }

    /**
     * Only the app-owned asset domain is served from Android: OTA content
     * first, then bundled assets, then the shell for extensionless routes.
     */
    private fun interceptLocal(url: Uri): WebResourceResponse? {
        // Any other host returns null, so the WebView loads it normally.
        if (url.host == APP_HOST) {
            OtaManager.serve(url.path ?: "/")?.let { return it }
            val assetResponse = assetLoader.shouldInterceptRequest(url)
            // The asset loader can return a response with null data for a missing file. Such a
            // response is not returned here.
            assetResponse?.takeIf { it.data != null }?.let { return it }
            val requestPath = url.path ?: "/"
            val lastSegment = requestPath.substringAfterLast('/')
            // A last path segment without a dot is treated as a client-side route and gets the
            // shell. For example, /orders/42 gets index.html, while a missing /img/logo.png gets
            // the asset loader's response or null.
            if (!lastSegment.contains('.')) return shellResponse()
            return assetResponse
        }
        return null
    }

    /**
     * External navigations go to the system. Same-site navigations that are not
     * API or server-function calls are loaded from the app asset domain.
     */
    private fun handleNavigation(view: WebView, url: Uri): Boolean {
        // Returning false lets the WebView load the URL itself; true means the navigation was
        // handled here. URLs without a host stay in the WebView.
        val host = url.host ?: return false
        if (host == APP_HOST) return false
        val path = url.path ?: "/"
        // API and server-function paths on the site hosts are not rewritten. They fall through to
        // the system handler like any other outside link.
        val isApiOrServerFn = path.startsWith("/api/") || path.startsWith("/_serverFn/")
        if (host in SITE_HOSTS && !isApiOrServerFn) {
            // Keep first-party browser navigations inside the app.
            val inAppUrl = Uri.Builder()
                .scheme("https")
                .authority(APP_HOST)
                .encodedPath(url.encodedPath ?: "/")
                .encodedQuery(url.encodedQuery)
                .encodedFragment(url.encodedFragment)
                .build()
            view.loadUrl(inAppUrl.toString()); return true
        }
        // If no activity can handle the URL, the exception is ignored but the navigation is still
        // cancelled.
        try { startActivity(Intent(Intent.ACTION_VIEW, url)) } catch (_: Exception) { }
        return true
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // OTA boot runs before the WebView exists, so the first intercepted request can see OTA
        // content.
        super.onCreate(savedInstanceState)

        // Bootstrap OTA content only on a fresh start, not on recreation.
        if (savedInstanceState == null) OtaManager.boot(this)

        assetLoader = WebViewAssetLoader.Builder()
            .setDomain(APP_HOST)
            .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(this)) // /assets/...
            .build()

        // DOM storage and database are enabled, so the page's local storage persists across
        // launches.
        webView = WebView(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.setSupportMultipleWindows(true)
            // Hardware rendering.
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            settings.offscreenPreRaster = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // An important renderer priority that is kept while the app is in the background,
                // on API 26 and later.
                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
            }

            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                    interceptLocal(request.url)

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    handleNavigation(view, request.url)
            }

            webChromeClient = object : WebChromeClient() {
              override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
                ): Boolean{
                  // Never keep a previous callback pending.
                  pendingFileChooser?.onReceiveValue(null)
                  // The previous capture's temp file is deleted and all capture flags are reset
                  // before the new callback is stored.
                  pendingCameraCaptureFile?.delete()
                  pendingCameraCaptureUri = null
                  pendingCameraCaptureFile = null
                  pendingCameraCaptureAfterPermission = false
                  pendingFileChooser = filePathCallback
                  // Accept entries may be comma lists. Splitting and lowercasing turns
                  // "IMAGE/JPEG, .png" into image/jpeg and .png.
                  val acceptTypes = fileChooserParams.acceptTypes
                      .flatMap { it.split(',') }
                      .map { it.trim().lowercase() }
                  val acceptsImages = acceptTypes.any { it == "image/*" || it.startsWith("image/") }
                  // Launch the camera only for capture requests that accept images.
                  if (fileChooserParams.isCaptureEnabled && acceptsImages) {
                    // Returning true keeps the callback pending. cameraPermissionLauncher then
                    // either starts the capture or answers null.
                    if (!hasCameraPermission()) {
                      pendingCameraCaptureAfterPermission = true
                      cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                      return true
                    }
                    // If the capture cannot start, the flow falls through to the ordinary chooser.
                    if (launchImageCapture()) return true
                  }
                  // The catch covers both a createIntent failure and a launch with no matching
                  // activity.
                  return try {
                      val i = fileChooserParams.createIntent()
                      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                      fileChooserLauncher.launch(i)
                      true
                  } catch (e: Exception) {
                      // Fall back to the system document picker.
                      try {
                          val fallback = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                              addCategory(Intent.CATEGORY_OPENABLE)
                              type = "*/*"
                              addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                              if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                                  putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                              }
                              val mimeTypes = fileChooserParams.acceptTypes
                                  .flatMap { it.split(',') }
                                  .map { it.trim() }
                                  .filter { it.isNotEmpty() && it.contains('/') }
                                  .distinct()
                              if (mimeTypes.isNotEmpty()) {
                                  putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                                  type = if (mimeTypes.size == 1) mimeTypes.first() else "*/*"
                              }
                          }
                          fileChooserLauncher.launch(fallback)
                          true
                      } catch (_: Exception) {
                          // When even the document picker fails, the page's input is answered with
                          // null and the slot is cleared.
                          pendingFileChooser?.onReceiveValue(null)
                          pendingFileChooser = null
                          false
                      }
                  }
            }

          override fun onPermissionRequest(request: PermissionRequest) {
            runOnUiThread {
              // Camera access needs the Android camera permission; other
              // resources are granted directly.
              if (!request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                request.grant(request.resources)
              } else if (hasCameraPermission()) {
                request.grant(request.resources)
              } else {
                // Only one web camera request is stored; a newer one replaces it.
                pendingCameraRequest = request
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
              }
            }
          }
        }
        }

        // The FrameLayout lets the embedded scanner overlay be stacked above the WebView.
        rootView = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            addView(webView)
        }
        setContentView(rootView)

        bridge = GeroxBridge(this, webView)
        // Exposed to the page as window.GeroxAndroid. It is registered before loadUrl so the first
        // page sees it.
        webView.addJavascriptInterface(bridge, "GeroxAndroid")
        // Full-screen scanner results reach the page as the same gerox:camera-scan event that the
        // embedded overlay sends.
        NativeScannerEvents.setOnCode { code -> emitNativeScannerEvent("gerox:camera-scan", code) }
        NativeScannerEvents.setOnClosed { emitNativeScannerEvent("gerox:camera-closed") }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // An open overlay takes priority over web history. The page is told before the
                // overlay stops.
                if (embeddedScanner != null) {
                    emitNativeScannerEvent("gerox:camera-close-request")
                    stopEmbeddedCameraScanner()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

        // Ask for the camera permission up front when it is not granted.
        if (!hasCameraPermission()) cameraPermissionLauncher.launch(Manifest.permission.CAMERA)

        if (savedInstanceState == null) webView.loadUrl(
            APP_URL,
        )

        // Schedule the background updater.
        Updater.schedule(this)

        // Check for OTA content in the background.
        val versionCode = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
        // The installed version code lets OtaManager check content against the installed app.
        OtaManager.checkInBackground(this, versionCode.toInt())

        // Tell the page when an update becomes available.
        Updater.onUpdateAvailable = {
            webView.post {
                // Posted so the event is dispatched on the UI thread whichever thread Updater
                // calls from.
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent('gerox:update-available'));", null,
                )
            }
        }
    }

    /**
     * Runs the show closure on the UI thread. On Android 13 and later without permission, the
     * closure is queued and one permission request is made.
     */
    fun postDownloadNotification(show: () -> Unit) {
        runOnUiThread {
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                pendingDownloadNotifications.add(show)
                if (!notificationPermissionRequested) {
                    notificationPermissionRequested = true
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                return@runOnUiThread
            }
            // Notifications can be turned off in settings even with the permission granted. The
            // user is told, but show still runs.
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                Toast.makeText(
                    this,
                    "Fichier enregistré. Les notifications NOVAPOS sont désactivées dans les réglages Android.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            show()
        }
    }

    override fun onStart() {
        super.onStart()
        // Updater is told about the foreground before any waiting install is offered.
        Updater.onAppForeground(this)
        // Offer an update that is waiting to be installed.
        Updater.promptPendingInstall(this)
        // Asks for the notification permission when Updater needs confirmation, unless a request
        // is already in flight.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            Updater.needsConfirmation(this) &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !notificationPermissionRequested
        ) {
            notificationPermissionRequested = true
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onStop() {
        // Updater is told before super.onStop runs.
        Updater.onAppBackground(this)
        super.onStop()
    }

    override fun onDestroy() {
        // Clears callbacks held outside this activity, so Updater and NativeScannerEvents cannot
        // call into a destroyed WebView. A waiting chooser is answered with null.
        Updater.onUpdateAvailable = null
        pendingFileChooser?.onReceiveValue(null)
        pendingFileChooser = null
        embeddedScanner?.stop()
        embeddedScanner = null
        NativeScannerEvents.setOnCode(null)
        NativeScannerEvents.setOnClosed(null)
        bridge.release()
        super.onDestroy()
    }
}
