/*
 * Runs TrackingService through a ServiceController while the test feeds it GPS fixes through the
 * shadow LocationManager, then reads the stored queue. It checks the fields stored for each fix,
 * and the switch by speed between a 30-second and a five-minute interval. It also checks that a
 * repeated start keeps one network callback, and that a stop sends the queued points before the
 * service stops itself. Starting goes through TrackingService.start, so the intent the app builds
 * is the one the controller delivers.
 */
package kz.cyratec.driver

import android.Manifest
import android.app.Notification
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import kz.cyratec.driver.location.TrackingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

class TrackingServiceTest : AppTest() {
    private val lm = app.getSystemService(LocationManager::class.java)

    private var controller: ServiceController<TrackingService>? = null

    private fun start(): TrackingService {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TrackingService.start(app, "Алматы", "Астана")
        // The intent that start queued is taken back and delivered through create and then
        // startCommand.
        controller = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        return controller!!.get()
    }

    /** Ends the service's coroutines before the next test's app starts. */
    @After
    fun destroy() {
        controller?.destroy()
    }

    /** A fix some minutes after the last one, as LocationManager passes on no more than one an interval. */
    private fun fix(speedMs: Float?, time: Long = 1_700_000_000_123, minutes: Long = 6) {
        // Moving the clock six minutes ahead of the last fix keeps each fix past the current
        // interval, whether 30 s or 5 min, so none is held back.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes))
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = 43.25
            it.longitude = 76.95
            // Fix time is in milliseconds, while the stored ts is whole seconds: 1_700_000_000_123
            // is expected as 1_700_000_000.
            it.time = time
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            // A fix without speed also carries no accuracy, which is how the second point gets
            // null for both.
            if (speedMs != null) {
                it.speed = speedMs
                it.accuracy = 4f
            }
        })
        // Idling the main looper delivers the simulated fix to the listener before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() also fails if more than one GPS request is registered at a time.
     */
    private fun interval() = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis

    @Test
    fun eachFixIsStoredWithItsFields() {
        val battery = shadowOf(app.getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        val service = start()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("tracking", notification.channelId)
        assertEquals("Алматы → Астана", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(TrackingService.running.value)

        fix(10f)
        waitFor("first point") { queued().size == 1 }
        // A capacity of 0 is expected to be stored as a null battery level.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 0)
        fix(null, 1_700_000_060_999)
        waitFor("second point") { queued().size == 2 }
        val (moving, bare) = queued()
        assertEquals(listOf(43.25, 76.95), listOf(moving.lat, moving.lon))
        assertEquals(1_700_000_000L, moving.ts)
        // 10 m/s times 3.6 gives 36 km/h.
        assertEquals(36f, moving.speedKmh!!, 0.01f)
        assertEquals(4f, moving.accuracyM)
        assertEquals(80, moving.batteryPct)
        assertEquals(1_700_000_060L, bare.ts)
        assertNull(bare.speedKmh)
        assertNull(bare.accuracyM)
        assertNull(bare.batteryPct)
    }

    @Test
    fun intervalSlowsAfterTenSlowMinutesAndReturnsOnAFastFix() {
        start()
        // The first slow fix (1 m/s) comes six minutes after start and leaves 30 000 ms. The
        // second, at twelve minutes, has passed ten slow minutes and gives 300 000 ms. The fix at
        // 10 m/s brings 30 000 ms back.
        assertEquals(30_000L, interval())
        fix(1f)
        assertEquals(30_000L, interval())
        fix(1f)
        assertEquals(300_000L, interval())
        fix(1f)
        assertEquals(300_000L, interval())
        fix(10f)
        assertEquals(30_000L, interval())
        // All four fixes are queued, whatever the interval was.
        waitFor("points") { queued().size == 4 }
    }

    @Test
    fun aSecondStartKeepsOneNetworkCallback() {
        val service = start()
        // The second start is delivered to the same instance, and it must not register a second
        // network callback.
        TrackingService.start(app, "Астана", "Алматы")
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
    }

    @Test
    fun stopFlushesTheQueueThenStopsTheService() {
        queue(1, 2, 3)
        val service = start()
        // The second driver's trip 201 is active at FleetServer, which answers 409 to positions
        // when no trip is active, so this login lets the queued points be accepted.
        login(DRIVER_2)
        TrackingService.stop(app)
        // The STOP intent that stop queued is handed to the running instance directly.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        waitFor("stop") { shadowOf(service).isStoppedBySelf }
        // The flush loop and the background upload may send the same points as well.
        assertEquals(listOf(1L, 2L, 3L), server.points[201]!!.map { it.getLong("ts") }.distinct())
        assertFalse(TrackingService.running.value)
        // After stopping, no GPS location request remains registered.
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
