package com.lanlevio.futureai.data.update

import com.lanlevio.futureai.core.common.JsonValue

/**
 * The anchors require the whole string to match this host and path.
 */
private fun isWebsiteAiAssetUrl(raw: String): Boolean =
    Regex("^https://downloads\\.example/downloads/ai/android/[A-Za-z0-9._-]+/[A-Za-z0-9._-]+$")
        .containsMatchIn(raw)

/**
 * Null for any value that is not a JSON boolean.
 */
private fun JsonValue.asBoolean(): Boolean? = (this as? JsonValue.JBool)?.value
