package com.lanlevio.futureai.feature.link

import androidx.compose.foundation.layout.i0_2
import androidx.compose.foundation.layout.n0_2
import androidx.compose.foundation.layout.o0_2
import androidx.compose.foundation.layout.t_2
import androidx.compose.material3.s_2
import androidx.compose.runtime.e
import androidx.compose.runtime.l0_2
import androidx.compose.runtime.m0_2
import androidx.compose.ui.b_2
import androidx.compose.ui.f_2
import androidx.compose.ui.text.style.h_2

import com.lanlevio.futureai.domain.link.GatherLinkSession
import com.lanlevio.futureai.domain.link.GatherLinkState
import com.lanlevio.futureai.domain.link.LinkSharedFile
import com.lanlevio.futureai.ui.theme.appText

import kotlinx.coroutines.g_2

/** Shared file entry: a row with the file name and an action button, then its size and MIME type. */
internal class GatherLinkFileSizeContent(
    private val file: LinkSharedFile,
    private val colors: LinkColors,
    private val coroutineScope: g_2,
    private val session: GatherLinkSession,
    private val stateDelegate: l0_2<GatherLinkState>,
) : Function3<t_2, androidx.compose.runtime.g_2, Int, Unit> {
  override fun invoke(surfaceScope: t_2, composer: androidx.compose.runtime.g_2, changed: Int) {
    androidx.compose.runtime.i_2.d(composer, "C300@21345L555,304@21929L228:GatherLinkScreen.kt#ehsze6")
    // Masking with 0x11 keeps bits 0 and 4. changed = 16 (bit 4 set, bit 0 clear) skips the body
    // and only calls composer.g(). The values 0, 1 and 17 all run it.
    if (composer.k((changed and 0x11) != 16, changed and 1)) {
      if (androidx.compose.runtime.i_2.c()) {
          androidx.compose.runtime.i_2.h(1320955150, changed, -1,
            "com.lanlevio.futureai.feature.link.GatherLinkScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatherLinkScreen.kt:300)")
      }
      val verticalAlignment = b_2.a.h()
      androidx.compose.runtime.i_2.f(composer, 844473419, "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
      val rowMeasurePolicy = androidx.compose.foundation.layout.l0_2.a(
          androidx.compose.foundation.layout.g_2.a.e(),
          verticalAlignment,
          composer,
          48
      )
      androidx.compose.runtime.i_2.f(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
      val compositeKeyHash = e.b(composer, 0).hashCode()
      val localMap = composer.v()
      val modifier = f_2.c(
          composer,
          androidx.compose.ui.g_2.a
      )
      val emitNode = androidx.compose.ui.node.g_2.c.b()
      androidx.compose.runtime.i_2.f(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
      if (composer.Q() !is androidx.compose.runtime.a_2) {
          e.c()
      }
      // composer.F is paired with the composer.N after the button, and the Row contents must sit
      // between them.
      composer.F()
      if (composer.t()) {
        composer.U(emitNode)
      } else {
        composer.x()
      }
      val constructor = m0_2.a(composer)
      m0_2.d(constructor, rowMeasurePolicy, androidx.compose.ui.node.g_2.c.d())
      m0_2.d(constructor, localMap, androidx.compose.ui.node.g_2.c.f())
      m0_2.b(constructor, compositeKeyHash, androidx.compose.ui.node.g_2.c.c())
      m0_2.c(constructor, androidx.compose.ui.node.g_2.c.a())
      m0_2.d(constructor, modifier, androidx.compose.ui.node.g_2.c.e())
      androidx.compose.runtime.i_2.f(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
      val rowScope = o0_2.a as n0_2
      androidx.compose.runtime.i_2.f(composer, -1779788670, "C301@21431L166,302@21651L115,302@21630L240:GatherLinkScreen.kt#ehsze6")
      val name = file.name
      val color = colors.text_0d7_KjU
      val fontSize = androidx.compose.ui.unit.m_2.c(13)
      val fontWeight = androidx.compose.ui.text.font.g_2.i.b()
      val overflow = h_2.a.a()
      val nameModifier = n0_2.b(
          rowScope,
          androidx.compose.ui.g_2.a,
          1.0f,
          false,
          2,
          null
      )
      s_2.b(
          name,
          nameModifier,
          color,
          null,
          fontSize,
          null,
          fontWeight,
          null,
          0L,
          null,
          null,
          0L,
          overflow,
          false,
          2,
          0,
          null,
          null,
          composer,
          1597440,
          24960,
          241576
      )
      androidx.compose.runtime.i_2.f(composer, -1304331811, "CC(remember):GatherLinkScreen.kt#9igjgp")
      // Plain or, not ||, so all four checks run on every pass even once one is true. The click
      // action is rebuilt only when a check is true or the read value equals g_2.a.a(); otherwise
      // the stored lambda is reused.
      val invalid = composer.r(coroutineScope) or composer.r(session) or composer.R(stateDelegate) or composer.R(file)
      var value = composer.l()
      if (invalid || value == androidx.compose.runtime.g_2.a.a()) {
          value = gatherLinkAction(coroutineScope, session, stateDelegate, file)
          composer.E(value)
      }
      val onClick = value as () -> Unit
      androidx.compose.runtime.i_2.e(composer)
      androidx.compose.material3.d_2.b(
          onClick,
          null,
          false,
          null,
          null,
          null,
          null,
          i0_2.c(
              androidx.compose.ui.unit.d_2.c(6.0f),
              0.0f,
              2,
              null
          ),
          null,
          `ComposableSingletons$GatherLinkScreenKt`.INSTANCE.`getLambda$_1819646579$app`(),
          composer,
          817889280,
          382
      )
      // Closes run innermost first: two for the last two i_2.f opens, N for F, then three for the
      // node, Layout and Row opens. Adding or dropping one unbalances the rest.
      androidx.compose.runtime.i_2.e(composer)
      androidx.compose.runtime.i_2.e(composer)
      composer.N()
      androidx.compose.runtime.i_2.e(composer)
      androidx.compose.runtime.i_2.e(composer)
      androidx.compose.runtime.i_2.e(composer)
      val sizeBytes = file.sizeBytes
      // A null sizeBytes leaves sizeText null, which selects the appText fallback instead of
      // formatBytes.
      var sizeText: String? = if (sizeBytes != null) formatBytes(sizeBytes) else null
      if (sizeText == null) {
        // Each branch gives composer.S its own number and both reach the single composer.D, so S
        // and D stay paired on either path.
        composer.S(-1872399315)
        androidx.compose.runtime.i_2.d(composer, "304@21975L31")
        sizeText = appText("大小未知", "Size unknown", composer, 54)
      } else {
        composer.S(-1872400493)
      }
      composer.D()
      // With no size the line reads, for example, "Size unknown · application/pdf"; otherwise the
      // formatBytes result takes that place.
      val sizeText2 = "$sizeText · ${file.mimeType}"
      val textMuted = colors.muted_0d7_KjU
      val fontSizeMuted = androidx.compose.ui.unit.m_2.c(11)
      val labelBottomPadding = i0_2.k(
          androidx.compose.ui.g_2.a,
          0.0f,
          androidx.compose.ui.unit.d_2.c(2.0f),
          0.0f,
          0.0f,
          13,
          null
      )
      s_2.b(
          sizeText2,
          labelBottomPadding,
          textMuted,
          null,
          fontSizeMuted,
          null,
          null,
          null,
          0L,
          null,
          null,
          0L,
          h_2.a.a(),
          false,
          1,
          0,
          null,
          null,
          composer,
          24624,
          24960,
          241640
      )
      if (androidx.compose.runtime.i_2.c()) {
          androidx.compose.runtime.i_2.g()
      }
    } else {
      composer.g()
    }
  }
}
