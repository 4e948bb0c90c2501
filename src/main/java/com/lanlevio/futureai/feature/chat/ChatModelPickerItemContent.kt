/*
 * Turns one entry of the model list into a picker row, and a lazy list calls it as a four-argument
 * function with the item scope, the index and the composer state. The entry comes from items at
 * index, and a single flag from comparing its id with selected decides the fill, outline, rail
 * colour, badge colours and check glyph. The click handler and the semantics object are kept in
 * composer slots and rebuilt only when their inputs report a change. Every layout block opened
 * with i_2.f and composer.F is closed in reverse order near the end of invoke, and whether a
 * divider follows depends on visible, not items.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.foundation.h_2
import androidx.compose.foundation.interaction.f_2
import androidx.compose.foundation.layout.i0_2
import androidx.compose.foundation.layout.l0_2
import androidx.compose.foundation.layout.n0_2
import androidx.compose.foundation.layout.o0_2
import androidx.compose.foundation.layout.q0_2
import androidx.compose.foundation.layout.r0_2
import androidx.compose.foundation.layout.r_2
import androidx.compose.foundation.layout.u_2
import androidx.compose.material3.s_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.i_2
import androidx.compose.runtime.m0_2
import androidx.compose.runtime.x_2
import androidx.compose.ui.graphics.j0_2
import androidx.compose.ui.graphics.o_2
import androidx.compose.ui.unit.d_2

import com.lanlevio.futureai.domain.ai.ModelTask
import com.lanlevio.futureai.ui.liquid.GlassKt
import com.lanlevio.futureai.ui.liquid.LiquidSpec
import com.lanlevio.futureai.ui.theme.AppLanguageKt
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape
import com.lanlevio.futureai.ui.theme.FutureVisualsKt

/**
 * Content of one row in the model picker's lazy list: a selection rail, the model name,
 * a capability summary, a check mark and a divider before the next visible row.
 */
