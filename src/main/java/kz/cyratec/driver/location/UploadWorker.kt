package kz.cyratec.driver.location

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import kz.cyratec.driver.data.TokenStore

/**
 * Страховка вне сессии: точки из буфера уезжают даже после выхода из
 * приложения / при неактивном слежении.
 */
class UploadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // With no token there is nothing to upload as, so it reports success and WorkManager does
        // not retry.
        if (TokenStore.token(applicationContext) == null) return Result.success()
        val ok = Uploader.flush(applicationContext)
        // A failed flush asks WorkManager to retry later under its backoff policy.
        return if (ok) Result.success() else Result.retry()
    }
}
