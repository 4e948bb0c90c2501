/*
 * Covers the settings centre: the searchSettings function on its own, search that opens a section,
 * a pending request that opens the updates section, and a bad custom header line that is refused.
 * showCenter holds preferences, AI settings and the updates request in remembered state and writes
 * every change callback back into it. The screen therefore behaves as it would in the app, while
 * the other callbacks do nothing.
 */
package com.lanlevio.futureai.feature.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import com.lanlevio.futureai.data.settings.parseCustomHeaders
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.settings.AppLanguage
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.domain.settings.SettingsSection
import com.lanlevio.futureai.domain.settings.VisualTheme
import com.lanlevio.futureai.domain.usage.UsageSnapshot
import com.lanlevio.futureai.ui.liquid.GatherLiquidTheme
import com.lanlevio.futureai.ui.liquid.GlassRenderPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullSettingsCenterTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * updatesRequest starts the request counter. onUpdatesRequestHandled sets it back to 0, so the
     * request is consumed once instead of opening the section again on every recomposition.
     */
    private fun showCenter(language: AppLanguage, updatesRequest: Int = 0) {
        rule.setContent {
            var preferences by remember { mutableStateOf(AppPreferences(language = language)) }
            var settings by remember { mutableStateOf(AiSettings(profileId = "p1")) }
            var request by remember { mutableStateOf(updatesRequest) }
            // Black monochrome theme, glass strength 0.5 and reduced motion. The language is
            // passed here as well as in the preferences, so the texts match the strings the tests
            // look for.
            GatherLiquidTheme(VisualTheme.MONOCHROME_BLACK, glassPrefs = GlassRenderPrefs(0.5f, reduceMotion = true), language = language) {
                FullSettingsCenter(
                    preferences = preferences,
                    onPreferencesChanged = { preferences = it },
                    onResetPreferences = { preferences = AppPreferences() },
                    settings = settings,
                    profiles = emptyList(),
                    activeProfileId = "",
                    onSettingsChanged = { settings = it },
                    onSaveProfile = {},
                    onDeleteProfile = {},
                    onActivateProfile = {},
                    onTestConnection = {},
                    onLoadModels = {},
                    modelsLoading = false,
                    settingsMessage = null,
                    settingsMessageIsError = false,
                    operationMessage = "",
                    cacheBytes = 2048,
                    usage = UsageSnapshot(),
                    customPromptCount = 0,
                    onClearCache = {},
                    onClearChatHistory = {},
                    onClearFinishedTasks = {},
                    onClearUsage = {},
                    onImportPrompts = {},
                    onExportPrompts = {},
                    onOpenHealth = {},
                    onOpenAudit = {},
                    onOpenArena = {},
                    onOpenTasks = {},
                    onBack = {},
                    openUpdatesRequest = request,
                    onUpdatesRequestHandled = { request = 0 },
                    updates = { Text("update-slot") },
                )
            }
        }
    }

    @Test
    fun searchFindsSectionByNameInBothLanguages() {
        // searchSettings is called directly, without any UI. A Chinese section name and an English
        // one both resolve to their section, and "Data and storage" must give exactly one hit.
        assertEquals(SettingsSection.APPEARANCE, searchSettings("外观", emptyList()).first().section)
        assertEquals(SettingsSection.STORAGE, searchSettings("Data and storage", emptyList()).single().section)
        val providers = listOf(AiSettings(profileId = "p", name = "Loopback", model = "echo-1"))
        // A provider's model name is searchable too, and every hit it gives belongs to the
        // PROVIDERS section.
        assertTrue(searchSettings("echo-1", providers).all { it.section == SettingsSection.PROVIDERS })
    }

    @Test
    fun searchResultOpensTheSection() {
        showCenter(AppLanguage.CHINESE)
        rule.onNodeWithTag("settings-search").performTextInput("字体大小")
        // The search field itself now holds the query text, so nodes with a set-text action are
        // excluded and the first remaining match, a search result, is clicked.
        rule.onAllNodes(hasText("字体大小") and !hasSetTextAction()).onFirst().performClick()
        rule.waitForIdle()
        // "磨砂玻璃" is expected only inside the opened section. After going back it must be gone
        // while the section list, seen through "AI 服务商", is shown again.
        rule.onNodeWithText("磨砂玻璃").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("磨砂玻璃").assertDoesNotExist()
        rule.onNodeWithText("AI 服务商").assertExists()
    }

    @Test
    fun updatesRequestOpensTheUpdatesSectionWithItsSlot() {
        // A request value of 1 opens the updates section right away, with the caller's slot
        // content shown inside it.
        showCenter(AppLanguage.CHINESE, updatesRequest = 1)
        rule.onNodeWithText("update-slot").assertExists()
        rule.onNodeWithText("启动时检查更新").assertExists()
    }

    @Test
    fun englishSearchOpensUsage() {
        showCenter(AppLanguage.ENGLISH)
        rule.onNodeWithTag("settings-search").performTextInput("Usage")
        // Same filtering as the Chinese search, for the English query "Usage"; the opened section
        // shows the clear-usage button.
        rule.onAllNodes(hasText("Usage") and !hasSetTextAction()).onFirst().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Clear usage statistics").assertExists()
    }

    @Test
    fun badHeaderLineIsRefusedWithTheParserMessage() {
        // The parser is checked first. The UI must show this same message, so the screen uses the
        // parser's error text and does not keep its own.
        val message = parseCustomHeaders("X-Tenant team-123").exceptionOrNull()?.message
        assertEquals("请求头格式应为 Name: value", message)
        showCenter(AppLanguage.CHINESE)
        // The section list is longer than the viewport, so each target is scrolled into view
        // before it is clicked or typed into.
        rule.onNodeWithText("AI 服务商").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("provider-headers").performScrollTo().performTextInput("X-Tenant team-123")
        rule.onNodeWithTag("provider-headers-error").assertExists()
        rule.onNodeWithText("请求头格式应为 Name: value").assertExists()
        // Save stays disabled while the headers field holds a line without "Name: value" form.
        rule.onNodeWithTag("provider-save").assertIsNotEnabled()
    }
}
