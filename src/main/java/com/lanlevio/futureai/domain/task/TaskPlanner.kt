package com.lanlevio.futureai.domain.task

import com.lanlevio.futureai.core.common.JsonValue

// Null-safe access to the string content of a JSON value
internal fun JsonValue?.asString(): String? = this?.asString()
