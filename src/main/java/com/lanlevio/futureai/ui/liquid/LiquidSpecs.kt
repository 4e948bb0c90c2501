/*
 * Defines the app's visual themes as LiquidSpec bundles of colors and glass materials, and
 * installs the chosen one into Compose. Each base theme value pairs a set of five glass materials,
 * built by materials() or its flat variant flatMaterials(), with theme-specific colors; some
 * themes are copies of another with a few fields swapped. VisualTheme.spec() picks a base,
 * replaces its surfaces, text, backdrop and glass layers with shared neutral values, and applies
 * the user's accent. GatherLiquidTheme calls spec(), animates toward the result, derives a
 * Material 3 color scheme from it, and provides the spec, glass prefs, language and a scaled
 * density to its content.
 */
package com.lanlevio.futureai.ui.liquid

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.lanlevio.futureai.domain.settings.AccentColor
import com.lanlevio.futureai.domain.settings.AppLanguage
import com.lanlevio.futureai.domain.settings.VisualTheme
import com.lanlevio.futureai.ui.theme.CozrexCorners
import com.lanlevio.futureai.ui.theme.LocalAppLanguage
import com.lanlevio.futureai.ui.theme.contrastingContentColor
import com.lanlevio.futureai.ui.theme.Typography

/**
 * Flat black theme: its materials come from flatMaterials, so no glass layer blurs, refracts or
 * shows a specular highlight, and transparent blobs with backdrop texture alpha 0 leave a plain
 * backdrop. Each getValue call throws NoSuchElementException if its key is absent, so the material
 * map must keep all five GlassMaterial entries.
 */
val MonochromeBlackSpec = flatMaterials(isLight = false).let { materials ->
    LiquidSpec(
        theme = VisualTheme.MONOCHROME_BLACK, displayName = "纯黑", description = "纯黑基底 · 可选强调色", isLight = false,
        ambientTop = Color.Black, ambientMiddle = Color.Black, ambientBottom = Color.Black,
        blobPrimary = Color.Transparent, blobSecondary = Color.Transparent, blobTertiary = Color.Transparent, backdropTextureAlpha = 0f,
        text = Color.White, muted = Color(0xFFAAAAAA), accent = Color(0xFF737373),
        accentBright = Color(0xFFA5A5A5), cyan = Color(0xFF999999), success = Color(0xFF76A88A),
        danger = Color(0xFFD77B7B), warning = Color(0xFFC29A61), surfaceTint = Color(0xFF111111),
        surfaceTintAlpha = 1f,
        surfaceEdge = Color(0xFF292929), codeBlockBackground = Color(0xFF080808), codeBlockHeader = Color(0xFF151515),
        codeText = Color(0xFFE2E2E2),
        clear = materials.getValue(GlassMaterial.CLEAR),
        frosted = materials.getValue(GlassMaterial.FROSTED),
        liquid = materials.getValue(GlassMaterial.LIQUID),
        dark = materials.getValue(GlassMaterial.DARK),
        accentGlass = materials.getValue(GlassMaterial.ACCENT)
    )
}

/**
 * Built the same way as MonochromeBlackSpec; isLight = true switches the glass tint, edge color
 * and dark tint that flatMaterials passes to materials().
 */
val MonochromeWhiteSpec = flatMaterials(isLight = true).let { materials ->
    LiquidSpec(
        theme = VisualTheme.MONOCHROME_WHITE, displayName = "纯白", description = "纯白基底 · 可选强调色", isLight = true,
        ambientTop = Color(0xFFFDFDFD), ambientMiddle = Color(0xFFF5F6F7), ambientBottom = Color(0xFFFAFAFA),
        blobPrimary = Color.Transparent, blobSecondary = Color.Transparent, blobTertiary = Color.Transparent, backdropTextureAlpha = 0f,
        text = Color(0xFF111111), muted = Color(0xFF666666), accent = Color(0xFF737373),
        accentBright = Color(0xFF4A4A4A), cyan = Color(0xFF777777), success = Color(0xFF28734E),
        danger = Color(0xFFB42335), warning = Color(0xFF8F601A), surfaceTint = Color(0xFFF7F7F7),
        surfaceTintAlpha = 1f,
        surfaceEdge = Color(0xFFE5E5E5), codeBlockBackground = Color(0xFF171717), codeBlockHeader = Color(0xFF242424),
        codeText = Color(0xFFE8E8E8),
        clear = materials.getValue(GlassMaterial.CLEAR),
        frosted = materials.getValue(GlassMaterial.FROSTED),
        liquid = materials.getValue(GlassMaterial.LIQUID),
        dark = materials.getValue(GlassMaterial.DARK),
        accentGlass = materials.getValue(GlassMaterial.ACCENT)
    )
}

