package com.lanlevio.futureai

/**
 * Robolectric picks this class over FutureAiApplication by its name ("Test" + the manifest's
 * application class, same package). Everything is the same except that no periodic work is
 * enqueued, so no test opens WorkManager's database.
 */
class TestFutureAiApplication : FutureAiApplication() {
    override fun schedulePeriodicHealthCheck() = Unit
}
