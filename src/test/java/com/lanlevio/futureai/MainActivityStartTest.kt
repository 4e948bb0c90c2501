package com.lanlevio.futureai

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
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun freshInstallShowsOnboardingProviderChoice() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.mainClock.advanceTimeBy(8_000)
        compose.onNodeWithText("开始设置").performClick()
        compose.onNodeWithTag("onboarding-provider-field").assertExists()
        compose.onNodeWithText("请选择服务商").assertExists()
    }
}
