/*
 * Tests buying a VIP plan from the main screen. A signed-out user is sent to the login page. A
 * signed-in user gets the pay page opened for a result, and its return refreshes the account. The
 * pay page never reports a payment, so VIP is set in the backend with makeVip before the result
 * comes back.
 */
package com.talvovan.kiki

import android.app.Activity
import android.content.DialogInterface

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VipActivityTest : PageTests() {
    private fun openVip(main: MainActivity) {
        main.click(main.getString(R.string.VipPackage))
        assertTrue(main.supportFragmentManager.findFragmentByTag("Vip") is VipActivity)
        // The plan names come from the backend's vips answer, so the page is ready only once both
        // show.
        assertTrue(waitFor { main.shows("1 Month") && main.shows("12 Months") })
    }

    @Test
    fun planNeedsLogin() {
        val main = launchMain()
        openVip(main)
        main.click("1 Month")
        answerDialog(main.getString(R.string.NeedLogin), DialogInterface.BUTTON_POSITIVE)
        assertTrue(main.supportFragmentManager.findFragmentByTag("Login") is LoginActivity)
        // No pay page was started, since the dialog led to the login page instead.
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun payPageOpensForResultAndReturnRefreshesInfo() {
        signIn("vip@example.com")
        val main = launchMain()
        openVip(main)
        main.click("12 Months")
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(WebActivity::class.java.name, request.intent.component!!.className)
        assertEquals(10086, request.requestCode and 0xffff)
        val url = request.intent.getStringExtra("url")!!
        // The backend's vips answer sets each plan's apiurl to base + "/pay?vip=" + id, and the
        // test expects the user's token to be added to it.
        assertTrue(url.contains("/pay?vip=2") && url.contains("token=" + CommUrlApi.getLocalKV(app, "user_token")))
        // the pay stand-in never reports a payment
        assertTrue(CommUrlApi.getContents(app, url, "").contains("status unpaid"))
        assertFalse(CommUrlApi.isVip(app))

        val end = System.currentTimeMillis() / 1000 + 3600
        backend.makeVip("vip@example.com", end)
        // Returning RESULT_OK after VIP is set lets the refresh that follows pick up the new end
        // time.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        answerDialog(main.getString(R.string.PayBackTips), DialogInterface.BUTTON_POSITIVE)
        assertTrue(waitFor { CommUrlApi.isVip(app) })
        assertEquals(end.toString(), CommUrlApi.getLocalKV(app, "user_endtime"))
        // The backend answers "VIP" as level_name only while the account's VIP is current.
        assertEquals("VIP", CommUrlApi.getLocalKV(app, "level_name"))
        // The Vip page is expected to close once the refresh is done.
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("Vip") == null })
    }
}
