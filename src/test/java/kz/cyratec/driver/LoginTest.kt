/*
 * Fills in and submits the login form. Good credentials must store the driver and open the main
 * screen. Empty fields or missing consent must be refused on the phone, with no request reaching
 * FleetServer. A wrong code and an unreachable server must each show their own message.
 */
package kz.cyratec.driver

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import kz.cyratec.driver.data.TokenStore
import kz.cyratec.driver.ui.LoginActivity
import kz.cyratec.driver.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class LoginTest : AppTest() {
    private val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun submit(phone: String, code: String, consent: Boolean) {
        screen.findViewById<EditText>(R.id.phoneInput).setText(phone)
        screen.findViewById<EditText>(R.id.codeInput).setText(code)
        screen.findViewById<CheckBox>(R.id.consentCheck).isChecked = consent
        screen.findViewById<Button>(R.id.loginBtn).performClick()
    }

    @Test
    fun goodCredentialsSaveTheDriverAndOpenMain() {
        // FleetServer compares phone strings exactly, and the plain DRIVER_1 logs in elsewhere, so
        // this padded number can only succeed if the form drops the spaces.
        submit(" $DRIVER_1 ", "1111", true)
        waitFor("login") { screen.isFinishing }
        assertEquals("Асан Нурланов", TokenStore.driverName(app))
        assertEquals("123 ABC 02", TokenStore.plate(app))
        assertEquals(MainActivity::class.java.name, nextActivity())
    }

    @Test
    fun missingFieldsOrConsentAreRefusedWithoutARequest() {
        submit("", "1111", true)
        assertEquals(app.getString(R.string.login_error_fields), toast())
        // A code made only of a space counts as missing.
        submit(DRIVER_1, " ", true)
        assertEquals(app.getString(R.string.login_error_fields), toast())
        submit(DRIVER_1, "1111", false)
        assertEquals(app.getString(R.string.login_error_consent), toast())
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun badCodeAndNetworkFailureGiveTheirMessages() {
        submit(DRIVER_1, "9999", true)
        waitFor("refusal") { toast() == app.getString(R.string.login_error_auth) }
        // After a refusal the button is enabled again, so the driver can retry.
        assertTrue(screen.findViewById<Button>(R.id.loginBtn).isEnabled)
        // Stopping the server turns the next login into a connection failure rather than an HTTP
        // error.
        server.stop()
        submit(DRIVER_1, "1111", true)
        waitFor("network error") { toast() == app.getString(R.string.error_network) }
        assertNull(TokenStore.token(app))
    }
}
