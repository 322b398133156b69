package ma.gerox.pos

import android.content.Context
import android.util.Base64
import android.webkit.WebResourceResponse
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.URLConnection
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.zip.ZipInputStream

/**
 * Over-the-air web content. A signed bundle is downloaded and staged in the background, becomes
 * active at the next fresh start, and its files then answer the app asset host ahead of the
 * bundled assets.
 */
object OtaManager {
    private const val MANIFEST_URL = "https://updates.example/api/public/updates/web"

    private const val PREFS = "gerox_ota"

    /** Base64 X.509 EC P-256 key that bundle signatures are checked with. */
    internal var publicKey: String = BuildConfig.GEROX_OTA_PUBLIC_KEY

    @Volatile private var activeDir: File? = null

    /** Promotes a staged bundle, so the page never changes under a running WebView. */
    fun boot(context: Context) {
        synchronized(this) {
            val p = prefs(context)
            val staged = File(otaDir(context), "staged")
            val stagedVersion = p.getLong("staged_version", 0)
            if (staged.isDirectory && stagedVersion > p.getLong("active_version", 0)) {
                val active = File(otaDir(context), "active")
                active.deleteRecursively()
                if (staged.renameTo(active)) {
                    p.edit().putLong("active_version", stagedVersion).remove("staged_version").apply()
                }
            }
            activeDir = File(otaDir(context), "active").takeIf { File(it, "index.html").isFile }
        }
    }

    /** The active bundle's file at a URL path, or null so the bundled assets answer. */
    fun serve(path: String): WebResourceResponse? {
        val dir = activeDir ?: return null
        val file = File(dir, path.trimStart('/')).takeIf { it.isFile } ?: return null
        return WebResourceResponse(URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream", null, FileInputStream(file))
    }

    /** The active bundle's index.html, the shell for every route. */
    fun shell(): WebResourceResponse? {
        val index = File(activeDir ?: return null, "index.html").takeIf { it.isFile } ?: return null
        return WebResourceResponse("text/html", "utf-8", FileInputStream(index))
    }

    fun checkInBackground(context: Context, nativeBuild: Int) {
        val app = context.applicationContext
        Thread { runCatching { check(app, nativeBuild) } }.start()
    }

    private fun check(context: Context, nativeBuild: Int) = synchronized(this) {
        // Offline or a server error: nothing to do.
        val json = JSONObject(Updater.httpGet(MANIFEST_URL) ?: return)
        val p = prefs(context)
        val version = json.optLong("version", 0)
        if (version <= maxOf(p.getLong("active_version", 0), p.getLong("staged_version", 0))) return
        if (json.optLong("minNativeBuild", 0) > nativeBuild) return
        val url = json.optString("url").takeIf { it.startsWith("https://") } ?: return
        val dir = otaDir(context)
        val zip = File(dir, "bundle.zip.part")
        val unpacked = File(dir, "staging.part")
        try {
            if (!Updater.download(url, zip)) return
            val bytes = zip.readBytes()
            if (!verify(bytes, json.optString("signature"))) return
            unpacked.deleteRecursively()
            ZipInputStream(bytes.inputStream()).use { input ->
                generateSequence { input.nextEntry }.forEach { entry ->
                    val out = File(unpacked, entry.name)
                    if (entry.isDirectory) out.mkdirs()
                    else out.apply { parentFile?.mkdirs() }.outputStream().use { input.copyTo(it) }
                }
            }
            if (!File(unpacked, "index.html").isFile) return
            val staged = File(dir, "staged")
            staged.deleteRecursively()
            if (unpacked.renameTo(staged)) p.edit().putLong("staged_version", version).apply()
        } finally {
            zip.delete()
            unpacked.deleteRecursively()
        }
    }

    private fun verify(bytes: ByteArray, signature: String): Boolean = try {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(bytes)
            verify(Base64.decode(signature, Base64.DEFAULT))
        }
    } catch (_: Exception) {
        false
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun otaDir(context: Context) = File(context.noBackupFilesDir, "ota").apply { mkdirs() }
}
