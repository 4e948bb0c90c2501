/*
 * Runs periodic health checks under WorkManager by fetching a runner through the scheduler's
 * provider; a missing provider, missing runner or thrown error all return retry.
 */
package com.lanlevio.futureai.platform.schedule

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lanlevio.futureai.domain.health.HealthTrigger

/** WorkManager 周期任务：解析到 runner 才执行，否则 retry；执行失败也 retry。 */
class PeriodicHealthWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // With no resolver set yet, retry lets WorkManager attempt this run again later.
        val resolver = HealthWorkScheduler.PeriodicHealthRunnerProvider.resolve
            ?: return Result.retry()
        val runner = resolver(applicationContext)
            ?: return Result.retry()
        // Any exception from the runner becomes retry, and its return value is ignored.
        return runCatching { runner(HealthTrigger.PERIODIC) }
            .fold(
                onSuccess = { Result.success() },
                onFailure = { Result.retry() },
            )
    }
}
