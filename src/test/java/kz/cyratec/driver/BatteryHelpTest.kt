/*
 * Drives the battery help screen with a faked phone maker. The explanatory text is picked by
 * maker, and the three buttons either launch settings intents or close the screen. When the
 * package manager resolves none of the first-choice intents, the fallback intents are expected
 * instead. An app that is already exempt from battery optimisation launches nothing.
 */
package kz.cyratec.driver

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import kz.cyratec.driver.ui.BatteryHelpActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

class BatteryHelpTest : AppTest() {
    /**
     * Builds a new screen on each call, so the maker must be set before calling it; the first test
     * builds a second screen after changing the maker rather than reusing the first.
     */
    private fun screen() = Robolectric.buildActivity(BatteryHelpActivity::class.java).setup().get()

    private fun BatteryHelpActivity.click(id: Int) = findViewById<Button>(id).performClick()

    /**
     * Robolectric removes the intent it returns, so each call sees only what was started since the
     * previous call, and null when nothing was.
     */
    private fun next() = shadowOf(app).nextStartedActivity

    @Test
    fun textFollowsThePhoneMaker() {
        // Vendor lowercases the maker, so "Xiaomi" matches the "xiaomi" key; "Nokia" matches none
        // and falls to the generic text.
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals(app.getString(R.string.vendor_xiaomi), screen().findViewById<TextView>(R.id.vendorText).text)
        ShadowBuild.setManufacturer("Nokia")
        assertEquals(app.getString(R.string.vendor_generic), screen().findViewById<TextView>(R.id.vendorText).text)
    }

    @Test
    fun buttonsOpenTheirSettingsAndDoneCloses() {
        ShadowBuild.setManufacturer("Xiaomi")
        val screen = screen()
        screen.click(R.id.reqIgnoreBtn)
        val request = next()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The data names this app as "package:" followed by its package name.
        assertEquals("package:kz.cyratec.driver", request.dataString)
        screen.click(R.id.autostartBtn)
        assertEquals("com.miui.securitycenter", next().component!!.packageName)
        screen.click(R.id.doneBtn)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun withoutTheseScreensSettingsOpenAndAnExemptAppIsNotAsked() {
        ShadowBuild.setManufacturer("Xiaomi")
        // With activity checks on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which Vendor.open catches in order to start the fallback.
        // Without checks, every intent would simply be recorded as started.
        shadowOf(app).checkActivities(true)
        val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
        // Registers one settings activity for only the two fallback actions, so the request intent
        // and the Xiaomi component still fail to resolve while their fallbacks succeed.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(settings)
            addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
            addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                // The details intent carries "package:" data, so its filter needs that scheme to
                // match.
                addDataScheme("package")
            })
        }
        val screen = screen()
        screen.click(R.id.reqIgnoreBtn)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, next().action)
        screen.click(R.id.autostartBtn)
        val details = next()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:kz.cyratec.driver", details.dataString)

        // Once the app is exempt, requestIgnoreBatteryOptimizations returns before starting
        // anything, so no intent is queued.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        screen.click(R.id.reqIgnoreBtn)
        assertNull(next())
    }
}
