/*
 * Wires the app's shared services once per process, with each one built on first access. Settings
 * come from one encrypted store. Tasks, proactive events, repairs and health records each persist
 * to their own JSON file under filesDir. The engines are layered on those stores: healthMonitor
 * pulls in taskEngine, and selfHealingEngine pulls in healthMonitor. onCreate registers how the
 * periodic health worker finds this process's healthMonitor and proactiveEngine, and only then
 * enqueues that worker.
 */
package com.lanlevio.futureai

import android.app.Application
import androidx.work.Configuration
import com.lanlevio.futureai.core.security.AndroidKeystoreSecureValueStore
import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.health.FileHealthRepository
import com.lanlevio.futureai.data.health.FileRepairRepository
import com.lanlevio.futureai.data.health.providerHealthTargets
import com.lanlevio.futureai.data.health.repairStrategies
import com.lanlevio.futureai.data.proactive.FileProactiveRepository
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.data.settings.AppPreferencesManager
import com.lanlevio.futureai.data.task.FileTaskRepository
import com.lanlevio.futureai.domain.health.HealthMonitor
import com.lanlevio.futureai.domain.health.SelfHealingEngine
import com.lanlevio.futureai.domain.proactive.ProactiveEngine
import com.lanlevio.futureai.domain.task.BuiltInTaskToolRegistry
import com.lanlevio.futureai.domain.task.TaskEngine
import com.lanlevio.futureai.domain.task.toTaskEnginePolicy
import com.lanlevio.futureai.platform.notify.AndroidProactiveNotificationSink
import com.lanlevio.futureai.platform.phone.AndroidPhoneActionGateway
import com.lanlevio.futureai.platform.schedule.HealthWorkScheduler
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 应用进程级入口。
 *
 * 提供一个与进程同寿命的协程作用域，供跨 Activity 的长任务使用。
 * SupervisorJob 保证任一子任务失败不会把作用域整个取消；任务运行在 Dispatchers.IO 上。
 *
 * 任务引擎、提醒中心与健康检查在这里按进程各建一份，界面和后台周期检查（WorkManager 在没有
 * Activity 时也会启动进程）共用它们。WorkManager 通过 [Configuration.Provider] 在首次使用时初始化。
 */
open class FutureAiApplication : Application(), Configuration.Provider {
    val taskScope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * A new Configuration with default options is built on every read; no custom worker factory or
     * executor is set here.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /** The same encrypted preferences file MainActivity opens. */
    val secureStore by lazy { AndroidKeystoreSecureValueStore(this, SECURE_PREFS) }
    /**
     * Both managers wrap the same secureStore, so they read and write one encrypted preferences
     * file.
     */
    val appPreferencesManager by lazy { AppPreferencesManager(secureStore) }
    val settingsManager by lazy { AiSettingsManager(secureStore) }
    val providerRegistry by lazy { AiProviderRegistry() }

    val taskEngine: TaskEngine by lazy {
        // The one repository instance is handed to both the engine and the tool registry, so tools
        // and engine work on the same tasks.json state.
        val repository = FileTaskRepository(File(filesDir, "tasks.json"))
        TaskEngine(repository, BuiltInTaskToolRegistry(repository, AndroidPhoneActionGateway(this)), taskScope)
    }

    val proactiveEngine: ProactiveEngine by lazy {
        ProactiveEngine(FileProactiveRepository(File(filesDir, "proactive_events.json")), AndroidProactiveNotificationSink(this))
    }

    val repairRepository: FileRepairRepository by lazy { FileRepairRepository(File(filesDir, "repair_records.json")) }

    val healthMonitor: HealthMonitor by lazy {
        // providers is passed as a lambda, so provider targets are rebuilt from the settings
        // current when the monitor calls it, not frozen at construction.
        HealthMonitor(
            repository = FileHealthRepository(File(filesDir, "health.json")),
            providers = { providerHealthTargets(settingsManager, providerRegistry) },
            taskEngine = taskEngine,
            cacheDir = cacheDir,
            strategies = repairStrategies(),
        )
    }

    val selfHealingEngine: SelfHealingEngine by lazy {
        // The policy lambda reloads app preferences on each call, so policy changes apply without
        // rebuilding the engine.
        SelfHealingEngine(healthMonitor, repairRepository, { appPreferencesManager.load().toTaskEnginePolicy() })
    }

    override fun onCreate() {
        super.onCreate()
        // The resolver yields null when the context's application is not a FutureAiApplication, so
        // no runner is built in that case.
        HealthWorkScheduler.PeriodicHealthRunnerProvider.resolve = { context ->
            (context.applicationContext as? FutureAiApplication)?.let {
                HealthCheckPeriodicRunner(it.healthMonitor, it.proactiveEngine)
            }
        }
        // Scheduling comes after the resolver is set, so a worker that runs in this process can
        // already obtain its runner.
        schedulePeriodicHealthCheck()
    }

    /** Enqueues the periodic health check (kept once under its unique name). */
    protected open fun schedulePeriodicHealthCheck() {
        HealthWorkScheduler.schedule(this)
    }

    private companion object {
        const val SECURE_PREFS = "secure_values"
    }
}
