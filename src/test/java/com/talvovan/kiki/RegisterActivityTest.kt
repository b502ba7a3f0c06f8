/*
 * Tests the register page, reached from the user page through the login page. It covers the checks
 * that refuse bad input, a registration that creates and signs in the account, and a back press
 * while the request is out. In the first test each step fixes the previous error before clicking
 * again, so every alert comes from the next rule.
 */
package com.talvovan.kiki

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest : PageTests() {

    /**
     * RegisAndLogin on the user page opens the "Login" page, and RegisterBtn on that page opens
     * "Register".
     */
    private fun MainActivity.registerPage() =
        open("Login" to R.string.RegisAndLogin, "Register" to R.string.RegisterBtn).view!!

    /** The register page with a new account's email, password and matching confirmation typed in. */
    private fun MainActivity.filledRegisterPage() = registerPage().also {
        it.type(getString(R.string.PlaceHolderEmail), "new@example.com")
        it.type(getString(R.string.PlaceHolderPasswd), "secret1")
        it.type(getString(R.string.PlaceHolderConfirm), "secret1")
    }

    @Test
    fun inputChecksRefuseBadEmailEmptyAndDifferingPasswords() {
        val main = launchMain()
        val page = main.registerPage()
        val register = main.getString(R.string.RegisterBtn)
        page.type(main.getString(R.string.PlaceHolderEmail), "not-an-email")
        page.click(register)
        assertEquals(main.getString(R.string.ErrorEmail), alert())

        page.type(main.getString(R.string.PlaceHolderEmail), "new@example.com")
        page.click(register)
        assertEquals(main.getString(R.string.EmptyPasswd), alert())

        page.type(main.getString(R.string.PlaceHolderPasswd), "secret1")
        page.type(main.getString(R.string.PlaceHolderConfirm), "secret2")
        page.click(register)
        assertEquals(main.getString(R.string.PasswordConfirmFail), alert())
        // nothing reached the backend
        assertEquals(1, JSONObject(CommUrlApi.doLogin(app, "new@example.com", "", "secret1")).getInt("code"))
    }

    @Test
    fun registerCreatesTheAccountAndSignsIn() {
        val main = launchMain()
        val page = main.filledRegisterPage()
        page.click(main.getString(R.string.RegisterBtn))
        // The backend's register answer carries this message, and the test expects the alert to
        // show it as sent.
        assertEquals("Registration succeeded", alert())
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("Register") == null })
        // The backend answers the account name as username, which the test expects to be stored as
        // user_nick.
        assertEquals("new@example.com", CommUrlApi.getLocalKV(app, "user_nick"))
        assertEquals(true, CommUrlApi.isLogin(app))
        // A login with the same password that answers code 0 shows the account was stored with
        // that password.
        assertEquals(0, JSONObject(CommUrlApi.doLogin(app, "new@example.com", "", "secret1")).getInt("code"))
    }

    @Test
    fun backWhileRegisteringLeavesTheLoginPage() {
        val main = launchMain()
        val page = main.filledRegisterPage()
        main.tapThenBack(page, main.getString(R.string.RegisterBtn))
        // The back press closes only the register page, and the login page under it stays shown.
        assertEquals(null, main.supportFragmentManager.findFragmentByTag("Register"))
        assertTrue(main.shows(main.getString(R.string.LoginBtn)))
    }
}
