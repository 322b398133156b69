package ma.gerox.pos

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

/**
 * Direct USB printing (ESC/POS) for thermal receipt printers. Auto-detects
 * printer-class devices.
 */
class UsbPrinter(private val context: Context) {

    private val manager: UsbManager? =
        context.getSystemService(Context.USB_SERVICE) as? UsbManager

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private var receiver: BroadcastReceiver? = null
    /** True while a USB permission request for the printer is outstanding. */
    @Volatile
    private var permissionRequestPending = false
    /** Raw bytes waiting for permission before they can be written asynchronously. */
    private val pendingWrites = mutableListOf<ByteArray>()

    companion object {
        private const val ACTION_USB_PERMISSION = "ma.gerox.pos.USB_PERMISSION"
        private const val PREFS_NAME = "gerox_pos_hardware"
        private const val KEY_VENDOR_ID = "printer_vendor_id"
        private const val KEY_PRODUCT_ID = "printer_product_id"
        private const val KEY_PRODUCT_NAME = "printer_product_name"
    }

    private fun hasBulkOut(device: UsbDevice): Boolean {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            for (e in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) return true
            }
        }
        return false
    }

    private fun isUsbPrinterClass(device: UsbDevice): Boolean {
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) return true
        }
        return false
    }

    /**
     * Fallback detection: a device with a bulk-OUT endpoint that is printer
     * class, the remembered printer, or whose name hints at a printer.
     */
    private fun looksLikeThermalPrinter(device: UsbDevice): Boolean {
        // Writing needs a bulk-OUT endpoint, so other devices are never considered.
        if (!hasBulkOut(device)) return false
        if (isUsbPrinterClass(device)) return true
        if (matchesRememberedPrinter(device)) return true
        val label = listOfNotNull(device.productName, device.manufacturerName)
            .joinToString(" ")
            .lowercase()
        // Substring match on the lowercased product and manufacturer names combined.
        return listOf("printer", "pos", "thermal", "receipt", "escpos", "esc/pos").any(label::contains)
    }

    private fun rememberPrinter(device: UsbDevice) {
        prefs.edit()
            .putInt(KEY_VENDOR_ID, device.vendorId)
            .putInt(KEY_PRODUCT_ID, device.productId)
            .putString(KEY_PRODUCT_NAME, device.productName)
            .apply()
    }

    private fun matchesRememberedPrinter(device: UsbDevice): Boolean {
        // Without stored ids nothing matches, so the -1 defaults are never compared.
        if (!prefs.contains(KEY_VENDOR_ID) || !prefs.contains(KEY_PRODUCT_ID)) return false
        if (
            device.vendorId != prefs.getInt(KEY_VENDOR_ID, -1) ||
            device.productId != prefs.getInt(KEY_PRODUCT_ID, -1)
        ) return false
        val rememberedName = prefs.getString(KEY_PRODUCT_NAME, null)?.trim().orEmpty()
        // A blank remembered name matches on vendor and product id alone.
        return rememberedName.isEmpty() || device.productName?.trim() == rememberedName
    }

    /** Currently-attached thermal printer, or null. */
    fun findPrinter(): UsbDevice? {
        val devices = manager?.deviceList?.values ?: return null
        // Priority order is the remembered printer, then printer class, then the name heuristic.
        // The heuristic still requires bulk-OUT.
        return devices.firstOrNull { matchesRememberedPrinter(it) && hasBulkOut(it) }
            ?: devices.firstOrNull { isUsbPrinterClass(it) && hasBulkOut(it) }
            ?: devices.firstOrNull { looksLikeThermalPrinter(it) }
    }

    fun isPrinterAvailable(): Boolean = findPrinter() != null

    /** Product name of the attached printer, falling back to its device name. */
    fun printerName(): String? {
        val d = findPrinter() ?: return null
        return d.productName ?: d.deviceName
    }

    private fun registerPermissionReceiver() {
        if (receiver != null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                if (intent?.action != ACTION_USB_PERMISSION) return
                // Cleared on any reply so a later ensurePermission can ask again.
                permissionRequestPending = false
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                if (!granted) {
                    synchronized(pendingWrites) { pendingWrites.clear() }
                    return
                }
                // The printer is looked up again and permission rechecked. If either fails, the
                // buffered bytes stay queued.
                val d = findPrinter()
                if (d != null && manager?.hasPermission(d) == true) {
                    rememberPrinter(d)
                    val buffered = synchronized(pendingWrites) {
                        val snapshot = pendingWrites.toList()
                        pendingWrites.clear()
                        snapshot
                    }
                    if (buffered.isNotEmpty()) {
                        // Bulk transfers can block for seconds per chunk, so queued writes run off
                        // the broadcast thread, in the order they were queued.
                        Thread {
                            buffered.forEach { writeAuthorized(it) }
                        }.start()
                    }
                }
            }
        }
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // API 33+ needs an explicit export flag. Not exported means other apps cannot send this
        // action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
    }

    /**
     * Ask Android for USB permission for the printer if it is not granted yet.
     * This does not touch the printer. Returns true only when permission is
     * already held.
     */
    fun ensurePermission(): Boolean {
        val m = manager ?: return false
        val d = findPrinter() ?: return false
        if (m.hasPermission(d)) {
            permissionRequestPending = false
            rememberPrinter(d)
            return true
        }
        registerPermissionReceiver()
        // A request is already outstanding, so no second permission dialog is opened.
        if (permissionRequestPending) return false

        // On API 31+ the intent must be mutable so the system can add EXTRA_PERMISSION_GRANTED to
        // it. It names this package, so no other app can fill it in.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        val pi = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            flags,
        )
        try {
            permissionRequestPending = true
            m.requestPermission(d, pi)
        } catch (_: Exception) {
            // The flag is reset if the request throws, so a later call can retry.
            permissionRequestPending = false
        }
        return false
    }

    private fun writeAuthorized(data: ByteArray): Boolean {
        val m = manager ?: return false
        val d = findPrinter() ?: return false
        if (!m.hasPermission(d)) return false

        // Prefer printer-class interfaces, then take the first bulk-OUT
        // endpoint. claimInterface(force=true) detaches any kernel driver.
        val interfaces = (0 until d.interfaceCount).map { d.getInterface(it) }
            .sortedBy { if (it.interfaceClass == UsbConstants.USB_CLASS_PRINTER) 0 else 1 }
        var iface: UsbInterface? = null
        var epOut: UsbEndpoint? = null
        for (i in interfaces) {
            for (e in 0 until i.endpointCount) {
                val ep = i.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
                    iface = i; epOut = ep; break
                }
            }
            if (epOut != null) break
        }
        if (iface == null) return false
        if (epOut == null) return false
        val conn = try { m.openDevice(d) } catch (_: Exception) { null } ?: return false
        return try {
            // Returning here still runs the finally block, so the interface is released and the
            // connection closed.
            if (!conn.claimInterface(iface, true)) return false
            var off = 0
            while (off < data.size) {
                // Sends at most 4096 bytes per transfer. For example, 10000 bytes go out as 4096,
                // 4096 and 1808, and the offset advances by the bytes actually sent.
                val chunk = data.copyOfRange(off, minOf(off + 4096, data.size))
                val sent = conn.bulkTransfer(epOut, chunk, chunk.size, 8000)
                // A zero or negative result, such as an error or the 8000 ms timeout, aborts with
                // false. Chunks already sent stay sent.
                if (sent <= 0) return false
                off += sent
            }
            // The printer is remembered only after every byte was written.
            rememberPrinter(d)
            true
        } catch (_: Exception) {
            false
        } finally {
            try {
                conn.releaseInterface(iface)
            } catch (_: Exception) {
            }
            conn.close()
        }
    }

    /**
     * Write raw bytes to the printer. With permission the bytes are written
     * directly and the result is returned. Without permission they are queued
     * (once) and written after permission is granted; true is returned then.
     */
    fun write(data: ByteArray): Boolean {
        val m = manager ?: return false
        val d = findPrinter() ?: return false

        if (!m.hasPermission(d)) {
            synchronized(pendingWrites) {
                // Identical byte content is queued only once. A copy is stored so later changes to
                // the caller's array cannot alter what gets printed.
                if (pendingWrites.none { it.contentEquals(data) }) {
                    pendingWrites.add(data.copyOf())
                }
            }
            ensurePermission()
            // True here means queued, not printed. If permission is denied, the queued bytes are
            // dropped.
            return true
        }

        return writeAuthorized(data)
    }

    /** Open the cash drawer (ESC p drawer kick). */
    fun kickCashDrawer(): Boolean = write(byteArrayOf(27, 112, 0, 25, -6))

    fun release() {
        receiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        receiver = null
        // Releasing discards any queued writes, and a later write must request permission again.
        permissionRequestPending = false
        synchronized(pendingWrites) { pendingWrites.clear() }
    }
}
