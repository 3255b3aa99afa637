/*
 * Checks that starting the app creates a notification channel named "tracking" and exactly one
 * entry of the unique work "trackbox-backup-flush"; the test itself does nothing first.
 */
package kz.cyratec.driver

import android.app.NotificationManager
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class AppStartTest : AppTest() {
    @Test
    fun startCreatesChannelAndSchedulesBackupFlush() {
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("tracking"))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("trackbox-backup-flush").get()
        assertEquals(1, work.size)
    }
}
