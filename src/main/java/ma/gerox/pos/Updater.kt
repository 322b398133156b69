/*
 * Keeps the app up to date in place. WorkManager jobs fetch a JSON manifest, download a newer APK
 * into no-backup storage, and check its package name, version code and signers against the
 * installed app before recording it as ready in shared preferences. Installs go through a
 * PackageInstaller session and are held back while the volatile `foreground` flag is set.
 * onAppBackground enqueues an install worker two minutes after the app leaves the screen. Results
 * arrive at onInstallStatus by broadcast, and the preference keys ready_code, ready_path,
 * needs_confirm, needs_permission, installing_code, installing_at and prompted_at carry state
 * between these paths.
 */
package ma.gerox.pos

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import org.json.JSONObject

object Updater {
    const val MANIFEST_URL = "https://updates.example/api/public/updates/android"
    const val ACTION_STATUS = "ma.gerox.pos.UPDATE_STATUS"

    private const val PREFS = "gerox_updater"
    private const val CHANNEL_ID = "gerox_updates"
    private const val NOTIFICATION_ID = 7301
    private const val CHECK_WORK = "gerox-update-check"
    private const val INSTALL_WORK = "gerox-update-install"
    private const val CHECK_NOW_WORK = "gerox-update-check-now"

    /**
     * onAppForeground and onAppBackground write this flag, and worker threads read it. It is
     * volatile so those threads see the latest value.
     */
    @Volatile var foreground = false
    /**
     * notifyUpdateAvailable calls this on the main thread. While it is null, that call does
     * nothing.
     */
    @Volatile var onUpdateAvailable: (() -> Unit)? = null

    /**
     * The getter builds a new Constraints object on each access. The only requirement it sets is a
     * connected network.
     */
    private val networkConstraints: Constraints
        get() = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * KEEP leaves an existing hourly job and its timing alone, so calling this on every start does
     * not reset the period. An immediate check still runs each time.
     */
    fun schedule(context: Context) {
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            CHECK_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(UpdateCheckWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(networkConstraints).build(),
        )
        checkNow(context)
    }

