/*
 * Calls Uploader.flush directly and runs UploadWorker through WorkManager against FleetServer. It
 * checks batch size and order, which fields are sent, the outcome of a 409, a 401 or no
 * connection, and the state each worker run ends in. flush is expected to return true when the
 * queue was dealt with and false when the points must stay.
 */
package kz.cyratec.driver

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import kz.cyratec.driver.data.TokenStore
import kz.cyratec.driver.data.db.AppDb
import kz.cyratec.driver.data.db.PendingPosition
import kz.cyratec.driver.location.UploadWorker
import kz.cyratec.driver.location.Uploader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 11 and 12: the upload queue and the background upload. */
class UploadTest : AppTest() {
    private fun flush() = runBlocking { Uploader.flush(app) }

    /**
     * Enqueues a one-off UploadWorker and polls until it has finished, or has run once and is
     * enqueued again, which is how a retry shows.
     */
    private fun runWorker(): WorkInfo {
        val wm = WorkManager.getInstance(app)
        val req = OneTimeWorkRequestBuilder<UploadWorker>().build()
        wm.enqueue(req)
        lateinit var info: WorkInfo
        waitFor("worker") {
            info = wm.getWorkInfoById(req.id).get()
            info.state.isFinished || (info.runAttemptCount > 0 && info.state == WorkInfo.State.ENQUEUED)
        }
        return info
    }

    @Test
    fun sendsOldestFirstInBatchesOfHundredAndEmptiesTheQueue() {
        login(DRIVER_2)
        // 150 points, ts 1 to 150, must go as two POST /positions requests (100 and then 50) in
        // that order.
        queue(*LongArray(150) { it + 1L })
        assertTrue(flush())
        assertEquals(2, server.requests.count { it == "POST /positions" })
        assertEquals((1L..150L).toList(), server.points[201]!!.map { it.getLong("ts") })
        assertTrue(queued().isEmpty())
    }

    @Test
    fun nullFieldsAreLeftOut() {
        login(DRIVER_2)
        runBlocking { AppDb.get(app).positions().insert(PendingPosition(lat = 1.0, lon = 2.0, ts = 3, speedKmh = null, accuracyM = null, batteryPct = null)) }
        assertTrue(flush())
        // With speed, accuracy and battery null, only lat, lon and ts reach the server.
        assertEquals(setOf("lat", "lon", "ts"), server.points[201]!!.single().keys().asSequence().toSet())
    }

    @Test
    fun conflictDropsTheBatch() {
        // Driver 1 has no active trip, so FleetServer answers 409 no_active_trip; the points are
        // still removed and flush returns true.
        login(DRIVER_1)
        queue(1, 2)
        assertTrue(flush())
        assertTrue(queued().isEmpty())
        assertTrue(server.points.isEmpty())
    }

    @Test
    fun failuresKeepThePointsAndReportFalse() {
        queue(1, 2)
        // An unknown token gets 401 and a stopped server gives no connection; both keep the two
        // points.
        TokenStore.save(app, "expired", null, null)
        assertFalse(flush())
        server.stop()
        assertFalse(flush())
        assertEquals(2, queued().size)
    }

    @Test
    fun workerSucceedsWithoutTokenAndAfterAFlush() {
        // With no token saved, the worker still succeeds and leaves the point queued.
        queue(1)
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(1, queued().size)
        login(DRIVER_2)
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(listOf(1L), server.points[201]!!.map { it.getLong("ts") }.distinct())
    }

    @Test
    fun workerRetriesWhenTheServerIsUnreachable() {
        login(DRIVER_2)
        queue(1)
        // With the server unreachable, the run ends enqueued again, that is, retried, and the
        // point stays.
        server.stop()
        assertEquals(WorkInfo.State.ENQUEUED, runWorker().state)
        assertEquals(1, queued().size)
    }
}
