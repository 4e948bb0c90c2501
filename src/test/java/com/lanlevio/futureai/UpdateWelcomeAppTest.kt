package com.lanlevio.futureai

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.settings.AppLanguage
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn
import com.lanlevio.futureai.stubs.UpdateServerStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An update to 1.8.4 found, downloaded and installed through the running app (version 1.8.2), then its what's-new page. */
@RunWith(RobolectricTestRunner::class)
class UpdateWelcomeAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: UpdateServerStandIn

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        server = UpdateServerStandIn(versionName = "1.8.4", versionCode = 184)
        // The certificate is tied to the file under the cache's updates directory where the
        // downloaded 1.8.4 APK is expected.
        registerUpdateSigner(testApp, server.signerCertificate, File(File(testApp.cacheDir, "updates"), "conix-ai-v1.8.4.apk"))
        // Without this grant the install step could not go ahead.
        shadowOf(testApp.packageManager).setCanRequestPackageInstalls(true)
        testApp.getSharedPreferences("update_install_flow", Context.MODE_PRIVATE).edit()
            .putString("manifest_url", server.manifestUrl).commit()
        // English labels make the "Install", "Continue" and note texts below match.
        testApp.appPreferencesManager.save(
            AppPreferences(language = AppLanguage.ENGLISH, onboardingDone = true, startupAnimationEnabled = false),
        )
        testApp.settingsManager.save(
            AiSettings(name = "Model", providerName = "Model", baseUrl = "http://127.0.0.1:1/v1", model = "m", apiKey = "k"),
        )
    }

    @After
    fun tearDown() = server.close()

    private fun seenVersionCode() =
        testApp.getSharedPreferences("app_version", Context.MODE_PRIVATE).getInt("seen_version_code", -1)

    @Test
    fun whatsNewListsTheInstalledReleaseNotesOnce() {
        val before = startApp()
        compose.awaitMain { compose.onAllNodesWithTag("update-prompt-start").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("update-prompt-start").performSemanticsAction(SemanticsActions.OnClick)
        compose.awaitMain { compose.onAllNodesWithText("Install").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Install").performSemanticsAction(SemanticsActions.OnClick)
        val installPrefs = testApp.getSharedPreferences("update_install_flow", Context.MODE_PRIVATE)
        // Phase 2 is the value the install flow stores once Install has been pressed; the wait
        // relies on it.
        compose.awaitMain { installPrefs.getInt("phase", 0) == 2 }
        // Until the new version runs, the seen version stays at the installed 182.
        assertEquals(182, seenVersionCode())

        // The system installer put 1.8.4 in place; the app starts again.
        before.pause().stop().destroy()
        // The shadow package info is edited as the system installer would leave it: new name and
        // code, and a later update time.
        shadowOf(testApp.packageManager).getInternalMutablePackageInfo(testApp.packageName).apply {
            versionName = "1.8.4"
            longVersionCode = 184
            lastUpdateTime += 60_000
        }
        var controller = startApp()
        compose.awaitMain { compose.onAllNodesWithText("Continue").fetchSemanticsNodes().isNotEmpty() }
        // Two seconds of test clock pass before the notes are checked.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("2 changes").assertExists()
        compose.onNodeWithText("Update checks read the website manifest").assertExists()
        compose.onNodeWithText("Downloads resume where they stopped").assertExists()
        // The download record was cleared once the install was confirmed.
        assertEquals(null, installPrefs.getString("apk_path", null))
        compose.onNodeWithText("Continue").performSemanticsAction(SemanticsActions.OnClick)
        // Pressing Continue records 184 as seen.
        compose.awaitMain { seenVersionCode() == 184 }

        // Later starts keep 1.8.4 as seen and show the page no more.
        repeat(2) {
            controller.pause().stop().destroy()
            controller = startApp()
            compose.waitForIdle()
            compose.onNodeWithText("What's changed").assertDoesNotExist()
            assertEquals(184, seenVersionCode())
        }
    }
}
