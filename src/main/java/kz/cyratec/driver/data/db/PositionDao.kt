/*
 * Queue operations on pending positions: append, read oldest first, delete by id and observe the
 * size.
 */
package kz.cyratec.driver.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PositionDao {
  @Insert
  suspend fun insert(p: PendingPosition)

  /**
   * Ascending id gives insertion order, so deleting the returned ids lets the next call reach
   * later rows.
   */
  @Query("SELECT * FROM PendingPosition ORDER BY id ASC LIMIT :limit")
  suspend fun oldest(limit: Int): List<PendingPosition>

  @Query("DELETE FROM PendingPosition WHERE id IN (:ids)")
  suspend fun delete(ids: List<Long>)

  @Query("SELECT COUNT(*) FROM PendingPosition")
  fun countFlow(): Flow<Int>
}