/**
 * Uses the full blur scale of 1; glassTintAlpha 0.80 gives tint alphas of 0.24 for clear, 0.464
 * for frosted and 0.272 for liquid, and edgeAlpha 0.30 gives edge alphas from 0.12 (clear) to 0.27
 * (liquid).
 */
val LiquidIndigoSpec = materials(
    glassTint = Color(0xFF151B33), glassTintAlpha = 0.80f,
    edge = Color(0xFFDDE3FF), edgeAlpha = 0.30f,
    darkTint = Color(0xFF0B0F1E), accentTint = Color(0xFF5A48C2)
).let { m ->
    LiquidSpec(
        theme = VisualTheme.LIQUID_INDIGO, displayName = "Liquid Indigo", description = "深空蓝紫 · 品牌默认", isLight = false,
        ambientTop = Color(0xFF0D1230), ambientMiddle = Color(0xFF080B16), ambientBottom = Color(0xFF05060C),
        blobPrimary = Color(0x402F6AE6), blobSecondary = Color(0x382F1B72), blobTertiary = Color(0x30145C8A), backdropTextureAlpha = 0.05f,
        text = Color(0xFFF4F2FF), muted = Color(0xFFA6AAC0), accent = Color(0xFF9B7BFF),
        accentBright = Color(0xFFB7A1FF), cyan = Color(0xFF7BD9F5), success = Color(0xFF8AE0C2),
        danger = Color(0xFFFF9BAF), warning = Color(0xFFFFC96B), surfaceTint = Color(0xFF171C2D),
        surfaceTintAlpha = 0.94f,
        surfaceEdge = Color(0x36DDE3FF), codeBlockBackground = Color(0xFF10131D), codeBlockHeader = Color(0xFF1B2030),
        codeText = Color(0xFFD8E6FF),
        clear = m.getValue(GlassMaterial.CLEAR), frosted = m.getValue(GlassMaterial.FROSTED),
        liquid = m.getValue(GlassMaterial.LIQUID), dark = m.getValue(GlassMaterial.DARK),
        accentGlass = m.getValue(GlassMaterial.ACCENT)
    )
}

/**
 * blurScale 0.55 shrinks every blur radius, e.g. frosted 22 dp becomes 12.1 dp and dark 26 dp
 * becomes 14.3 dp, and edgeAlpha 0.12 keeps every edge alpha at or below 0.108. This value is also
 * the base that MidnightSpec, DeepSeaSpec and the OBSIDIAN/GRAPHITE branch of spec() copy.
 */
val ObsidianSpec = materials(
    glassTint = Color(0xFF191B1F), glassTintAlpha = 0.92f,
    edge = Color(0xFFB9C1CC), edgeAlpha = 0.12f,
    darkTint = Color(0xFF101114), accentTint = Color(0xFF354151), blurScale = 0.55f
).let { m ->
    LiquidSpec(
        theme = VisualTheme.OBSIDIAN, displayName = "Obsidian", description = "石墨黑 · 克制专业", isLight = false,
        ambientTop = Color(0xFF181818), ambientMiddle = Color(0xFF101010), ambientBottom = Color(0xFF090909),
        blobPrimary = Color.Transparent, blobSecondary = Color.Transparent, blobTertiary = Color.Transparent, backdropTextureAlpha = 0f,
        text = Color(0xFFECECEC), muted = Color(0xFFABABAB), accent = Color(0xFF8EA2BA),
        accentBright = Color(0xFFB0C0D2), cyan = Color(0xFF9AAFC2), success = Color(0xFF7FCDA9),
        danger = Color(0xFFF08C9E), warning = Color(0xFFE8B96A), surfaceTint = Color(0xFF2F2F2F),
        surfaceTintAlpha = 1f,
        surfaceEdge = Color(0xFF3D3D3D), codeBlockBackground = Color(0xFF111316), codeBlockHeader = Color(0xFF1B1E22),
        codeText = Color(0xFFD6DCE4),
        clear = m.getValue(GlassMaterial.CLEAR), frosted = m.getValue(GlassMaterial.FROSTED),
        liquid = m.getValue(GlassMaterial.LIQUID), dark = m.getValue(GlassMaterial.DARK),
        accentGlass = m.getValue(GlassMaterial.ACCENT)
    )
}

