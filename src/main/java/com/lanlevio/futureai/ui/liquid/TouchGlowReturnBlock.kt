/*
 * Plays a pending release: the return offset jumps to where the drag ended, then goes back to
 * Zero, instantly under reduced motion and with a spring otherwise. It acts only when not
 * following the drag and a release is pending.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

internal class TouchGlowReturnBlock(
    private val followDrag: Boolean,
    private val returnMotion: Animatable<Offset, AnimationVector2D>,
    private val prefs: GlassRenderPrefs,
    private val releasePending: MutableState<Boolean>,
    private val releaseOffset: MutableState<Offset>,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        if (!followDrag && releasePending.value) {
            returnMotion.snapTo(releaseOffset.value)
            // The flag is cleared before the animation runs, so a later call won't replay this
            // release.
            releasePending.value = false
            if (prefs.reduceMotion) returnMotion.snapTo(Offset.Zero)
            else returnMotion.animateTo(
                Offset.Zero,
                spring(
                    dampingRatio = 0.72f,
                    stiffness = 1_250f,
                ),
            )
        }
    }
}
