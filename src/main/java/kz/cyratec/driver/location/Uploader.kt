package kz.cyratec.driver.location

import android.content.Context
import java.io.IOException
import kz.cyratec.driver.api.ApiClient
import kz.cyratec.driver.data.db.AppDb
import org.json.JSONArray
import org.json.JSONObject

/**
 * Отправляет накопленные в Room точки на сервер пачкой.
 * При сетевой ошибке/сбое возвращает false
 * (точки остаются в БД и уйдут при следующей попытке). При 409 — всё равно
 * удаляет пачку, чтобы не отправлять её повторно.
 */
object Uploader {
    const val BATCH = 100

    /** true — очередь пуста/отослана успешно; false — повторить позже. */
    suspend fun flush(ctx: Context): Boolean {
        val dao = AppDb.get(ctx.applicationContext).positions()
        while (true) {
            // Oldest points go first, so the server receives them in the order they were recorded.
            val batch = dao.oldest(BATCH)
            if (batch.isEmpty()) return true

            val arr = JSONArray()
            batch.forEach { p ->
                arr.put(JSONObject().apply {
                    put("lat", p.lat)
                    put("lon", p.lon)
                    put("ts", p.ts)
                    // Null optional fields are left out of the JSON object instead of being sent
                    // as null.
                    p.speedKmh?.let { put("speed", it) }
                    p.accuracyM?.let { put("accuracy", it) }
                    p.batteryPct?.let { put("battery", it) }
                })
            }

            try {
                ApiClient.postPositions(ctx, arr)
            } catch (e: ApiClient.ApiException) {
                if (e.code == 409) {
                    // пачку удаляем, чтобы не зацикливаться на ней
                    dao.delete(batch.map { it.id })
                    continue
                } else {
                    // прочие коды — точки сохраняем на будущее
                    return false
                }
            } catch (e: IOException) {
                return false
            }

            // Points are deleted only after a successful post, so a failed batch stays queued for
            // the next call.
            dao.delete(batch.map { it.id })
            // A batch shorter than BATCH means the queue is drained, which saves one extra empty
            // query.
            if (batch.size < BATCH) return true  // больше нет/обработали всё
        }
    }
}
