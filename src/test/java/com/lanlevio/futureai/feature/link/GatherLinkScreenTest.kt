/*
 * Drives the link page end to end in a Robolectric activity: start the session, show and copy its
 * address, keep the display awake, then leave through the confirmation dialog. The session is a
 * real LocalGatherLinkSession on the loopback address, so the screen and the session share one
 * state flow that the test reads. tearDown stops it after each test.
 */
package com.lanlevio.futureai.feature.link

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanlevio.futureai.domain.settings.AppLanguage
import com.lanlevio.futureai.platform.link.LocalGatherLinkSession
import com.lanlevio.futureai.ui.theme.LocalAppLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The link page: start, copy the address, keep the screen on, and leave through "End this connection?". */
@RunWith(RobolectricTestRunner::class)
class GatherLinkScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var session: LocalGatherLinkSession

    @After
    fun tearDown() {
        session.stop()
    }

    /**
     * Walks the view tree depth first and returns true as soon as any view has keepScreenOn set.
     * The flag can sit on a child rather than on the decor view, so checking the root alone is not
     * enough.
     */
    private fun keepsScreenOn(view: View): Boolean =
        view.keepScreenOn || (view is ViewGroup && (0 until view.childCount).any { keepsScreenOn(view.getChildAt(it)) })

    @Test
    fun startCopyAndLeaveStopsTheLink() {
        // preferredPort 0 is given here; the real address is read back from the session state once
        // it is active, not built by the test.
        session = LocalGatherLinkSession(rule.activity, bindAddress = "127.0.0.1", preferredPort = 0)
        var backs = 0
        rule.setContent {
            CompositionLocalProvider(LocalAppLanguage provides AppLanguage.ENGLISH) {
                GatherLinkScreen(session = session, onBack = { backs++ })
            }
        }

        rule.onNodeWithText("Start connection").performClick()
        // Starting happens asynchronously, so the test polls the session state for up to 5 seconds
        // before reading the address.
        rule.waitUntil(5_000) { session.state.value.isActive() }
        val address = session.state.value.address!!
        rule.onNodeWithText(address).assertExists()
        assertTrue(keepsScreenOn(rule.activity.window.decorView))

        rule.onNodeWithText("Copy address").performClick()
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(address, clipboard.primaryClip?.getItemAt(0)?.text?.toString())

        // Back is sent through the activity dispatcher on the UI thread. The screen answers with a
        // confirmation instead of calling onBack at once.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("End this connection?").assertExists()
        rule.onNodeWithText("End and leave").performClick()
        rule.waitForIdle()
        assertFalse(session.state.value.isActive())
        // onBack must run exactly once, and only after "End and leave" has stopped the session.
        assertEquals(1, backs)
        assertFalse(keepsScreenOn(rule.activity.window.decorView))
    }
}
