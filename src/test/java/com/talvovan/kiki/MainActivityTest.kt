package com.talvovan.kiki

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import backend.StandInBackend
import com.talvovan.kiki.bg.BaseService
import com.talvovan.kiki.bg.VpnService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        backend = StandInBackend.start(0)
        CommUrlApi.setLocalKV(app, "api_domain", "http://127.0.0.1:" + backend.port())
    }

    @After
    fun tearDown() {
        BaseService.state = BaseService.State.Idle
        backend.stop()
    }

    /** The activity the launcher intent of the manifest names, created and resumed. */
    private fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun shown(root: View, text: String): TextView? = when {
        !root.isShown -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { shown(root.getChildAt(it), text) }.lastOrNull()
        else -> null
    }

    private fun Activity.click(text: String) {
        shown(window.decorView, text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launchShowsMainScreen() {
        val main = launch().get()
        assertTrue(app is App)
        assertNotNull(main.findViewById(R.id.fragment_content))
        for (id in listOf(R.string.Connect, R.string.SmartLine, R.string.Settings, R.string.Share, R.string.VipPackage)) {
            assertNotNull(shown(main.window.decorView, main.getString(id)))
        }
        main.click(main.getString(R.string.Settings))
        assertTrue(main.supportFragmentManager.findFragmentByTag("User") is UserActivity)
    }

    @Test
    fun connectWithoutLineOffersLinesThenStartsThroughConsent() {
        val main = launch().get()
        main.click(main.getString(R.string.Connect))
        assertTrue(main.supportFragmentManager.findFragmentByTag("Line") is LineActivity)

        CommUrlApi.setLocalKV(main, "init_node", "2")
        main.click(main.getString(R.string.Connect))
        assertEquals(VpnRequestActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun lineButtonOpensLinesAndWhileConnectedAsksToDisconnect() {
        val main = launch().get()
        main.click(main.getString(R.string.SmartLine))
        assertTrue(main.supportFragmentManager.findFragmentByTag("Line") is LineActivity)
        main.supportFragmentManager.popBackStackImmediate()

        BaseService.state = BaseService.State.Connected
        assertNotNull(shown(main.window.decorView, main.getString(R.string.Connected)))
        main.click(main.getString(R.string.SmartLine))
        assertNull(main.supportFragmentManager.findFragmentByTag("Line"))
        assertNotNull(shown(main.window.decorView, main.getString(R.string.NeedDisconnect)))

        main.click(main.getString(R.string.DisconnectNow))
        assertNull(shown(main.window.decorView, main.getString(R.string.NeedDisconnect)))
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
        controller.pause().resume()
        assertNotNull(shown(main.window.decorView, message))
        main.click(main.getString(R.string.Confirm))
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(CommUrlApi.getLocalKV(app, "notice_action"), opened.dataString)

        App.NoticeTask().execute(main).get()
        controller.pause().resume()
        assertNull(shown(main.window.decorView, message))
    }
}
