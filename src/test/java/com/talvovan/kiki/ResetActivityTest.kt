/*
 * Tests the reset page. It covers the backend's answers for a known and an unknown account, a back
 * press during a request, an answer whose code is text rather than a number, and the
 * forgot-account link.
 */
package com.talvovan.kiki

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResetActivityTest : PageTests() {

    private fun MainActivity.resetPage() =
        open("Login" to R.string.RegisAndLogin, "Reset" to R.string.ForgotPasswd).view!!

    @Test
    fun resetAnswersByWhetherTheAccountExists() {
        // Registered straight through CommUrlApi before launch, so only the reset request goes
        // through the page.
        CommUrlApi.doRegister(app, "me@example.com", "", "secret1")
        val main = launchMain()
        val page = main.resetPage()
        page.type(main.getString(R.string.PlaceHolderEmail), "me@example.com")
        page.click(main.getString(R.string.SendMail))
        assertEquals("A reset mail has been sent to me@example.com", alert())

        page.type(main.getString(R.string.PlaceHolderEmail), "nobody@example.com")
        page.click(main.getString(R.string.SendMail))
        // The backend's reset answers "No account" with code 1 when the account is not registered.
        assertEquals("No account nobody@example.com", alert())

        // Back is pressed before the third request's answer, and the login page under the reset
        // page must remain.
        main.tapThenBack(page, main.getString(R.string.SendMail))
        assertTrue(main.shows(main.getString(R.string.LoginBtn)))
    }

    @Test
    fun aCodeThatIsNoNumberStillShowsTheServerMessage() {
        // serve answers every request with this body, whatever path the app uses.
        val server = serve("""{"code":"later","msg":"Try again later"}""")
        try {
            val main = launchMain()
            // openRefreshed waits out the page's own info refresh before api_reset is changed, so
            // that refresh cannot store over the new value.
            val page = main.openRefreshed("Login" to R.string.RegisAndLogin, "Reset" to R.string.ForgotPasswd).view!!
            CommUrlApi.setLocalKV(app, "api_reset", server.url())
            page.type(main.getString(R.string.PlaceHolderEmail), "me@example.com")
            page.click(main.getString(R.string.SendMail))
            assertEquals("Try again later", alert())
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun forgotAccountOpensTheForgotPageInApp() {
        val main = launchMain()
        main.resetPage().click(main.getString(R.string.ForgotAccount))
        // nextStartedActivity returns the intent the activity started and takes it off the queue.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, opened.component!!.className)
        assertEquals("http://127.0.0.1:" + backend.port() + "/page/forgot", opened.getStringExtra("url"))
    }
}
