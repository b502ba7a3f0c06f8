/*
 * Drives the FAQ page, opened from the settings screen, through the PageTests helpers. One test
 * expands and collapses a question, checking the adapter row count and the arrow drawable. The
 * other reloads from a local server that answers with null data, and expects an empty list.
 */
package com.talvovan.kiki

import android.app.Activity
import android.view.ViewGroup
import android.widget.ImageView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FaqActivityTest : PageTests() {
    /** The drawable of the arrow in the row of question q. */
    private fun MainActivity.arrow(q: String) =
        shadowOf((window.decorView.find(q)!!.parent as ViewGroup).find(ImageView::class.java)!!.drawable).createdFromResId

    @Test
    fun questionsListedAndAnswerExpandsAndCollapses() {
        val main = launchMain()
        main.click(main.getString(R.string.Settings))
        main.click("FAQ")
        val page = main.supportFragmentManager.findFragmentByTag("Faq") as FaqActivity
        assertTrue(waitFor { main.shows("How do I connect?") })
        assertTrue(main.shows("How do I pick a line?") && main.shows("What does VIP give me?"))
        val answer = "Open the line list and tap a line."
        assertFalse(main.shows(answer))
        // While collapsed there are three question rows, and each shows the closed arrow.
        assertEquals(R.drawable.arrow_close, main.arrow("How do I pick a line?"))

        main.click("How do I pick a line?")
        assertTrue(main.shows(answer))
        assertEquals(R.drawable.arrow_open, main.arrow("How do I pick a line?"))
        // The expanded answer adds one adapter row, 3 + 1 = 4, and collapsing it removes that row
        // again.
        assertEquals(4, page.listAdapter.count)
        main.click("How do I pick a line?")
        assertFalse(main.shows(answer))
        assertEquals(3, page.listAdapter.count)
    }

    @Test
    fun reloadWhoseDataIsNullEmptiesTheList() {
        val server = serve("""{"data":null}""")
        try {
            val main = launchMain()
            main.click(main.getString(R.string.Settings))
            main.click("FAQ")
            val page = main.supportFragmentManager.findFragmentByTag("Faq") as FaqActivity
            assertTrue(waitFor { main.shows("How do I connect?") })
            // The FAQ api key is pointed at the local server before the reload, so the reload
            // reads its {"data":null} body.
            CommUrlApi.setLocalKV(app, "api_faq", server.url())
            // Calling the page's result handler directly with RESULT_OK starts the reload.
            page.onActivityResult(10087, Activity.RESULT_OK, null)
            assertTrue(waitFor { !main.shows("How do I connect?") })
            assertEquals(0, page.listAdapter.count)
        } finally {
            // The server is stopped even when an assertion above has failed.
            server.stop(0)
        }
    }
}
