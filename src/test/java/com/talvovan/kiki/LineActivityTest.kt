/*
 * Checks the line page. Regions toggle between a header row and their node rows, and a picked node
 * is stored as the connection profile. A VIP node tapped by a user without VIP leads to the VIP
 * page and stores nothing.
 */
package com.talvovan.kiki

import android.content.DialogInterface
import android.widget.ListView

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LineActivityTest : PageTests() {
    /** The line page as the main screen's line button (LineButtonClickListener) opens it, once listed. */
    private fun openLines(main: MainActivity): LineActivity {
        main.click(main.getString(R.string.SmartLine))
        val page = main.supportFragmentManager.findFragmentByTag("Line") as LineActivity
        assertTrue(waitFor { main.shows("Fastest line") })
        return page
    }

    /** Taps the header row of a region (its id is the region's cid; its nodes are its childs). */
    private fun tapRegion(page: LineActivity, cid: Int) {
        val list = page.view!!.find(ListView::class.java)!!
        // Takes the first position whose item has the region's cid as id and has children. A row
        // with the same id but no children is not taken.
        clickItem(list, (0 until list.count).first { (list.getItemAtPosition(it) as LineItem).let { i -> i.id == cid && i.childs.isNotEmpty() } })
    }

    @Test
    fun regionsExpandCollapseAndPickedNodeBecomesProfile() {
        val main = launchMain()
        val page = openLines(main)
        // open 2: nodes only; open 1: header and nodes; open 0: collapsed header
        assertEquals(4, page.lineAdapter.count)
        assertTrue(main.shows("Los Angeles VIP"))
        assertTrue(main.shows("Japan") && main.shows("United States"))
        assertFalse(main.shows("Tokyo 1"))

        tapRegion(page, 2)
        // Tapping region 2 adds Tokyo 1 and Tokyo VIP, giving 4 + 2 = 6 rows, and a second tap
        // removes them.
        assertEquals(6, page.lineAdapter.count)
        assertTrue(main.shows("Tokyo 1") && main.shows("Tokyo VIP"))
        tapRegion(page, 2)
        assertEquals(4, page.lineAdapter.count)
        assertFalse(main.shows("Tokyo 1"))

        // The region is opened again so that its node can be tapped.
        tapRegion(page, 2)
        main.click("Tokyo 1")
        // init_node takes the region's cid, 2, while node_profile and area_id take the node's id,
        // 201.
        assertTrue(waitFor { CommUrlApi.getLocalKV(app, "init_node") == "2" })
        val node = JSONObject(CommUrlApi.getLocalKV(app, "node_profile"))
        assertEquals(201, node.getInt("id"))
        assertEquals("127.0.0.1", node.getString("host"))
        assertEquals(18389, node.getInt("port"))
        assertEquals("201", CommUrlApi.getLocalKV(app, "area_id"))
        // the page slides out and closes; the line button then names the region
        assertTrue(waitFor { main.supportFragmentManager.findFragmentByTag("Line") == null })
        assertTrue(main.shows("Japan"))
    }

    @Test
    fun vipNodeWithoutVipOffersVipPlans() {
        val main = launchMain()
        openLines(main)
        main.click("Los Angeles VIP")
        answerDialog("This line is for VIP members. Get a VIP package to use it.", DialogInterface.BUTTON_POSITIVE)
        // The VIP page is the fragment tagged Login.
        assertTrue(main.supportFragmentManager.findFragmentByTag("Login") is VipActivity)
        // Refusing the node leaves both the profile and the area empty.
        assertEquals("", CommUrlApi.getLocalKV(app, "node_profile"))
        assertEquals("", CommUrlApi.getLocalKV(app, "area_id"))
    }
}
