package ma.gerox.pos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** PackageInstaller's session status, and the replacement of this app's package. */
class UpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Updater.ACTION_STATUS -> Updater.onInstallStatus(context, intent)
            Intent.ACTION_MY_PACKAGE_REPLACED -> Updater.onPackageReplaced(context)
        }
    }
}
