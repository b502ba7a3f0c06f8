/*
 * Base for the Robolectric tests that run the app against an in-process StandInBackend and drive
 * the pages the app builds. Before each test a new backend starts on a free port and its address
 * is stored under the api_domain key. After each test the backend is stopped. The helpers find
 * views by shown text or by type and click or tap them as a user would. After each action they
 * idle the main looper, so the work the action posts runs before the test checks anything. waitFor
 * polls while worker threads finish, and alert, dialogShows and answerDialog read and press the
 * latest AlertDialog.
 */
package com.talvovan.kiki

import android.app.Activity
import android.os.AsyncTask
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import backend.StandInBackend

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Shared by the tests that run the app against the stand-in backend (main screen, VPN connect,
 * loading ad, the pages): the backend, the app launched from its manifest, and the ways a test
 * drives the views the pages build in code.
 */
abstract class PageTests {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var backend: StandInBackend

    @Before
    fun startBackend() {
        // Port 0 lets the system pick any free port, so tests never depend on a fixed one; port()
        // reads the port that was chosen.
        backend = StandInBackend.start(0)
        // Set before any activity is launched, so the address is in place for the app's first
        // requests.
        CommUrlApi.setLocalKV(app, "api_domain", "http://127.0.0.1:" + backend.port())
    }

    /** Runs after a subclass's own @After. */
    @After
    fun stopBackend() = backend.stop()

