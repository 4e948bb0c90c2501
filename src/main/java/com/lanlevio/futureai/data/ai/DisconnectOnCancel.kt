/*
 * Builds a cancellation handler that disconnects whatever connection the reference holds.
 */
package com.lanlevio.futureai.data.ai

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference

internal fun AtomicReference<HttpURLConnection?>.disconnectOnCancel(): (Throwable?) -> Unit = {
    get()?.disconnect()
}
