package ma.gerox.pos

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Hourly and immediate update check, scheduled by Updater. */
class UpdateCheckWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        if (Updater.checkAndDownload(applicationContext)) Updater.notifyUpdateAvailable(applicationContext)
        return Result.success()
    }
}
