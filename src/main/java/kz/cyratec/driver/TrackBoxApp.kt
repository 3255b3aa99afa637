/*
 * On each process start, onCreate first registers the tracking notification channel and then
 * enqueues the periodic upload job, so the setup repeats on every launch. Re-registering an
 * existing channel id does not create a duplicate, and the KEEP policy leaves an existing job
 * schedule untouched.
 */
package kz.cyratec.driver

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kz.cyratec.driver.location.UploadWorker

/**
 * Application entry point. Creates the tracking notification channel and
 * schedules the periodic upload worker.
 */
class TrackBoxApp : Application() {

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        scheduleBackupFlush()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_TRACKING,
            getString(R.string.notif_channel),
            NotificationManager.IMPORTANCE_LOW,
        )
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    /** Runs UploadWorker every 15 minutes while a network connection is
     *  available; an already scheduled run is kept. */
    private fun scheduleBackupFlush() {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val req = PeriodicWorkRequestBuilder<UploadWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // The fixed unique name identifies the job across launches, so KEEP stops each app start
        // from restarting the 15-minute timer.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "trackbox-backup-flush",
            ExistingPeriodicWorkPolicy.KEEP,
            req,
        )
    }

    companion object {
        /**
         * Channel id that tracking notifications must use; it must match the id registered in
         * createNotificationChannel.
         */
        const val CHANNEL_TRACKING = "tracking"
    }
}
