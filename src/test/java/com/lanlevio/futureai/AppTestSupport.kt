package com.lanlevio.futureai

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.stubs.ModelServerStandIn
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

/** The key and models the app tests start their model stand-in with. */
internal const val STAND_IN_KEY = "stand-in-key"
internal val STAND_IN_MODELS = listOf("stand-in-model", "stand-in-large")

internal val testApp: FutureAiApplication get() = RuntimeEnvironment.getApplication() as FutureAiApplication

/**
 * Points the startup update check at the model stand-in (it has no manifest, so the check fails
 * at once) through the app's own manifest-address setting, so no test run calls the built-in host.
 */
internal fun pointUpdateCheckAt(server: ModelServerStandIn) {
    testApp.getSharedPreferences("update_install_flow", Context.MODE_PRIVATE).edit()
        .putString("manifest_url", "http://127.0.0.1:${server.port}/none/formal.json").commit()
}

/**
 * A user who finished onboarding with a profile on the stand-in: the profile is saved through
 * the app's settings manager, the preferences mark onboarding done and skip the splash.
 */
internal fun seedStandInProfile(server: ModelServerStandIn, preferences: AppPreferences = AppPreferences()) {
    pointUpdateCheckAt(server)
    testApp.appPreferencesManager.save(preferences.copy(onboardingDone = true, startupAnimationEnabled = false))
    testApp.settingsManager.save(
        AiSettings(
            name = "Stand-in",
            providerName = "Stand-in",
            baseUrl = server.baseUrl,
            model = STAND_IN_MODELS.first(),
            apiKey = STAND_IN_KEY,
        ),
    )
}

internal fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Waits for [condition] while running the main looper, where work from IO threads lands. */
internal fun ComposeTestRule.awaitMain(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    waitUntil(timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
}

/** The splash builds its scene in real time, then plays on the test clock; waits until it ends. */
internal fun ComposeTestRule.awaitSplashEnd() {
    waitUntil(30_000) {
        mainClock.advanceTimeBy(500)
        onAllNodes(hasContentDescription("点按跳过", substring = true)).fetchSemanticsNodes().isEmpty()
    }
}

/**
 * Robolectric reads no signatures out of an APK: [certificate] is registered as the signer of the
 * installed app and of the archive at [apk], so the app's signer check runs unchanged.
 */
internal fun registerUpdateSigner(context: Context, certificate: ByteArray, apk: File) {
    val packageManager = shadowOf(context.packageManager)
    packageManager.getInternalMutablePackageInfo(context.packageName).signingInfo = signedBy(certificate)
    packageManager.setPackageArchiveInfo(
        apk.absolutePath,
        PackageInfo().apply {
            packageName = context.packageName
            signingInfo = signedBy(certificate)
        },
    )
}

internal fun signedBy(certificate: ByteArray): SigningInfo =
    Shadow.newInstanceOf(SigningInfo::class.java).also {
        Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(certificate)))
    }

/** Answers the document picker that [activity] just launched with [file]. */
internal fun answerPicker(activity: Activity, file: File) {
    shadowOf(Looper.getMainLooper()).idle()
    val request = shadowOf(activity).nextStartedActivityForResult
    // Robolectric's resolver discards what is written to an unregistered Uri.
    shadowOf(activity.contentResolver).registerOutputStreamSupplier(Uri.fromFile(file)) { FileOutputStream(file) }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}
