/*
 * Exercises the feedback page. It refuses empty text, picks an image through the system picker,
 * and posts title, text and image to the test backend. It also highlights a category scrolled into
 * view, posts with no categories, and leaves while a commit is under way. Native graphics mode
 * lets the test write a real bitmap and lets the page compress it.
 */
package com.talvovan.kiki

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.widget.EditText
import android.widget.GridView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeedbackActivityTest : PageTests() {
    /** The feedback page, opened with the categories named in items. */
    private fun MainActivity.feedbackPage(items: List<String>): FeedbackActivity {
        val user = openRefreshed()
        // Categories become a JSON array of objects with a key field. For example, ["A","B"] is
        // stored as [{"key":"A"},{"key":"B"}].
        CommUrlApi.setLocalKV(app, "feedback_items", items.joinToString(",", "[", "]") { "{\"key\":\"$it\"}" })
        user.view!!.click("Feedback")
        return page("Feedback") as FeedbackActivity
    }

    @Test
    fun emptyTextRefusedThenImageUploadedAndFeedbackPosted() {
        val main = launchMain()
        main.click(main.getString(R.string.Settings))
        main.click("Feedback")
        val page = main.supportFragmentManager.findFragmentByTag("Feedback") as FeedbackActivity
        assertTrue(CommUrlApi.getLocalKV(app, "api_feedback").endsWith("/api/feedback"))
        // With no feedback_items set, these four categories are shown.
        for (category in listOf("Connection", "Speed", "Payment", "Other")) assertTrue(main.shows(category))

        main.click(main.getString(R.string.FeedbackCommit))
        // Committing with empty text shows the EmptyFeedback dialog, which is confirmed here
        // before going on.
        answerDialog(main.getString(R.string.EmptyFeedback), DialogInterface.BUTTON_POSITIVE)

        main.click("Speed")
        // The page has two grids, and the image grid is told apart from the category grid by its
        // adapter.
        val images = page.view!!.find(GridView::class.java) { it.adapter === page.imageAdapter }!!
        // Before any pick the image grid has one item. Tapping it starts the content picker that
        // is checked below.
        clickItem(images, 0)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        val file = File(app.cacheDir, "picked.png")
        // A 40 × 30 PNG in the cache acts as the picked file, and its Uri is handed back as the
        // picker's result.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The picked image plus the item tapped before make 2.
        assertEquals(2, page.imageAdapter.count)

        // The & and + in the text check that the posted form keeps these characters intact.
        page.view!!.find(EditText::class.java)!!.setText("Slow in the evening & VIP off + no receipt")
        main.click(main.getString(R.string.FeedbackCommit))
        assertTrue(waitFor { dialogShows(main.getString(R.string.CommitSucc)) })
        val posted = backend.feedback().single()
        assertEquals("Speed", posted["title"])
        assertEquals("Slow in the evening & VIP off + no receipt", posted["desc"])
        // One image gives ;img_1.jpg, which is a leading semicolon followed by the uploaded file
        // name.
        assertEquals(";img_1.jpg", posted["imgs"])
        assertEquals(CommUrlApi.getLocalKV(app, "code"), posted["code"])
        val jpeg = backend.uploads()["img_1.jpg"]!!
        // The upload begins with FF D8, the JPEG start-of-image marker, so the picked PNG was
        // re-encoded as JPEG before it was sent.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOfRange(0, 2))
        answerDialog(main.getString(R.string.CommitSucc), DialogInterface.BUTTON_POSITIVE)
        // Confirming the success dialog closes the page.
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("Feedback") == null })
    }

    @Test
    fun aScrolledCategoryIsTheOneHighlighted() {
        val main = launchMain()
        // 18 categories are enough that the grid has to scroll.
        val page = main.feedbackPage((1..18).map { "Topic $it" })
        val grid = page.view!!.find(GridView::class.java) { it.adapter === page.listAdapter }!!
        grid.setSelection(15)
        // A condition that is never true makes waitFor use up its whole wait, which gives the
        // scroll time to lay out.
        waitFor(5) { false }
        assertTrue(grid.firstVisiblePosition > 0)
        clickItem(grid, 16)
        // Grid children are counted from the first visible position. For example, item 16 is child
        // 4 when the grid starts at 12.
        val tile = grid.getChildAt(16 - grid.firstVisiblePosition).tag as FeedbackViewHolder
        assertEquals(Color.parseColor("#FCE24C"), (tile.item_bg.background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun withNoCategoriesFeedbackIsPostedUntitled() {
        val main = launchMain()
        val page = main.feedbackPage(listOf())
        page.view!!.find(EditText::class.java)!!.setText("No categories here")
        main.click(main.getString(R.string.FeedbackCommit))
        assertTrue(waitFor { dialogShows(main.getString(R.string.CommitSucc)) })
        // With no categories to choose from, the title is posted as an empty string.
        assertEquals("", backend.feedback().single()["title"])
    }

    @Test
    fun backWhileCommittingLeavesTheUserPage() {
        val main = launchMain()
        main.click(main.getString(R.string.Settings))
        main.click("Feedback")
        val page = main.page("Feedback").view!!
        page.find(EditText::class.java)!!.setText("Slow")
        // The commit still reaches the backend exactly once, and the user page stays on screen
        // after back.
        main.tapThenBack(page, main.getString(R.string.FeedbackCommit))
        assertEquals(1, backend.feedback().size)
        assertTrue(main.shows("Feedback"))
    }
}
