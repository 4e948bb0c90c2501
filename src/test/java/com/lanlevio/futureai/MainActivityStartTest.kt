package com.lanlevio.futureai

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starting the app on a fresh install: splash, then onboarding's provider choice. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // The startup update check goes to a closed loopback port, not the built-in host.
        testApp.getSharedPreferences("update_install_flow", android.content.Context.MODE_PRIVATE).edit()
            .putString("manifest_url", "http://127.0.0.1:1/formal.json").commit()
    }

    @Test
    fun freshInstallShowsOnboardingProviderChoice() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The splash builds its scene on a background thread in real time, then plays on the
        // test clock; it covers the page (and takes taps) until it ends.
        compose.waitUntil(30_000) {
            compose.mainClock.advanceTimeBy(500)
            compose.onAllNodes(hasContentDescription("点按跳过", substring = true)).fetchSemanticsNodes().isEmpty()
        }
        compose.onNodeWithText("开始设置").performClick()
        compose.onNodeWithTag("onboarding-provider-field").assertExists()
        compose.onNodeWithText("请选择服务商").assertExists()
    }
}