/**
 * Replaces only the name, the backdrop gradient and the surface and code-block colors, so glass
 * materials, text, accent and status colors are Obsidian's. It must stay declared after
 * ObsidianSpec, because top-level properties in a Kotlin file initialize in textual order and an
 * earlier read would find ObsidianSpec not yet set.
 */
val MidnightSpec = ObsidianSpec.copy(
    theme = VisualTheme.MIDNIGHT, displayName = "午夜蓝", description = "深蓝黑 · 冷静聚焦",
    ambientTop = Color(0xFF111722), ambientMiddle = Color(0xFF0A0E15), ambientBottom = Color(0xFF070A10),
    surfaceTint = Color(0xFF141A23), surfaceEdge = Color(0xFF252E3A), codeBlockBackground = Color(0xFF0A0E14),
    codeBlockHeader = Color(0xFF171E28)
)

/**
 * Follows the same pattern and has the same ordering dependency on ObsidianSpec as MidnightSpec;
 * spec() also uses it as the base for DEEP_SEA and AURORA.
 */
val DeepSeaSpec = ObsidianSpec.copy(
    theme = VisualTheme.DEEP_SEA, displayName = "深海", description = "深石墨青 · 安静清晰",
    ambientTop = Color(0xFF121A1A), ambientMiddle = Color(0xFF0B1111), ambientBottom = Color(0xFF070C0C),
    surfaceTint = Color(0xFF151C1C), surfaceEdge = Color(0xFF263231), codeBlockBackground = Color(0xFF0B1110),
    codeBlockHeader = Color(0xFF17201F)
)

/**
 * The only light spec here built with blurred materials: edgeAlpha 0.85 gives frosted edges of
 * 0.612 and liquid edges of 0.765. Its blob colors and 0.05 backdrop texture only reach code that
 * reads ArcticSpec directly, since spec() makes both transparent.
 */
val ArcticSpec = materials(
    glassTint = Color(0xFFF7FBFF), glassTintAlpha = 0.84f,
    edge = Color(0xFFFFFFFF), edgeAlpha = 0.85f,
    darkTint = Color(0xFF2A3A48), accentTint = Color(0xFF1E6FA8)
).let { m ->
    LiquidSpec(
        theme = VisualTheme.ARCTIC, displayName = "Arctic", description = "冰川浅色 · 明亮通透", isLight = true,
        ambientTop = Color(0xFFE9F2FA), ambientMiddle = Color(0xFFDDEAF6), ambientBottom = Color(0xFFCFE2F2),
        blobPrimary = Color(0x2E9ECBEE), blobSecondary = Color(0x24B4D8F2), blobTertiary = Color(0x1E7FB3D9), backdropTextureAlpha = 0.05f,
        text = Color(0xFF16222E), muted = Color(0xFF4E5E6E), accent = Color(0xFF1E6FA8),
        accentBright = Color(0xFF15598A), cyan = Color(0xFF087B9B), success = Color(0xFF16785B),
        danger = Color(0xFFB32645), warning = Color(0xFF9A6B1F), surfaceTint = Color(0xFFFFFFFF),
        surfaceTintAlpha = 0.94f,
        surfaceEdge = Color(0x59FFFFFF), codeBlockBackground = Color(0xFF1B2530), codeBlockHeader = Color(0xFF243140),
        codeText = Color(0xFFD8E9F7),
        clear = m.getValue(GlassMaterial.CLEAR), frosted = m.getValue(GlassMaterial.FROSTED),
        liquid = m.getValue(GlassMaterial.LIQUID), dark = m.getValue(GlassMaterial.DARK),
        accentGlass = m.getValue(GlassMaterial.ACCENT)
    )
}

