package com.lanlevio.futureai

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanlevio.futureai.domain.settings.AppLanguage
import com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn
import com.lanlevio.futureai.stubs.ModelServerStandIn
import android.content.Context
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onAllNodesWithTag
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** First-run onboarding, the provider page of the settings centre, language and settings search, in the running app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xxhdpi")
class AppSetupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        private lateinit var server: ModelServerStandIn

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = ModelServerStandIn(port = 0, apiKey = STAND_IN_KEY, models = STAND_IN_MODELS).start()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.close()
    }

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * Onboarding with the presets' host pointed at the stand-in (the app's `preset_base_url`
     * setting): a wrong key shows the provider's error and stays; the right key ends on the chat
     * page with the stand-in's models in the profile.
     */
    @Test
    fun onboardingTestsTheKeyAndEndsOnTheChatPageWithTheModels() {
        pointUpdateCheckAt(server)
        testApp.getSharedPreferences("ai_endpoints", Context.MODE_PRIVATE).edit()
            .putString("preset_base_url", server.baseUrl).commit()
        startApp()
        compose.awaitSplashEnd()
        compose.onNodeWithText("开始设置").performClick()
        compose.onNodeWithTag("onboarding-provider-field").performClick()
        compose.onNodeWithText("Anthropic").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("继续").assertIsNotEnabled()
        compose.onNodeWithTag("onboarding-api-key").performTextInput("wrong-key")
        compose.onNodeWithText("测试连接（可选）").performClick()
        compose.awaitMain { hasNode("连接失败", substring = true) }
        compose.onNodeWithTag("onboarding-api-key").performTextClearance()
        compose.onNodeWithTag("onboarding-api-key").performTextInput(STAND_IN_KEY)
        compose.onNodeWithText("继续").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("保存并进入 CONIX AI").performClick()
        compose.awaitMain {
            testApp.settingsManager.profiles().singleOrNull()?.modelIds()?.toSet() == STAND_IN_MODELS.toSet()
        }
        compose.awaitMain { compose.onAllNodesWithTag("onboarding-page").fetchSemanticsNodes().isEmpty() }
    }

    /** Settings centre → AI providers: add a profile on the stand-in, a wrong key fails, the right one connects and loads the models. */
    @Test
    fun providerPageAddsAStandInProfileAndLoadsItsModels() {
        seedStandInProfile(server)
        val seedId = testApp.settingsManager.profiles().single().id
        startApp()
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("AI 服务商").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("provider-add").performClick()
        compose.onNodeWithTag("provider-base-url").performScrollTo().performTextInput(server.baseUrl)
        compose.onNodeWithTag("provider-api-key").performScrollTo().performTextInput("wrong-key")
        compose.onNodeWithTag("provider-model").performScrollTo().performTextInput("stand-in-large")

        compose.onNodeWithText("测试连接").performScrollTo().performClick()
        compose.awaitMain { hasNode("API Key 无效或没有权限，请在设置中检查密钥（HTTP 401）") }

        compose.onNodeWithTag("provider-api-key").performScrollTo().performTextReplacement(STAND_IN_KEY)
        compose.onNodeWithText("测试连接").performScrollTo().performClick()
        compose.awaitMain { hasNode("连接成功，服务商可访问") }

        // Back to the top, so the button isn't left under the page's floating header.
        compose.onNodeWithTag("provider-add").performScrollTo()
        compose.onNodeWithText("读取模型").performClick()
        compose.awaitMain { hasNode("已同步 2 个账号模型，自动选模已更新") }
        val added = testApp.settingsManager.profiles().single { it.id != seedId }
        assertEquals(server.baseUrl, added.baseUrl)
        assertEquals("stand-in-large", added.model)
        assertEquals(listOf("stand-in-large", "stand-in-model"), added.modelIds())
    }

    /** Settings centre → language: English turns the pages' text to English and is kept. */
    @Test
    fun switchingToEnglishChangesThePageText() {
        seedStandInProfile(server)
        startApp()
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("语言和地区").performScrollTo().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("界面语言").assertExists()
        compose.onNodeWithText("English").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("App language").assertExists()
        compose.onNodeWithText("界面语言").assertDoesNotExist()
        assertEquals(AppLanguage.ENGLISH, testApp.appPreferencesManager.load().language)
    }

    /** Settings search: a section's name finds it and the result opens that section. */
    @Test
    fun settingsSearchOpensTheSection() {
        seedStandInProfile(server)
        startApp()
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithTag("settings-search").performTextInput("任务引擎")
        compose.onAllNodes(hasText("任务引擎") and hasClickAction() and !hasSetTextAction()).onFirst().performClick()
        compose.waitForIdle()
        compose.onNodeWithText("执行前审核计划").assertExists()
    }

    private fun hasNode(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
}
