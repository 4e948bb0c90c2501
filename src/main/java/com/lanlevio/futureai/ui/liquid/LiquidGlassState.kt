/*
 * Connects the code that records a source layer with the glass that draws it. Source and stage
 * position are Compose state, so readers recompose when they change. The private delegates sit
 * behind internal accessors.
 */
package com.lanlevio.futureai.ui.liquid

import android.os.Build

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * Holds one captured source [GraphicsLayer] and its stage position.
 */
class LiquidGlassState {
    private var sourceDelegate by mutableStateOf<GraphicsLayer?>(null)
    private var stagePositionDelegate by mutableStateOf(Offset.Zero)

    internal var source: GraphicsLayer?
        get() = sourceDelegate
        set(value) { sourceDelegate = value }

    internal var stagePosition: Offset
        get() = stagePositionDelegate
        set(value) { stagePositionDelegate = value }

    /**
     * Plain field, not snapshot state, so changing it triggers no recomposition.
     */
    internal var recording: Boolean = false

    /**
     * Same thresholds as GlassRenderPolicy: 31 for blur, 33 for refraction.
     */
    val blurCapable: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    val refractionCapable: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}
