package com.lanlevio.futureai.ui.launch

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Paint
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.lanlevio.futureai.R
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * 启动星核场景：粒子聚合成球、球体着色上升、品牌字样浮现，最后球壳释放并以 [draw] 的背景色
 * 揭开主界面。
 *
 * Building it renders the sphere texture and lays out the particles, so it is meant to be built
 * off the main thread. [draw] takes the timeline in seconds (0..[LaunchImpactTiming.END]). On
 * API 33+ the sphere is drawn through the [GLASS_OBJECT] shader; when that is not available or
 * fails, the texture is drawn directly.
 */
internal class LaunchImpactScene(
    resources: Resources,
    private val welcome: Boolean,
    lowPerformance: Boolean,
) {
    private val density = resources.displayMetrics.density
    private val wordmark = resources.getString(R.string.app_name)
    private val textureSize = if (lowPerformance) 192 else 320
    private val sphereBitmap: Bitmap = Bitmap.createBitmap(
        LaunchSurface.pixels(textureSize),
        textureSize,
        textureSize,
        Bitmap.Config.ARGB_8888,
    )
    private val sphere: ImageBitmap = sphereBitmap.asImageBitmap()

    private val count = (if (welcome) 760 else 560).let { if (lowPerformance) it / 2 else it }
    private val ring = BooleanArray(count)
    private val startAngle = FloatArray(count)
    /** Start distance from the centre, as a fraction of half the screen diagonal. */
    private val startDistance = FloatArray(count)
    private val targetAngle = FloatArray(count)
    /** Target distance from the centre, as a fraction of the sphere radius. */
    private val targetRadius = FloatArray(count)
    private val delay = FloatArray(count)
    private val dotSize = FloatArray(count)
    private val color = IntArray(count)

    init {
        // Fixed seeds, so every launch plays the same choreography.
        val random = Random(if (welcome) 17 else 11)
        for (i in 0 until count) {
            val onRing = i % 3 == 0
            ring[i] = onRing
            startAngle[i] = random.nextFloat() * TWO_PI
            startDistance[i] = 0.45f + random.nextFloat() * 0.8f
            targetAngle[i] = random.nextFloat() * TWO_PI
            targetRadius[i] = if (onRing) 1.32f + random.nextFloat() * 0.26f else sqrt(random.nextFloat()) * 0.92f
            delay[i] = random.nextFloat() * 0.42f
            dotSize[i] = 0.55f + random.nextFloat() * random.nextFloat() * 1.5f
            color[i] = LaunchIconColors.particles[random.nextInt(LaunchIconColors.particles.size)]
        }
    }

    private var glass: GlassObject? = if (Build.VERSION.SDK_INT >= 33) {
        runCatching { GlassObject(sphereBitmap, textureSize) }.getOrNull()
    } else {
        null
    }

    private val wordmarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 25f * density
        letterSpacing = 0.22f
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        color = android.graphics.Color.WHITE
    }

    fun draw(scope: DrawScope, t: Float, background: Color) = with(scope) {
        val w = size.width
        val h = size.height
        if (w <= 0f || h <= 0f) return@with
        val formation = LaunchImpactTiming.formation(t, welcome)
        val colorPhase = LaunchImpactTiming.color(t, welcome)
        val lift = LaunchImpactTiming.lift(t, welcome)
        val wordmarkPhase = LaunchImpactTiming.wordmark(t, welcome)
        val pressure = LaunchImpactTiming.pressure(t)
        val burst = LaunchImpactTiming.burst(t)
        val reveal = LaunchImpactTiming.reveal(t)
        // The sphere squeezes a little under pressure just before the burst.
        val radius = size.minDimension * 0.17f * (1f - 0.05f * pressure)
        val center = Offset(w * 0.5f, h * 0.49f - lift * h * 0.07f)
        val diagonal = hypot(w, h)

        drawRect(
            Brush.radialGradient(
                colors = listOf(Color(0xFF111A31), Color(0xFF080B14), Color(0xFF06070D)),
                center = Offset(w * 0.5f, h * 0.49f),
                radius = size.minDimension * 0.92f,
            ),
        )
        drawStars(burst)
        drawParticles(t, center, radius, diagonal, formation, colorPhase, burst)
        // A violet halo gathers behind the sphere and swells with pressure.
        val halo = formation * (1f - burst)
        if (halo > 0f) {
            drawCircle(
                Brush.radialGradient(
                    colors = listOf(Color(LaunchIconColors.VIOLET).copy(alpha = 0.28f * halo * (1f + pressure)), Color.Transparent),
                    center = center,
                    radius = radius * 2.4f,
                ),
                radius = radius * 2.4f,
                center = center,
            )
        }
        if (formation > 0f && burst < 1f) {
            drawSphere(t, center, radius, formation, colorPhase, pressure, burst)
        }
        drawWordmark(center, radius, wordmarkPhase * (1f - burst))
        // The app's own background grows out of the sphere and finally covers the whole screen.
        if (reveal > 0f) {
            drawCircle(background, radius = diagonal * reveal, center = center)
        }
    }

    /** The same star field as the placeholder shown while the scene builds. */
    private fun DrawScope.drawStars(burst: Float) {
        val starCount = if (welcome) 180 else 126
        val fade = 1f - burst
        repeat(starCount) { index ->
            val x = ((index * 73) % 181) / 181f * size.width
            val y = ((index * 97) % 211) / 211f * size.height
            val special = index % (if (welcome) 13 else 17) == 0
            val starColor = when (index % 5) {
                0 -> Color(0xFF9EBBFF)
                1 -> Color(0xFFC9A7FF)
                else -> Color.White
            }.copy(alpha = (if (special) 0.34f else 0.12f) * fade)
            drawCircle(starColor, radius = (if (special) 1.45f else 0.68f) * density, center = Offset(x, y))
        }
    }

    private fun DrawScope.drawParticles(
        t: Float,
        center: Offset,
        radius: Float,
        diagonal: Float,
        formation: Float,
        colorPhase: Float,
        burst: Float,
    ) {
        val spin = t * 0.45f
        for (i in 0 until count) {
            val onRing = ring[i]
            val g = LaunchImpactTiming.gather(t, onRing, delay[i], welcome)
            // Sphere dots melt into the forming sphere; ring dots orbit until the burst throws them
            // outward.
            val alpha = if (onRing) {
                LaunchImpactTiming.smooth(g * 3f) * 0.8f * (1f - burst)
            } else {
                (0.3f + 0.55f * g) * (1f - formation)
            }
            if (alpha <= 0.004f) continue
            val startReach = startDistance[i] * diagonal * 0.5f
            var targetReach = targetRadius[i] * radius
            var targetTurn = targetAngle[i]
            if (onRing) {
                targetTurn += spin
                targetReach += burst.pow(1.3f) * diagonal * 0.6f
            }
            // The path curls in: the remaining distance also carries a remaining turn.
            val angle = startAngle[i] + (targetTurn - startAngle[i]) * g + (1f - g) * 1.4f
            val reach = startReach + (targetReach - startReach) * g
            val position = Offset(center.x + cos(angle) * reach, center.y + sin(angle) * reach)
            val argb = LaunchDynamics.mix(0xFFFFFFFF.toInt(), color[i], 0.35f + 0.65f * colorPhase)
            drawCircle(Color(argb).copy(alpha = alpha), radius = dotSize[i] * density, center = position)
        }
    }

    private fun DrawScope.drawSphere(
        t: Float,
        center: Offset,
        radius: Float,
        formation: Float,
        colorPhase: Float,
        pressure: Float,
        burst: Float,
    ) {
        val lens = glass
        if (lens != null && Build.VERSION.SDK_INT >= 33) {
            val drawn = runCatching {
                lens.draw(this, t, center, radius, formation, colorPhase, pressure, burst)
            }.isSuccess
            if (drawn) return
            // A canvas that cannot run the shader (software rendering) keeps failing; stop trying.
            glass = null
        }
        val grown = radius * (0.25f + 0.75f * formation)
        val side = (grown * 2f).roundToInt().coerceAtLeast(1)
        drawImage(
            image = sphere,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(textureSize, textureSize),
            dstOffset = IntOffset((center.x - grown).roundToInt(), (center.y - grown).roundToInt()),
            dstSize = IntSize(side, side),
            alpha = formation * (1f - burst),
            colorFilter = ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(colorPhase) }),
        )
        if (burst > 0f) {
            // The release front as a thin ring leaving the sphere.
            drawCircle(
                Color(0xFFB7C8FF).copy(alpha = 0.5f * (1f - burst)),
                radius = grown * (1f + burst * 0.6f),
                center = center,
                style = Stroke(width = 2f * density),
            )
        }
    }

    private fun DrawScope.drawWordmark(center: Offset, radius: Float, phase: Float) {
        if (phase <= 0.004f) return
        // Rises 10 dp into place while it fades in.
        val y = center.y + radius * 1.9f + (1f - phase) * 10f * density
        wordmarkPaint.alpha = (phase * 255f).roundToInt().coerceIn(0, 255)
        drawIntoCanvas { it.nativeCanvas.drawText(wordmark, center.x, y, wordmarkPaint) }
    }

    /** The sphere texture seen through the [GLASS_OBJECT] lens. */
    @RequiresApi(33)
    private class GlassObject(bitmap: Bitmap, private val textureSize: Int) {
        private val shader = RuntimeShader(GLASS_OBJECT).apply {
            setInputShader("uObject", BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
        }
        private val brush = ShaderBrush(shader)

        fun draw(
            scope: DrawScope,
            t: Float,
            center: Offset,
            radius: Float,
            formation: Float,
            colorPhase: Float,
            pressure: Float,
            burst: Float,
        ) {
            val turn = t * 0.35f
            shader.setFloatUniform("uSource", 0f, 0f, textureSize.toFloat(), textureSize.toFloat())
            shader.setFloatUniform("uGeometry", center.x, center.y, radius)
            shader.setFloatUniform("uPose", cos(turn), sin(turn), 0.08f * sin(t * 0.9f), 0.06f * cos(t * 0.7f))
            // x grows the solid from the centre (-0.1 shows nothing, 1.1 all of it); y sweeps the
            // release front outward during the burst.
            shader.setFloatUniform(
                "uPhase",
                -0.1f + 1.2f * formation,
                -0.12f + 1.3f * burst,
                colorPhase,
                pressure,
            )
            scope.drawCircle(brush, radius = radius * 1.01f, center = center)
        }
    }

    private companion object {
        const val TWO_PI = 6.2831855f
    }
}
