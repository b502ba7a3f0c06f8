package com.talvovan.kiki

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import backend.StandInBackend

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Shared by the content page tests (lines, VIP, feedback, FAQ, share, info refresh): the stand-in
 * backend, the app launched from its manifest, and the ways a test drives the pages.
 */
abstract class ContentPages {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var backend: StandInBackend

    @Before
    fun startBackend() {
        backend = StandInBackend.start(0)
        CommUrlApi.setLocalKV(app, "api_domain", "http://127.0.0.1:" + backend.port())
    }

    @After
    fun stopBackend() = backend.stop()

    /** The launcher activity, once its own info refresh (InfoTask, init_info "2") is stored. */
    protected fun launch(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(
            MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)
        ).setup()
        assertTrue(waitFor { CommUrlApi.getLocalKV(app, "init_info") == "2" })
        return controller
    }

    protected fun launchMain(): MainActivity = launch().get()

    /** Lets AsyncTasks and threads run and the main looper catch up, until done() or tries * 50 ms. */
    protected fun waitFor(tries: Int = 100, done: () -> Boolean): Boolean {
        for (i in 0 until tries) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    protected fun shown(root: View, text: String): TextView? = when {
        !root.isShown -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { shown(root.getChildAt(it), text) }.lastOrNull()
        else -> null
    }

    protected fun Activity.shows(text: String) = shown(window.decorView, text) != null

    /** Clicks the view showing text, or the list / grid row holding it, as a tap would. */
    protected fun Activity.click(text: String) {
        val view: View = shown(window.decorView, text) ?: throw AssertionError("not shown: $text")
        var row = view
        while (row.parent is View && row.parent !is AdapterView<*>) row = row.parent as View
        val list = row.parent
        if (list is AdapterView<*>) {
            clickItem(list, list.getPositionForView(row))
        } else {
            view.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A tap on the row at pos of a list or grid. */
    protected fun clickItem(list: AdapterView<*>, pos: Int) {
        list.performItemClick(list.getChildAt(pos - list.firstVisiblePosition), pos, list.getItemIdAtPosition(pos))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The first view of the type under this one for which ok holds. */
    protected fun <T : View> View.find(type: Class<T>, ok: (T) -> Boolean = { true }): T? = when {
        type.isInstance(this) && ok(type.cast(this)) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type, ok) }
        else -> null
    }

    /** A finger tap on the middle of the view showing text, dispatched through the window. */
    protected fun Activity.tap(text: String) {
        val view: View = shown(window.decorView, text) ?: throw AssertionError("not shown: $text")
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Whether the latest dialog is an AlertDialog showing message. */
    protected fun dialogShows(message: String): Boolean {
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return false
        return dialog.isShowing && shown(dialog.window!!.decorView, message) != null
    }

    /** Clicks a button (BUTTON_POSITIVE...) of the latest dialog, which must be showing message. */
    protected fun answerDialog(message: String, button: Int) {
        assertTrue("no dialog: $message", dialogShows(message))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A new backend account, signed in the way LoginTask stores a sign-in (its user-info answer). */
    protected fun signIn(account: String) {
        CommUrlApi.updateUserInfo(app, CommUrlApi.doRegister(app, account, "", "secret1"))
        assertTrue(CommUrlApi.isLogin(app))
    }
}
