/*
 * Boots the main screen and prints every shown, non-empty text in depth-first order. It then lays
 * the window out at a fixed 1080 × 1920, draws it into an ARGB bitmap, and writes that bitmap as a
 * PNG.
 */
package com.talvovan.kiki

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): the stand-in backend (started by PageTests), then the app booted
 * from its manifest (App, then the launcher activity) until its info refresh is stored. Prints the
 * launcher screen's visible texts and saves it as target/launch.png. Not a test: surefire runs it
 * only when named with -Dtest=LaunchScreen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchScreen : PageTests() {
    @Test
    fun start() {
        val main = launchMain()
        val root = main.window.decorView
        println("== launcher screen: " + main.javaClass.name)
        printTexts(root)
        // The decor view is measured and laid out by hand at exactly 1080 × 1920, so the drawn
        // bitmap always has the same frame size.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        // The path is relative to the working directory the tests run in.
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved target/launch.png")
    }

    private fun printTexts(view: View) {
        // isShown is false under any hidden ancestor, so whole hidden subtrees are skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