/**
 * Takes the same tint alpha 0.80 and edge alpha 0.30 as LiquidIndigoSpec, so its five materials
 * have identical alphas and blur radii and differ only in tint and edge colors.
 */
val AuroraSpec = materials(
    glassTint = Color(0xFF0F2028), glassTintAlpha = 0.80f,
    edge = Color(0xFFD9FFF3), edgeAlpha = 0.30f,
    darkTint = Color(0xFF081318), accentTint = Color(0xFF157A6B)
).let { m ->
    LiquidSpec(
        theme = VisualTheme.AURORA, displayName = "Aurora", description = "极光渐变 · 灵动有生命力", isLight = false,
        ambientTop = Color(0xFF0B1B26), ambientMiddle = Color(0xFF071118), ambientBottom = Color(0xFF040B10),
        blobPrimary = Color(0x360FA88F), blobSecondary = Color(0x302F6AE6), blobTertiary = Color(0x2A7B4FD8), backdropTextureAlpha = 0.05f,
        text = Color(0xFFEEF7F4), muted = Color(0xFF9BB5B0), accent = Color(0xFF4FE3C1),
        accentBright = Color(0xFF7FF0DA), cyan = Color(0xFF6FD3F0), success = Color(0xFF4FE3C1),
        danger = Color(0xFFFF9BAF), warning = Color(0xFFFFC96B), surfaceTint = Color(0xFF102329),
        surfaceTintAlpha = 0.94f,
        surfaceEdge = Color(0x36D9FFF3), codeBlockBackground = Color(0xFF0D1A20), codeBlockHeader = Color(0xFF15252C),
        codeText = Color(0xFFD2ECF4),
        clear = m.getValue(GlassMaterial.CLEAR), frosted = m.getValue(GlassMaterial.FROSTED),
        liquid = m.getValue(GlassMaterial.LIQUID), dark = m.getValue(GlassMaterial.DARK),
        accentGlass = m.getValue(GlassMaterial.ACCENT)
    )
}

/**
 * Produces the five materials with no glass effects: blurScale 0 makes every blurDp zero, and
 * mapValues then sets refractionBandDp and specularAlpha to 0 on each entry, overriding the
 * per-material values set by materials(). Tint alpha 0.98 gives clear 0.294, frosted 0.5684 and
 * liquid 0.3332, while edgeAlpha 0.035 keeps edge alphas between 0.014 and 0.0315.
 */
private fun flatMaterials(isLight: Boolean): Map<GlassMaterial, LiquidMaterialSpec> =
    materials(
        glassTint = if (isLight) Color.White else Color(0xFF101010),
        glassTintAlpha = 0.98f,
        edge = if (isLight) Color(0xFF111111) else Color.White,
        edgeAlpha = 0.035f,
        darkTint = if (isLight) Color(0xFF222222) else Color.Black,
        accentTint = Color(if (isLight) 0xFFEAEAEA else 0xFF242424),
        blurScale = 0f
    ).mapValues { (_, spec) -> spec.copy(refractionBandDp = 0f, specularAlpha = 0f) }

/**
 * Builds one spec per GlassMaterial from shared inputs: clear, frosted and liquid tint with
 * glassTint at glassTintAlpha scaled by 0.30, 0.58 and 0.34, while dark and accent use their own
 * tints at fixed alphas 0.66 and 0.50 that ignore glassTintAlpha. blurScale multiplies every
 * blurDp, and edgeAlpha is scaled per material by a factor from 0.40 (clear) to 0.90 (liquid).
 */
