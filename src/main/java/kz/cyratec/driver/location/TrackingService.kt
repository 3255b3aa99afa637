/*
 * Runs a foreground service that, between a start intent and a stop intent, collects fused
 * location fixes, saves each one in the local Room table and uploads the saved rows through
 * Uploader.flush. Location callbacks feed onLocation, which writes the point on the IO scope and
 * may re-request updates at a 30 s or 5 min interval depending on speed. A flush loop on the same
 * scope calls Uploader.flush, then waits out a backoff period unless a network-available signal
 * arrives first through a conflated channel. Stopping removes location updates, does one last
 * flush, then unregisters the callbacks and stops the service, while the companion's running flow
 * tells observers whether tracking is on.
 */
package kz.cyratec.driver.location

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.BatteryManager
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

import kz.cyratec.driver.R
import kz.cyratec.driver.TrackBoxApp
import kz.cyratec.driver.data.db.AppDb
import kz.cyratec.driver.data.db.PendingPosition
import kz.cyratec.driver.ui.MainActivity

/**
 * Foreground-сервис слежения.
 *
 * Адаптивный интервал: пока медленно (<5км/ч > 10 мин) — 5 мин, в движении — 30 с.
 * Буфер-first: каждая точка сначала пишется в Room, потом уходит на сервер.
 * Флаш на сетевой callback + периодический (60с, backoff при ошибке).
 * Координаты в логи не пишем.
 */
class TrackingService : Service() {