    /**
     * REPLACE cancels any one-shot check that has not run yet, so only the most recent request
     * survives.
     */
    fun checkNow(context: Context) {
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            CHECK_NOW_WORK,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(UpdateCheckWorker::class.java)
                .setConstraints(networkConstraints).build(),
        )
    }

    fun checkForUpdate(activity: Activity) = schedule(activity)

    fun onAppForeground(context: Context) {
        foreground = true
        // Dropping a pending delayed install means the app is not replaced while the user is
        // working in it.
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(INSTALL_WORK)
        checkNow(context)
    }

    fun onAppBackground(context: Context) {
        foreground = false
        val p = prefs(context)
        // An install is scheduled only when the recorded download is newer than the installed
        // build. For example, ready_code 42 against current 41 schedules one, while the default 0
        // never does.
        if (p.getLong("ready_code", 0) <= currentVersionCode(context)) return
        // With REPLACE, each new backgrounding restarts the two-minute delay instead of stacking
        // installs.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            INSTALL_WORK,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequest.Builder(UpdateInstallWorker::class.java)
                .setInitialDelay(2, TimeUnit.MINUTES).build(),
        )
    }

    fun needsConfirmation(context: Context): Boolean = prefs(context).getBoolean("needs_confirm", false)

    fun hasReadyUpdate(context: Context): Boolean = readyFile(context, currentVersionCode(context)) != null

    internal fun notifyUpdateAvailable(context: Context) {
        // The callback is copied into a local once, so a concurrent reset to null cannot land
        // between the check and the post.
        val callback = onUpdateAvailable ?: return
        Handler(Looper.getMainLooper()).post { callback() }
    }

    /**
     * Returns true when a verified APK newer than the installed build is on disk, whether it was
     * downloaded just now or earlier. The network calls block the calling thread.
     */
    fun checkAndDownload(context: Context): Boolean {
        val current = currentVersionCode(context)
        // Offline: report whether a previously downloaded update is still waiting
        val body = httpGet(MANIFEST_URL) ?: return readyFile(context, current) != null
        // A body that is not valid JSON throws here, and the exception goes to the caller.
        val json = JSONObject(body)
        val remote = json.optLong("versionCode", 0)
        // The manifest is not newer, so every downloaded file is deleted. The ready_* preferences
        // are left as they are, and readyFile ignores them once the code is not above the
        // installed one.
        if (remote <= current) { cleanup(context, keepVersion = null); return false }

        // Only https download URLs are accepted. Anything else returns false without touching the
        // files.
        val apkUrl = json.optString("url").takeIf { it.startsWith("https://") } ?: return false
        val dir = updatesDir(context)
        val target = File(dir, "gerox-$remote.apk")
        // A valid APK already on disk is reused. Otherwise the download goes to a .part file, so a
        // half-written file never carries the final name.
        if (!(target.exists() && isValidApk(context, target, remote))) {
            val temp = File(dir, "gerox-$remote.apk.part")
            if (!download(apkUrl, temp)) return false
            if (!isValidApk(context, temp, remote)) { temp.delete(); return false }
            // The old, invalid target is removed first, because renameTo can fail when the
            // destination exists.
            if (target.exists()) target.delete()
            if (!temp.renameTo(target)) return false
        }
        // Keeps only this version's APK. Older APKs and the leftover .part are deleted.
        cleanup(context, remote)
        prefs(context).edit()
            .putLong("ready_code", remote)
            .putString("ready_path", target.absolutePath)
            .apply()
        // The install starts right away only when the app is in the background. Otherwise it waits
        // for onAppBackground or a prompt.
        if (!foreground) installIfSafe(context)
        return true
    }

    /**
     * Gives the recorded file only if its code is above `current` and the file still exists. A
     * record left over from a version that is now installed yields null.
     */
    private fun readyFile(context: Context, current: Long): File? {
        val p = prefs(context)
        val code = p.getLong("ready_code", 0)
        val path = p.getString("ready_path", null) ?: return null
        return File(path).takeIf { code > current && it.exists() }
    }

    /**
     * On API 28 and later, signing certificates are read through signingInfo, and older releases
     * use the legacy signatures field.
     */
    private fun isValidApk(context: Context, file: File, expectedCode: Long): Boolean {
        val pm = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val info = pm.getPackageArchiveInfo(file.absolutePath, flags) ?: return false
        // The archive must belong to this package and carry exactly the version code from the
        // manifest, not just any higher one.
        if (info.packageName != context.packageName || versionCodeOf(info) != expectedCode) return false
        // Signers must be present on both sides and match exactly
        return try {
            val current = pm.getPackageInfo(context.packageName, flags)
            val candidate = signatures(info)
            val installed = signatures(current)
            // Both signer sets must be non-empty and equal as sets. Any lookup exception counts as
            // invalid.
            candidate.isNotEmpty() && installed.isNotEmpty() && candidate == installed
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Each certificate becomes its character-string form in a set, so order and duplicates do not
     * affect the comparison.
     */
    @Suppress("DEPRECATION")
    private fun signatures(info: PackageInfo): Set<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet().orEmpty()
        else info.signatures?.map { it.toCharsString() }?.toSet().orEmpty()

    fun installIfSafe(context: Context) = installReadyUpdate(context, allowForeground = false)

    fun installNow(context: Context) = installReadyUpdate(context, allowForeground = true)

    /**
     * Before Android O there is no per-app check for installing packages, so this returns true.
     */
    private fun canInstallPackages(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    private fun unknownSourcesIntent(context: Context): Intent {
        return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Order of steps: the foreground gate, a ready file, install permission, the 30-minute resend
     * guard, then writing the session and committing it.
     */
    private fun installReadyUpdate(context: Context, allowForeground: Boolean) {
        if (foreground && !allowForeground) return
        val file = readyFile(context, currentVersionCode(context)) ?: return
        val p = prefs(context)
        val code = p.getLong("ready_code", 0)
        if (!canInstallPackages(context)) {
            // Both flags are stored so that promptPendingInstall can take the user to the
            // permission screen on their next visit.
            p.edit().putBoolean("needs_confirm", true).putBoolean("needs_permission", true).apply()
            if (!foreground) notifyConfirm(context, unknownSourcesIntent(context), "Autorisez GEROX à installer sa mise à jour.")
            return
        }
        // Skip if the same version was handed to the installer less than 30 minutes ago
        val started = p.getLong("installing_at", 0)
        // For example, code 42 handed over at time t is skipped at t+10 min and sent again at t+31
        // min. onInstallStatus removes installing_code after a failure, so a retry is not held
        // back.
        if (p.getLong("installing_code", 0) == code && System.currentTimeMillis() - started < TimeUnit.MINUTES.toMillis(30)) return

        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(file.length())
            // On API 31 and later, the session asks to complete without a user prompt. If the
            // system still wants confirmation, STATUS_PENDING_USER_ACTION comes back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            try {
                FileInputStream(file).use { input ->
                    session.openWrite("gerox.apk", 0, file.length()).use { output ->
                        input.copyTo(output); session.fsync(output)
                    }
                }
            } catch (e: Exception) {
                // A session that can't be written is dropped with its bytes, not left behind.
                session.abandon(); throw e
            }
            val intent = Intent(context, UpdateStatusReceiver::class.java).setAction(ACTION_STATUS)
            // Using sessionId as the request code gives each session its own PendingIntent. The
            // intent is mutable because the installer adds the status extras to it.
            val pending = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
            )
            // The install markers are saved before commit, so a result broadcast that arrives
            // quickly still finds them.
            p.edit().putBoolean("needs_confirm", false)
                .putBoolean("needs_permission", false)
                .putLong("installing_code", code)
                .putLong("installing_at", System.currentTimeMillis())
                .apply()
            session.commit(pending.intentSender)
        }
    }

    /**
     * Runs when an activity is shown. It does nothing unless confirmation is pending and a ready
     * file exists.
     */
    fun promptPendingInstall(activity: Activity) {
        if (!needsConfirmation(activity) || !hasReadyUpdate(activity)) return
        val p = prefs(activity)
        val waitingForUserPermission = p.getBoolean("needs_permission", false)
        val now = System.currentTimeMillis()
        // The user has returned after granting the permission, so the install goes ahead at once
        // without waiting for the hourly limit.
        if (waitingForUserPermission && canInstallPackages(activity)) {
            installNow(activity)
            return
        }
        // Prompt at most once per hour
        if (now - p.getLong("prompted_at", 0) < TimeUnit.HOURS.toMillis(1)) return
        p.edit().putLong("prompted_at", now).apply()
        if (!canInstallPackages(activity)) {
            p.edit().putBoolean("needs_permission", true).apply()
            Toast.makeText(activity, "Mise à jour GEROX prête : autorisez l'installation, puis revenez dans GEROX.", Toast.LENGTH_LONG).show()
            // A missing settings screen is ignored, and the toast already tells the user what to
            // do.
            try { activity.startActivity(unknownSourcesIntent(activity)) } catch (_: Exception) {}
        } else {
            installNow(activity)
        }
    }

    @Suppress("DEPRECATION")
    internal fun onInstallStatus(context: Context, intent: Intent) {
        val p = prefs(context)
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // Success clears every preference, including prompted_at, and deletes all downloaded
        // files.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            p.edit().clear().apply()
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
            cleanup(context, keepVersion = null)
            return
        }
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // For any other failure, only installing_code is removed, so the next attempt is not
            // blocked by the 30-minute guard.
            p.edit().remove("installing_code").apply(); return
        }
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        // needs_confirm is stored even when no confirm intent was supplied, so
        // promptPendingInstall can try again later.
        p.edit().putBoolean("needs_confirm", true).remove("installing_code").apply()
        if (confirm == null) return
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The confirm screen is launched directly only in the foreground. If that throws, or the
        // app is in the background, a notification is posted instead.
        if (foreground) {
            try {
                context.startActivity(confirm)
                return
            } catch (_: Exception) {}
        }
        notifyConfirm(context, confirm, "Touchez pour installer la nouvelle version.")
    }

    /**
     * After the app has been replaced, stale state and files are wiped and checking is scheduled
     * again for the new build.
     */
    fun onPackageReplaced(context: Context) {
        prefs(context).edit().clear().apply()
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        cleanup(context, keepVersion = null)
        schedule(context)
    }

    /**
     * The channel is created only when it does not exist yet. If posting is not permitted, the
     * SecurityException is dropped and no notification appears.
     */
    private fun notifyConfirm(context: Context, confirm: Intent, text: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager?.getNotificationChannel(CHANNEL_ID) == null) {
            manager?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Mises à jour GEROX", NotificationManager.IMPORTANCE_HIGH))
        }
        val pending = PendingIntent.getActivity(
            context, NOTIFICATION_ID, confirm,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Mise à jour GEROX prête")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        try { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification) } catch (_: SecurityException) {}
    }

    /**
     * Missing preferences appear with their defaults, 0 or false.
     */
    fun statusJson(context: Context): JSONObject {
        val p = prefs(context)
        return JSONObject()
            .put("nativeBuild", currentVersionCode(context))
            .put("versionName", (try { context.packageManager.getPackageInfo(context.packageName, 0).versionName } catch (_: Exception) { null }).orEmpty())
            .put("readyCode", p.getLong("ready_code", 0))
            .put("installingCode", p.getLong("installing_code", 0))
            .put("needsConfirm", p.getBoolean("needs_confirm", false))
            .put("canInstall", canInstallPackages(context))
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * APKs are kept out of backups. mkdirs runs on every call, so the directory exists before use.
     */
    private fun updatesDir(context: Context) = File(context.noBackupFilesDir, "updates").apply { mkdirs() }
    private fun cleanup(context: Context, keepVersion: Long?) {
        // With keepVersion 42, gerox-42.apk stays, while gerox-41.apk and gerox-42.apk.part are
        // deleted. A null keepVersion deletes everything.
        updatesDir(context).listFiles()?.forEach { if (keepVersion == null || it.name != "gerox-$keepVersion.apk") it.delete() }
        File(context.cacheDir, "updates").deleteRecursively()
    }
    private fun versionCodeOf(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    /**
     * Returns 0 when the lookup fails, so any positive manifest code then counts as newer.
     */
    fun currentVersionCode(context: Context): Long = try {
        versionCodeOf(context.packageManager.getPackageInfo(context.packageName, 0))
    } catch (_: Exception) {
        0L
    }

    /**
     * Returns null for any non-2xx status or any exception. The connection is always closed in
     * finally.
     */
    internal fun httpGet(endpoint: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; instanceFollowRedirects = true
                connectTimeout = 15000; readTimeout = 20000
                setRequestProperty("Accept", "application/json"); setRequestProperty("User-Agent", "GEROX-Android")
            }
            if (conn.responseCode !in 200..299) null else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) { null } finally { conn?.disconnect() }
    }

    /**
     * The URL is opened outside the try, so a malformed URL throws to the caller instead of
     * returning false.
     */
    internal fun download(url: String, target: File): Boolean {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true; connectTimeout = 20000; readTimeout = 120000
            setRequestProperty("User-Agent", "GEROX-Android")
        }
        return try {
            // The early return still runs finally, which disconnects the connection. An empty body
            // also counts as a failure.
            if (conn.responseCode !in 200..299) return false
            if (target.exists()) target.delete()
            conn.inputStream.use { input -> FileOutputStream(target).use { input.copyTo(it) } }
            target.length() > 0
        } catch (_: Exception) { false } finally { conn.disconnect() }
    }
}
