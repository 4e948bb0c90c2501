package com.lanlevio.futureai.platform.schedule

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.lanlevio.futureai.domain.health.HealthTrigger
import java.util.concurrent.TimeUnit

/** 后台周期健康检查要执行的一次运行。 */
interface PeriodicHealthRunner {
    suspend operator fun invoke(trigger: HealthTrigger)
}

/**
 * 通过 WorkManager 安排周期健康检查（[PeriodicHealthWorker]）。同名的唯一周期任务只保留一个，
 * 应用每次启动再安排时沿用已有的周期。
 */
object HealthWorkScheduler {
    const val UNIQUE_WORK_NAME = "periodic-health-check"
    const val INTERVAL_HOURS = 6L

    /**
     * How the worker finds its runner: set by the application at start-up, so a run started by
     * WorkManager with no activity open still has one.
     */
    object PeriodicHealthRunnerProvider {
        @Volatile
        var resolve: ((Context) -> PeriodicHealthRunner?)? = null
    }

    fun schedule(context: Context) {
        val request = PeriodicWorkRequest.Builder(PeriodicHealthWorker::class.java, INTERVAL_HOURS, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiresBatteryNotLow(true).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
