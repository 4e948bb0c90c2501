package com.lanlevio.futureai.feature.link

import android.net.Uri

import androidx.activity.compose.d_2
import androidx.compose.foundation.layout.l0_2
import androidx.compose.foundation.layout.n0_2
import androidx.compose.foundation.layout.o0_2
import androidx.compose.foundation.layout.t_2
import androidx.compose.material3.s_2
import androidx.compose.runtime.e
import androidx.compose.runtime.g_2
import androidx.compose.runtime.m0_2
import androidx.compose.runtime.x_2
import androidx.compose.ui.b_2
import androidx.compose.ui.f_2
import androidx.compose.ui.text.style.h_2
import androidx.compose.ui.unit.m_2

import com.lanlevio.futureai.domain.link.LinkReceivedFile
import com.lanlevio.futureai.ui.theme.appText

/** Received file entry: its name, then a row with size and receive time plus save and delete buttons. */
internal class GatherLinkReceivedFileContent(
    private val file: LinkReceivedFile,
    private val colors: LinkColors,
    private val saveFile: d_2<String, Uri?>,
    private val savingFileIdState: x_2<String?>,
    private val deleteIdState: x_2<String?>,
) : Function3<t_2, g_2, Int, Unit> {
  override fun invoke(surfaceScope: t_2, composer: g_2, changed: Int) {
    androidx.compose.runtime.i_2.d(composer, "C316@23099L134,317@23262L714:GatherLinkScreen.kt#ehsze6")
    // This is the same test as in GatherLinkFileSizeContent: changed = 16 skips the body and only
    // calls composer.g(), while 0, 1 and 17 run it.
    if (composer.k((changed and 0x11) != 16, changed and 1)) {
      if (androidx.compose.runtime.i_2.c()) {
          androidx.compose.runtime.i_2.h(-1198046103, changed, -1,
            "com.lanlevio.futureai.feature.link.GatherLinkScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatherLinkScreen.kt:316)")
      }
      val name = file.name
      val color = colors.text_0d7_KjU
      val fontSize = m_2.c(13)
      val fontWeight = androidx.compose.ui.text.font.g_2.i.b()
      val overflow = h_2.a.a()
      s_2.b(
          name,
          null,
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
          241578
      )
      val verticalAlignment = b_2.a.h()
      androidx.compose.runtime.i_2.f(composer, 844473419, "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
      val rowMeasurePolicy = l0_2.a(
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
      // composer.F is paired with the composer.N after the delete button, enclosing the whole meta
      // row.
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
      androidx.compose.runtime.i_2.f(composer, 617451144, "C318@23348L265,319@23667L54,319@23646L130,320@23830L22,320@23809L137:GatherLinkScreen.kt#ehsze6")
      val sizeText = formatBytes(file.sizeBytes)
      val timeText: String
      // Zero and negative receivedAtMs both count as missing, so the meta line shows the appText
      // fallback rather than a formatted time.
      if (file.receivedAtMs <= 0L) {
        composer.S(297014116)
        androidx.compose.runtime.i_2.d(composer, "318@23418L31")
        timeText = appText("时间未知", "Unknown time", composer, 54)
        composer.D()
      } else {
        // D follows S at once here, so formatReceivedAt runs outside the S/D pair. The other
        // branch closes its pair only after appText.
        composer.S(297015304)
        composer.D()
        timeText = formatReceivedAt(file.receivedAtMs)
      }
      // For example, an unknown time gives "<size> · Unknown time", with formatBytes supplying the
      // size part.
      val meta = "$sizeText · $timeText"
      val muted = colors.muted_0d7_KjU
      val fontSize2 = m_2.c(11)
      val modifier2 = n0_2.b(
          rowScope,
          androidx.compose.ui.g_2.a,
          1.0f,
          false,
          2,
          null
      )
      s_2.b(
          meta,
          modifier2,
          muted,
          null,
          fontSize2,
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
          24576,
          24960,
          241640
      )
      androidx.compose.runtime.i_2.f(composer, 297022107, "CC(remember):GatherLinkScreen.kt#9igjgp")
      // The or runs both checks on every pass. The save action is rebuilt only when one is true or
      // the read value equals g_2.a.a().
      val invalidSave = composer.R(file) or composer.r(saveFile)
      var saveValue = composer.l()
      if (invalidSave || saveValue == g_2.a.a()) {
          // setSavingFileId runs before saveFile.a, so the id is already recorded while that call
          // runs. The file name is the argument to saveFile.a.
          saveValue = {
                setSavingFileId(savingFileIdState, file.id)
                saveFile.a(file.name)
            }
          composer.E(saveValue)
      }
      val saveAction = saveValue as () -> Unit
      androidx.compose.runtime.i_2.e(composer)
      androidx.compose.material3.d_2.b(
          saveAction,
          null,
          false,
          null,
          null,
          null,
          null,
          null,
          null,
          `ComposableSingletons$GatherLinkScreenKt`.INSTANCE.`getLambda$_43680536$app`(),
          composer,
          805306368,
          510
      )
      androidx.compose.runtime.i_2.f(composer, 297027291, "CC(remember):GatherLinkScreen.kt#9igjgp")
      // Only file is checked here. A different file rebuilds the action, which only calls
      // setDeleteId with deleteIdState and that file's id.
      val invalidDelete = composer.R(file)
      var deleteValue = composer.l()
      if (invalidDelete || deleteValue == g_2.a.a()) {
          deleteValue = { setDeleteId(deleteIdState, file.id) }
          composer.E(deleteValue)
      }
      val deleteAction = deleteValue as () -> Unit
      androidx.compose.runtime.i_2.e(composer)
      androidx.compose.material3.d_2.b(
          deleteAction,
          null,
          false,
          null,
          null,
          null,
          null,
          null,
          null,
          `ComposableSingletons$GatherLinkScreenKt`.INSTANCE.`getLambda$215326673$app`(),
          composer,
          805306368,
          510
      )
      // Closes run innermost first: two for the last two i_2.f opens, N for F, then three for the
      // node, Layout and Row opens.
      androidx.compose.runtime.i_2.e(composer)
      androidx.compose.runtime.i_2.e(composer)
      composer.N()
      androidx.compose.runtime.i_2.e(composer)
      androidx.compose.runtime.i_2.e(composer)
      androidx.compose.runtime.i_2.e(composer)
      if (androidx.compose.runtime.i_2.c()) {
          androidx.compose.runtime.i_2.g()
      }
    } else {
      composer.g()
    }
  }
}
