package com.talvovan.kiki

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaqActivityTest : PageTests() {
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

        main.click("How do I pick a line?")
        assertTrue(main.shows(answer))
        assertEquals(4, page.listAdapter.count)
        main.click("How do I pick a line?")
        assertFalse(main.shows(answer))
        assertEquals(3, page.listAdapter.count)
    }
}
