/*
 * Tests the ad splash screen. It checks when the launcher starts it, that its label ignores early
 * taps and back, that the image opens the ad's action, and that it closes by itself or at once
 * when no image is cached. ad() stores the keys for one ad and caches its image under cacheDir/sub
 * before building the activity, so setup sees both.
 */
package com.talvovan.kiki

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.io.File
import java.util.Base64

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Native graphics: ImageView.setImageURI decodes the cached file with the real ImageDecoder.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class LoadingActivityTest : PageTests() {

    /**
     * remain, minRemain and autoClose are stored as ads_remain, min_remain and ads_auto_close.
     * Passing cached = false skips writing sub/ads_1.
     */
    private fun ad(remain: Int, minRemain: Int, autoClose: Int, action: String = "http://127.0.0.1/page/promo1", cached: Boolean = true): LoadingActivity {
        val kv = mapOf(
            "ads_loops" to """[{"id":1,"action":"$action"}]""", "ads_index" to "0",
            "ads_auto_close" to "$autoClose", "ads_remain" to "$remain", "min_remain" to "$minRemain"
        )
        kv.forEach { (k, v) -> CommUrlApi.setLocalKV(app, k, v) }
        // The directory is created even when no image is cached, so only the file itself is
        // missing.
        File(app.cacheDir, "sub").mkdirs()
        if (!cached) return Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        // a 1x1 PNG
        File(app.cacheDir, "sub/ads_1").writeBytes(Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="))
        return Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
    }

    /** The countdown label, the first view added over the layout. */
    private fun LoadingActivity.label(): TextView {
        val content = findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<TextView>().first()
    }

    @Test
    fun startsWhenTheInfoRefreshHasCachedAnAd() {
        launch()
        // The first launch finds no cached ad and starts nothing, but its info refresh then caches
        // sub/ads_1.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(waitFor { File(app.cacheDir, "sub/ads_1").exists() })
        launch()
        assertEquals(LoadingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // VIP members see no ads
        signIn("vip@example.com")
        backend.makeVip("vip@example.com", 0)
        // Runs an info refresh to completion and drains the main looper, so the VIP status is
        // stored before the next launch.
        CommUrlApi.InfoTask().execute(app).get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(CommUrlApi.isUnlimited(app))
        launch()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun countsDownThenSkipsIgnoringBack() {
        val loading = ad(3, 2, 0)
        val label = loading.label()
        // With remain 3 and minRemain 2, an early tap on the label and a back press both leave the
        // activity open.
        label.performClick()
        loading.onBackPressed()
        assertFalse(loading.isFinishing)
        assertTrue(label.text.startsWith("倒计时"))

        // Tapping the image opens the ad's action as a VIEW intent.
        loading.findViewById<ImageView>(R.id.loadingImg).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://127.0.0.1/page/promo1", opened.dataString)

        // Once the label shows its final text, a tap finishes the activity.
        assertTrue(waitFor { label.text == "跳过广告" })
        label.performClick()
        assertTrue(loading.isFinishing)
    }

    @Test
    fun closesByItself() {
        // With autoClose set to 1, the activity finishes without any tap.
        val loading = ad(1, 0, 1)
        assertTrue(waitFor { loading.isFinishing })
    }

    @Test
    fun withNoCachedAdClosesAtOnce() {
        assertTrue(ad(3, 2, 0, cached = false).isFinishing)
    }

    @Test
    fun anAdWhoseActionNoAppOpensStaysUp() {
        // With checkActivities(true), Robolectric throws for intents that no activity resolves, so
        // the empty action cannot be opened and the page must stay up.
        shadowOf(app).checkActivities(true)
        val loading = ad(3, 2, 0, action = "")
        loading.findViewById<ImageView>(R.id.loadingImg).performClick()
        assertFalse(loading.isFinishing)
    }
}