    /**
     * The SupervisorJob keeps a failed child, such as one insert, from cancelling the flush loop;
     * the whole scope is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var fused: FusedLocationProviderClient
    private var locationCb: LocationCallback? = null
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private var flushJob: Job? = null

    /**
     * Starts as true to match the 30 s request made on ACTION_START; lastMovingAt holds the
     * elapsedRealtime of the last fix faster than SPEED_MOVING_KMH.
     */
    private var movingMode = true
    private var lastMovingAt = 0L

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val origin = intent.getStringExtra(EXTRA_ORIGIN) ?: ""
                val dest = intent.getStringExtra(EXTRA_DEST) ?: ""
                // Comes before everything else because a service started with
                // startForegroundService must promote itself to the foreground promptly.
                startForeground(NOTIF_ID, buildNotification(origin, dest))
                running.value = true
                // Restarts the 10-minute stationary countdown from the trip start instead of from
                // zero, which would otherwise switch to the slow interval on the first fix.
                lastMovingAt = SystemClock.elapsedRealtime()
                requestLocationUpdates(INTERVAL_MOVING_MS)
                registerNetworkCallback()
                startFlushLoop()
            }
            ACTION_STOP -> {
                // Updates stop before the final flush so no new points are buffered while it runs;
                // stopSelfClean runs only after flush returns.
                locationCb?.let { fused.removeLocationUpdates(it) }
                locationCb = null
                scope.launch {
                    Uploader.flush(applicationContext) // финальный флаш остатка
                    stopSelfClean()
                }
            }
        }
        // If the system kills the process, the last intent is redelivered, so an interrupted START
        // resumes tracking with the same origin and dest.
        return START_REDELIVER_INTENT
    }

    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates(intervalMs: Long) {
        // Drops the previous callback so that after an interval change only one callback delivers
        // fixes.
        locationCb?.let { fused.removeLocationUpdates(it) }
        // The minimum interval is half the requested one: 15 s while moving, 150 s while
        // stationary.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
            .setMinUpdateIntervalMillis(intervalMs / 2)
            .setWaitForAccurateLocation(false)
            .build()
        val cb = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.locations.forEach { onLocation(it) }
            }
        }
        locationCb = cb
        try {
            // Fixes arrive on the main looper, so movingMode and lastMovingAt are touched only
            // from the main thread; only the insert moves to IO.
            fused.requestLocationUpdates(req, cb, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Without location permission the service shuts itself down instead of staying in the
            // foreground with no fixes.
            stopSelfClean()
        }
    }

    private fun onLocation(loc: Location) {
        // Converts m/s to km/h, for example 10 m/s gives 36 km/h; a missing speed is later treated
        // as 0, meaning not moving.
        val speedKmh = if (loc.hasSpeed()) loc.speed * 3.6f else null
        // ts is in seconds since the epoch, because Location.time is in milliseconds.
        val point = PendingPosition(
            lat = loc.latitude,
            lon = loc.longitude,
            ts = loc.time / 1000,
            speedKmh = speedKmh,
            accuracyM = if (loc.hasAccuracy()) loc.accuracy else null,
            batteryPct = batteryPct(),
        )
        scope.launch {
            AppDb.get(applicationContext).positions().insert(point) // shadow-буфер first
        }
        // адаптивный интервал
        val moving = (speedKmh ?: 0f) > SPEED_MOVING_KMH
        val now = SystemClock.elapsedRealtime()
        if (moving) lastMovingAt = now
        // Example: the last fast fix is at t=0 and slow fixes follow every 30 s; the fix at t=630
        // s is past 600 s and switches to the 5 min interval. Switching back waits for the next
        // fast fix, which can be up to about 5 min away.
        if (movingMode && now - lastMovingAt > STATIONARY_AFTER_MS) {
            movingMode = false
            requestLocationUpdates(INTERVAL_STATIONARY_MS)
        } else if (!movingMode && moving) {
            movingMode = true
            requestLocationUpdates(INTERVAL_MOVING_MS)
        }
    }

    private fun startFlushLoop() {
        // A start for a new trip keeps the loop that is running already.
        if (flushJob?.isActive == true) return
        flushJob = scope.launch {
            var backoff = FLUSH_PERIOD_MS
            while (isActive) {
                val ok = Uploader.flush(applicationContext)
                // Success resets the wait to 60 s; each failure doubles it, 120, 240, 480, then
                // 600 s as the cap.
                backoff = if (ok) FLUSH_PERIOD_MS else (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
                // периодика ИЛИ сигнал из сеть-callback — что раньше
                withTimeoutOrNull(backoff) { flushSignal.receive() }
            }
        }
    }

    /**
     * CONFLATED keeps at most one pending signal, so several network events collapse into one
     * early flush.
     */
    private val flushSignal = Channel<Unit>(Channel.CONFLATED)

    private fun registerNetworkCallback() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { flushSignal.trySend(Unit) }
        }
        // Unregisters the old callback so that repeated START intents do not stack registrations;
        // onAvailable also fires soon after registering when a default network already exists.
        netCb?.let { cm.unregisterNetworkCallback(it) }
        netCb = cb
        cm.registerDefaultNetworkCallback(cb)
    }

    private fun batteryPct(): Int? {
        val bm = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val pct = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Zero or out-of-range readings, such as when the property is unsupported, are stored as
        // null.
        return pct?.takeIf { it in 1..100 }
    }

    private fun buildNotification(origin: String, dest: String): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; tapping the
        // notification opens MainActivity.
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, TrackBoxApp.CHANNEL_TRACKING)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text, origin, dest))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .setContentIntent(pi)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Does not cancel the scope; that happens in onDestroy once stopSelf destroys the service.
     */
    private fun stopSelfClean() {
        running.value = false
        locationCb?.let { fused.removeLocationUpdates(it) }
        locationCb = null
        netCb?.let {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(it)
        }
        netCb = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running.value = false
        locationCb?.let { fused.removeLocationUpdates(it) }
        netCb?.let { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_START = "kz.cyratec.driver.action.START"
        private const val ACTION_STOP = "kz.cyratec.driver.action.STOP"
        private const val EXTRA_ORIGIN = "origin"
        private const val EXTRA_DEST = "dest"

        private const val NOTIF_ID = 1001
        private const val INTERVAL_MOVING_MS = 30_000L
        private const val INTERVAL_STATIONARY_MS = 5 * 60_000L
        private const val STATIONARY_AFTER_MS = 10 * 60_000L
        private const val SPEED_MOVING_KMH = 5f
        private const val FLUSH_PERIOD_MS = 60_000L
        private const val MAX_BACKOFF_MS = 10 * 60_000L

        /** показывает, идёт ли слежение. */
        val running = MutableStateFlow(false)

        fun start(ctx: Context, origin: String, dest: String) {
            val i = Intent(ctx, TrackingService::class.java)
                .setAction(ACTION_START).putExtra(EXTRA_ORIGIN, origin).putExtra(EXTRA_DEST, dest)
            ctx.startForegroundService(i)
        }

        /**
         * If the service is not running, this intent creates it only to run the final flush and
         * stop again.
         */
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, TrackingService::class.java).setAction(ACTION_STOP))
        }
    }
}