private fun materials(
    glassTint: Color,
    glassTintAlpha: Float,
    edge: Color,
    edgeAlpha: Float,
    darkTint: Color,
    accentTint: Color,
    blurScale: Float = 1f
): Map<GlassMaterial, LiquidMaterialSpec> {
    // Callers read this map with getValue, so dropping a key makes theme initialization throw.
    // Only liquid's edge alpha is capped at 1; that cap matters only when edgeAlpha exceeds about
    // 1.11, and the other factors stay within range for any edgeAlpha up to 1.
    return mapOf(
        GlassMaterial.CLEAR to LiquidMaterialSpec(
            blurDp = 10f * blurScale, tint = glassTint,
            tintAlpha = glassTintAlpha * 0.30f,
            edgeHighlight = edge, edgeAlpha = edgeAlpha * 0.40f,
            specularAlpha = 0.035f, refractionBandDp = 0f
        ),
        GlassMaterial.FROSTED to LiquidMaterialSpec(
            blurDp = blurScale * 22f, tint = glassTint,
            tintAlpha = glassTintAlpha * 0.58f,
            edgeHighlight = edge, edgeAlpha = edgeAlpha * 0.72f,
            specularAlpha = 0.075f, refractionBandDp = 10f
        ),
        GlassMaterial.LIQUID to LiquidMaterialSpec(
            blurDp = blurScale * 18f, tint = glassTint,
            tintAlpha = glassTintAlpha * 0.34f,
            edgeHighlight = edge, edgeAlpha = (0.9f * edgeAlpha).coerceAtMost(1f),
            specularAlpha = 0.12f, refractionBandDp = 26f
        ),
        GlassMaterial.DARK to LiquidMaterialSpec(
            blurDp = 26f * blurScale, tint = darkTint,
            tintAlpha = 0.66f, edgeHighlight = edge,
            edgeAlpha = edgeAlpha * 0.55f,
            specularAlpha = 0.035f, refractionBandDp = 0f
        ),
        GlassMaterial.ACCENT to LiquidMaterialSpec(
            blurDp = 20f * blurScale, tint = accentTint,
            tintAlpha = 0.50f, edgeHighlight = edge,
            edgeAlpha = edgeAlpha * 0.75f,
            specularAlpha = 0.10f, refractionBandDp = 0f
        ),
    )
}

/**
 * Resolves the spec actually shown for a theme and accent by picking a base, neutralizing it and
 * applying the accent. Each call builds new copies. The when has no else branch, so adding a
 * VisualTheme constant stops compilation until it is mapped here.
 */
