package com.lanlevio.futureai

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 应用进程级入口。
 *
 * 提供一个与进程同寿命的协程作用域，供跨 Activity 的长任务使用。
 * SupervisorJob 保证任一子任务失败不会把作用域整个取消；任务运行在 Dispatchers.IO 上。
 */
class FutureAiApplication : Application() {
    /**
     * Created on first access; the default synchronized lazy gives every thread the same scope
     * instance.
     */
    val taskScope: CoroutineScope by lazy {
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
