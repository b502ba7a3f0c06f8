package com.talvovan.kiki

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import backend.StandInBackend

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Shared by the account page tests (register, login, reset, user page): the stand-in backend, the
 * app launched from its manifest, and reaching the views the pages build in code.
 */
abstract class AccountPages {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var backend: StandInBackend

    @Before
    fun startBackend() {
        backend = StandInBackend.start(0)
        CommUrlApi.setLocalKV(app, "api_domain", "http://127.0.0.1:" + backend.port())
    }

    @After
    fun stopBackend() {
        backend.stop()
    }

    /** Runs what the main thread has queued until cond holds (AsyncTasks run on real threads). */
    protected fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    /** The launcher activity, once the info refresh it starts has stored the info keys. */
    protected fun launch(): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { CommUrlApi.getLocalKV(app, "user_links") != "" }
        return main
    }

    /** An account on the backend; its user answer is stored as a login would store it. */
    protected fun signedIn(account: String, passwd: String): JSONObject {
        val answer = CommUrlApi.doRegister(app, account, "", passwd)
        CommUrlApi.updateUserInfo(app, answer)
        return JSONObject(answer)
    }

    protected fun MainActivity.page(tag: String): Fragment = supportFragmentManager.findFragmentByTag(tag)!!

    /** Opens the user page, then follows the entries named by labels, each on the page it opened. */
    protected fun MainActivity.open(vararg steps: Pair<String, Int>): Fragment {
        window.decorView.click(getString(R.string.Settings))
        var page = page("User")
        for ((tag, label) in steps) {
            page.view!!.click(getString(label))
            page = page(tag)
        }
        return page
    }

    /** The last shown TextView (not an EditText) under this view with the text. */
    protected fun View.find(text: String): TextView? = when {
        !isShown -> null
        this is TextView && this !is EditText && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).mapNotNull { getChildAt(it).find(text) }.lastOrNull()
        else -> null
    }

    protected fun View.click(text: String) {
        find(text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun View.type(hint: String, value: String) {
        edit(this, hint)!!.setText(value)
    }

    private fun edit(v: View, hint: String): EditText? = when (v) {
        is EditText -> if (v.hint?.toString() == hint) v else null
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { edit(v.getChildAt(it), hint) }
        else -> null
    }

    /** Waits for an alert, returns its message and dismisses it. */
    protected fun alert(): String {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val msg = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.dismiss()
        return msg
    }
}
