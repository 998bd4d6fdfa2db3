package com.sollano.lite

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Background worker: makes sure the foreground service is still alive, then runs
 * exactly one [LiteCheckRunner] cycle.
 */
class GlucoseCheckWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * The service is checked before the fetch, so it is restarted even on cycles where the fetch
     * fails and WorkManager retries.
     */
    override suspend fun doWork(): Result {
        LiteStatusService.ensureRunning(applicationContext)
        return when (LiteCheckRunner.run(applicationContext)) {
            // Null = the fetch itself failed; [LiteCheckRunner] already recorded that,
            // so ask WorkManager to retry.
            null -> Result.retry()
            else -> Result.success()
        }
    }

}
