/*
 * Runs AppPreferencesManager over AndroidKeystoreSecureValueStore under Robolectric, with a fresh
 * store and manager built in setUp after the keystore provider is installed. The tests check that
 * preferences round-trip while stored encrypted, that an older visual design record is migrated
 * once to version 4, and that save returns false when the keystore provider is gone.
 */
package com.lanlevio.futureai.data.settings

import android.content.Context
import com.lanlevio.futureai.core.security.AndroidKeystoreSecureValueStore
import com.lanlevio.futureai.domain.settings.AccentColor
import com.lanlevio.futureai.domain.settings.AppLanguage
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.domain.settings.RoutingMode
import com.lanlevio.futureai.domain.settings.VisualTheme
import com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPreferencesManagerTest {
    /**
     * Read on each access, so every use sees the current test application.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var store: AndroidKeystoreSecureValueStore
    private lateinit var manager: AppPreferencesManager

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        store = AndroidKeystoreSecureValueStore(context, "secure_test")
        manager = AppPreferencesManager(store)
    }

    @Test
    fun savedPreferencesLoadBackAndAreStoredEncrypted() {
        val preferences = AppPreferences(
            language = AppLanguage.ENGLISH,
            routingMode = RoutingMode.AUTOMATIC,
            localProfileId = "profile-1",
            taskMaxSteps = 8,
            longTermMemory = "喜欢简短的回答"
        )
        assertTrue(manager.save(preferences))
        assertEquals(preferences, manager.load())
        // The raw preference under AppPreferencesManager.KEY must not hold the enum name in plain
        // text.
        val raw = context.getSharedPreferences("secure_test", Context.MODE_PRIVATE).getString(AppPreferencesManager.KEY, null)!!
        assertFalse(raw.contains("ENGLISH"))
    }

    @Test
    fun oldVisualDesignIsMigratedOnceAndSavedAsVersion4() {
        // Writes a version 2 record straight into the store, bypassing the manager, so load meets
        // an earlier design version.
        store.putString(
            AppPreferencesManager.KEY,
            """{"visualTheme":"OBSIDIAN","accentColor":"NEUTRAL","glassIntensity":"0.18","visualDesignVersion":"2","localProfileId":"p1"}"""
        )
        val migrated = manager.load()
        assertEquals(VisualTheme.GRAPHITE, migrated.visualTheme)
        assertEquals(AccentColor.BLUE, migrated.accentColor)
        assertEquals(0.55f, migrated.glassIntensity)
        // Load writes the migrated record back, now marked as version 4.
        assertTrue(store.getString(AppPreferencesManager.KEY)!!.contains("\"visualDesignVersion\":\"4\""))
        // A theme chosen after the migration survives the next load.
        val chosen = migrated.copy(visualTheme = VisualTheme.OBSIDIAN)
        manager.save(chosen)
        // Since the stored record is version 4, load does not migrate again and OBSIDIAN stays as
        // chosen.
        assertEquals(chosen, manager.load())
    }

    @Test
    fun saveReportsFailureWhenTheKeystoreIsMissing() {
        // Removing the provider makes the store's write fail, and save turns that into false.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        assertFalse(manager.save(AppPreferences()))
    }
}
