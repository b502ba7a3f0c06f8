/*
 * Checks the main screen: its buttons, connect with and without a chosen line, and the line
 * button's disconnect prompt while connected. It also checks that a notice is shown once and that
 * one missing keys still stores the rest. BaseService.state is static and some tests set it, so
 * resetServiceState puts it back to Idle after each test.
 */
package com.talvovan.kiki

import android.content.Intent

import com.talvovan.kiki.bg.BaseService
import com.talvovan.kiki.bg.VpnService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : PageTests() {
    @After
    fun resetServiceState() {
        BaseService.state = BaseService.State.Idle
    }

    @Test
    fun launchShowsMainScreen() {
        val main = launch().get()
        // The application object is the manifest's App class.
        assertTrue(app is App)
        assertNotNull(main.findViewById(R.id.fragment_content))
        for (id in listOf(R.string.Connect, R.string.SmartLine, R.string.Settings, R.string.Share, R.string.VipPackage)) {
            assertTrue(main.shows(main.getString(id)))
        }
        main.click(main.getString(R.string.Settings))
        assertTrue(main.supportFragmentManager.findFragmentByTag("User") is UserActivity)
    }

    @Test
    fun connectWithoutLineOffersLinesThenStartsThroughConsent() {
        val main = launch().get()
        main.click(main.getString(R.string.Connect))
        assertTrue(main.supportFragmentManager.findFragmentByTag("Line") is LineActivity)

        // A stored init_node counts as a chosen line, so Connect now starts the VPN consent
        // activity instead of the line page.
        CommUrlApi.setLocalKV(main, "init_node", "2")
        main.click(main.getString(R.string.Connect))
        assertEquals(VpnRequestActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun lineButtonOpensLinesAndWhileConnectedAsksToDisconnect() {
        val main = launch().get()
        main.click(main.getString(R.string.SmartLine))
        assertTrue(main.supportFragmentManager.findFragmentByTag("Line") is LineActivity)
        // The line page is popped so that the next tap can be checked for not opening it.
        main.supportFragmentManager.popBackStackImmediate()

        // Setting the static state to Connected is enough for the main screen to show Connected.
        BaseService.state = BaseService.State.Connected
        assertTrue(main.shows(main.getString(R.string.Connected)))
        main.click(main.getString(R.string.SmartLine))
        assertNull(main.supportFragmentManager.findFragmentByTag("Line"))
        assertTrue(main.shows(main.getString(R.string.NeedDisconnect)))

        // DisconnectNow closes the prompt and starts VpnService with ACTION_STOP.
        main.click(main.getString(R.string.DisconnectNow))
        assertFalse(main.shows(main.getString(R.string.NeedDisconnect)))
        assertEquals(VpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun newNoticeShowsOnceAndOpensItsAction() {
        isNeedShowNotice = false
        val controller = launch()
        val main = controller.get()
        // The info refresh started by the main screen stores api_notice; the notice task runs after
        // it on the same serial executor.
        App.NoticeTask().execute(main).get()
        assertTrue(CommUrlApi.getLocalKV(app, "api_notice").endsWith("/api/notice"))
        val message = CommUrlApi.getLocalKV(app, "notice_message")
        assertTrue(message != "")
        // A pause and resume makes the main screen show the stored notice.
        controller.pause().resume()
        assertTrue(main.shows(message))
        // Confirming opens notice_action as a VIEW intent.
        main.click(main.getString(R.string.Confirm))
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(CommUrlApi.getLocalKV(app, "notice_action"), opened.dataString)

        // Running the task again with the same notice leaves nothing to show after the next
        // resume, so each notice appears only once.
        App.NoticeTask().execute(main).get()
        controller.pause().resume()
        assertFalse(main.shows(message))
    }

    @Test
    fun noticeLackingSomeKeysStoresTheOthers() {
        // The served notice has only id and message, and the task must still store both.
        val server = serve("""{"id":"n2","message":"Mind the update"}""")
        try {
            val main = launchMain()
            // api_notice is pointed at the local server so that the task reads this body.
            CommUrlApi.setLocalKV(app, "api_notice", server.url())
            App.NoticeTask().execute(main).get()
            assertEquals("n2", CommUrlApi.getLocalKV(app, "notice_id"))
            assertEquals("Mind the update", CommUrlApi.getLocalKV(app, "notice_message"))
        } finally {
            server.stop(0)
        }
    }
}
