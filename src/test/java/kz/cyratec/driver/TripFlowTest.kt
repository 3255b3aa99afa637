/*
 * Walks the main screen through a trip against FleetServer: asking for location permission,
 * starting trip 101 and the tracker, restarting the tracker for a trip that is already active and
 * finishing it, refusing or confirming logout, and the queue and GPS indicators. Results are read
 * from the trip status and points FleetServer holds, and from the service intents the screen
 * starts. loaded waits for the main button's text, which tells which trip state the screen has
 * reached.
 */
package kz.cyratec.driver

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import kz.cyratec.driver.data.TokenStore
import kz.cyratec.driver.location.TrackingService
import kz.cyratec.driver.ui.LoginActivity
import kz.cyratec.driver.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 4 to 8 on the main screen: starting and finishing a trip, logging out, indicators. */
class TripFlowTest : AppTest() {
    private fun MainActivity.view(id: Int) = findViewById<TextView>(id)

    /**
     * Polls until the main button shows the given string; a created trip shows the start text here
     * and an active one the finish text.
     */
    private fun MainActivity.loaded(btn: Int): MainActivity = apply {
        waitFor("trip") { view(R.id.mainBtn).text == app.getString(btn) }
    }

    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Presses the positive button of the newest dialog, then idles the main looper so its handler
     * has run before the next assertion.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Drains every started-service intent and keeps the tracker's ones; draining means a later
     * call sees only newer starts.
     */
    private fun trackerIntents() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == TrackingService::class.java.name }.toList()

    @Test
    fun startWithoutPermissionAsksAndARefusalIsShown() {
        login()
        val main = mainScreen().loaded(R.string.start_trip_btn)
        main.view(R.id.mainBtn).performClick()
        // The request is only recorded on the shadow, so the test answers it itself with every
        // permission denied.
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(app.getString(R.string.perm_location_needed), toast())
        // A refusal leaves trip 101 created at FleetServer.
        assertEquals("created", server.trip(101).getString("status"))
    }

    @Test
    fun startTripStartsItAtTheServerAndTheTracker() {
        login()
        grantLocation()
        val main = mainScreen().loaded(R.string.start_trip_btn)
        main.view(R.id.mainBtn).performClick()
        main.loaded(R.string.finish_trip_btn)
        assertEquals("active", server.trip(101).getString("status"))
        // Exactly one tracker intent must be started, carrying the route's origin and dest as
        // extras.
        val start = trackerIntents().single()
        assertEquals("Алматы", start.getStringExtra("origin"))
        assertEquals("Астана", start.getStringExtra("dest"))
    }

    @Test
    fun activeTripRestartsTheStoppedTrackerAndFinishUploadsThenStopsIt() {
        login(DRIVER_2)
        grantLocation()
        // Two points queued before the screen opens must reach trip 201 during the finish.
        queue(1, 2)
        val main = mainScreen().loaded(R.string.finish_trip_btn)
        // The trip is already active, so opening the screen starts the tracker again with the
        // trip's origin.
        assertEquals("Шымкент", trackerIntents().single().getStringExtra("origin"))
        main.view(R.id.mainBtn).performClick()
        confirm()
        waitFor("finish") { server.trip(201).getString("status") == "finished" }
        // Duplicates are dropped before comparing, since a point may be sent by more than one
        // upload path.
        assertEquals(listOf(1L, 2L), server.points[201]!!.map { it.getLong("ts") }.distinct())
        assertTrue(queued().isEmpty())
        // Once 201 is finished, the next trip FleetServer gives this driver is 202.
        waitFor("next trip") { main.view(R.id.tripTitle).text == "Рейс № 202" }
        // The restart intent was drained at the earlier check, so the only tracker intent left is
        // the STOP action.
        assertEquals("kz.cyratec.driver.action.STOP", trackerIntents().single().action)
    }

    @Test
    fun logoutIsRefusedDuringAnActiveTrip() {
        login(DRIVER_2)
        val main = mainScreen().loaded(R.string.finish_trip_btn)
        main.view(R.id.logoutBtn).performClick()
        // Logout is refused during an active trip, so the token stays.
        assertEquals(app.getString(R.string.logout_blocked), toast())
        assertNotNull(TokenStore.token(app))
    }

    @Test
    fun logoutClearsTheSessionOnceConfirmed() {
        login()
        val main = mainScreen().loaded(R.string.start_trip_btn)
        main.view(R.id.logoutBtn).performClick()
        confirm()
        assertNull(TokenStore.token(app))
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, nextActivity())
    }

    @Test
    fun indicatorsFollowQueueAndGps() {
        // With the server stopped and a token saved directly, no trip can load, so only the local
        // indicators are checked.
        server.stop()
        TokenStore.save(app, "token", "Асан Нурланов", "123 ABC 02")
        val main = mainScreen()
        val queueLabel = main.view(R.id.queueLabel)
        waitFor("empty queue") { queueLabel.text == app.getString(R.string.queue_ok) }
        queue(1, 2)
        // queue_fmt is formatted with the count of queued points, 2.
        waitFor("queue") { queueLabel.text == app.getString(R.string.queue_fmt, 2) }

        val lm = app.getSystemService(LocationManager::class.java)
        // Turning the GPS provider off and on must change the indicator's text and colour while
        // the screen stays open.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        waitFor("gps off") { main.view(R.id.gpsIndicator).text == app.getString(R.string.gps_off) }
        assertEquals(ContextCompat.getColor(app, R.color.bad), main.view(R.id.gpsIndicator).currentTextColor)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        waitFor("gps on") { main.view(R.id.gpsIndicator).text == app.getString(R.string.gps_on) }
        assertEquals(ContextCompat.getColor(app, R.color.ok), main.view(R.id.gpsIndicator).currentTextColor)
    }
}