fun VisualTheme.spec(accentColor: AccentColor = AccentColor.BLUE): LiquidSpec =
    when (this) {
        VisualTheme.MONOCHROME_BLACK -> MonochromeBlackSpec
        VisualTheme.MONOCHROME_WHITE -> MonochromeWhiteSpec
        VisualTheme.LIQUID_INDIGO -> LiquidIndigoSpec
        // OBSIDIAN and GRAPHITE share this branch, so both get the same display name and
        // description; theme = this records whichever constant was the receiver.
        VisualTheme.OBSIDIAN,
        VisualTheme.GRAPHITE -> ObsidianSpec.copy(
            theme = this, displayName = "石墨", description = "深灰黑 · 克制专业"
        )
        VisualTheme.MIDNIGHT -> MidnightSpec
        // Both constants resolve to a DeepSeaSpec copy that only changes theme, so AURORA keeps
        // the Deep Sea display name, description and colors rather than AuroraSpec's.
        VisualTheme.DEEP_SEA,
        VisualTheme.AURORA -> DeepSeaSpec.copy(theme = this)
        VisualTheme.ARCTIC -> ArcticSpec
    }.let { base ->
        // Every theme shares the same neutral surfaces; only the accent colors follow the chosen accent.
        val neutralBase = base.copy(
            ambientTop = if (base.isLight) Color(0xFFF6F6F9) else base.ambientTop,
            ambientMiddle = if (base.isLight) Color(0xFFF4F4F7) else base.ambientMiddle,
            ambientBottom = if (base.isLight) Color(0xFFF4F4F7) else base.ambientBottom,
            blobPrimary = Color.Transparent, blobSecondary = Color.Transparent,
            blobTertiary = Color.Transparent, backdropTextureAlpha = 0f,
            text = Color(if (base.isLight) 0xFF17171C else 0xFFF4F4F8),
            muted = Color(if (base.isLight) 0xFF73737D else 0xFFA4A4AE),
            surfaceTint = if (base.isLight) Color.White else Color(0xFF1B1C20),
            surfaceTintAlpha = 1f,
            surfaceEdge = Color(if (base.isLight) 0xFFB9BDC8 else 0xFF626570),
            codeBlockBackground = Color(if (base.isLight) 0xFFF0F1F5 else 0xFF131418),
            codeBlockHeader = Color(if (base.isLight) 0xFFE9EAF0 else 0xFF202126),
            codeText = Color(if (base.isLight) 0xFF292B35 else 0xFFE2E4EC)
        )
        // After the copy above, the only parts of base still in effect are the ambient gradient of
        // dark themes, the success, danger and warning colors, the dark glass material, the name
        // fields and isLight; every light theme gets the same ambient gradient. The NEUTRAL accent
        // reuses the neutral text color instead of a hex value.
        val primaryAccent = if (accentColor == AccentColor.NEUTRAL) {
            neutralBase.text
        } else Color(accentColor.primaryHex)

        // Frosted is built from fixed numbers, not taken from base, so the per-theme blur scales
        // and tints from materials() never reach frosted, liquid, clear or accentGlass. Light
        // themes get a stronger tint (0.50 against 0.40) and edge (0.56 against 0.30).
        val frosted = LiquidMaterialSpec(
            blurDp = 14f,
            tint = if (neutralBase.isLight) Color.White else Color(0xFF18181A),
            tintAlpha = if (neutralBase.isLight) 0.50f else 0.40f,
            edgeHighlight = Color.White,
            edgeAlpha = if (neutralBase.isLight) 0.56f else 0.30f,
            specularAlpha = 0.040f,
            refractionBandDp = 0f
        )
        // Copying frosted keeps the white edge highlight; liquid blurs less (5 dp against 14 dp)
        // and carries a 15 dp refraction band, the only nonzero band among the rebuilt materials.
        val liquid = frosted.copy(
            blurDp = 5f,
            tint = if (neutralBase.isLight) Color.White else Color(0xFF171719),
            tintAlpha = if (neutralBase.isLight) 0.22f else 0.18f,
            edgeAlpha = if (neutralBase.isLight) 0.44f else 0.30f,
            specularAlpha = 0.035f, refractionBandDp = 15f
        )
        // Keeps liquid's 5 dp blur, tint color and edge alpha, with a lighter 0.12 tint and no
        // refraction band.
        val clear = liquid.copy(tintAlpha = 0.12f, refractionBandDp = 0f)

        // For NEUTRAL, accent, accentBright and cyan all collapse to the text color; otherwise
        // they come from the accent's primary, bright and secondary hex values. accentGlass keeps
        // liquid's blur and edges but tints with the neutral surface color.
        neutralBase.copy(
            accent = primaryAccent,
            accentBright = if (accentColor == AccentColor.NEUTRAL) {
                neutralBase.text
            } else Color(accentColor.brightHex),
            cyan = if (accentColor == AccentColor.NEUTRAL) {
                neutralBase.text
            } else Color(accentColor.secondaryHex),
            clear = clear,
            frosted = frosted,
            liquid = liquid,
            accentGlass = liquid.copy(tint = neutralBase.surfaceTint)
        )
    }

