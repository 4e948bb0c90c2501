/*
 * Saves two profiles through AiSettingsManager backed by AndroidKeystoreSecureValueStore, then
 * reopens them through a new manager and store over the same preferences file. It checks that API
 * keys come back yet never appear as plain text in the preferences, and that the first saved
 * profile is active. It also checks that switching and removing the active profile behave as
 * expected, including deletion of the removed profile's key.
 */
package com.lanlevio.futureai.data.settings

import android.content.Context
import com.lanlevio.futureai.core.security.AndroidKeystoreSecureValueStore
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.ProviderProtocol
import com.lanlevio.futureai.domain.ai.SettingsSaveResult
import com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AiSettingsManagerProfilesTest {
    @Test
    fun profilesKeepTheirKeysInTheSecureStoreAndTheActiveOneCanChangeAndBeRemoved() {
        // Must run before the store is built, so the store finds a keystore provider.
        AndroidKeyStoreStandIn.install()
        val context: Context = RuntimeEnvironment.getApplication()
        val store = AndroidKeystoreSecureValueStore(context, "profiles_test")
        val first = AiSettings(profileId = "a", name = "First", baseUrl = "http://127.0.0.1:8080/v1", model = "echo-1", apiKey = "key-a")
        val second = first.copy(profileId = "b", name = "Second", apiKey = "key-b", providerProtocol = ProviderProtocol.ANTHROPIC_MESSAGES)
        val manager = AiSettingsManager(store)
        assertEquals(SettingsSaveResult.Saved, manager.save(first))
        assertEquals(SettingsSaveResult.Saved, manager.save(second))

        val reloaded = AiSettingsManager(AndroidKeystoreSecureValueStore(context, "profiles_test"))
        assertEquals(listOf("key-a", "key-b"), reloaded.profiles().map { it.apiKey })
        assertEquals("a", reloaded.load().id)
        // Every raw preference value joined into one string, to show the key is not stored
        // readable.
        val raw = context.getSharedPreferences("profiles_test", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(raw.contains("key-b"))

        assertTrue(reloaded.setActive("b"))
        assertEquals("b", reloaded.load().id)
        assertFalse(reloaded.setActive("missing"))

        assertTrue(reloaded.remove("b"))
        assertEquals(listOf("a"), reloaded.profiles().map { it.id })
        // Removing the active profile makes the remaining one active again.
        assertEquals("a", reloaded.load().id)
        assertFalse(store.contains("ai_api_key_b"))
    }
}
