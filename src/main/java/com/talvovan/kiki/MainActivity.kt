/*
 * Builds the start screen in code: a column of buttons under a full-size container where pages are
 * added as fragments, with alert overlays added on top. BaseService pushes state changes through
 * stateListener, and updateUI turns them into button labels. toggle and the line button act on
 * that state. On create the screen refreshes info with InfoTask and may open LoadingActivity for
 * ads; on resume it shows a pending notice once.
 */
package com.talvovan.kiki

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.talvovan.kiki.bg.BaseService
import com.talvovan.kiki.preference.DataStore

import java.io.File

import kotlin.jvm.internal.Ref

import org.json.JSONArray

/**
 * The start screen: connect and line buttons, entries to the user, share and VIP pages, and the
 * fragment_content container the pages are added into.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Mirrors BaseService.state. LineButtonClickListener and toggle read it, and only onCreate and
     * stateListener write it.
     */
    var state = BaseService.State.Idle

    private lateinit var main_layout: FrameLayout
    private lateinit var fragment_content: FrameLayout
    private lateinit var connectBtn: TextView
    private lateinit var lineBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        main_layout = FrameLayout(this)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        connectBtn = button(column, "") { toggle() }
        // Made with an empty action, then given the listener that asks to disconnect first.
        lineBtn = button(column, "") {}
        lineBtn.setOnClickListener(LineButtonClickListener(this))
        button(column, getString(R.string.Settings)) { open(UserActivity(), "User") }
        button(column, getString(R.string.Share)) { open(ShareActivity(), "Share") }
        button(column, getString(R.string.VipPackage)) { open(VipActivity(), "Vip") }
        main_layout.addView(column, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Added after the controls, so the pages lie on top of them.
        fragment_content = FrameLayout(this)
        fragment_content.id = R.id.fragment_content
        main_layout.addView(fragment_content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(main_layout)

        // A node picked on the line page changes area_name; the button shows it once the page
        // closes.
        supportFragmentManager.addOnBackStackChangedListener { updateUI() }
        // Copied before the listener is set, so the first updateUI shows the service's current
        // state.
        state = BaseService.state
        // One listener at a time: a newer MainActivity replaces it, and onDestroy clears it so the
        // service keeps no destroyed activity.
        BaseService.stateListener = {
            state = it
            updateUI()
        }
        updateUI()
        initApp()
    }

    override fun onResume() {
        super.onResume()
        // NoticeTask raises the flag when the server's notice id changes; the notice is shown
        // once, the next time this screen comes to the front.
        val message = CommUrlApi.getLocalKV(this, "notice_message")
        // The flag is cleared before the alert is added, so a later resume, even with this alert
        // still up, adds no second alert.
        if (isNeedShowNotice && message != "") {
            isNeedShowNotice = false
            build_alert(message, getString(R.string.Cancel), getString(R.string.Confirm), NoticeCancelCallback) {
                // Confirm opens notice_action in the system viewer; nothing opens when no app
                // handles it.
                CommUrlApi.openUrl(this, CommUrlApi.getLocalKV(this, "notice_action"))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BaseService.stateListener = null
    }

    private fun initApp() {
        // Runs on every create, including after a rotation, without the interval the other
        // refreshes keep.
        CommUrlApi.InfoTask().execute(this)
        // LoadingActivity reads all of these with toInt/JSONArray, so it is started only when
        // they are stored and one of the ads has its image cached. VIP members see no ads.
        val keys = listOf("ads_loops", "ads_index", "ads_auto_close", "ads_remain", "min_remain")
        if (!CommUrlApi.isVip(this) && !CommUrlApi.isUnlimited(this) && keys.all { CommUrlApi.getLocalKV(this, it) != "" }) {
            // Example: ads_loops [{"id":7},{"id":9}] with only ads_9 cached starts LoadingActivity
            // once, at the second item.
            val loops = JSONArray(CommUrlApi.getLocalKV(this, "ads_loops"))
            for (i in 0 until loops.length()) {
                // The path matches the file name loadAds builds from the id's text.
                if (File(cacheDir, "sub" + File.separator + "ads_" + loops.getJSONObject(i).get("id")).exists()) {
                    startActivity(Intent(this, LoadingActivity::class.java))
                    break
                }
            }
        }
    }

    private fun updateUI() {
        // Idle, and any other state not listed, shows Connect.
        connectBtn.setText(
            when (state) {
                BaseService.State.Connecting -> R.string.Connecting
                BaseService.State.Connected -> R.string.Connected
                BaseService.State.Stopping -> R.string.Disconnecting
                else -> R.string.Connect
            }
        )
        val area = CommUrlApi.getLocalKV(this, "area_name")
        // With no line picked yet, the button reads as the smart line.
        lineBtn.text = if (area != "") area else getString(R.string.SmartLine)
    }

    private fun button(parent: LinearLayout, label: String, onClick: () -> Unit): TextView {
        val btn = TextView(this).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 18f
            setTextColor(Color.parseColor("#000444"))
            setPadding(0, 30, 0, 30)
            setOnClickListener { onClick() }
        }
        // A column stacks full-width buttons; a row shares its width between them.
        val vertical = parent.orientation == LinearLayout.VERTICAL
        // Example: in the alert's row both buttons get width 0 and weight 1, so each takes half
        // the row.
        parent.addView(btn, LinearLayout.LayoutParams(
            if (vertical) ViewGroup.LayoutParams.MATCH_PARENT else 0, ViewGroup.LayoutParams.WRAP_CONTENT, if (vertical) 0f else 1f
        ))
        return btn
    }

    private fun open(page: Fragment, tag: String) {
        // The container slides up from one own-height below to its place over 400 ms.
        val anim_bottom: Animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        )
        anim_bottom.setDuration(400)
        val fst = supportFragmentManager.beginTransaction()
        // Each call adds a new page and a new back-stack entry. Back pops it and triggers updateUI
        // through the listener set in onCreate.
        fst.add(R.id.fragment_content, page, tag)
        fst.addToBackStack(null)
        fst.commit()
        fragment_content.visibility = View.VISIBLE
        // The animation is set rather than started; it runs when the container is next drawn.
        fragment_content.animation = anim_bottom
    }

    /**
     * A dimmed overlay over the whole screen with the text and two buttons; either button hides
     * it and runs its callback.
     */
    fun build_alert(text: String, cancel: String, sure: String, onCancel: () -> Unit, onSure: () -> Unit) {
        // The overlay is held in one shared reference, so both button listeners get the same view.
        val bg = Ref.ObjectRef<FrameLayout>()
        bg.element = FrameLayout(this)
        bg.element.setBackgroundColor(Color.argb(160, 0, 0, 0))
        // swallows clicks so they do not reach the views underneath
        bg.element.isClickable = true
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(40, 40, 40, 20)
        }
        box.addView(TextView(this).apply {
            this.text = text
            textSize = 16f
            setTextColor(Color.parseColor("#000444"))
        })
        val row = LinearLayout(this)
        // The empty actions are replaced at once by listeners holding the overlay and the
        // callbacks.
        button(row, cancel) {}.setOnClickListener(BuildAlertCancelListener(bg, onCancel))
        button(row, sure) {}.setOnClickListener(BuildAlertSureListener(bg, onSure))
        box.addView(row)
        bg.element.addView(box, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ).apply { leftMargin = 60; rightMargin = 60 })
        // Added last to main_layout, so the overlay lies above the controls and any open page.
        main_layout.addView(bg.element, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun showLines() {
        open(LineActivity(), "Line")
    }

    /**
     * Connected: stop. Otherwise start, after a line has been picked (LineActivity stores init_node
     * "2" once switchNode has the node); with none yet the line list opens instead.
     */
    fun toggle() {
        // Checked first, so a connected service can always be stopped whatever init_node holds.
        if (state == BaseService.State.Connected) {
            Core.stopService()
        } else if (CommUrlApi.getLocalKV(this, "init_node") != "2") {
            showLines()
        } else if (DataStore.serviceMode == "vpn") {
            startActivity(Intent(this, VpnRequestActivity::class.java))
        } else {
            Core.startService()
        }
    }
}
