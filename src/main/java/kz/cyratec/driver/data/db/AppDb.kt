/*
 * Room database holding the queued positions, built once per process and then shared.
 */
package kz.cyratec.driver.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PendingPosition::class], version = 1, exportSchema = false)
abstract class AppDb : RoomDatabase() {
  abstract fun positions(): PositionDao

  companion object {
    @Volatile private var instance: AppDb? = null

    /**
     * Rechecks inside the lock so two racing threads never build two instances; the application
     * context keeps an Activity from being held.
     */
    fun get(ctx: Context): AppDb = instance ?: synchronized(this) {
      instance ?: Room.databaseBuilder(ctx.applicationContext, AppDb::class.java, "trackbox.db")
        .build().also { instance = it }
    }
  }
}