class ChatModelPickerItemContent(
    private val items: List<ChatModelChoice>,
    private val selected: String,
    private val selectionEnabled: Boolean,
    private val spec: LiquidSpec,
    private val close: Function1<*, *>,
    private val onChoose: Function2<*, *, *>,
    private val forNextDelegate: x_2<Boolean>,
    private val selectPrefix: String,
    private val visible: List<ChatModelChoice>,
    private val imageLabel: String,
    private val codingLabel: String,
    private val reasoningLabel: String,
    private val contextLabel: String
) : (androidx.compose.foundation.lazy.b_2, Int, g_2, Int) -> Unit {
    /**
     * The row's model is read as items[index], so index must be within items even though the
     * divider test at the end uses visible. An index past the end of items throws
     * IndexOutOfBoundsException before anything is emitted.
     */
    override fun invoke(it: androidx.compose.foundation.lazy.b_2, index: Int, composer: g_2, changed: Int) {
        i_2.d(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Mark which inputs changed so the row can be skipped when nothing did.
        var dirty = changed
        // Mask 6 covers bits 2 and 4. When both are zero, the result of composer.R(it) sets 4, or
        // otherwise 2, so afterwards dirty always holds one of them.
        if (changed and 6 == 0) {
            dirty = changed or (if (composer.R(it)) 4 else 2)
        }
        // The same happens for index with mask 0x30. A zero pair is filled with 32 when
        // composer.o(index) is true and with 16 otherwise.
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.o(index)) 32 else 16)
        }
        // Mask 0x93 keeps bits 128, 16, 2 and 1, so the first argument is false only for the exact
        // pattern 146. For example, changed = 146 leaves both checks above untouched, so dirty =
        // 146 and the argument is false. With changed = 0, dirty becomes at least 18 and the
        // argument is true. When k returns false, the row is skipped and only composer.g() runs.
        if (composer.k(dirty and 0x93 != 146, dirty and 1)) {
            if (i_2.c()) i_2.h(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            // The drawn entry comes from items, while visible only decides the divider at the end.
            val model = items[index]
            composer.S(1475593692)
            i_2.d(composer, "CN(index,model)*186@11586L49,187@11656L4325:ChatModelPicker.kt#ehyrbk")
            // This one shape, built from the value 12, is passed to touchGlow, the fill and the
            // outline, so all three follow the same corners.
            val shape = ContinuousCornerShape(d_2.c(12f))
            // This is plain string equality on id. If several entries share the selected id, each
            // of them is drawn as selected.
            val modelSelected = model.id == selected
            val modelId = model.id
            i_2.f(composer, -1476420956, "CC(remember):ChatModelPicker.kt#9igjgp")
            // The stored instance is replaced when composer.R(modelId) is true or the slot read
            // back equals g_2.a.a(). Otherwise the instance from an earlier pass is reused. The
            // same object goes to both GlassKt.touchGlow and h_2.a, so both read one source.
            val modelIdChanged = composer.R(modelId)
            var mutableInteractionSource = composer.l()
            if (modelIdChanged || mutableInteractionSource == g_2.a.a()) {
                mutableInteractionSource = androidx.compose.foundation.interaction.e.a()
                composer.E(mutableInteractionSource)
            }
            val interactionSource = mutableInteractionSource as f_2
            i_2.e(composer)
            i_2.f(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
            val emptyModifier = androidx.compose.ui.g_2.a
            val vertical = androidx.compose.foundation.layout.g_2.a.f()
            val horizontal = androidx.compose.ui.b_2.a.j()
            val columnMeasurePolicy = r_2.a(vertical, horizontal, composer, 0)
            i_2.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            // Each layout block in this row follows the same sequence: read the key hash and local
            // map, wrap the modifier, open a node, then write the measure policy, local map, hash
            // and modifier through the updater. This outer column holds the row line and, after
            // it, the optional divider.
            val currentCompositeKeyHash = androidx.compose.runtime.e.b(composer, 0).hashCode()
            val compositionLocalMap = composer.v()
            val modifier = androidx.compose.ui.f_2.c(composer, emptyModifier)
            val factory = androidx.compose.ui.node.g_2.c.b()
            i_2.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (!(composer.Q() is androidx.compose.runtime.a_2)) androidx.compose.runtime.e.c()
            composer.F()
            if (composer.t()) composer.U(factory) else composer.x()
            val columnUpdater = m0_2.a(composer)
            m0_2.d(columnUpdater, columnMeasurePolicy, androidx.compose.ui.node.g_2.c.d())
            m0_2.d(columnUpdater, compositionLocalMap, androidx.compose.ui.node.g_2.c.f())
            m0_2.b(columnUpdater, currentCompositeKeyHash, androidx.compose.ui.node.g_2.c.c())
            m0_2.c(columnUpdater, androidx.compose.ui.node.g_2.c.a())
            m0_2.d(columnUpdater, modifier, androidx.compose.ui.node.g_2.c.e())
            i_2.f(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            val columnScopeInstance = u_2.a
            i_2.f(composer, -1283517844, "C194@12409L41,195@12494L310,188@11689L3971:ChatModelPicker.kt#ehyrbk")
            // The value 58 is applied on top of q0_2.g. The result is then wrapped by
            // GlassKt.touchGlow, androidx.compose.ui.draw.b_2.a and
            // androidx.compose.foundation.b_2.b, in that order, all with shape2.
            val rowModifier = q0_2.j(q0_2.g(emptyModifier, 0f, 1, null), d_2.c(58f), 0f, 2, null)
            val shape2: j0_2 = shape
            // Selected rows get the accent at alpha 0.075 on a light spec and 0.11 otherwise,
            // while unselected rows get o_2.b.b(). touchGlow receives selectionEnabled, the same
            // flag later passed as enabled.
            val border = androidx.compose.foundation.b_2.b(androidx.compose.ui.draw.b_2.a(GlassKt.touchGlow(rowModifier, shape2, true, selectionEnabled, interactionSource, false), shape2), if (modelSelected) o_2.c(
                spec.getAccent_0d7_KjU(),
                if (spec.isLight()) 0.075f else 0.11f,
                0f,
                0f,
                0f,
                14,
                null
            ) else o_2.b.b(), shape2)
            // The accent outline is only added to the selected row.
            val modifier2 = if (modelSelected) androidx.compose.foundation.c_2.b(emptyModifier, d_2.c(0.65f), o_2.c(
                spec.getAccentBright_0d7_KjU(),
                0.24f,
                0f,
                0f,
                0f,
                14,
                null
            ), shape2) else emptyModifier
            val enabled = selectionEnabled
            val role = androidx.compose.ui.semantics.c_2.a(androidx.compose.ui.semantics.c_2.b.c())
            i_2.f(composer, 512804338, "CC(remember):ChatModelPicker.kt#9igjgp")
            // Any change to close, onChoose, model or forNextDelegate builds a fresh
            // ChooseModelAction; otherwise the stored one is reused. model is checked through
            // composer.r, while the other three go through composer.R.
            val changedInstance = composer.R(close) or composer.R(onChoose) or composer.r(model) or composer.R(forNextDelegate)
            var rememberedValue2 = composer.l()
            if (changedInstance || rememberedValue2 == g_2.a.a()) {
                rememberedValue2 = ChooseModelAction(close, onChoose, model, forNextDelegate)
                composer.E(rememberedValue2)
            }
            // The cast needs the stored value to be a () -> Unit. A stored value of another type
            // would fail here with ClassCastException.
            val onClick = rememberedValue2 as () -> Unit
            i_2.e(composer)
            // border.c(modifier2) places the selected-only outline after the fill. The result then
            // gets interactionSource, selectionEnabled, the role and onClick.
            val clickableModifier = h_2.a(border.c(modifier2), interactionSource, null, enabled, null, role, onClick, 8, null)
            i_2.f(composer, 512807327, "CC(remember):ChatModelPicker.kt#9igjgp")
            // This object is rebuilt when the selection flag, the model or selectPrefix changes,
            // so the one passed to the semantics call below always holds current values.
            val changedInstance2 = composer.e(modelSelected) or composer.r(model) or composer.R(selectPrefix)
            var rememberedValue3 = composer.l()
            if (changedInstance2 || rememberedValue3 == g_2.a.a()) {
                rememberedValue3 = SelectPrefixAction(modelSelected, model, selectPrefix)
                composer.E(rememberedValue3)
            }
            val semanticsBlock = rememberedValue3 as SelectPrefixAction
            i_2.e(composer)
            // The values 11 and 8 are applied around the semantics-wrapped modifier, and the Row
            // below uses the result as its modifier.
            val rowContentModifier = i0_2.h(androidx.compose.ui.semantics.d_2.c(clickableModifier, false, semanticsBlock, 1, null), d_2.c(11f), d_2.c(8f))
            val vertical2 = androidx.compose.ui.b_2.a.h()
            i_2.f(composer, 844473419, "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
            val start = androidx.compose.foundation.layout.g_2.a.e()
            val rowMeasurePolicy = l0_2.a(start, vertical2, composer, 48)
            i_2.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val currentCompositeKeyHash2 = androidx.compose.runtime.e.b(composer, 0).hashCode()
            val compositionLocalMap2 = composer.v()
            val modifier3 = androidx.compose.ui.f_2.c(composer, rowContentModifier)
            val factory2 = androidx.compose.ui.node.g_2.c.b()
            i_2.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (!(composer.Q() is androidx.compose.runtime.a_2)) androidx.compose.runtime.e.c()
            composer.F()
            if (composer.t()) composer.U(factory2) else composer.x()
            val rowUpdater = m0_2.a(composer)
            m0_2.d(rowUpdater, rowMeasurePolicy, androidx.compose.ui.node.g_2.c.d())
            m0_2.d(rowUpdater, compositionLocalMap2, androidx.compose.ui.node.g_2.c.f())
            m0_2.b(rowUpdater, currentCompositeKeyHash2, androidx.compose.ui.node.g_2.c.c())
            m0_2.c(rowUpdater, androidx.compose.ui.node.g_2.c.a())
            m0_2.d(rowUpdater, modifier3, androidx.compose.ui.node.g_2.c.e())
            i_2.f(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            val rowScopeInstance = o0_2.a
            i_2.f(composer, -334860036, "C203@13016L159,205@13204L28,206@13261L1707,228@15058L576:ChatModelPicker.kt#ehyrbk")
            // The rail is sized from the values 2 and 33 and clipped to a circle shape. It takes
            // the bright accent when selected and o_2.b.b() otherwise.
            val rowModifier2 = q0_2.h(q0_2.o(emptyModifier, d_2.c(2f)), d_2.c(33f))
            val selectionRail = androidx.compose.ui.draw.b_2.a(rowModifier2, androidx.compose.foundation.shape.e.c())
            val color = if (modelSelected) spec.getAccentBright_0d7_KjU() else o_2.b.b()
            androidx.compose.foundation.layout.m_2.a(androidx.compose.foundation.b_2.c(selectionRail, color, null, 2, null), composer, 0)
            r0_2.a(q0_2.o(emptyModifier, d_2.c(9f)), composer, 6)
            val modifier4 = n0_2.b(rowScopeInstance, emptyModifier, 1f, false, 2, null)
            val vertical4 = androidx.compose.foundation.layout.g_2.a.k(d_2.c(2f))
            i_2.f(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
            val horizontal2 = androidx.compose.ui.b_2.a.j()
            val columnMeasurePolicy2 = r_2.a(vertical4, horizontal2, composer, 6)
            i_2.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val currentCompositeKeyHash3 = androidx.compose.runtime.e.b(composer, 0).hashCode()
            val compositionLocalMap3 = composer.v()
            val modifier5 = androidx.compose.ui.f_2.c(composer, modifier4)
            val factory3 = androidx.compose.ui.node.g_2.c.b()
            i_2.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (!(composer.Q() is androidx.compose.runtime.a_2)) androidx.compose.runtime.e.c()
            composer.F()
            if (composer.t()) composer.U(factory3) else composer.x()
            val textColumnUpdater = m0_2.a(composer)
            m0_2.d(textColumnUpdater, columnMeasurePolicy2, androidx.compose.ui.node.g_2.c.d())
            m0_2.d(textColumnUpdater, compositionLocalMap3, androidx.compose.ui.node.g_2.c.f())
            m0_2.b(textColumnUpdater, currentCompositeKeyHash3, androidx.compose.ui.node.g_2.c.c())
            m0_2.c(textColumnUpdater, androidx.compose.ui.node.g_2.c.a())
            m0_2.d(textColumnUpdater, modifier5, androidx.compose.ui.node.g_2.c.e())
            i_2.f(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            val columnScopeInstance2 = u_2.a
            i_2.f(composer, 290396483, "C207@13373L377,222@14607L331:ChatModelPicker.kt#ehyrbk")
            val title: String
            // Automatic entries get a fixed label from appText, which takes a Chinese and an
            // English variant. Other entries show readableModelName(model.modelId). Each branch
            // opens composer.S under its own key and ends with composer.D.
            if (model.isAutomatic) {
                composer.S(-406273825)
                i_2.d(composer, "208@13438L28")
                title = AppLanguageKt.appText("自动选模", "Automatic", composer, 54)
                composer.D()
            } else {
                composer.S(-406272733)
                composer.D()
                title = readableModelName(model.modelId)
            }
            val textColor = spec.getText_0d7_KjU()
            val titleSize = androidx.compose.ui.unit.m_2.c(14)
            val titleLineHeight = androidx.compose.ui.unit.m_2.c(19)
            // The title uses the text colour at size 14 with line height 19.
            s_2.b(
                title,
                null,
                textColor,
                null,
                titleSize,
                null,
                androidx.compose.ui.text.font.g_2.i.d(),
                null,
                0L,
                null,
                null,
                titleLineHeight,
                androidx.compose.ui.text.style.h_2.a.a(),
                false,
                1,
                0,
                null,
                null,
                composer,
                1597440,
                25008,
                239530
            )
            composer.S(-406261588)
            i_2.d(composer, "")
            // Provider, model id and capabilities, or a hint for the automatic choice.
            val modelCapabilityParts = buildList {
                if (!model.isAutomatic) {
                    composer.S(-128062047)
                    composer.D()
                    add(model.providerName)
                    add(model.modelId)
                    // Counts of 1000 or more are divided by 1000 and followed by K, while smaller
                    // counts print as they are, so 800 becomes "800 " plus contextLabel. A null
                    // count adds nothing.
                    model.contextWindowTokens?.let { tokens ->
                        add("${if (tokens >= 1000) "${tokens / 1000}K" else tokens.toString()} $contextLabel")
                    }
                    // Capability labels are appended in a fixed order: images, coding, reasoning.
                    // Each is added only when its flag or task is present.
                    if (model.supportsImages) add(imageLabel)
                    if (model.tasks.contains(ModelTask.CODING)) add(codingLabel)
                    if (model.tasks.contains(ModelTask.REASONING)) add(reasoningLabel)
                } else {
                    composer.S(-1251038526)
                    i_2.d(composer, "220@14467L72")
                    // For automatic entries the list has exactly one element, so the joined
                    // subtitle contains no separator.
                    add(AppLanguageKt.appText("按当前任务自动选择已配置模型", "Choose from configured models for this task", composer, 54))
                    composer.D()
                }
            }
            composer.D()
            // For example, provider P, model id m, no context size and image support only gives "P
            // · m · " followed by imageLabel.
            val subtitle = modelCapabilityParts.joinToString(" · ")
            val color2 = spec.getMuted_0d7_KjU()
            val subtitleSize = androidx.compose.ui.unit.m_2.b(10.5)
            val subtitleLineHeight = androidx.compose.ui.unit.m_2.c(14)
            val subtitleOverflow = androidx.compose.ui.text.style.h_2.a.a()
            // The subtitle uses the muted colour at size 10.5 with line height 14. Its style
            // argument differs between ordinary and automatic entries.
            s_2.b(
                subtitle,
                null,
                color2,
                null,
                subtitleSize,
                null,
                null,
                if (!model.isAutomatic) androidx.compose.ui.text.font.b_2.a.b() else androidx.compose.ui.text.font.b_2.a.a(),
                0L,
                null,
                null,
                subtitleLineHeight,
                subtitleOverflow,
                false,
                1,
                0,
                null,
                null,
                composer,
                24576,
                25008,
                239466
            )
            // These six calls close, innermost first, what the text column opened: two content
            // groups, then the node through composer.N, then the ReusableComposeNode, Layout and
            // Column groups.
            i_2.e(composer)
            i_2.e(composer)
            composer.N()
            i_2.e(composer)
            i_2.e(composer)
            i_2.e(composer)
            val circleShape = androidx.compose.foundation.shape.e.c()
            // The badge is built from an i0_2.k call with 8 in its first slot, sized 21 and
            // clipped to a circle.
            val size = q0_2.l(i0_2.k(emptyModifier, d_2.c(8f), 0f, 0f, 0f, 14, null), d_2.c(21f))
            val shape3: j0_2 = circleShape
            val modifier6 = androidx.compose.foundation.b_2.b(androidx.compose.ui.draw.b_2.a(size, shape3), if (modelSelected) o_2.c(
                spec.getAccentBright_0d7_KjU(),
                0.22f,
                0f,
                0f,
                0f,
                14,
                null
            ) else o_2.b.b(), shape3)
            val borderWidth = d_2.c(0.8f)
            // Selected badges use the bright accent at 0.48 alpha for the 0.8-wide edge and at
            // 0.22 for the fill. Unselected badges use the surface edge at 0.34 and a fill of
            // o_2.b.b().
            val borderColor = if (modelSelected) {
                o_2.c(
                    spec.getAccentBright_0d7_KjU(),
                    0.48f,
                    0f,
                    0f,
                    0f,
                    14,
                    null
                )
            } else {
                o_2.c(
                    spec.getSurfaceEdge_0d7_KjU(),
                    0.34f,
                    0f,
                    0f,
                    0f,
                    14,
                    null
                )
            }
            val border3 = androidx.compose.foundation.c_2.b(modifier6, borderWidth, borderColor, shape3)
            val contentAlignment = androidx.compose.ui.b_2.a.d()
            i_2.f(composer, 1042775818, "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo")
            val boxMeasurePolicy = androidx.compose.foundation.layout.m_2.c(contentAlignment, false)
            i_2.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val currentCompositeKeyHash4 = androidx.compose.runtime.e.b(composer, 0).hashCode()
            val compositionLocalMap4 = composer.v()
            val modifier7 = androidx.compose.ui.f_2.c(composer, border3)
            val factory4 = androidx.compose.ui.node.g_2.c.b()
            i_2.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (!(composer.Q() is androidx.compose.runtime.a_2)) androidx.compose.runtime.e.c()
            composer.F()
            if (composer.t()) composer.U(factory4) else composer.x()
            val boxUpdater = m0_2.a(composer)
            m0_2.d(boxUpdater, boxMeasurePolicy, androidx.compose.ui.node.g_2.c.d())
            m0_2.d(boxUpdater, compositionLocalMap4, androidx.compose.ui.node.g_2.c.f())
            m0_2.b(boxUpdater, currentCompositeKeyHash4, androidx.compose.ui.node.g_2.c.c())
            m0_2.c(boxUpdater, androidx.compose.ui.node.g_2.c.a())
            m0_2.d(boxUpdater, modifier7, androidx.compose.ui.node.g_2.c.e())
            i_2.f(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
            val boxScopeInstance = androidx.compose.foundation.layout.o_2.a
            i_2.f(composer, 1941607829, "C:ChatModelPicker.kt#ehyrbk")
            // Only the selected row draws the check glyph, at size 12 in the text colour. The
            // other branch still makes a matching composer.S and composer.D pair under another
            // key.
            if (modelSelected) {
                composer.S(-491556322)
                i_2.d(composer, "233@15580L52")
                FutureVisualsKt.FutureGlyph_zTRkEkM("check", null, spec.getText_0d7_KjU(), d_2.c(12f), null, composer, 3078, 18)
                composer.D()
            } else {
                composer.S(1926165240)
                composer.D()
            }
            // From here the calls unwind the badge Box, then the Row with its node, each in
            // reverse order of opening. Any layout block added above needs its own closing calls
            // placed to match.
            i_2.e(composer)
            i_2.e(composer)
            composer.N()
            i_2.e(composer)
            i_2.e(composer)
            i_2.e(composer)
            i_2.e(composer)
            i_2.e(composer)
            composer.N()
            i_2.e(composer)
            i_2.e(composer)
            i_2.e(composer)
            // Divider between rows, left out after the last visible one.
            if (index < visible.lastIndex) {
                // With three visible entries lastIndex is 2, so indexes 0 and 1 get a divider and
                // index 2 does not. With visible empty, lastIndex is -1 and no row gets one.
                composer.S(-1279647898)
                i_2.d(composer, "236@15746L187")
                // The divider is built from the value 0.5 with 13 on both sides, in the surface
                // edge colour at alpha 0.2 on light specs and 0.15 otherwise.
                androidx.compose.foundation.layout.m_2.a(androidx.compose.foundation.b_2.c(q0_2.h(i0_2.k(q0_2.g(emptyModifier, 0f, 1, null), d_2.c(13f), 0f, d_2.c(13f), 0f, 10, null), d_2.c(0.5f)), o_2.c(
                    spec.getSurfaceEdge_0d7_KjU(),
                    if (spec.isLight()) 0.2f else 0.15f,
                    0f,
                    0f,
                    0f,
                    14,
                    null
                ), null, 2, null), composer, 0)
            } else {
                // Both branches open a group with composer.S, and the single composer.D after the
                // if closes whichever one ran.
                composer.S(-1295246695)
            }
            composer.D()
            i_2.e(composer)
            i_2.e(composer)
            // These calls close the outer Column node and its groups. composer.D then ends the
            // group begun with composer.S(1475593692) at the start of the row.
            composer.N()
            i_2.e(composer)
            i_2.e(composer)
            i_2.e(composer)
            composer.D()
            // i_2.g runs only when i_2.c() is true, the same guard that decides the i_2.h call at
            // the start.
            if (i_2.c()) i_2.g()
            return
        }
        // This is reached only when the skip test fails, for example with changed = 146, and
        // nothing of the row is emitted on that pass.
        composer.g()
    }

}
