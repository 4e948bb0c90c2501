package com.lanlevio.futureai

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * "Start the app" with Robolectric as the Android host: launches MainActivity on a phone-sized
 * screen, saves what the screen shows while the splash plays (`<name>-splash.png`), lets the splash
 * play out and saves the first page (-Dlaunch.png=..., default target/screenshots/launch.png).
 * Not a test of its own (surefire's default includes skip it): `bash tools/launch.sh OUT.png`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        RuntimeEnvironment.setQualifiers(System.getProperty("launch.qualifiers") ?: "w411dp-h914dp-xxhdpi")
        val out = File(System.getProperty("launch.png") ?: "target/screenshots/launch.png").absoluteFile
        com.lanlevio.futureai.stubs.AndroidKeyStoreStandIn.install()
        // The startup update check goes to this machine (a closed port), not the built-in host.
        RuntimeEnvironment.getApplication().getSharedPreferences("update_install_flow", 0).edit()
            .putString("manifest_url", "http://127.0.0.1:1/formal.json").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The splash scene is built on a background thread in real time before its timeline plays.
        Thread.sleep(3_000)
        ShadowLooper.idleMainLooper(2_000, TimeUnit.MILLISECONDS)
        pixelCopy(controller.get(), File(out.parentFile, out.nameWithoutExtension + "-splash.png"))
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS)
        pixelCopy(controller.get(), out)
        println("LaunchApp: screenshot written to ${out.path}")
    }

    /** PixelCopy renders through HardwareRenderer, so RuntimeShader content shows too. */
    private fun pixelCopy(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        ShadowLooper.idleMainLooper()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

fun main() {
    val result = JUnitCore.runClasses(LaunchApp::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
