/*
 * Exercises AiSettingsManager over an in-memory store that can be told to refuse writes. One test
 * saves a profile, reads it back, checks that the API key is kept out of the profile list and
 * builds a chat config for another model. The other test covers validation messages, an
 * unsupported URL scheme and a failed write.
 */
package com.lanlevio.futureai.data.settings

import com.lanlevio.futureai.core.security.SecureValueStore
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.ProviderProtocol
import com.lanlevio.futureai.domain.ai.SettingsSaveResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AiSettingsManagerTest {
    /**
     * With failWrites set, putString stores nothing and returns false, which save reports as
     * StorageError.
     */
    private class MemoryStore(var failWrites: Boolean = false) : SecureValueStore {
        val values = HashMap<String, String>()
        override fun getString(key: String) = values[key]
        override fun putString(key: String, plainText: String): Boolean {
            if (failWrites) return false
            values[key] = plainText
            return true
        }
        override fun contains(key: String) = key in values
    }

    private val profile = AiSettings(
        providerName = "Local",
        baseUrl = "http://127.0.0.1:9/v1",
        model = "m1",
        apiKey = "secret-key",
        providerProtocol = ProviderProtocol.ANTHROPIC_MESSAGES,
        availableModels = "m2\nm3",
        customHeaders = "X-Trace: on",
        readTimeoutSeconds = 30,
    )

    @Test
    fun savedProfileLoadsBackWithItsKeyAndGivesConfigs() {
        val store = MemoryStore()
        val manager = AiSettingsManager(store)
        assertEquals(SettingsSaveResult.Saved, manager.save(profile))

        val saved = manager.load()
        assertTrue(saved.id.isNotBlank())
        // Load fills in a generated id, takes the name from providerName and marks the profile
        // persisted; everything else equals what was saved.
        assertEquals(profile.copy(profileId = saved.id, name = "Local", isPersisted = true), saved)
        // The key is kept apart from the profile list.
        assertFalse(store.values.filterKeys { it == "ai_profiles_v1" }.values.single().contains("secret-key"))

        // The config takes the model given here, m2, instead of the profile's m1, and turns 30
        // seconds into 30 000 ms and the header text into a map.
        val config = manager.configFor(saved.id, "m2") ?: throw AssertionError("no config")
        assertEquals("m2", config.model)
        assertEquals("secret-key", config.apiKey)
        assertEquals(30_000, config.readTimeoutMs)
        assertEquals(mapOf("X-Trace" to "on"), config.customHeaders)

        assertTrue(manager.recordConnectionTest(saved.id, "连接成功"))
        assertEquals("连接成功", manager.loadProfile(saved.id)?.lastConnectionTest)
        assertEquals(1, manager.profiles().size)
    }

    @Test
    fun invalidProfilesAndFailedWritesAreReported() {
        assertEquals("请填写 API Key", AiSettingsManager.validate(profile.copy(apiKey = " ")))
        // An Authorization header in the custom headers is refused.
        assertTrue(AiSettingsManager.validate(profile.copy(customHeaders = "Authorization: x")) != null)
        assertTrue(AiSettingsManager(MemoryStore()).save(profile.copy(baseUrl = "ftp://x")) is SettingsSaveResult.Invalid)
        assertEquals(SettingsSaveResult.StorageError, AiSettingsManager(MemoryStore(failWrites = true)).save(profile))
    }
}