// Provides the animated liquid spec, glass prefs, language and a smoothly scaled font size to the content.
@Composable
fun GatherLiquidTheme(
    visualTheme: VisualTheme,
    accentColor: AccentColor = AccentColor.BLUE,
    fontScale: Float = 1f,
    glassPrefs: GlassRenderPrefs = GlassRenderPrefs(0.18f),
    language: AppLanguage = AppLanguage.CHINESE,
    content: @Composable () -> Unit
) {
    // The resolved target is recomputed on each composition and handed to animateLiquidTheme with
    // the reduce-motion flag; everything below reads the returned spec, not the target.
    val spec = animateLiquidTheme(visualTheme.spec(accentColor), glassPrefs.reduceMotion)
    // With reduce motion a font-scale change applies at once; otherwise it eases over 340 ms.
    val animatedFontScale by animateFloatAsState(
        targetValue = fontScale,
        animationSpec = if (glassPrefs.reduceMotion) snap() else tween(durationMillis = 340, easing = FastOutSlowInEasing),
        label = "theme-font-scale"
    )
    // Read before the provider below replaces LocalDensity, so this is the surrounding density; a
    // GatherLiquidTheme nested inside another would read the already scaled value and multiply the
    // font scale again.
    val density = LocalDensity.current
    // Computed once and shared by onPrimary, onSecondary and onTertiary, since primary, secondary
    // and tertiary are all the accent color.
    val onAccent = contrastingContentColor(spec.accent)
    // Both branches pass the same role mapping; isLight only picks which Material 3 builder fills
    // the roles left unset. A transparent surfaceTint keeps Material 3 from tinting elevated
    // surfaces, surfaceContainer, High and Highest use surfaceTint, and Low and Lowest use
    // ambientMiddle.
    val colorScheme = if (spec.isLight) {
        lightColorScheme(
            primary = spec.accent,
            onPrimary = onAccent,
            primaryContainer = spec.accent.copy(alpha = 0.22f),
            onPrimaryContainer = spec.text,
            secondary = spec.accent,
            onSecondary = onAccent,
            secondaryContainer = spec.surfaceTint,
            onSecondaryContainer = spec.text,
            tertiary = spec.accent,
            onTertiary = onAccent,
            background = spec.ambientMiddle,
            onBackground = spec.text,
            surface = spec.surfaceTint,
            onSurface = spec.text,
            surfaceVariant = spec.ambientTop,
            onSurfaceVariant = spec.muted,
            surfaceTint = Color.Transparent,
            error = spec.danger,
            errorContainer = spec.danger.copy(alpha = 0.18f),
            onErrorContainer = spec.text,
            outline = spec.surfaceEdge,
            surfaceContainer = spec.surfaceTint,
            surfaceContainerHigh = spec.surfaceTint,
            surfaceContainerHighest = spec.surfaceTint,
            surfaceContainerLow = spec.ambientMiddle,
            surfaceContainerLowest = spec.ambientMiddle
        )
    } else {
        // Mirrors the light branch role for role, so a mapping change must be made in both
        // branches to keep light and dark themes consistent.
        darkColorScheme(
            primary = spec.accent,
            onPrimary = onAccent,
            primaryContainer = spec.accent.copy(alpha = 0.22f),
            onPrimaryContainer = spec.text,
            secondary = spec.accent,
            onSecondary = onAccent,
            secondaryContainer = spec.surfaceTint,
            onSecondaryContainer = spec.text,
            tertiary = spec.accent,
            onTertiary = onAccent,
            background = spec.ambientMiddle,
            onBackground = spec.text,
            surface = spec.surfaceTint,
            onSurface = spec.text,
            surfaceVariant = spec.ambientTop,
            onSurfaceVariant = spec.muted,
            surfaceTint = Color.Transparent,
            error = spec.danger,
            errorContainer = spec.danger.copy(alpha = 0.18f),
            onErrorContainer = spec.text,
            outline = spec.surfaceEdge,
            surfaceContainer = spec.surfaceTint,
            surfaceContainerHigh = spec.surfaceTint,
            surfaceContainerHighest = spec.surfaceTint,
            surfaceContainerLow = spec.ambientMiddle,
            surfaceContainerLowest = spec.ambientMiddle
        )
    }

    // density.density is passed unchanged, so only sp sizes scale: the system fontScale is
    // multiplied by the animated user scale clamped to 0.85..1.25, e.g. system 1.1 with user 1.5
    // gives 1.1 × 1.25 = 1.375. The clamp applies on every frame, so an animation heading past a
    // bound holds at that bound.
    CompositionLocalProvider(
        LocalAppLanguage provides language,
        LocalLiquidSpec provides spec,
        LocalGlassPrefs provides glassPrefs,
        LocalDensity provides Density(
            density.density,
            density.fontScale * animatedFontScale.coerceIn(0.85f, 1.25f)
        )
    ) {
        // Material 3 Shapes takes extraSmall, small, medium, large and extraLarge by position, so
        // these corners map in that order and reordering them reassigns the shapes. MaterialTheme
        // sits inside the provider, so content sees both the Material theme and the liquid locals.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = Shapes(
                CozrexCorners.Small,
                CozrexCorners.Control,
                CozrexCorners.Card,
                CozrexCorners.Floating,
                CozrexCorners.Sheet
            ),
            typography = Typography,
            content = content
        )
    }
}
