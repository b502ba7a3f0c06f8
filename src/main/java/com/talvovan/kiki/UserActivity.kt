/*
 * Builds a settings panel fragment entirely in code and keeps its account area in step with values
 * stored through CommUrlApi's local key-value calls. head_layout adds a full-screen
 * click-absorbing overlay, a header row with title, logout and close controls, and an account card
 * with login, name, arrow and status views; it also parses the "user_links" JSON into the rows of
 * linkAdapter. list_layout attaches that adapter to a ListView and adds a version footer.
 * updateUI, called on create, on resume and after logout, switches between the logged-in and
 * logged-out controls and fills the status line. Positions are fractions of the screen size in dp,
 * scaled by the screen's height-to-width ratio divided by 1.8. The FAQ, Feedback and Login screens
 * are added into the activity's fragment_content container on the back stack.
 */
package com.talvovan.kiki

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class UserActivity : Fragment() {
    private lateinit var head_bg: FrameLayout
    private var segWidth = 0f
    private var segHeight = 0f
    lateinit var main_layout: FrameLayout
    private lateinit var fragment_content: FrameLayout

    lateinit var logoutBtn: TextView
    lateinit var logonBtn: TextView
    lateinit var logonMore: ImageView
    lateinit var accountText: TextView
    lateinit var timeText: TextView

    /**
     * Built by head_layout from the stored "user_links" JSON and handed to linkAdapter through
     * setList; list_layout then attaches linkAdapter to linkList.
     */
    lateinit var lines: ArrayList<ListItem>
    lateinit var linkAdapter: ListAdapter
    private lateinit var linkList: ListView

    // dp to px using the current display metrics
    private fun Float.dpToPx(): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, resources.displayMetrics)

    /**
     * Lets the layout arithmetic, where Float screen sizes are multiplied by Double factors, be
     * converted directly; for example screenWidth * 0.05 is a Double and goes through toFloat()
     * before the Float conversion.
     */
    private fun Double.dpToPx(): Float = toFloat().dpToPx()

    override fun onCreateView (
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        CommUrlApi.InfoTask().execute(activity)
        // activity!! throws if the fragment is not attached to an activity at this point.
        CommUrlApi.getUpdateInterval(activity!!)
        // head_layout must run before list_layout and updateUI. It creates linkAdapter, which
        // list_layout attaches, and the text views that updateUI writes to. Calling them in
        // another order throws UninitializedPropertyAccessException.
        val root = inflater.inflate(R.layout.layout_fragment, container, false)
        main_layout = root.findViewById(R.id.kiki_fragment_main)
        head_layout()
        list_layout()
        updateUI()
        return root
    }

    override fun onHiddenChanged(hidden: Boolean) {
        Log.e("TAG","onHiddenChanged")
        super.onHiddenChanged(hidden)
    }

    /**
     * Re-reads the stored login state every time the fragment resumes. This relies on onCreateView
     * having already run, because updateUI writes to views that head_layout creates.
     */
    override fun onResume() {
        Log.e("TAG","onResume")
        super.onResume()
        updateUI()
    }

    /**
     * Chooses the account controls from "user_nick" and the status text from "user_endtime" and
     * the CommUrlApi checks. Any non-empty nick counts as signed in, and the name and logout are
     * shown in place of the login text and its arrow. The status line is checked in priority
     * order: VIP shows the expiry time, then unlimited, then logged in (blank), then not logged
     * in.
     */
    fun updateUI() {
        val json_nick = CommUrlApi.getLocalKV(activity!!, "user_nick")
        if (json_nick != "") {
            accountText.text = json_nick
            accountText.visibility = View.VISIBLE
            logonBtn.visibility = View.GONE
            logonMore.visibility = View.GONE
            logoutBtn.visibility = View.VISIBLE
        }
        else {
            accountText.visibility = View.GONE
            logonBtn.visibility = View.VISIBLE
            logonMore.visibility = View.VISIBLE
            logoutBtn.visibility = View.GONE
        }
        var json_endtime = CommUrlApi.getLocalKV(activity!!, "user_endtime")
        Log.e("TAG","endtime:" + json_endtime)
        // Defaults to "0" so toInt below has a number to parse. A stored value must be decimal
        // text that fits in an Int, otherwise toInt throws NumberFormatException.
        if ( json_endtime == "" ) {
            json_endtime = "0"
        }
        // With no Locale or TimeZone given, the date is formatted in the device's default locale
        // and time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        if ( CommUrlApi.isVip(activity!!) ) {
            val endTime = getString(R.string.ExpireTime)
            // The stored end time is in seconds and is multiplied by 1000L to get the milliseconds
            // Date expects. For example, "1700000000" becomes 1700000000000L, and the Long
            // multiplier keeps the product from overflowing Int.
            val end_date = sdf.format(Date(json_endtime.toInt()*1000L))
            timeText.text = "$endTime: $end_date"
        }
        else {
            if (CommUrlApi.isUnlimited(activity!!)) {
                timeText.text = getString(R.string.ShareStar)
            }
            else {
                if (CommUrlApi.isLogin(activity!!)) {
                    timeText.text = ""
                }
                else {
                    timeText.text = getString(R.string.UnLogin)
                }
            }
        }
    }

    /**
     * Must run after head_layout, which creates linkAdapter and looks up fragment_content; the
     * click handler here uses both.
     */
    fun list_layout() {
        val screenWidth = (resources.displayMetrics.widthPixels / resources.displayMetrics.density)
        val screenHeight = (resources.displayMetrics.heightPixels / resources.displayMetrics.density)
        // Screen sizes here are in dp. The ratio is relative to 1.8, so the layout scales
        // vertically on taller screens. For example, 1080x2340 px at density 3 gives 360x780 dp
        // and a ratio of 780 / 360 / 1.8 ≈ 1.204.
        val scaleFromWebRatio = screenHeight / screenWidth / 1.8

        linkList = ListView(activity).apply {
            setFooterDividersEnabled(true)
            divider = ColorDrawable(Color.parseColor("#CCCCCC"))
            dividerHeight = 1
        }

        val listParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            CommUrlApi.getLocalKV(activity!!, "user_endtime")

            // Places the list below the header and account card. With 360x780 dp and a ratio of
            // 1.204, the margin is 140.4 + 18 + 130.0 = 288.4 dp, which is about 865 px at density
            // 3.
            topMargin = ((screenHeight * 0.18) + (screenWidth * 0.05) + (screenWidth * 0.3 * scaleFromWebRatio)).dpToPx().toInt()
            gravity = Gravity.LEFT
            width = screenWidth.dpToPx().toInt()
            // With the same screen, the height is 639.6 − 72 − 130.0 = 437.6 dp, so the list ends
            // at 726 dp and leaves room at the bottom for the version footer.
            height = (screenHeight * 0.82 - screenWidth * 0.2 - screenWidth * 0.3 * scaleFromWebRatio).dpToPx().toInt()
        }
        linkList.adapter = linkAdapter
        main_layout.addView(linkList, listParams)

        // The icon is tested before the action, so FAQ and feedback rows always open their in-app
        // panels. Any other row opens its action URL, through openUrl when inapp is 0 and through
        // openCustomUrl otherwise. Rows with an empty action and an unrecognised icon do nothing.
        linkList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item = linkList.getItemAtPosition(position) as ListItem
            if ( item.icon == "setting_faq" ) {
                // FaqActivity is constructed with no arguments; the row's action is left in local
                // storage under "api_faq" instead.
                CommUrlApi.setLocalKV(activity!!, "api_faq", item.action)
                // The fromY delta of 1.0 of the view's own height, moving to 0, slides
                // fragment_content up from below over 400 ms.
                val anim_bottom: Animation = TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
                )
                anim_bottom.setDuration(400)
                val fmg = activity!!.supportFragmentManager
                val fst = fmg.beginTransaction()
                // Uses add rather than replace, so this panel stays underneath the child screen.
                // addToBackStack lets a back press or popBackStack remove the child again.
                fst.add(R.id.fragment_content, FaqActivity(), "Faq")
                fst.addToBackStack(null)
                fst.commit()
                fragment_content.visibility = View.VISIBLE
                fragment_content.animation = anim_bottom
            }
            else if ( item.icon == "setting_feedback" ) {
                // As with the FAQ row, the link is handed over through local storage, here under
                // "api_feedback".
                CommUrlApi.setLocalKV(activity!!, "api_feedback", item.action)
                val anim_bottom: Animation = TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
                )
                anim_bottom.setDuration(400)
                val fmg = activity!!.supportFragmentManager
                val fst = fmg.beginTransaction()
                fst.add(R.id.fragment_content, FeedbackActivity(), "Feedback")
                fst.addToBackStack(null)
                fst.commit()
                fragment_content.visibility = View.VISIBLE
                fragment_content.animation = anim_bottom
            }
            else if ( item.action != "" ) {
                if ( item.inapp == 0 ) {
                    CommUrlApi.openUrl(activity!!, item.action)
                }
                else {
                    CommUrlApi.openCustomUrl(activity!!, item.action)
                }
            }
        }

        var appver = CommUrlApi.getVersionName(activity!!)
        val version_text = TextView(activity).apply {
            text = "KiKi Version $appver"
            gravity = Gravity.CENTER
            // The size is in sp and scales with the screen width; a 360 dp wide screen gives 12.6
            // sp.
            textSize = (screenWidth * 0.035).toFloat()
            setTextColor(Color.parseColor("#000444"))
            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        }

        val flp1 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Bottom gravity pins the footer to the bottom edge of main_layout. Its height is a
            // tenth of the screen width, so 36 dp on a 360 dp screen.
            gravity = Gravity.BOTTOM
            width = screenWidth.dpToPx().toInt()
            height = (screenWidth * 0.1).dpToPx().toInt()
        }
        main_layout.addView(version_text, flp1)
    }

    /**
     * Must run before list_layout and updateUI. It initialises every lateinit field those methods
     * read, including logoutBtn, logonBtn, logonMore, accountText, timeText, linkAdapter and
     * fragment_content.
     */
    fun head_layout() {
        val screenWidth = (resources.displayMetrics.widthPixels / resources.displayMetrics.density)
        val screenHeight = (resources.displayMetrics.heightPixels / resources.displayMetrics.density)
        val scaleFromWebRatio = screenHeight / screenWidth / 1.8
        segWidth = (screenWidth * 0.23).toFloat()
        segHeight = (screenHeight * 0.05).toFloat()
        head_bg = FrameLayout(activity)
        val head_bg_shape = GradientDrawable()
        // The corner radius is 3% of the width in px plus 2; at 360 dp and density 3, 10.8 dp
        // becomes 32.4 px, truncated to 32, plus 2 gives 34. The cornerRadii pairs run top-left,
        // top-right, bottom-right, bottom-left, so only the bottom corners are rounded.
        val radius1 = (screenWidth * 0.03).dpToPx().toInt() + 2
        head_bg_shape.cornerRadii = floatArrayOf(
            0.0f, 0.0f, 0.0f, 0.0f,
            radius1.toFloat(), radius1.toFloat(), radius1.toFloat(), radius1.toFloat()
        )
        head_bg_shape.setColor(Color.parseColor("#19B2E1"))
        head_bg.background = head_bg_shape

        val segParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.LEFT
            width = screenWidth.dpToPx().toInt()
            height = (screenWidth * 0.55).dpToPx().toInt()
        }

        // The overlay is transparent and covers the full screen. It is added to main_layout before
        // every other view built here, so those later views sit above it and still receive their
        // own clicks.
        val all_bg = TextView(activity)
        all_bg.setBackgroundColor(Color.argb(0,0,0,0))
        val all_bg_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = 0f.dpToPx().toInt()
            topMargin = 0f.dpToPx().toInt()
            gravity = Gravity.LEFT
            width = screenWidth.dpToPx().toInt()
            height = screenHeight.dpToPx().toInt()
        }

        // swallows clicks so they do not reach the views underneath
        all_bg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        })
        main_layout.addView(all_bg, all_bg_params)

        val top_shape = GradientDrawable()
        val top_text = TextView(activity).apply {
            text = ""
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.MIDDLE
            setTextColor(Color.rgb(255, 255, 255))
            textSize = (screenWidth * 0.035).toFloat()
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        }

        val flp1 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Starts the white, shadow-bordered sheet 15% of the screen height down. The header
            // row and account card below are positioned from this offset.
            topMargin = (screenHeight * 0.15).dpToPx().toInt()
            gravity = Gravity.LEFT
            width = screenWidth.dpToPx().toInt()
            height = screenHeight.dpToPx().toInt()
        }

        top_shape.cornerRadii = floatArrayOf(
            0.0f, 0.0f,
            0.0f, 0.0f,
            radius1.toFloat(), radius1.toFloat(),
            radius1.toFloat(), radius1.toFloat()
        )
        top_shape.setColor(Color.parseColor("#FEFEFE"))
        top_text.setBackgroundResource(R.drawable.shadow_border)
        main_layout.addView(top_text, flp1)

        val close = ImageView(activity)
        close.setImageResource(R.drawable.close)
        // The close animation slides main_layout down by its own height while it is set to GONE at
        // once. The back stack is popped only in onAnimationEnd, after the slide has finished.
        close.setOnClickListener { v ->
            val anim_bottom: Animation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f
            )
            anim_bottom.setDuration(400)
            anim_bottom.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }
                override fun onAnimationRepeat(animation: Animation) {
                }
                override fun onAnimationEnd(animation: Animation) {
                    fragmentManager!!.popBackStack()
                }
            })
            main_layout.animation = anim_bottom
            main_layout.visibility = View.GONE
            fragmentManager!!.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    Log.e("TAG", "onBackStackChanged")
                }
            })
        }

        val close_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Header row: 5% of the width below the sheet top, which gives 18 + 117 = 135 dp on a
            // 360x780 dp screen. The settings title and logout control share this row.
            topMargin = (screenWidth*0.05+screenHeight*0.15).dpToPx().toInt()
            leftMargin = (screenWidth*0.85).dpToPx().toInt()
            gravity = Gravity.LEFT
            // The close button is a square of 10% of the width times the ratio; with a ratio of
            // 1.204 that is about 43.3 dp, and its left edge sits at 306 dp.
            width = (screenWidth*0.1*scaleFromWebRatio).dpToPx().toInt()
            height = (screenWidth*0.1*scaleFromWebRatio).dpToPx().toInt()
        }
        main_layout.addView(close, close_params)

        val settingText = TextView(activity).apply {
            text = getString(R.string.Settings)
            gravity = Gravity.CENTER
            textSize = (screenWidth * 0.05).toFloat()
            setTextColor(Color.parseColor("#000444"))
        }
        val settingTextParam = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = (screenWidth * 0.05 + screenHeight * 0.15).dpToPx().toInt()
            leftMargin = 0f.dpToPx().toInt()
            gravity = Gravity.LEFT
            width = (screenWidth).dpToPx().toInt()
            height = (screenWidth * 0.1 * scaleFromWebRatio).dpToPx().toInt()
        }
        main_layout.addView(settingText, settingTextParam)

        val account_shape = GradientDrawable()
        val account_text = TextView(activity)
        val account_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = (screenWidth * 0.05).dpToPx().toInt()
            // The card starts at the header row's height below the base offset (17% of the height
            // plus 5% of the width). With 360x780 dp that is 43.3 + 132.6 + 18 ≈ 193.9 dp. The
            // login, name, arrow and status views use the same base plus their own fractions.
            topMargin = (screenWidth * 0.1 * scaleFromWebRatio + (screenHeight * 0.17 + screenWidth * 0.05)).dpToPx().toInt()
            gravity = Gravity.LEFT
            width = (screenWidth * 0.9).dpToPx().toInt()
            height = (screenWidth * 0.2 * scaleFromWebRatio).dpToPx().toInt()
        }
        account_shape.cornerRadius = (screenWidth * 0.02).dpToPx().toInt().toFloat()
        account_shape.setColor(Color.parseColor("#FBF7DB"))
        account_text.background = account_shape
        main_layout.addView(account_text, account_params)

        logoutBtn = TextView(activity)
        logoutBtn.text = getString(R.string.Logout)
        logoutBtn.setTextColor(Color.parseColor("#F0276A"))
        logoutBtn.gravity = Gravity.CENTER_VERTICAL
        // The text size in sp also scales with the screen ratio, for example 0.045 × 360 × 1.204 ≈
        // 19.5 sp.
        logoutBtn.textSize = (screenWidth * 0.045 * scaleFromWebRatio).toFloat()
        val logoutBtnParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = (screenWidth * 0.1 * scaleFromWebRatio).dpToPx().toInt()
            topMargin = (screenWidth * 0.05 + screenHeight * 0.15).dpToPx().toInt()
            gravity = Gravity.LEFT
            width = (screenWidth * 0.2 * scaleFromWebRatio).dpToPx().toInt()
            height = (screenWidth * 0.1 * scaleFromWebRatio).dpToPx().toInt()
        }

        // After logout, updateUI re-reads the stored nick and swaps the card back to the login
        // prompt and arrow.
        logoutBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                CommUrlApi.logout(activity!!)
                updateUI()
            }
        })
        main_layout.addView(logoutBtn, logoutBtnParams)

        logonBtn = TextView(activity).apply {
            text = getString(R.string.RegisAndLogin)
            setTextColor(Color.parseColor("#000444"))
            gravity = Gravity.CENTER_VERTICAL
            typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            textSize = (screenWidth * 0.06 * scaleFromWebRatio).toFloat()
        }
        val logonParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // logonBtn and accountText overlap almost exactly. updateUI shows only one of them at
            // a time, depending on whether a nick is stored.
            leftMargin = (screenWidth * 0.1).dpToPx().toInt()
            topMargin = (screenWidth * 0.13 * scaleFromWebRatio + (screenHeight * 0.17 + screenWidth * 0.05)).dpToPx().toInt()
            gravity = Gravity.LEFT
            width = (screenWidth * 0.6).dpToPx().toInt()
            height = (screenWidth * 0.08 * scaleFromWebRatio).dpToPx().toInt()
        }
        main_layout.addView(logonBtn, logonParams)
        // Opens the login screen the same way list rows open FAQ and feedback: the screen is added
        // into fragment_content on the back stack and slides up from below.
        logonBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val anim_bottom: Animation = TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
                )
                anim_bottom.setDuration(400)
                val fmg = activity!!.supportFragmentManager
                val fst = fmg.beginTransaction()
                fst.add(R.id.fragment_content, LoginActivity(), "Login")
                fst.addToBackStack(null)
                fst.commit()
                fragment_content.visibility = View.VISIBLE
                fragment_content.animation = anim_bottom
            }
        })

        logonMore = ImageView(activity).apply {
            setBackgroundResource(R.drawable.arrow_black)
        }
        val moreParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // The arrow's left edge is 36 + 173.4 ≈ 209.4 dp on a 360 dp screen with a ratio of
            // 1.204.
            leftMargin = (screenWidth * 0.1 + screenWidth * 0.4 * scaleFromWebRatio).dpToPx().toInt()
            topMargin = (screenWidth * 0.145 * scaleFromWebRatio + (screenHeight * 0.17 + screenWidth * 0.05)).dpToPx().toInt()
            gravity = Gravity.LEFT
            width = (screenWidth * 0.05 * scaleFromWebRatio).dpToPx().toInt()
            height = (screenWidth * 0.05 * scaleFromWebRatio).dpToPx().toInt()
        }
        main_layout.addView(logonMore, moreParams)

        accountText = TextView(activity).apply {
            text = ""
            setTextColor(Color.parseColor("#000444"))
            gravity = Gravity.LEFT
            textSize = (screenWidth * 0.06 * scaleFromWebRatio).toFloat()
        }
        val accountParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = (screenWidth * 0.1).dpToPx().toInt()
            topMargin = (screenWidth * 0.14 * scaleFromWebRatio + (screenHeight * 0.17 + screenWidth * 0.05)).dpToPx().toInt()
            gravity = Gravity.LEFT
            width = (screenWidth * 0.6).dpToPx().toInt()
            height = (screenWidth * 0.08 * scaleFromWebRatio).dpToPx().toInt()
        }
        main_layout.addView(accountText, accountParams)

        timeText = TextView(activity).apply {
            setTextColor(Color.parseColor("#000444"))
            gravity = Gravity.LEFT
            textSize = (screenWidth * 0.04 * scaleFromWebRatio).toFloat()
        }
        val timeTextParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = (screenWidth * 0.1).dpToPx().toInt()
            // The status line sits 21% of the width times the ratio below the card's base, which
            // is below both the login and name rows.
            topMargin = ((screenHeight * 0.17 + screenWidth * 0.05)
                    + screenWidth * 0.21 * scaleFromWebRatio).dpToPx().toInt()
            gravity = Gravity.LEFT
            width = (screenWidth * 0.8).dpToPx().toInt()
            height = (screenWidth * 0.1 * scaleFromWebRatio).dpToPx().toInt()
        }
        main_layout.addView(timeText, timeTextParams)

        lines = java.util.ArrayList<ListItem>(0)
        linkAdapter = ListAdapter(activity!!)

        // "user_links" must be a JSON array of objects. Each object may carry key, value, inapp,
        // schema and icon, and a missing field leaves that property of the ListItem as
        // constructed. An empty string gives an empty list.
        val links = CommUrlApi.getLocalKV(activity!!, "user_links")
        if ( links != "") {
            val ja = JSONArray(links)
            if (ja.length() > 0) {
                for (i in 0..ja.length() - 1) {
                    // Each element is converted to text and parsed again as an object, so a
                    // non-object element throws JSONException.
                    val jo = JSONObject(ja.get(i).toString())
                    var item = ListItem()
                    if (jo.has("key")) {
                        item.name = jo.get("key").toString()
                    }
                    if (jo.has("value")) {
                        item.action = jo.get("value").toString()
                    }
                    if (jo.has("inapp")) {
                        // inapp must be integer text, for example 1 or "1"; list_layout's click
                        // handler compares it with 0.
                        item.inapp = jo.get("inapp").toString().toInt()
                    }
                    if (jo.has("schema")) {
                        item.schema = jo.get("schema").toString()
                    }
                    if (jo.has("icon")) {
                        item.icon = jo.get("icon").toString()
                    }
                    lines.add(item)
                }
            }
        }
        linkAdapter.setList(lines)

        // Looked up in the activity's view hierarchy rather than in this fragment's view. The host
        // activity's layout must therefore contain R.id.fragment_content for the click handlers to
        // show child screens.
        fragment_content = activity!!.findViewById<FrameLayout>(R.id.fragment_content)
    }
}
