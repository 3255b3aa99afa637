package kz.cyratec.driver

import android.app.Application
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import fleet.FleetServer
import java.lang.reflect.Method
import kz.cyratec.driver.api.ApiClient
import kz.cyratec.driver.data.TokenStore
import kz.cyratec.driver.data.db.AppDb
import kz.cyratec.driver.data.db.PendingPosition
import kz.cyratec.driver.location.TrackingService
import kz.cyratec.driver.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowToast

/** Installs the manifest's content providers, as a device does, so that androidx.startup
 *  initialises WorkManager before TrackBoxApp starts. */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** The app under Robolectric against the fleet stand-in, started afresh for each test. */
@RunWith(AppRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var server: FleetServer

    @Before
    fun startServer() {
        server = FleetServer().start()
    }

    @After
    fun reset() {
        server.stop()
        TrackingService.running.value = false
        // AppDb, WorkManager and androidx.startup keep their instances in statics, which would
        // outlive this test's app and files.
        (clearStatic(AppDb::class.java, "instance") as AppDb?)?.close()
        clearStatic(WorkManagerImpl::class.java, "sDefaultInstance")
        clearStatic(WorkManagerImpl::class.java, "sDelegatedInstance")
        clearStatic(AppInitializer::class.java, "sInstance")
    }

    private fun clearStatic(owner: Class<*>, name: String): Any? =
        owner.getDeclaredField(name).apply { isAccessible = true }.let { f -> f.get(null).also { f.set(null, null) } }

    fun login(phone: String = DRIVER_1, code: String = if (phone == DRIVER_1) "1111" else "2222") {
        val auth = ApiClient.authDriver(app, phone, code, true)
        TokenStore.save(app, auth.token, auth.driverName, auth.plate)
    }

    /** The main screen of a driver who has seen the battery help already. */
    fun mainScreen(): MainActivity {
        TokenStore.setBatteryHelpShown(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun queue(vararg ts: Long) = runBlocking {
        ts.forEach { AppDb.get(app).positions().insert(PendingPosition(lat = 43.2, lon = 76.9, ts = it, speedKmh = 40f, accuracyM = 5f, batteryPct = 80)) }
    }

    fun queued() = runBlocking { AppDb.get(app).positions().oldest(1000) }

    /** Runs the main looper until the condition holds; background work runs on its own threads. */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun nextActivity(): String? = shadowOf(app).nextStartedActivity?.component?.className

    companion object {
        const val DRIVER_1 = "+77010000001"
        const val DRIVER_2 = "+77020000002"
    }
}
