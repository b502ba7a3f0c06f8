package com.talvovan.kiki

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.StandInBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): the stand-in backend, then the app booted from its manifest (App,
 * then the launcher activity). Prints the launcher screen's visible texts and saves it as
 * target/launch.png. Not a test: surefire runs it only when named with -Dtest=LaunchScreen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchScreen {
    @Test
    fun start() {
        val backend = StandInBackend.start(0)
        val app = RuntimeEnvironment.getApplication()
        CommUrlApi.setLocalKV(app, "api_domain", "http://127.0.0.1:" + backend.port())
        val controller = Robolectric.buildActivity(
            MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
        ).setup()
        for (i in 0 until 20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val root = controller.get().window.decorView
        println("== launcher screen: " + controller.get().javaClass.name)
        printTexts(root)
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved target/launch.png")
        backend.stop()
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
