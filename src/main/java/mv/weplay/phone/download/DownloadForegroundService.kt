/*
 * Runs a foreground service whose ongoing notification mirrors DownloadCenter's records.
 * onStartCommand puts the service in the foreground, then starts a single collector on
 * DownloadCenter.scope that rebuilds the notification on every emission of DownloadCenter.items.
 * notification() reads the latest list each time it runs. Callers use the companion's start and
 * stop, and onDestroy cancels the collector.
 */
package mv.weplay.phone.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mv.weplay.phone.R
import mv.weplay.tv.download.DownloadState

/**
 * Keeps the process alive while [DownloadCenter] drains its queue, with an ongoing notification
 * that shows the running download's progress.
 */
class DownloadForegroundService : Service() {

    private var watch: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel whose id already exists does not fail, so this runs on every start
        // command.
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW))
        // From Q on, startForeground takes a service type, and the data-sync type is passed. Older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification())
        }
        // Repeated start commands reach this point too; the null check keeps them from launching a
        // second collector.
        if (watch == null) {
            // Every change of the records redraws the notification.
            watch = DownloadCenter.scope.launch {
                DownloadCenter.items.collect { nm.notify(NOTIFICATION_ID, notification()) }
            }
        }
        // With START_NOT_STICKY the system does not recreate the service on its own after killing
        // the process.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        watch?.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        val list = DownloadCenter.items.value
        val current = list.firstOrNull { it.state == DownloadState.RUNNING }
        val b = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.app_icon)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        // Progress is scaled to a 0..1000 bar, so progress 0.4237 becomes 423. When sizeBytes is
        // zero or negative the bar is indeterminate instead.
        if (current != null) {
            b.setContentTitle("Downloading ${current.title}")
                .setProgress(1000, (current.progress * 1000).toInt(), current.sizeBytes <= 0)
        } else {
            // With nothing running, the first paused record that waits for network supplies its
            // error as the title. Without one, or with a null error, the title is "Preparing
            // downloads".
            val waiting = list.firstOrNull { it.state == DownloadState.PAUSED && it.waitingForNetwork }
            b.setContentTitle(waiting?.error ?: "Preparing downloads")
        }
        return b.build()
    }

    companion object {
        private const val CHANNEL = "downloads"
        private const val NOTIFICATION_ID = 4107

        /** Starts the service; a start that Android refuses from the background is skipped. */
        fun start(ctx: Context) {
            // Any exception thrown by the start is dropped, so start never throws to its caller.
            runCatching {
                ctx.startForegroundService(Intent(ctx, DownloadForegroundService::class.java))
            }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, DownloadForegroundService::class.java))
        }
    }
}
