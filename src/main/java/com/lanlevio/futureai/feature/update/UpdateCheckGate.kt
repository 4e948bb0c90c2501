package com.lanlevio.futureai.feature.update

import java.util.concurrent.atomic.AtomicBoolean

/** Lets one update check run at a time: tryStart() takes the gate, finish() releases it. */
class UpdateCheckGate {
    private val running = AtomicBoolean(false)

    /** False while another check holds the gate. */
    fun tryStart(): Boolean = running.compareAndSet(false, true)

    fun finish() {
        running.set(false)
    }
}

/** The automatic check on start runs once per activity launch, however often it resumes. */
class StartupUpdateCheck {
    private val done = AtomicBoolean(false)

    fun shouldCheck(): Boolean = done.compareAndSet(false, true)
}
