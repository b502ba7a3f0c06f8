/*
 * Tests the user page in three states. A signed-out user sees the login offer and the link list,
 * whose entries open pages in the app, in WebActivity or outside the app. A signed-in VIP sees the
 * name, the expiry and logout, and an expired VIP sees the name without an expiry. VIP state is
 * set in the backend with makeVip and reaches the app through the info refresh the main screen
 * starts after launch.
 */
package com.talvovan.kiki

import android.content.Intent
import android.widget.ListView

import java.text.SimpleDateFormat
import java.util.Date

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserActivityTest : PageTests() {

    /** Taps the user_links row with that name. */
    private fun ListView.tap(name: String) = clickItem(this, (0 until count).first { (getItemAtPosition(it) as ListItem).name == name })

    @Test
    fun notLoggedInOffersLoginAndLinksOpenTheirPages() {
        val main = launchMain()
        // open() with no steps returns the user page itself.
        val page = main.open().view!!
        assertNotNull(page.find(main.getString(R.string.UnLogin)))
        assertNull(page.find(main.getString(R.string.Logout)))
        val base = "http://127.0.0.1:" + backend.port()
        // The first ListView under the page holds the links.
        val list = page.find(ListView::class.java)!!
        for (name in listOf("FAQ", "Feedback", "Privacy policy", "Website")) assertNotNull(list.find(name))

        list.tap("FAQ")
        assertEquals(true, main.page("Faq") is FaqActivity)
        // The FAQ and feedback URLs come from the backend's info answer, built on the address the
        // backend was reached at.
        assertEquals("$base/api/faq", CommUrlApi.getLocalKV(app, "api_faq"))
        list.tap("Feedback")
        assertEquals(true, main.page("Feedback") is FeedbackActivity)
        assertEquals("$base/api/feedback", CommUrlApi.getLocalKV(app, "api_feedback"))

        list.tap("Privacy policy")
        // Privacy opens inside the app, in WebActivity, with the page URL as an extra.
        val inApp = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, inApp.component!!.className)
        assertEquals("$base/page/privacy", inApp.getStringExtra("url"))
        list.tap("Website")
        val outside = shadowOf(main).nextStartedActivity
        // Website leaves the app through a plain ACTION_VIEW intent for the URL.
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("$base/page/home", outside.dataString)
    }

    @Test
    fun vipShowsNameAndExpiryAndLogoutSignsOut() {
        signIn("me@example.com")
        // Thirty days ahead, in seconds like the backend's endtime.
        val end = System.currentTimeMillis() / 1000 + 30 * 86400
        // The account exists because signIn registered it, and makeVip gives it level 1 until end.
        backend.makeVip("me@example.com", end)
        val main = launchMain()
        // the refresh the main screen starts brings the new end time
        assertTrue(waitFor { CommUrlApi.getLocalKV(app, "user_endtime") == "$end" })
        val page = main.open().view!!
        assertNotNull(page.find("me@example.com"))
        // The expected text uses the default time zone and locale, so it matches the page only if
        // the page formats the time the same way.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(end * 1000))
        assertNotNull(page.find(main.getString(R.string.ExpireTime) + ": " + date))
        assertNull(page.find(main.getString(R.string.RegisAndLogin)))

        page.click(main.getString(R.string.Logout))
        // Logout clears the sign-in and the stored nick, and the same page view then shows the
        // login offer again.
        assertEquals(false, CommUrlApi.isLogin(app))
        assertEquals("", CommUrlApi.getLocalKV(app, "user_nick"))
        assertNotNull(page.find(main.getString(R.string.UnLogin)))
        assertNotNull(page.find(main.getString(R.string.RegisAndLogin)))
    }

    @Test
    fun expiredVipShowsAsNotVip() {
        signIn("me@example.com")
        // A day in the past makes the backend's isVip false, so it answers level 0 and "Free" but
        // still sends the old endtime.
        val end = System.currentTimeMillis() / 1000 - 86400
        backend.makeVip("me@example.com", end)
        val main = launchMain()
        // The past end time is stored, so the page has it and must still not show it.
        assertTrue(waitFor { CommUrlApi.getLocalKV(app, "user_endtime") == "$end" })
        val page = main.open().view!!
        assertNotNull(page.find("me@example.com"))
        // Signed in, so the not-logged-in text is absent; not VIP, so ShareStar and the expiry
        // line are absent too.
        assertNull(page.find(main.getString(R.string.UnLogin)))
        assertNull(page.find(main.getString(R.string.ShareStar)))
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(end * 1000))
        assertNull(page.find(main.getString(R.string.ExpireTime) + ": " + date))
    }
}
