/*
 * Tests Updater's self-update cycle against UpdateServer and a synchronous WorkManager. The shared
 * state is the "gerox_updater" preferences (ready_code and ready_path), the updates directory, and
 * Updater's static foreground flag and onUpdateAvailable callback, all of which setUp resets. A
 * check downloads into gerox-<code>.apk.part. It keeps gerox-<code>.apk only when the package
 * manager reports this package at that code with the installed signer. Install, status,
 * package-replacement and page-event tests begin from a staged file written by stage().
 */
package ma.gerox.pos

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.time.Duration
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
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSigningInfo

/**
 * App self-update: check and staging, delayed install and its status, package replacement, page event.
 * WorkManager is instrumented so that its delays follow Robolectric's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.work"])
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("gerox_updater", Context.MODE_PRIVATE)
    private val dir get() = File(app.noBackupFilesDir, "updates").apply { mkdirs() }
    /**
     * One above the installed version, so any server offering it counts as newer.
     */
    private val code get() = Updater.currentVersionCode(app) + 1
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        useTestWorkManager(app)
        // A validated connection, which WorkManager's CONNECTED constraint requires from API 26.
        val net = app.getSystemService(ConnectivityManager::class.java)!!
        // Without the validated capability, network-constrained work would never start.
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Updater holds these statically, so each test starts without a callback from an earlier
        // one.
        Updater.foreground = false
        Updater.onUpdateAvailable = null
        // The installed package's signer; only an archive reporting this same signer is staged.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signers("0a")
    }

    private fun signers(hex: String) = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(hex))) }

    /** What a device would read from the downloaded archive: this package at [code], signed by [signer]. */
    private fun archiveSignedBy(signer: String) = shadowOf(app.packageManager).setPackageArchiveInfo(
        File(dir, "gerox-$code.apk.part").path,
        PackageInfo().apply { packageName = app.packageName; longVersionCode = code; signingInfo = signers(signer) },
    )

    private fun server(versionCode: Long) = UpdateServer().apply {
        // The advertised URL is on updates.example, which the test server's certificate and proxy
        // serve.
        routes["/api/public/updates/android"] = """{"versionCode":$versionCode,"url":"https://updates.example/gerox.apk"}""".toByteArray()
        routes["/gerox.apk"] = "not an apk".toByteArray()
    }

    /** WorkManager starts workers from the main thread. */
    private fun checkSucceeded() = looper.idle().also { assertEquals(
        WorkInfo.State.SUCCEEDED,
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("gerox-update-check-now").get().single().state,
    ) }

    /**
     * Puts the app in the state a successful check leaves, without downloading.
     */
    private fun stage() = File(dir, "gerox-$code.apk").apply {
        writeText("apk")
        // commit() writes synchronously, so Updater reads these values at once.
        prefs.edit().putLong("ready_code", code).putString("ready_path", path).commit()
    }

    @Test
    fun scheduledCheckStagesAMatchingDownloadAndNotifies() {
        archiveSignedBy("0a")
        var notified = 0
        Updater.onUpdateAvailable = { notified++ }
        // Scheduling also runs an immediate check under the check-now name. The server is closed
        // before the asserts.
        server(code).use { Updater.schedule(app); checkSucceeded() }
        assertEquals(code, prefs.getLong("ready_code", 0))
        assertEquals(File(dir, "gerox-$code.apk").path, prefs.getString("ready_path", null))
        // Only the final file is left; the .part file is gone.
        assertEquals(listOf("gerox-$code.apk"), dir.list()!!.toList())
        assertTrue(notified > 0)
    }

    @Test
    fun checkStagesNoUnverifiedOrOfflineDownloadAndALowerCodeClearsStaging() {
        server(code).use {
            // With null, no archive info exists and the file is unreadable; with "0b", the signer
            // differs. Both are rejected and leave the directory empty.
            for (signer in listOf(null, "0b")) { // not an APK, then another signer
                signer?.let { archiveSignedBy(it) }
                Updater.checkNow(app); checkSucceeded()
                assertFalse(prefs.contains("ready_code"))
                assertEquals(emptyList<String>(), dir.list()!!.toList())
            }
        }
        // With the server closed, the proxy port points back at the closed port, so the download
        // fails.
        Updater.checkNow(app); checkSucceeded() // server unreachable
        assertFalse(prefs.contains("ready_code"))

        File(dir, "gerox-$code.apk").writeText("old")
        File(dir, "gerox-$code.apk.part").writeText("old")
        // A version two below the installed one stages nothing and deletes leftover files from
        // earlier downloads.
        server(code - 2).use { Updater.checkNow(app); checkSucceeded() }
        assertEquals(emptyList<String>(), dir.list()!!.toList())
    }

    @Test
    fun backgroundInstallsAfterTwoMinutesAndStatusBroadcastsUpdateState() {
        val apk = stage()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        fun statuses() = shadowOf(app).broadcastIntents.filter { it.action == Updater.ACTION_STATUS }
        Updater.onAppBackground(app)
        Updater.onAppForeground(app) // back in the app: the queued install is dropped
        val install = WorkManager.getInstance(app).getWorkInfosForUniqueWork("gerox-update-install")
        // Returning to the foreground cancels the install queued on going to the background.
        assertEquals(WorkInfo.State.CANCELLED, install.get().single().state)

        Updater.onAppBackground(app)
        looper.idleFor(Duration.ofSeconds(110))
        assertEquals(0, statuses().size)
        // No status is sent after 110 seconds and one is sent by 130, so the install delay falls
        // between them.
        looper.idleFor(Duration.ofSeconds(20))
        // ShadowPackageInstaller answers a committed session through the status IntentSender it got.
        val committed = statuses().single()
        assertEquals(UpdateStatusReceiver::class.java.name, committed.component?.className)

        app.sendBroadcast(
            Intent(committed).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")),
        )
        looper.idle()
        // A pending-user-action status carrying a confirm intent makes Updater report that
        // confirmation is needed.
        assertTrue(Updater.needsConfirmation(app))
        app.sendBroadcast(Intent(committed).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        looper.idle()
        // Success clears every preference and deletes the staged file.
        assertEquals(emptyMap<String, Any>(), prefs.all)
        assertFalse(apk.exists())
    }

    @Test
    fun packageReplacedClearsStateAndSchedulesTheCheck() {
        val apk = stage()
        // Targeted at this package, as the system sends it after an update.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        looper.idle()
        assertEquals(emptyMap<String, Any>(), prefs.all)
        assertFalse(apk.exists())
        val hourly = WorkManager.getInstance(app).getWorkInfosForUniqueWork("gerox-update-check").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, hourly.state)
        // The hourly check stays enqueued, and an immediate check also runs and succeeds.
        checkSucceeded()
    }

    @Test
    fun updateAvailableDispatchesThePageEvent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val webView = (content.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        Updater.notifyUpdateAvailable(activity)
        looper.idle()
        // The script is read directly because it has no detail, which events() in ScannerTest
        // could not parse.
        assertEquals("window.dispatchEvent(new CustomEvent('gerox:update-available'));", shadowOf(webView).lastEvaluatedJavascript)
    }
}
