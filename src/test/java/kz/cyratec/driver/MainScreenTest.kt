/*
 * Opens MainActivity in different session states. With no token it hands over to login. After a
 * login it shows the driver and opens the battery help screen, on the first run only. With a token
 * it loads the driver's trip from FleetServer, and a token the server does not know ends the
 * session.
 */
package kz.cyratec.driver

import android.view.View
import android.widget.Button
import android.widget.TextView
import kz.cyratec.driver.data.TokenStore
import kz.cyratec.driver.ui.BatteryHelpActivity
import kz.cyratec.driver.ui.LoginActivity
import kz.cyratec.driver.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Jobs 3 and 4: the main screen and the current trip. */
class MainScreenTest : AppTest() {
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun withoutTokenLoginOpensInstead() {
        // Nothing has logged in, so there is no token and the screen finishes at once.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, nextActivity())
    }

    @Test
    fun showsDriverAndOpensBatteryHelpOnFirstRunOnly() {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Name and plate are joined with a middle dot.
        assertEquals("Асан Нурланов · 123 ABC 02", main.text(R.id.driverLabel))
        assertEquals(BatteryHelpActivity::class.java.name, nextActivity())
        // The first screen marked the help as shown, so a second screen opens nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(nextActivity())
    }

    @Test
    fun createdTripShowsNumberRouteTitleAndStartButton() {
        login()
        val main = mainScreen()
        // The trip arrives from background work, so the title is polled while the main looper is
        // idled.
        waitFor("trip") { main.text(R.id.tripTitle) == "Рейс № 101" }
        assertEquals("Алматы → Астана", main.text(R.id.tripRoute))
        assertEquals("Стройматериалы", main.text(R.id.tripHint))
        val button = main.findViewById<Button>(R.id.mainBtn)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(app.getString(R.string.start_trip_btn), button.text.toString())
    }

    @Test
    fun withoutTripHintShowsAndButtonHides() {
        login()
        // With trips 101 and 102 finished, FleetServer has no active or created trip to send and
        // answers with a null trip.
        server.trip(101).put("status", "finished")
        server.trip(102).put("status", "finished")
        val main = mainScreen()
        waitFor("no trip") { main.text(R.id.tripHint) == app.getString(R.string.no_trip_text) }
        assertEquals(app.getString(R.string.no_trip_title), main.text(R.id.tripTitle))
        assertEquals(View.GONE, main.findViewById<Button>(R.id.mainBtn).visibility)
    }

    @Test
    fun unauthorizedEndsTheSession() {
        // FleetServer accepts only tokens from its own logins, so "expired" gets 401 on the trip
        // request; no plate is saved here.
        TokenStore.save(app, "expired", "Асан Нурланов", null)
        val main = mainScreen()
        waitFor("session end") { main.isFinishing }
        assertEquals(app.getString(R.string.session_expired), toast())
        assertNull(TokenStore.token(app))
        assertEquals(LoginActivity::class.java.name, nextActivity())
    }
}
