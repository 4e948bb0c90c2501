/*
 * Builds an Android RuntimeShader from AGSL source; noop does nothing.
 */
package com.lanlevio.futureai.ui.liquid

import android.graphics.RuntimeShader

public object RuntimeShaderFactory {
    public fun create(source: String): RuntimeShader = RuntimeShader(source)

    public fun noop() {}
}
