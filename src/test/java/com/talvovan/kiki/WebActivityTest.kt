/*
 * Tests WebActivity alone, without a backend. It covers the title header, the WebView loading the
 * url extra, link handling inside the view and the back button. Robolectric's WebView only records
 * the URLs it is given, so the port 1 address is never fetched.
 */
package com.talvovan.kiki

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    /**
     * Lists all views under this one, depth first, itself included.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())

    @Test
    fun headerWithTitleAndBackOverThePageOfTheUrl() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, WebActivity::class.java)
            .putExtra("url", "http://127.0.0.1:1/page/privacy").putExtra("title", "Privacy policy")
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        val views = web.window.decorView.all()
        assertTrue(views.any { it is TextView && it.isShown && it.text.toString() == "Privacy policy" })
        // single fails the test unless exactly one WebView is found.
        val page = views.filterIsInstance<WebView>().single()
        // the page ends within the screen
        val at = page.layoutParams as ViewGroup.MarginLayoutParams
        // The header and the page together must fit the display, so no part of the page lies below
        // the screen.
        assertTrue(at.topMargin + at.height <= web.resources.displayMetrics.heightPixels)
        assertEquals("http://127.0.0.1:1/page/privacy", shadowOf(page).lastLoadedUrl)

        // a link tapped while no page is loading opens in the same view
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "http://127.0.0.1:1/page/home"))
        // shouldOverrideUrlLoading returning true means the client loaded the link itself in this
        // view.
        assertEquals("http://127.0.0.1:1/page/home", shadowOf(page).lastLoadedUrl)

        // The header's only ImageView is the back button, and clicking it finishes the activity.
        views.filterIsInstance<ImageView>().single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(web.isFinishing)
    }
}
