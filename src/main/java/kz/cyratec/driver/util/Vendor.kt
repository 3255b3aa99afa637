package kz.cyratec.driver.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import kz.cyratec.driver.R

/**
 * Что делать на телефоне конкретного производителя, чтобы система не останавливала слежение
 * в фоне, и какие системные настройки для этого открыть.
 */
object Vendor {

    /** Экраны автозапуска у производителей, которые останавливают фоновые приложения. */
    private val AUTOSTART = mapOf(
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "samsung" to ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
    )

    private fun maker() = Build.MANUFACTURER.lowercase()

    fun helpTextRes(): Int = when (maker()) {
        "xiaomi" -> R.string.vendor_xiaomi
        "huawei" -> R.string.vendor_huawei
        "samsung" -> R.string.vendor_samsung
        else -> R.string.vendor_generic
    }

    /** Nothing is asked when the app is exempt already. */
    fun requestIgnoreBatteryOptimizations(activity: Activity) {
        val pm = activity.getSystemService(PowerManager::class.java)
        if (pm.isIgnoringBatteryOptimizations(activity.packageName)) return
        activity.open(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, activity.packageUri()),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        )
    }

    /** Without the maker's autostart screen, the app's own settings open instead. */
    fun openAutostartSettings(activity: Activity) {
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, activity.packageUri())
        activity.open(AUTOSTART[maker()]?.let { Intent().setComponent(it) } ?: details, details)
    }

    private fun Activity.packageUri() = Uri.parse("package:$packageName")

    private fun Activity.open(intent: Intent, fallback: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(fallback)
        }
    }
}
