/*
 * Shows a prototype screen where glass-styled controls sit over a scrolling, colourful test
 * pattern, so the glass materials can be compared against a busy background. LiquidStage takes
 * PrototypeTestField as its background and the control column as its content. The chosen
 * GlassMaterial is kept as its name in saveable state. Chips and cards write that name, and the
 * enum is rebuilt from it on the next recomposition. Colours and text tints all come from
 * LocalLiquidSpec.
 */
package com.lanlevio.futureai.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanlevio.futureai.ui.liquid.GlassMaterial
import com.lanlevio.futureai.ui.liquid.LiquidStage
import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.liquid.glassSurface
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FutureGlyph

/** 液态玻璃原型页：在彩色测试背景上切换并对比各玻璃材质。 */
@Composable
fun LiquidPrototypeScreen(onBack: () -> Unit) {
    // Holds the enum name as a String so rememberSaveable can keep it across recreation; the
    // screen opens on LIQUID.
    var materialName by rememberSaveable { mutableStateOf(GlassMaterial.LIQUID.name) }
    // Keyed on materialName, so the lookup runs again only when the name changes. valueOf throws
    // on an unknown name, but only names taken from GlassMaterial entries are ever written here.
    val selected = remember(materialName) { GlassMaterial.valueOf(materialName) }
    val spec = LocalLiquidSpec.current
    LiquidStage(background = { PrototypeTestField() }, content = {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The clip uses the same shape as the glass surface and comes before clickable,
                // which keeps the press indication inside the round button. A 100.dp radius is
                // larger than half of the 42.dp box.
                Box(Modifier.size(42.dp).clip(ContinuousCornerShape(100.dp)).glassSurface(selected, ContinuousCornerShape(100.dp)).clickable(onClick = onBack), contentAlignment = Alignment.Center) { FutureGlyph("back", tint = spec.text, size = 19.dp) }
                Column(Modifier.weight(1f).padding(start = 13.dp)) {
                    Text("液态玻璃原型", color = spec.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    // Shows the raw enum name of the current selection, for example "LIQUID".
                    Text("真实背景采样 · ${selected.name}", color = spec.muted, fontSize = 11.sp)
                }
            }
            // 材质切换胶囊
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                // Builds one chip per enum entry, so a new GlassMaterial gets a chip without edits
                // here.
                for (entry in GlassMaterial.entries) {
                    val chipSelected = entry == selected
                    val chipFill = if (chipSelected) spec.accent.copy(alpha = 0.30f) else spec.surfaceTint.copy(alpha = 0.5f)
                    val chipEdge = if (chipSelected) spec.accentBright else spec.surfaceEdge
                    // Padding comes last in the chain, so the padded area around the text is part
                    // of the clickable, clipped chip.
                    Box(Modifier.clip(ContinuousCornerShape(11.dp)).background(chipFill).border(1.dp, chipEdge, ContinuousCornerShape(11.dp)).clickable { materialName = entry.name }.padding(horizontal = 10.dp, vertical = 7.dp)) {
                        Text(entry.name, color = if (chipSelected) spec.accentBright else spec.muted, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            // The weighted spacer takes all leftover height, which pushes the two card rows to the
            // bottom of the screen.
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // Each card stores its own material's name when tapped. The five cards and the
                // note box fill two rows of three equal weights.
                MaterialCard("Clear", GlassMaterial.CLEAR, selected, Modifier.weight(1f)) { materialName = GlassMaterial.CLEAR.name }
                MaterialCard("Frosted", GlassMaterial.FROSTED, selected, Modifier.weight(1f)) { materialName = GlassMaterial.FROSTED.name }
                MaterialCard("Liquid", GlassMaterial.LIQUID, selected, Modifier.weight(1f)) { materialName = GlassMaterial.LIQUID.name }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 9.dp), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                MaterialCard("Dark", GlassMaterial.DARK, selected, Modifier.weight(1f)) { materialName = GlassMaterial.DARK.name }
                MaterialCard("Accent", GlassMaterial.ACCENT, selected, Modifier.weight(1f)) { materialName = GlassMaterial.ACCENT.name }
                // Unlike the cards, this note box follows the current selection rather than a
                // fixed material.
                Box(Modifier.weight(1f).glassSurface(selected, ContinuousCornerShape(17.dp)).padding(11.dp), contentAlignment = Alignment.Center) {
                    Text("滚动内容穿过玻璃；边缘可见折射与高光。", color = spec.muted, fontSize = 11.sp, lineHeight = 13.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    })
}

/** 可滚动的彩色测试背景，用于观察玻璃的模糊与折射效果。 */
@Composable
private fun PrototypeTestField() {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The first and last gradient colours are the same, so the sweep closes without a visible
        // seam.
        Box(Modifier.fillMaxWidth().height(220.dp).background(Brush.sweepGradient(listOf(Color(0xFFE45A7A), Color(0xFFF2B134), Color(0xFF4FC08D), Color(0xFF3D7BD9), Color(0xFFE45A7A)))))
        Box(Modifier.fillMaxWidth().height(120.dp).background(Brush.horizontalGradient(listOf(Color(0xFF111318), Color(0xFF3A3F52), Color(0xFF111318)))))
        val colors = listOf(Color(0xFFE45A7A), Color(0xFFF2B134), Color(0xFF4FC08D), Color(0xFF3D7BD9), Color(0xFF9B59F5), Color(0xFF1ABC9C), Color(0xFFE67E22), Color(0xFF2ECCF1))
        // Six rows of eight colours give 48 numbered cells. The label is row * 8 + index + 1, so
        // row 2, index 3 shows 20.
        repeat(6) { row ->
            Row(Modifier.fillMaxWidth().height(88.dp), verticalAlignment = Alignment.Top) {
                // Alternates full and 0.72 alpha by the parity of row + index, which makes a
                // checkerboard. fillMaxSize fills the row's 88.dp height.
                colors.forEachIndexed { index, color -> Box(Modifier.weight(1f).fillMaxSize().background(if ((row + index) % 2 == 0) color else color.copy(alpha = 0.72f)).border(1.dp, Color.White.copy(alpha = 0.25f))) { Text("${row * 8 + index + 1}", modifier = Modifier.align(Alignment.Center), color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp, fontWeight = FontWeight.Bold) } }
            }
        }
        // Adds scroll length past the grid. The total height is 220 + 120 + 6 × 88 + 140 =
        // 1008.dp.
        Spacer(Modifier.height(140.dp))
    }
}

/**
 * Draws its glass with its own fixed material, whatever is selected. The lower label reads 折射 when
 * the spec gives that material a refraction band above zero, and 模糊 otherwise. An inactive card
 * keeps a transparent border instead of having none, so the modifier chain stays the same in both
 * states.
 */
@Composable private fun MaterialCard(label: String, material: GlassMaterial, selected: GlassMaterial, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val spec = LocalLiquidSpec.current
    val refraction = spec.material(material).refractionBandDp > 0f
    val active = material == selected
    Box(modifier.height(64.dp).glassSurface(material, ContinuousCornerShape(17.dp)).border(1.5.dp, if (active) spec.accentBright else Color.Transparent, ContinuousCornerShape(17.dp)).clickable(onClick = onClick).padding(11.dp), contentAlignment = Alignment.TopStart) {
        Text(label, modifier = Modifier.align(Alignment.TopStart), color = spec.text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text(if (refraction) "折射" else "模糊", modifier = Modifier.align(Alignment.BottomStart), color = spec.muted, fontSize = 11.sp)
    }
}
