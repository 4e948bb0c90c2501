/*
 * Builds a clamped bitmap shader whose gray level at each pixel inside a path grows with its
 * approximate distance to the shape's edge. The path is drawn white into a bitmap, then opaque
 * pixels are seeded with a large distance and transparent ones with zero. Two raster sweeps,
 * top-left to bottom-right and back, spread chamfer distances. The second sweep also turns each
 * final distance into a gray pixel scaled against band.
 */
package com.lanlevio.futureai.ui.liquid

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Path
import kotlin.math.min

/**
 * Renders [path] into a bitmap and stores, for each covered pixel, its chamfer distance to the
 * nearest uncovered pixel, scaled by [band] into the RGB channels.
 */
internal fun glassDistanceField(
    path: Path,
    width: Int,
    height: Int,
    scale: Float,
    padding: Int,
    band: Float,
): BitmapShader {
    val bitmap = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Translation comes first, so path coordinates are scaled and then shifted by padding.
    canvas.translate(padding.toFloat(), padding.toFloat())
    canvas.scale(scale, scale)
    // Only paths backed by android.graphics.Path are supported; any other Path throws.
    val androidPath = (path as? AndroidPath)?.internalPath ?: throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
    canvas.drawPath(androidPath, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })

    val source = IntArray(width * height)
    bitmap.getPixels(source, 0, width, 0, 0, width, height)
    val distance = FloatArray(source.size)
    for (index in distance.indices) {
        // Alpha below 128 counts as outside (distance 0); inside pixels start at a value larger
        // than any real distance.
        distance[index] = if ((source[index] ushr 24) < 128) 0f else 100_000f
    }
    // Chamfer weights: 1 for straight neighbours, about √2 for diagonals.
    val diagonal = 1.414_214f
    // The forward sweep takes the left, upper, upper-left and upper-right neighbours, already
    // final in scan order.
    for (y in 0 until height) for (x in 0 until width) {
        val index = y * width + x
        if (x > 0) distance[index] = min(distance[index], distance[index - 1] + 1f)
        if (y > 0) {
            distance[index] = min(distance[index], distance[index - width] + 1f)
            if (x > 0) distance[index] = min(distance[index], distance[index - width - 1] + diagonal)
            if (x < width - 1) distance[index] = min(distance[index], distance[index - width + 1] + diagonal)
        }
    }
    // The reverse sweep takes the mirror neighbours, so each distance reflects edges in every
    // direction.
    for (y in height - 1 downTo 0) for (x in width - 1 downTo 0) {
        val index = y * width + x
        if (x < width - 1) distance[index] = min(distance[index], distance[index + 1] + 1f)
        if (y < height - 1) {
            distance[index] = min(distance[index], distance[index + width] + 1f)
            if (x > 0) distance[index] = min(distance[index], distance[index + width - 1] + diagonal)
            if (x < width - 1) distance[index] = min(distance[index], distance[index + width + 1] + diagonal)
        }
        // Distance 4 with band 8 gives 127; anything at or beyond band saturates at 255, and band
        // below 1 acts as 1.
        val value = ((distance[index] / band.coerceAtLeast(1f)) * 255f).toInt().coerceIn(0, 255)
        source[index] = (0xFF shl 24) or (value shl 16) or (value shl 8) or value
    }
    bitmap.setPixels(source, 0, width, 0, 0, width, height)
    // CLAMP repeats edge pixels for samples outside the bitmap.
    return BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
}