    /** Lets AsyncTasks and threads run and the main looper catch up, until done() or tries * 50 ms. */
    protected fun waitFor(tries: Int = 200, done: () -> Boolean): Boolean {
        // Each round idles the main looper before checking, so answers that worker threads posted
        // are handled first. With the default 200 tries that is about 10 s of sleeping. A timeout
        // returns false instead of throwing, so callers wrap the call in assertTrue, and
        // waitFor(n) { false } simply waits n rounds.
        for (i in 0 until tries) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** The activity the launcher intent of the manifest names, created and resumed. */
    protected fun launch(): ActivityController<MainActivity> {
        // The !! fails the test when the manifest names no launcher activity, and the check below
        // makes sure that activity is MainActivity before it is built.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** The launcher activity, once its own info refresh (InfoTask, init_info "2") is stored. */
    protected fun launchRefreshed(): ActivityController<MainActivity> = launch().also {
        // Waiting here keeps a refresh that finishes late from storing over values a test sets
        // after launch.
        assertTrue(waitFor { CommUrlApi.getLocalKV(app, "init_info") == "2" })
    }

    protected fun launchMain(): MainActivity = launchRefreshed().get()

    /** A server on 127.0.0.1 that answers every request with body, for answers the backend never gives. */
    protected fun serve(body: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The context "/" matches every path, so any request gets the same body with status 200.
        createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            // Closing the response body through use ends the exchange.
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    protected fun HttpServer.url() = "http://127.0.0.1:" + address.port + "/"


    /** A new backend account, signed in the way LoginTask stores a sign-in (its user-info answer). */
    protected fun signIn(account: String, passwd: String = "secret1") {
        // Goes straight to the backend without the UI. The backend's register answer has the same
        // user-info shape as its login answer, token included, so updateUserInfo can store it as a
        // sign-in.
        CommUrlApi.updateUserInfo(app, CommUrlApi.doRegister(app, account, "", passwd))
        assertTrue(CommUrlApi.isLogin(app))
    }

    /**
     * The !! fails the test when no fragment with that tag has been added.
     */
    protected fun MainActivity.page(tag: String): Fragment = supportFragmentManager.findFragmentByTag(tag)!!

    /** Opens the user page, then follows the entries named by labels, each on the page it opened. */
    protected fun MainActivity.open(vararg steps: Pair<String, Int>): Fragment {
        // The first label is searched in the whole window, and each later one only within the page
        // opened last, so a label that also shows on an earlier page is not matched there. With no
        // steps the user page itself is returned.
        window.decorView.click(getString(R.string.Settings))
        var page = page("User")
        for ((tag, label) in steps) {
            page.view!!.click(getString(label))
            page = page(tag)
        }
        return page
    }

    /** As open, then waits for the info refresh that the user page starts, so a test's own settings stay. */
    protected fun MainActivity.openRefreshed(vararg steps: Pair<String, Int>): Fragment {
        // Clearing the marker first makes the wait below pass only once the refresh started by
        // opening the page has stored "2", not an earlier refresh.
        CommUrlApi.setLocalKV(app, "init_info", "")
        return open(*steps).also { assertTrue(waitFor { CommUrlApi.getLocalKV(app, "init_info") == "2" }) }
    }

    /** The last shown TextView (not an EditText) under this view with the text. */
    protected fun View.find(text: String): TextView? = when {
        // A view that is not shown is skipped together with all its children, so text on hidden
        // pages is never matched.
        !isShown -> null
        // EditTexts are left out so that a field holding the same text does not count as the
        // label.
        this is TextView && this !is EditText && this.text.toString() == text -> this
        // Children are searched in order and the last match is kept, so of two matches the one
        // drawn later, on top, is returned.
        this is ViewGroup -> (0 until childCount).mapNotNull { getChildAt(it).find(text) }.lastOrNull()
        else -> null
    }

    /** The first view of the type under this one for which ok holds. */
    protected fun <T : View> View.find(type: Class<T>, ok: (T) -> Boolean = { true }): T? = when {
        // The search is depth first, this view before its children, and ok is only asked about
        // views of the given type.
        type.isInstance(this) && ok(type.cast(this)) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type, ok) }
        else -> null
    }

    protected fun Activity.shows(text: String) = window.decorView.find(text) != null

    /** Clicks the view under this one showing text, or the list / grid row holding it, as a tap would. */
    protected fun View.click(text: String) {
        val view: View = find(text) ?: throw AssertionError("not shown: $text")
        var row = view
        // Climbs from the matched text to the view directly under an AdapterView, or to the root
        // when there is no AdapterView.
        while (row.parent is View && row.parent !is AdapterView<*>) row = row.parent as View
        val list = row.parent
        if (list is AdapterView<*>) {
            // Rows go through performItemClick because the AdapterView's item click listener
            // handles the tap, not the row itself.
            clickItem(list, list.getPositionForView(row))
        } else {
            view.performClick()
            // Idling runs what the click posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    protected fun Activity.click(text: String) = window.decorView.click(text)

    /**
     * Taps text on page and presses back before the request's answer is handled; then lets it arrive.
     * With queued, the app's tasks are busy until after the back, so the request starts on a closed page.
     * A crash on a worker thread meanwhile fails the test.
     */
    protected fun MainActivity.tapThenBack(page: View, text: String, queued: Boolean = false) {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Crashes on worker threads reach the default handler, so it is swapped for one that
        // collects them.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val busy = CountDownLatch(1)
            // A task that waits on the latch holds the executor that AsyncTask.execute uses until
            // countDown.
            if (queued) AsyncTask.execute { busy.await() }
            // The looper is not idled between the click and the back press, so the answer cannot
            // be handled while the page is still open.
            page.find(text)!!.performClick()
            onBackPressed()
            busy.countDown()
            // The condition is never true, so this only idles and sleeps 40 rounds, about 2 s, for
            // the late answer to arrive and be handled.
            waitFor(40) { false }
        } finally {
            // Restored in finally so a failing step does not leave the collecting handler in place
            // for later tests.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Compared with an empty list so that a failure prints the collected crashes.
        assertEquals(listOf<Throwable>(), crashes)
    }

    /** A tap on the row at pos of a list or grid. */
    protected fun clickItem(list: AdapterView<*>, pos: Int) {
        // getChildAt counts only the rows on screen, so pos is offset by firstVisiblePosition: pos
        // 5 with row 3 shown first is child 2.
        list.performItemClick(list.getChildAt(pos - list.firstVisiblePosition), pos, list.getItemIdAtPosition(pos))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A finger tap on the middle of the view showing text, dispatched through the window. */
    protected fun Activity.tap(text: String) {
        val view: View = window.decorView.find(text) ?: throw AssertionError("not shown: $text")
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // getLocationInWindow gives the top-left corner, so half the size is added: a 200 by 50
        // view at (0, 100) is tapped at (100, 125).
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at one point read as a click. Sent through the decor view, the
            // touch goes to whatever view is on top at that point, unlike performClick.
            window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types value into the field under this view whose hint is hint. */
    protected fun View.type(hint: String, value: String) {
        // The !! fails the test when no field has that hint.
        find(EditText::class.java) { it.hint?.toString() == hint }!!.setText(value)
    }

    /**
     * getLatestDialog still returns a dismissed dialog, so the isShowing check makes it count as
     * none. An alert() after another one then waits for a new dialog.
     */
    private fun shownAlert(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** Waits for an alert, returns its message and dismisses it. */
    protected fun alert(): String {
        assertTrue(waitFor { shownAlert() != null })
        val dialog = shownAlert()!!
        val msg = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.dismiss()
        return msg
    }

    /** Whether the latest dialog is an AlertDialog showing message. */
    protected fun dialogShows(message: String): Boolean {
        val dialog = shownAlert() ?: return false
        // Searched in the dialog's own window, since a dialog is not under the activity's decor
        // view.
        return dialog.window!!.decorView.find(message) != null
    }

    /** Clicks a button (BUTTON_POSITIVE...) of the latest dialog, which must be showing message. */
    protected fun answerDialog(message: String, button: Int) {
        assertTrue("no dialog: $message", dialogShows(message))
        shownAlert()!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
