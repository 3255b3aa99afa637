/*
 * Keeps the login token, driver name, plate and a one-time battery help flag in one private
 * SharedPreferences file, reopened through the same helper on each call.
 */
package kz.cyratec.driver.data

import android.content.Context

object TokenStore {
  private const val PREFS = "trackbox"

  private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun token(ctx: Context): String? = prefs(ctx).getString("token", null)
  fun driverName(ctx: Context): String? = prefs(ctx).getString("driver_name", null)
  fun plate(ctx: Context): String? = prefs(ctx).getString("plate", null)

  /**
   * Writes go through apply, so they reach disk in the background; a null name or plate removes
   * that key.
   */
  fun save(ctx: Context, token: String, name: String?, plate: String?) {
    prefs(ctx).edit()
      .putString("token", token)
      .putString("driver_name", name)
      .putString("plate", plate)
      .apply()
  }

  /**
   * Wipes every key, the battery help flag included, so batteryHelpShown returns false again
   * afterwards.
   */
  fun clear(ctx: Context) {
    prefs(ctx).edit().clear().apply()
  }

  fun batteryHelpShown(ctx: Context): Boolean =
    prefs(ctx).getBoolean("battery_help_shown", false)

  fun setBatteryHelpShown(ctx: Context) {
    prefs(ctx).edit().putBoolean("battery_help_shown", true).apply()
  }
}
