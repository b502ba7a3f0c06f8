/*
 * Drives the login page opened from the settings screen. It covers the checks that refuse an empty
 * email and a short password, and a wrong password answered with the server's message. It also
 * covers a successful login that stores level, nick and VIP end, and pressing back while the login
 * is pending or queued.
 */
package com.talvovan.kiki

import android.text.method.PasswordTransformationMethod
import android.widget.EditText

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : PageTests() {

    @Test
    fun inputChecksRefuseEmptyEmailAndShortPassword() {
        val main = launchMain()
        val page = main.open("Login" to R.string.RegisAndLogin).view!!
        val login = main.getString(R.string.LoginBtn)
        page.click(login)
        // Empty email is refused before the password is looked at.
        assertEquals(main.getString(R.string.EmptyEmail), alert())

        page.type(main.getString(R.string.PlaceHolderEmail), "me@example.com")
        // A five-character password is refused with ErrorPasswd, while the seven-character secret1
        // used later is accepted.
        page.type(main.getString(R.string.PlaceHolderPasswd), "12345")
        val passwd = page.find(EditText::class.java) { it.hint == main.getString(R.string.PlaceHolderPasswd) }!!
        assertTrue(passwd.transformationMethod is PasswordTransformationMethod)
        page.click(login)
        assertEquals(main.getString(R.string.ErrorPasswd), alert())
        // Refused input stores no account.
        assertEquals("", CommUrlApi.getLocalKV(app, "account_default"))
    }

    @Test
    fun wrongPasswordShowsServerMessageThenLoginStoresUser() {
        // Registration goes straight through CommUrlApi, so only the login goes through the page.
        CommUrlApi.doRegister(app, "me@example.com", "", "secret1")
        // 30 days ahead in seconds: 30 × 86400 = 2592000.
        val end = System.currentTimeMillis() / 1000 + 30 * 86400
        backend.makeVip("me@example.com", end)
        val main = launchMain()
        val page = main.open("Login" to R.string.RegisAndLogin).view!!
        page.type(main.getString(R.string.PlaceHolderEmail), "me@example.com")
        page.type(main.getString(R.string.PlaceHolderPasswd), "wrong1")
        page.click(main.getString(R.string.LoginBtn))
        // The server's own message is shown as the alert, and the user stays logged out.
        assertEquals("Wrong account or password", alert())
        assertEquals(false, CommUrlApi.isLogin(app))

        page.type(main.getString(R.string.PlaceHolderPasswd), "secret1")
        page.click(main.getString(R.string.LoginBtn))
        assertEquals("Login succeeded", alert())
        assertEquals(true, CommUrlApi.isLogin(app))
        // The account made VIP above comes back with user_level "1".
        assertEquals("1", CommUrlApi.getLocalKV(app, "user_level"))
        assertEquals("me@example.com", CommUrlApi.getLocalKV(app, "user_nick"))
        assertEquals("$end", CommUrlApi.getLocalKV(app, "user_endtime"))
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("Login") == null })
        // the user page under it shows the account at once
        assertEquals(true, main.page("User").view!!.find("me@example.com") != null)
    }

    @Test
    fun backWhileLoggingInLeavesTheUserPage() {
        CommUrlApi.doRegister(app, "me@example.com", "", "secret1")
        val main = launchMain()
        val page = main.open("Login" to R.string.RegisAndLogin).view!!
        page.type(main.getString(R.string.PlaceHolderEmail), "me@example.com")
        page.type(main.getString(R.string.PlaceHolderPasswd), "secret1")
        // Login is tapped and back is pressed right after. The login page must close and the user
        // page must again offer RegisAndLogin.
        main.tapThenBack(page, main.getString(R.string.LoginBtn))
        assertEquals(null, main.supportFragmentManager.findFragmentByTag("Login"))
        assertTrue(main.shows(main.getString(R.string.RegisAndLogin)))

        // the request had not started when the page closed
        val again = main.page("User").view!!.let { it.click(main.getString(R.string.RegisAndLogin)); main.page("Login").view!! }
        again.type(main.getString(R.string.PlaceHolderEmail), "me@example.com")
        again.type(main.getString(R.string.PlaceHolderPasswd), "secret1")
        // queued = true makes the back press come while the login request is still waiting, and
        // the page must close all the same.
        main.tapThenBack(again, main.getString(R.string.LoginBtn), queued = true)
        assertEquals(null, main.supportFragmentManager.findFragmentByTag("Login"))
    }
}
