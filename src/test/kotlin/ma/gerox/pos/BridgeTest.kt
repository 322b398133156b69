package ma.gerox.pos

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.SoundPool
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64

/** window.GeroxAndroid as MainActivity registers it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [BridgeTest.KeptUsbData::class])
class BridgeTest {

    /** The stock shadow drops its outgoing pipe on releaseInterface; keep what was sent. */
    @Implements(UsbDeviceConnection::class)
    class KeptUsbData : ShadowUsbDeviceConnection() {
        @Implementation
        override fun releaseInterface(intf: UsbInterface?): Boolean {
            outgoingDataStream.let { synchronized(sent) { sent.write(it.readNBytes(it.available())) } }
            return super.releaseInterface(intf)
        }
        companion object { val sent = ByteArrayOutputStream() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var activity: MainActivity
    private lateinit var root: FrameLayout
    private lateinit var bridge: GeroxBridge

    @Before
    fun setUp() {
        useTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        activity = controller.setup().get()
        root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        bridge = shadowOf(root.getChildAt(0) as WebView).getJavascriptInterface("GeroxAndroid") as GeroxBridge
    }

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
    private fun sent() = synchronized(KeptUsbData.sent) { KeptUsbData.sent.toByteArray() }

    private fun permissionReply(granted: Boolean) {
        activity.sendBroadcast(Intent("ma.gerox.pos.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun printsToTheUsbPrinterAfterPermission() {
        KeptUsbData.sent.reset()
        assertEquals(listOf(false, null, false, false, false), listOf(bridge.isPrinterAvailable(), bridge.printerName(),
            bridge.ensurePrinterPermission(), bridge.printRaw(b64(byteArrayOf(1))), bridge.kickCashDrawer()))

        val out = UsbEndpoint(0x02, 2, 64, 0)
        val iface = UsbInterface(0, 0, "print", 7, 1, 2).apply { setEndpoints(arrayOf(out)) }
        val config = UsbConfiguration(1, "c", 0, 50).apply { setInterfaces(arrayOf(iface)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/004", 0x0416, 0x5011, 0, 0, 0, "Acme", "TM-80", "1.0",
            arrayOf(config), "SN1", false, false, false, false, false)
            .build(ReflectionHelpers.createNullProxy(IUsbSerialReader::class.java))
        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        usb.addOrUpdateUsbDevice(device, false)
        assertTrue(bridge.isPrinterAvailable())
        assertEquals("TM-80", bridge.printerName())
        assertFalse(bridge.ensurePrinterPermission())
        // The permission reply comes back only to this package.
        assertNotNull(PendingIntent.getBroadcast(app, 0, Intent("ma.gerox.pos.USB_PERMISSION").setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE))

        // Without permission the bytes wait: a denial drops them, a grant prints what waits since.
        assertTrue(bridge.printRaw(b64("dropped\n".toByteArray())))
        permissionReply(false)
        val receipt = byteArrayOf(0x1b, 0x40) + "Total 42,00 DH\n".toByteArray()
        assertTrue(bridge.printRaw(b64(receipt)))
        assertTrue(bridge.kickCashDrawer())
        assertEquals(0, sent().size)
        usb.addOrUpdateUsbDevice(device, true)
        permissionReply(true)
        val expected = receipt + byteArrayOf(27, 112, 0, 25, -6)
        val deadline = System.currentTimeMillis() + 5000
        while (sent().size < expected.size && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertArrayEquals(expected, sent())

        // With permission the decoded bytes go out at once; bad base64 sends nothing.
        KeptUsbData.sent.reset()
        assertTrue(bridge.ensurePrinterPermission())
        assertTrue(bridge.printRaw(b64("Merci\n".toByteArray())))
        assertFalse(bridge.printRaw("not base64!"))
        assertEquals("Merci\n", sent().decodeToString())

        controller.destroy()
        assertFalse(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction("ma.gerox.pos.USB_PERMISSION") })
    }

    @Test
    fun savesFileInDownloadsAndNotifies() {
        assertTrue(bridge.saveFile("ventes-42.csv", "text/csv", b64("a;b\n1;2\n".toByteArray())))
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ventes-42.csv")
        assertEquals("a;b\n1;2\n", file.readText())

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val posted = notifications.allNotifications.single()
        assertEquals("gerox_files", posted.channelId)
        assertEquals("ventes-42.csv", posted.extras.getCharSequence("android.text").toString())
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content://ma.gerox.pos.updates/downloads/ventes-42.csv", open.dataString)
        assertEquals("text/csv", open.type)
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        assertFalse(bridge.saveFile("x.csv", "text/csv", "not base64!"))
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun eachSoundPlaysItsOwnResource() {
        val pool = shadowOf(GeroxBridge::class.java.getDeclaredField("sounds").apply { isAccessible = true }.get(bridge) as SoundPool)
        val played = { listOf(R.raw.gerox_scan_success_loud, R.raw.gerox_not_found_single_beep).map(pool::wasResourcePlayed) }
        bridge.playScanSuccess()
        assertEquals(listOf(true, false), played())
        pool.clearPlayed()
        bridge.playNotFound()
        assertEquals(listOf(false, true), played())
    }

    @Test
    fun scannerCallsReachMainActivity() {
        bridge.launchNativeCameraScanner(true)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NativeScannerActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("continuous", false))

        bridge.startEmbeddedCameraScanner(10.0, 20.0, 100.0, 50.0, 2.0, false)
        assertEquals(2, root.childCount)
        bridge.updateEmbeddedCameraScanner(5.0, 0.0, 80.0, 40.0, 2.0)
        val bounds = root.getChildAt(1).layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(10, 0, 160, 80), listOf(bounds.leftMargin, bounds.topMargin, bounds.width, bounds.height))
        bridge.stopEmbeddedCameraScanner()
        assertEquals(1, root.childCount)
    }

    @Test
    fun updateCallsReachUpdater() {
        val checks = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("gerox-update-check-now").get().map { it.id } }
        val before = checks()
        bridge.checkForUpdate()
        assertTrue(checks().isNotEmpty() && checks() != before)

        val ready = Updater.currentVersionCode(activity) + 1
        val apk = File(activity.filesDir, "ready.apk").apply { writeText("apk") }
        activity.getSharedPreferences("gerox_updater", Context.MODE_PRIVATE).edit()
            .putLong("ready_code", ready).putString("ready_path", apk.path).commit()
        bridge.installUpdate()
        val status = bridge.updateStatus()
        assertEquals(Updater.statusJson(activity).toString(), status)
        assertEquals(ready, JSONObject(status).getLong("readyCode"))
        assertTrue(JSONObject(status).getBoolean("needsConfirm"))
    }
}
