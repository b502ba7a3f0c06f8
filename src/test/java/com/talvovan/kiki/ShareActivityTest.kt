/*
 * Tests the share page opened from the main screen. It covers the invite code the page shows,
 * copying and system-sharing the link, the share items grid, and leaving the page before its info
 * refresh starts.
 */
package com.talvovan.kiki

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest : PageTests() {
    @Test
    fun codeCopyLinkSystemShareAndShareItems() {
        val main = launchMain()
        // the grid shows the items that the page's own info refresh stores
        CommUrlApi.setLocalKV(app, "share_items", "[]")
        main.click(main.getString(R.string.Share))
        // Share opens a fragment rather than a new activity, so the page is looked up by tag.
        assertTrue(main.supportFragmentManager.findFragmentByTag("Share") is ShareActivity)
        val code = CommUrlApi.getLocalKV(app, "code")
        // The backend formats the low 24 bits of a hash with %06X, so the code is always six
        // upper-case hex digits padded with zeros: 0xABCD gives "00ABCD".
        assertTrue(code.matches(Regex("[0-9A-F]{6}")))
        // Telegram only shows once the page's refresh has stored the items again.
        assertTrue(waitFor { main.shows("Telegram") })
        assertTrue(main.shows(code))
        assertTrue(main.shows("Your invite code is $code. Share it with your friends."))

        // The link the test expects is the stored share text, a space, then the share URL.
        val link = CommUrlApi.getLocalKV(app, "api_share_text") + " " + CommUrlApi.getLocalKV(app, "api_share")
        assertTrue(link.endsWith("/share?code=$code"))
        // tap dispatches a real touch, so the copy button must be the view on top at its centre.
        main.tap(main.getString(R.string.CopyShare))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Copying shows a dialog naming the code, and its positive button closes it.
        answerDialog(main.getString(R.string.CopyLinkTips, code), DialogInterface.BUTTON_POSITIVE)

        main.tap(main.getString(R.string.SystemShare))
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT))

        // an item whose schema some app can open opens the schema; one without a schema its action
        val telegram = ComponentName("org.telegram.example", "org.telegram.example.Main")
        // Makes an activity resolvable for ACTION_VIEW on the tg scheme, which is what lets the
        // Telegram item open its schema.
        shadowOf(app.packageManager).addActivityIfNotPresent(telegram)
        shadowOf(app.packageManager).addIntentFilterForActivity(telegram, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("tg")
        })
        main.click("Telegram")
        answerDialog(main.getString(R.string.CopyLinkFormat, code, "Telegram"), DialogInterface.BUTTON_POSITIVE)
        // The item's schema opens with the invite code filled in.
        assertEquals("tg://msg?text=$code", shadowOf(main).nextStartedActivity.dataString)
        main.click("Web")
        answerDialog(main.getString(R.string.CopyLinkFormat, code, "Web"), DialogInterface.BUTTON_POSITIVE)
        val web = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        // The Web item's action is the share URL with via=web appended.
        assertTrue(web.dataString!!.endsWith("/share?code=$code&via=web"))
    }

    @Test
    fun leftBeforeItsInfoRefreshRuns() {
        val main = launchMain()
        // With queued, the app's tasks are held until after the back press, so the refresh starts
        // with the page already closed. tapThenBack fails the test on any crash meanwhile.
        main.tapThenBack(main.window.decorView, main.getString(R.string.Share), queued = true)
        assertEquals(null, main.supportFragmentManager.findFragmentByTag("Share"))
    }
}
