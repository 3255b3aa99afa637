/*
 * Driver's main screen: it sends the user to login when no token is stored; otherwise it shows the
 * current trip and readiness indicators for GPS, network and the unsent-point queue. The trip is
 * fetched through ApiClient into the shared trip field, and render redraws the screen from that
 * field. One button starts or finishes the trip, and starting also starts TrackingService. GPS and
 * network listeners are registered in onResume and removed in onPause, so each resume registers
 * them once. Any 401 or 403 API response clears the stored session and returns to login.
 */
package kz.cyratec.driver.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import kz.cyratec.driver.R
import kz.cyratec.driver.api.ApiClient
import kz.cyratec.driver.api.Trip
import kz.cyratec.driver.data.TokenStore
import kz.cyratec.driver.data.db.AppDb
import kz.cyratec.driver.databinding.ActivityMainBinding
import kz.cyratec.driver.location.TrackingService
import kz.cyratec.driver.location.Uploader

/**
 * Главный экран водителя.
 *
 * Текущий рейс и индикаторы готовности — GPS, сеть, очередь неотправленных
 * точек — собраны здесь в явные понятные индикаторы.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Inflated only after the token check in onCreate; onResume has the same check, so the
     * indicator code is never reached without a stored token.
     */
    private lateinit var b: ActivityMainBinding

    /**
     * Last trip received from the server, or null when there is none or a trip was just finished;
     * the button, logout and both trip flows read this cached value.
     */
    private var trip: Trip? = null
    /**
     * Kept so onPause can unregister exactly the callback created by the last registerNet call.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the activity is started. Only the fine-location result decides the outcome; the
     * coarse-location and notification results are ignored.
     */
    private val permissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        // Без точной локации ничего не запускаем.
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            startTripFlow()
        } else {
            Toast.makeText(this, R.string.perm_location_needed, Toast.LENGTH_LONG).show()
        }
    }

    private val gpsReceiver = object : BroadcastReceiver() {
        // Fires when location providers are toggled, so the GPS indicator follows the system
        // switch while the screen is visible.
        override fun onReceive(ctx: Context?, intent: Intent?) = updateGpsIndicator()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before the binding is inflated, so nothing below may assume a stored session.
        if (TokenStore.token(this) == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Водитель видит, под кем и на какой машине он вошёл.
        b.driverLabel.text = listOfNotNull(TokenStore.driverName(this), TokenStore.plate(this))
            .joinToString(" · ")

        b.mainBtn.setOnClickListener { onMainButton() }
        b.refreshBtn.setOnClickListener { refreshTrip() }
        b.batteryHelpBtn.setOnClickListener {
            startActivity(Intent(this, BatteryHelpActivity::class.java))
        }
        b.logoutBtn.setOnClickListener { onLogout() }

        // Очередь неотправленных — важный индикатор: видно «есть/нет, не потерял ли».
        lifecycleScope.launch {
            // countFlow emits again on each change to the stored positions; for example, 3 gives
            // the queue_fmt text with 3, and 0 gives queue_ok. The collection ends with
            // lifecycleScope.
            AppDb.get(applicationContext).positions().countFlow().collect { n ->
                b.queueLabel.text =
                    if (n == 0) getString(R.string.queue_ok) else getString(R.string.queue_fmt, n)
            }
        }

        // Первый запуск — сразу экран ОС-настроек батареи.
        if (!TokenStore.batteryHelpShown(this)) {
            // The flag is saved before the screen opens, so the battery help appears automatically
            // only once.
            TokenStore.setBatteryHelpShown(this)
            startActivity(Intent(this, BatteryHelpActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Same guard as onCreate: without a token this activity is finishing and b may not exist.
        if (TokenStore.token(this) == null) return

        // Must stay paired with unregisterReceiver in onPause; otherwise the receiver would be
        // registered again on every resume.
        registerReceiver(gpsReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        registerNet()
        updateGpsIndicator()
        // Re-fetched on every resume, so a trip changed on the server shows up when the driver
        // returns to the app.
        refreshTrip()
    }

    override fun onPause() {
        super.onPause()
        // The exception is swallowed so pausing never fails if the receiver was not registered.
        try { unregisterReceiver(gpsReceiver) } catch (_: Exception) {}
        netCallback?.let {
            (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        }
        netCallback = null
    }

    //region Trip

    private fun refreshTrip() {
        lifecycleScope.launch {
            try {
                // The network call runs on IO; the lines after it run back on the main thread,
                // where touching the views is allowed.
                val t = withContext(Dispatchers.IO) { ApiClient.currentTrip(this@MainActivity) }
                trip = t
                render()
                // Рейс активен, а трекер не запущен — снова стартуем сервис.
                if (t != null && t.status == "active" &&
                    !TrackingService.running.value && hasLocationPermission()
                ) {
                    // Requires location permission, so the service is never started without it.
                    TrackingService.start(this@MainActivity, t.origin, t.destination)
                }
            } catch (e: ApiClient.ApiException) {
                // Only auth failures end the session.
                if (e.code == 401 || e.code == 403) sessionExpired()
                // иначе — оставляем последнее известное состояние
            } catch (e: IOException) {
                // A network failure leaves trip and the screen unchanged and only shows a short
                // message.
                Toast.makeText(this@MainActivity, R.string.error_network, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Единая кнопка: начать рейс, если нет активного; завершить — если есть. */
    private fun onMainButton() {
        // With no trip, render has hidden the button, so this is a guard only.
        val t = trip ?: return
        // Statuses other than "created" and "active" make the button do nothing.
        when (t.status) {
            "created" -> {
                // Without permission, the launcher callback calls startTripFlow once fine location
                // is granted.
                if (hasLocationPermission()) startTripFlow() else requestPermissions()
            }
            "active" -> {
                AlertDialog.Builder(this)
                    .setMessage(R.string.confirm_finish)
                    .setPositiveButton(R.string.yes) { _, _ -> finishTripFlow() }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }
    }

    private fun startTripFlow() {
        val t = trip ?: return
        // The button is disabled while the request runs to block double taps; finally enables it
        // again after success or error.
        b.mainBtn.isEnabled = false
        lifecycleScope.launch {
            try {
                // The tracker starts only after the server accepts the start, using the origin and
                // destination from the trip it returned.
                val started = withContext(Dispatchers.IO) { ApiClient.startTrip(this@MainActivity, t.id) }
                trip = started
                TrackingService.start(this@MainActivity, started.origin, started.destination)
                render()
            } catch (e: ApiClient.ApiException) {
                // Any other API error triggers a fresh fetch, so the screen shows the server's
                // real status.
                if (e.code == 401 || e.code == 403) sessionExpired() else refreshTrip()
            } catch (e: IOException) {
                Toast.makeText(this@MainActivity, R.string.error_network, Toast.LENGTH_LONG).show()
            } finally {
                b.mainBtn.isEnabled = true
            }
        }
    }

    private fun finishTripFlow() {
        val t = trip ?: return
        b.mainBtn.isEnabled = false
        lifecycleScope.launch {
            try {
                // Both calls share one IO block, so if flush throws, finishTrip is not called and
                // the trip stays open.
                withContext(Dispatchers.IO) {
                    // Сначала дольём хвост треков, потом закрываем рейс.
                    Uploader.flush(this@MainActivity)
                    ApiClient.finishTrip(this@MainActivity, t.id)
                }
                // The tracker stops only after the server has confirmed the finish; on error it
                // keeps recording.
                TrackingService.stop(this@MainActivity)
                // Cleared before refreshing, so render shows the next trip or the empty state.
                trip = null
                refreshTrip()
            } catch (e: ApiClient.ApiException) {
                if (e.code == 401 || e.code == 403) sessionExpired() else refreshTrip()
            } catch (e: IOException) {
                Toast.makeText(this@MainActivity, R.string.error_network, Toast.LENGTH_LONG).show()
            } finally {
                b.mainBtn.isEnabled = true
            }
        }
    }

    /**
     * A null trip hides the button; any status other than "active" gets the start label.
     */
    private fun render() {
        val t = trip
        if (t == null) {
            b.tripTitle.text = getString(R.string.no_trip_title)
            b.tripRoute.text = ""
            b.tripHint.text = getString(R.string.no_trip_text)
            b.mainBtn.visibility = View.GONE
            return
        }
        b.mainBtn.visibility = View.VISIBLE
        b.tripTitle.text = getString(R.string.trip_number, t.id)
        // For example, origin "A" and destination "B" give "A → B".
        b.tripRoute.text = t.origin + " → " + t.destination
        b.tripHint.text = t.title ?: ""
        b.mainBtn.text = getString(
            if (t.status == "active") R.string.finish_trip_btn
            else R.string.start_trip_btn
        )
    }

    //endregion

    //region Indicators

    private fun updateGpsIndicator() {
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked; network-based location does not count as on.
        val on = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        b.gpsIndicator.text = getString(if (on) R.string.gps_on else R.string.gps_off)
        b.gpsIndicator.setTextColor(
            ContextCompat.getColor(this, if (on) R.color.ok else R.color.bad)
        )
    }

    private fun setNetIndicator(on: Boolean) {
        // Network callbacks arrive off the main thread, so the view update is posted to the UI
        // thread.
        runOnUiThread {
            b.netIndicator.text = getString(if (on) R.string.net_on else R.string.net_off)
            b.netIndicator.setTextColor(
                ContextCompat.getColor(this, if (on) R.color.ok else R.color.bad)
            )
        }
    }

    private fun registerNet() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Sets the indicator right away from the current default network instead of waiting for
        // the first callback.
        setNetIndicator(cm.activeNetwork != null)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = setNetIndicator(true)
            override fun onLost(network: Network) = setNetIndicator(false)
        }
        netCallback = cb
        cm.registerDefaultNetworkCallback(cb)
    }

    //endregion

    private fun hasLocationPermission() = ContextCompat.checkSelfPermission(
        this, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    private fun requestPermissions() {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // POST_NOTIFICATIONS exists as a runtime permission only on Android 13 and later, so it is
        // added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissionRequest.launch(perms.toTypedArray())
    }

    /**
     * The stored token is cleared before login opens, so the next launch also lands on login.
     */
    private fun sessionExpired() {
        Toast.makeText(this, R.string.session_expired, Toast.LENGTH_LONG).show()
        TokenStore.clear(this)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun onLogout() {
        // Нельзя разлогиниться посреди активного рейса.
        if (trip?.status == "active") {
            Toast.makeText(this, R.string.logout_blocked, Toast.LENGTH_LONG).show()
            return
        }
        // Confirming does the same as sessionExpired, without the expiry message.
        AlertDialog.Builder(this)
            .setMessage(R.string.confirm_logout)
            .setPositiveButton(R.string.yes) { _, _ ->
                TokenStore.clear(this)
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
