/*
 * Each test drives one MainActivity between stopped and resumed through its ActivityController. It
 * changes the backend or clears a stored key, and then checks whether a hook refresh restored or
 * updated it. The shared lastCheckToken and lastGetUpdate timestamps are set by hand, either to
 * leave the window or to stay inside it.
 */
package com.talvovan.kiki

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * App's lifecycle hooks: the last visible activity stopping (leaveApp) and the app coming back
 * (back2App) refresh the user info (getMyInfoInterval) and the info (getUpdateInterval), each at
 * most once per 300 s window.
 */
@RunWith(RobolectricTestRunner::class)
class InfoRefreshTest : PageTests() {
    /** The main screen, with no refresh done by the hooks yet. */
    private fun launchFresh(): ActivityController<MainActivity> = launchRefreshed().also {
        // With both timestamps at zero, the first leave falls outside any window and must refresh.
        lastCheckToken = 0
        lastGetUpdate = 0
    }

    /**
     * This is in seconds, the unit pass300s uses when it subtracts 301.
     */
    private fun now() = System.currentTimeMillis() / 1000

    /** The last refreshes now lie 301 s back (the app reads the wall clock, which tests cannot move). */
    private fun pass300s() {
        lastCheckToken -= 301
        lastGetUpdate -= 301
    }

    @Test
    fun userInfoRefreshedOnLeaveAndReturnOncePerWindow() {
        val account = "refresh@example.com"
        signIn(account)
        val controller = launchFresh()
        val end = now() + 3600
        // The VIP end changes only after launch, so only a hook refresh can store it.
        backend.makeVip(account, end)
        controller.pause().stop()
        assertTrue(waitFor { CommUrlApi.getLocalKV(app, "user_endtime") == end.toString() })

        pass300s()
        backend.makeVip(account, end + 60)
        controller.restart().resume()
        assertTrue(waitFor { CommUrlApi.getLocalKV(app, "user_endtime") == (end + 60).toString() })

        backend.makeVip(account, end + 120)
        controller.pause().stop()
        // Waiting the full span gives a late refresh time to arrive. The value must still be end +
        // 60, because the return opened a window less than 300 s ago.
        waitFor(20) { false }
        assertEquals((end + 60).toString(), CommUrlApi.getLocalKV(app, "user_endtime"))
    }

    @Test
    fun infoRefreshedOnLeaveAndReturnOncePerWindow() {
        val controller = launchFresh()
        val stored = CommUrlApi.getLocalKV(app, "api_share_text")
        // Clearing the key means only a new info refresh can bring back its stored value.
        CommUrlApi.setLocalKV(app, "api_share_text", "")
        controller.pause().stop()
        assertTrue(waitFor { CommUrlApi.getLocalKV(app, "api_share_text") == stored })

        pass300s()
        CommUrlApi.setLocalKV(app, "api_share_text", "")
        controller.restart().resume()
        assertTrue(waitFor { CommUrlApi.getLocalKV(app, "api_share_text") == stored })

        CommUrlApi.setLocalKV(app, "api_share_text", "")
        controller.pause().stop()
        waitFor(20) { false }
        // This test runs signed out, so it covers the info refresh on its own.
        assertFalse(CommUrlApi.isLogin(app))
        assertEquals("", CommUrlApi.getLocalKV(app, "api_share_text"))
    }
}
