package ma.gerox.pos

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Installs a staged update once the app has stayed in the background, queued by Updater. */
class UpdateInstallWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        Updater.installIfSafe(applicationContext)
        return Result.success()
    }
}
