/*
 * One queued location fix; Room assigns the id in insertion order.
 */
package kz.cyratec.driver.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class PendingPosition(
  @PrimaryKey(autoGenerate = true) val id: Long = 0,
  val lat: Double,
  val lon: Double,
  val ts: Long,
  val speedKmh: Float?,
  val accuracyM: Float?,
  val batteryPct: Int?,
)
