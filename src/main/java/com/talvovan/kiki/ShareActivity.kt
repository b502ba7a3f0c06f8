/*
 * Builds a share screen as a Fragment entirely in code, placing every view in one FrameLayout at
 * margins and sizes computed as fractions of the screen size in dp. The views are filled from the
 * strings that CommUrlApi.getLocalKV returns for keys such as code, share_info, api_share and
 * share_items. onCreateView runs head_layout, layout_init, list_layout and loading_layout to add
 * the views, then updateUI to fill them, then shows the loading overlay and starts InfoTask.
 * InfoTask fetches info off the main thread through CommUrlApi, then on the main thread hides the
 * overlay and calls updateUI again, which rebuilds the grid's items and lets updateList stretch
 * the grid down to the bottom_line marker. Tapping a grid item, the copy button or the system
 * share button reads the stored values again at tap time.
 */
package com.talvovan.kiki

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every layout method reads resources and activity!!, so they can run only while the fragment is
 * attached, as they are inside onCreateView.
 */
class ShareActivity : Fragment() {

    /**
     * Root FrameLayout from the inflated layout. Every view built by the layout methods is added
     * here, so later additions draw above earlier ones, and finish slides this view out.
     */
    private lateinit var main_layout: FrameLayout
    /**
     * Set at the end of head_layout from the hosting activity's own view tree, not from
     * main_layout.
     */
    private lateinit var fragment_content: FrameLayout
    /**
     * Dim full-screen overlay built by loading_layout. onCreateView makes it visible before
     * InfoTask starts, and hideLoading makes it GONE again.
     */
    private lateinit var loading_node_bg: FrameLayout
    /**
     * Latest api_share value seen by updateUI. It starts empty and is replaced whenever the stored
     * value differs.
     */
    private var share_url = ""
    /**
     * Adapter for shareGrid, created in list_layout. updateUI clears and refills it from
     * share_items, so list_layout must run before updateUI.
     */
    lateinit var shareAdapter:GridAdapter
    private lateinit var shareGrid: GridView
    /**
     * Shows the stored code. layout_init sets it and updateUI refreshes it, and both the grid tap
     * and the copy button format its text into their dialog messages.
     */
    lateinit var myCode: TextView
    /**
     * Starts empty. updateUI fills it with share_info rendered as HTML, shown on one line and cut
     * off with an ellipsis at the end.
     */
    private lateinit var myShare: TextView
    /**
     * Zero-height, full-width view pinned to main_layout's bottom edge. updateList reads its
     * bottom to learn how far the grid can extend.
     */
    private lateinit var bottom_line: TextView


    /**
     * Slides main_layout down by its own full height over 400 ms and hides it. RELATIVE_TO_SELF
     * with an end Y of 1.0 makes the end offset equal to main_layout's height. The fragment is
     * popped from the back stack only in onAnimationEnd, so the pop waits for the slide to end
     * rather than happening when finish is called.
     */
    fun finish(){
        var mHiddenAction = TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
            TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
        mHiddenAction.setDuration(400);
        mHiddenAction.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(Ani: Animation) {
            }
            override fun onAnimationStart(Ani: Animation) {
            }
            override fun onAnimationEnd(Ani: Animation) {
                fragmentManager!!.popBackStack()
            }
        })
        main_layout.animation = mHiddenAction
        main_layout.visibility = View.GONE

    }

    fun head_layout() {
        // Dividing pixels by density gives the screen size in dp. Every size below is a fraction
        // of these values, converted back to pixels by applyDimension, which multiplies by
        // density.
        val density = resources.displayMetrics.density
        val screenWidth = resources.displayMetrics.widthPixels / density
        val screenHeight = resources.displayMetrics.heightPixels / density
        // r scales heights up on screens taller than 1.8:1. Example: 1080x2400 px at density 3
        // gives 360x800 dp, so r = 800 / 360 / 1.8 ≈ 1.235. On a 16:9 screen of 360x640 dp, r ≈
        // 0.988.
        val r = screenHeight / screenWidth / 1.8

        //head背景
        var backdrop = TextView(activity!!)
        backdrop.setBackgroundColor(Color.argb(0, 0, 0, 0))
        var backdrop_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        backdrop_lp.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics)
            .toInt()
        backdrop_lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics)
            .toInt()
        backdrop_lp.gravity = Gravity.LEFT
        // Converting the dp width back to pixels gives about widthPixels again (360 dp × 3 = 1080
        // px), so the backdrop spans the whole screen in both directions.
        backdrop_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth,
            resources.displayMetrics
        ).toInt()
        backdrop_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenHeight,
            resources.displayMetrics
        ).toInt()
        // The empty listener makes the backdrop clickable, so a tap on it is consumed here instead
        // of reaching any view behind the fragment.
        backdrop.setOnClickListener { }
        main_layout.addView(backdrop, backdrop_lp)

        // The panel behind the content has empty text and screen width, and its top edge sits at
        // 0.15 × screenHeight. Its look comes from the shadow_border drawable.
        val head_bg = TextView(activity!!)
        head_bg.text = ""
        head_bg.setSingleLine()
        head_bg.ellipsize = TextUtils.TruncateAt.MIDDLE
        head_bg.setTextColor(Color.rgb(255, 255, 255))
        // textSize is taken in sp, so text scales with screen width: a 360 dp wide screen gives
        // 12.6 sp.
        head_bg.textSize = (screenWidth * 0.035).toFloat()
        head_bg.gravity = Gravity.CENTER
        val head_bg_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        head_bg_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.15).toFloat(),
            resources.displayMetrics
        ).toInt()
        head_bg_lp.gravity = Gravity.LEFT
        head_bg_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth,
            resources.displayMetrics
        ).toInt()
        head_bg_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenHeight,
            resources.displayMetrics
        ).toInt()
        val gradient = GradientDrawable()
        val radius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt() + 2
        gradient.cornerRadii = floatArrayOf(
            0f,
            0f, 0f, 0f,
            radius.toFloat(), radius.toFloat(), radius.toFloat(), radius.toFloat()
        )
        gradient.setColor(Color.parseColor("#FEFEFE"))
        head_bg.setBackgroundResource(R.drawable.shadow_border)
        main_layout.addView(head_bg, head_bg_lp)

        //关闭按钮
        val close = ImageView(activity!!)
        close.setImageResource(R.drawable.close)
        // The close button calls finish, which animates the panel out before the fragment is
        // popped.
        close.setOnClickListener { finish()
        }
        val close_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The close button and the title share this top, 0.15 × screenHeight + 0.05 × screenWidth
        // × r. With 360x800 dp and r ≈ 1.235, that is 120 + 22.2 ≈ 142.2 dp, which is 426 px at
        // density 3 after the Int cast.
        close_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.15 + screenWidth * 0.05 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Left margin is 85% of the width with a square side of 0.1 × width × r. On a 16:9 screen
        // (r ≈ 0.99), the button spans about 85% to 95% of the width.
        close_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.85).toFloat(),
            resources.displayMetrics
        ).toInt()
        close_lp.gravity = Gravity.LEFT
        close_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        close_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(close, close_lp)

        //标题
        val title = TextView(activity!!)
        // The title spans the full width with centered text, so it is centered on screen whatever
        // the close button's place. Its height equals the close button's side, and its top matches
        // the button's top, so both share one vertical center.
        title.text = getString(R.string.Share)
        title.gravity = Gravity.CENTER
        title.textSize = (screenWidth * 0.05).toFloat()
        title.setTextColor(Color.parseColor("#000444"))
        title.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        val title_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        title_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.15 + screenWidth * 0.05 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        title_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 0f, resources
                .displayMetrics
        ).toInt()
        title_lp.gravity = Gravity.LEFT
        title_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth,
            resources.displayMetrics
        ).toInt()
        title_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(title, title_lp)


        // The cast throws if the activity has no view with this id, or if that view is not a
        // FrameLayout.
        this.fragment_content = activity!!.findViewById<View>(R.id.fragment_content) as FrameLayout
    }

    /**
     * Builds the loading overlay: a dim full-screen layer holding, at its center, a rounded black
     * square with a spinning image and a caption. The layer starts GONE. Because it is clickable,
     * it swallows taps meant for the content beneath it while shown.
     */
    fun loading_layout() {
        val density = resources.displayMetrics.density
        val screenWidth = resources.displayMetrics.widthPixels / density
        val screenHeight = resources.displayMetrics.heightPixels / density
        loading_node_bg = FrameLayout(activity!!)
        // An alpha of 160 out of 255 darkens the screen by about 63% while the content stays
        // faintly visible.
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.visibility = View.GONE
        loading_node_bg.isClickable = true
        val loading_bg_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        loading_bg_lp.gravity = Gravity.CENTER
        main_layout.addView(loading_node_bg, loading_bg_lp)

        //加载
        val loading_bar = FrameLayout(activity!!)
        loading_bar.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_bar.isClickable = true
        loading_bar.visibility = View.VISIBLE
        val loading_bar_lp =
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout
                    .LayoutParams.MATCH_PARENT
            )
        loading_bar_lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources
            .displayMetrics).toInt()
        // The square's side is 24% of the screen width, for example 86.4 dp on a 360 dp wide
        // screen.
        loading_bar_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.24).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_bar_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.24).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_bar_lp.gravity = Gravity.CENTER
        val gd = GradientDrawable()
        gd.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.02).toFloat(), resources
            .displayMetrics).toInt().toFloat()
        gd.setColor(Color.parseColor("#000000"))
        // This rounded drawable becomes the square's background in place of the plain color set
        // above. Its corner radius is 2% of the width.
        loading_bar.background = gd

        val spinner = ImageView(activity!!)
        spinner.setBackgroundResource(R.drawable.loading)
        val spinner_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        spinner_lp.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources
            .displayMetrics).toInt()
        spinner_lp.gravity = Gravity.CENTER
        spinner_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        spinner_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        // Rotates from 0 to 360 degrees around the image's own center (pivot at 0.5 of its size on
        // both axes). It makes one turn per 500 ms and restarts without end.
        val rotate = RotateAnimation(
            0F,
            360F, Animation.RELATIVE_TO_SELF, 0.5F,
            Animation.RELATIVE_TO_SELF, 0.5F
        )
        rotate.duration = 500
        rotate.fillAfter = true
        rotate.repeatMode = Animation.RESTART
        rotate.repeatCount = Animation.INFINITE
        spinner.startAnimation(rotate)
        loading_bar.addView(spinner, spinner_lp)

        val description = TextView(activity!!)
        description.text = "数据载入中..."
        description.setTextColor(Color.rgb(255, 255, 255))
        // Caption size follows screen height instead of width: an 800 dp tall screen gives 12 sp.
        description.textSize = (screenHeight * 0.015).toFloat()
        description.gravity = Gravity.CENTER
        val description_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // With CENTER gravity in a FrameLayout, topMargin moves the caption's center down from the
        // square's center by that amount. That is 34.2 dp on a 360 dp wide screen, while the 36 dp
        // spinner stays centered.
        description_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.095).toFloat(),
            resources.displayMetrics
        ).toInt()
        description_lp.gravity = Gravity.CENTER
        description_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.25).toFloat(),
            resources.displayMetrics
        ).toInt()
        description_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt()
        loading_bar.addView(description, description_lp)

        loading_node_bg.addView(loading_bar, loading_bar_lp)
    }

    /**
     * Counterpart of the VISIBLE set in onCreateView. InfoTask.onPostExecute calls it on the main
     * thread when the fetch ends.
     */
    fun hideLoading() {
        loading_node_bg.visibility = View.GONE
    }

    /**
     * Adds the pale rounded info box with two rows, the code row and the share-info row, plus the
     * share-to heading below the box. Each top is 0.17 × screenHeight plus a multiple of
     * screenWidth × r, so the rows keep their places inside the box as r changes.
     */
    fun layout_init() {
        val density = resources.displayMetrics.density
        val screenWidth = resources.displayMetrics.widthPixels / density
        val screenHeight = resources.displayMetrics.heightPixels / density
        val r = screenHeight / screenWidth / 1.8

        ////info_box背景
        var info_box = TextView(activity!!)
        var info_box_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // A left margin of 5% and a width of 90% center the box horizontally. Vertically it spans
        // 0.15 to 0.43 of screenWidth × r below 0.17 × screenHeight. For 360x800 dp that is about
        // 202.7 dp to 327.1 dp.
        info_box_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        info_box_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.17 + screenWidth * 0.15 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        info_box_lp.gravity = Gravity.LEFT
        info_box_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.9).toFloat(),
            resources.displayMetrics
        ).toInt()
        info_box_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.28 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        val gd = GradientDrawable()
        gd.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat()
        gd.setColor(Color.parseColor("#FBF7DB"))
        info_box.background = gd
        main_layout.addView(info_box, info_box_lp)

        //邀请码
        val icon_code = ImageView(activity!!)
        icon_code.setImageResource(R.drawable.icon_code)
        val icon_code_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Icon, label and code box share one center line. The icon's top 0.19 plus half of 0.08,
        // the label's top 0.18 plus half of 0.1, and the code's top 0.19 plus half of 0.08 all
        // give 0.23 × screenWidth × r below 0.17 × screenHeight.
        icon_code_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.17 + screenWidth * 0.19 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        icon_code_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.1).toFloat(), resources.displayMetrics
        ).toInt()
        icon_code_lp.gravity = Gravity.LEFT
        icon_code_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.08 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        icon_code_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.08 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(icon_code, icon_code_lp)

        val invite = TextView(activity!!)
        invite.text = getString(R.string.ShareCode)
        invite.setSingleLine()
        invite.ellipsize = TextUtils.TruncateAt.MIDDLE
        invite.setTextColor(Color.parseColor("#020048"))
        invite.textSize = (screenWidth * 0.045).toFloat()
        invite.gravity = Gravity.CENTER
        val invite_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        invite_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.17 + screenWidth * 0.18 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        invite_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.16).toFloat(), resources.displayMetrics
        ).toInt()
        invite_lp.gravity = Gravity.LEFT
        invite_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.28).toFloat(),
            resources.displayMetrics
        ).toInt()
        invite_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(invite, invite_lp)

        myCode = TextView(activity!!)
        // Shows whatever is stored under code when the view is built. updateUI sets it again,
        // including after InfoTask finishes.
        myCode.text = CommUrlApi.getLocalKV(activity!!, "code")
        myCode.setSingleLine()
        myCode.ellipsize = TextUtils.TruncateAt.MIDDLE
        myCode.setTextColor(Color.parseColor("#000444"))
        // Unlike the label, the code's text size also scales with r: 0.05 × 360 × 1.235 ≈ 22.2 sp.
        myCode.textSize = (screenWidth * 0.05 * r).toFloat()
        myCode.gravity = Gravity.CENTER
        // Draws a synthetic bold on the default typeface instead of switching to a bold typeface.
        myCode.paint.isFakeBoldText = true
        val myCode_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        myCode_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.17 + screenWidth * 0.19 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        myCode_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.45).toFloat(), resources.displayMetrics
        ).toInt()
        myCode_lp.gravity = Gravity.LEFT
        myCode_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        myCode_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.08 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        val gd2 = GradientDrawable()
        gd2.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.01 * r).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat()
        // A 2 px stroke, in raw pixels rather than dp, outlines the yellow code box in the text
        // color.
        gd2.setStroke(2, Color.parseColor("#000444"))
        gd2.setColor(Color.parseColor("#FCE24C"))
        myCode.background = gd2
        main_layout.addView(myCode, myCode_lp)

        //分享链接
        val icon_count = ImageView(activity!!)
        icon_count.setImageResource(R.drawable.icon_count)
        val icon_count_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The share-info row sits lower, at 0.31 (icon) and 0.325 (text) of screenWidth × r. That
        // is still inside the box, which ends at 0.43.
        icon_count_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.17 + screenWidth * 0.31 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        icon_count_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.1).toFloat(), resources.displayMetrics
        ).toInt()
        icon_count_lp.gravity = Gravity.LEFT
        icon_count_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.08 * screenWidth * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        icon_count_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.08 * screenWidth * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(icon_count, icon_count_lp)

        myShare = TextView(activity!!)
        myShare.setText("")
        myShare.setSingleLine()
        // An end ellipsis keeps the start of a long share_info line visible, while the code and
        // the labels truncate in the middle.
        myShare.ellipsize = TextUtils.TruncateAt.END
        myShare.textSize = (0.035 * screenWidth).toFloat()
        myShare.setTextColor(Color.parseColor("#000444"))
        myShare.gravity = Gravity.LEFT
        val count_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        count_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.17 + screenWidth * 0.325 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        count_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.2).toFloat(), resources.displayMetrics
        ).toInt()
        count_lp.gravity = Gravity.LEFT
        count_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.7 * screenWidth).toFloat(),
            resources.displayMetrics
        ).toInt()
        count_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.1 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(myShare, count_lp)

        //分享至
        val icon_share = ImageView(activity!!)
        icon_share.setImageResource(R.drawable.share_to)
        val icon_share_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The share-to heading starts at 0.5 × screenWidth × r. That is below the box's bottom at
        // 0.43 and above the grid's top at 0.6.
        icon_share_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.17 + screenWidth * 0.5 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        icon_share_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.06).toFloat(), resources.displayMetrics
        ).toInt()
        icon_share_lp.gravity = Gravity.LEFT
        icon_share_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.08 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        icon_share_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.08 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(icon_share, icon_share_lp)

        val how = TextView(activity!!)
        how.text = getString(R.string.ShareTo)
        how.setSingleLine()
        how.ellipsize = TextUtils.TruncateAt.MIDDLE
        how.setTextColor(Color.parseColor("#000444"))
        how.textSize = (screenWidth * 0.05 * r).toFloat()
        how.gravity = Gravity.CENTER_VERTICAL
        val how_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        how_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.17 + screenWidth * 0.5 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        how_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.15).toFloat(), resources.displayMetrics
        ).toInt()
        how_lp.gravity = Gravity.LEFT
        how_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.3).toFloat(),
            resources.displayMetrics
        ).toInt()
        how_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.08 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(how, how_lp)
    }

    /**
     * Adds the bottom marker, the grid of share targets filled from share_items, and two bottom
     * buttons: copy to clipboard and system share. Each button is a yellow rounded view with a
     * label and an icon added after it, so they are drawn over the button.
     */
    fun list_layout() {
        //底部
        val density = resources.displayMetrics.density
        val screenWidth = resources.displayMetrics.widthPixels / density
        val screenHeight = resources.displayMetrics.heightPixels / density
        val r = screenHeight / screenWidth / 1.8

        bottom_line = TextView(activity!!)
        val bottom_line_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Gravity BOTTOM with zero height puts both edges of this view on main_layout's bottom
        // edge.
        bottom_line_lp.gravity = Gravity.BOTTOM
        bottom_line_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth,
            resources.displayMetrics
        ).toInt()
        bottom_line_lp.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0F, resources
            .displayMetrics).toInt()
        main_layout.addView(bottom_line, bottom_line_lp)

        shareGrid = GridView(activity!!)
        shareGrid.setBackgroundColor(Color.parseColor("#FF0000"))
        // With STRETCH_COLUMN_WIDTH and exactly 2 columns, the grid widens the columns to fill its
        // width. The spacing values are raw pixels, not dp.
        shareGrid.columnWidth =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.84).toFloat(), resources
            .displayMetrics).toInt()
        shareGrid.numColumns = 2
        shareGrid.stretchMode = GridView.STRETCH_COLUMN_WIDTH
        shareGrid.horizontalSpacing = 5
        shareGrid.verticalSpacing = 5
        shareGrid.setBackgroundColor(Color.parseColor("#FFFFFF"))
        //获取底部导航栏高度
        val navid = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val status_bar_id = resources.getIdentifier("status_bar_height", "dimen", "android")
        resources.getDimensionPixelSize(navid)
        val status_bar_height = resources.getDimensionPixelSize(status_bar_id) / density

        val shareGrid_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        shareGrid_lp.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.17 + screenWidth * 0.6 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        shareGrid_lp.gravity = Gravity.TOP
        shareGrid_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screenWidth,
            resources.displayMetrics
        ).toInt()
        // Grid top plus grid height is 0.17H + 0.6Wr + 0.83H − 0.6Wr − statusBar = screenHeight −
        // statusBar, so r cancels out. Example with an 800 dp tall screen, a 24 dp status bar, W =
        // 360 and r ≈ 1.235: the top is 402.7 dp, the height is 373.3 dp and the bottom is at 776
        // dp.
        shareGrid_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.83 - screenWidth * 0.6 * r - status_bar_height).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(shareGrid, shareGrid_lp)

        // Builds the grid's starting items from the stored share_items JSON array. An empty stored
        // string skips parsing and leaves the list empty.
        val listData: ArrayList<ShareItem> = ArrayList(0)
        var res = CommUrlApi.getLocalKV(activity!!, "share_items")
        if( res.length>0 ){
            try {
                val jsonArr = JSONArray(res)
                Log.e(
                    "TAG",
                    "getNodeList...res" + jsonArr.length().toString()
                )
                var i = 0
                // The guard skips an empty array. Otherwise the loop visits indices 0 to length −
                // 1 and breaks after the last one; for example, a length of 3 visits 0, 1 and 2.
                if (jsonArr.length() - 1 >= 0) {
                    while (true) {
                        val oneObject = jsonArr[i] as JSONObject
                        val ni = ShareItem()
                        // Only keys present in the object are copied, so a missing key keeps
                        // ShareItem's own value for that field. inapp is parsed from its string
                        // form, so a quoted "1" and a number 1 both give 1.
                        if (oneObject.has("inapp")) {
                            ni.inapp = Integer.parseInt(oneObject["inapp"].toString())
                        }
                        if (oneObject.has("name")) {
                            ni.name = oneObject["name"].toString()
                        }
                        if (oneObject.has("text")) {
                            ni.text = oneObject["text"].toString()
                        }
                        if (oneObject.has("icon")) {
                            ni.icon = oneObject["icon"].toString()
                        }
                        if (oneObject.has("url")) {
                            ni.url = oneObject["url"].toString()
                        }
                        if (oneObject.has("action")) {
                            ni.action = oneObject["action"].toString()
                        }
                        if (oneObject.has("schema")) {
                            ni.schema = oneObject["schema"].toString()
                        }
                        Log.e("TAG", "item..." + ni.name.toString())
                        listData.add(ni)
                        if (i == (jsonArr.length() - 1)) {
                            break
                        }
                        i++
                    }
                }
            } catch (e: JSONException) {
                // On a JSONException, such as invalid JSON text, the trace is printed and parsing
                // stops. Items added before the error stay in the list.
                e.printStackTrace()
            }
        }

        // The adapter starts with this list. updateUI, called later in onCreateView, clears it and
        // refills it from the same key.
        shareAdapter = GridAdapter(activity!!, R.layout.grid_items, listData)
        shareGrid.setAdapter(shareAdapter)
        // Each tap parses share_items again instead of reading the adapter, so the tapped position
        // is matched against the stored list as it stands at tap time.
        shareGrid.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                //点击某一行
                val listData: ArrayList<ShareItem> = ArrayList(0)
                var res = CommUrlApi.getLocalKV(activity!!, "share_items")
                if (res.length > 0) {
                    try {
                        val jsonArr = JSONArray(res)
                        Log.e(
                            "TAG",
                            "getNodeList...res" + jsonArr.length().toString()
                        )
                        var i = 0
                        if (jsonArr.length() - 1 >= 0) {
                            while (true) {
                                val oneObject = jsonArr[i] as JSONObject
                                val ni = ShareItem()
                                if (oneObject.has("inapp")) {
                                    ni.inapp =
                                        Integer.parseInt(oneObject["inapp"].toString())
                                }
                                if (oneObject.has("name")) {
                                    ni.name = oneObject["name"].toString()
                                }
                                if (oneObject.has("text")) {
                                    ni.text = oneObject["text"].toString()
                                }
                                if (oneObject.has("icon")) {
                                    ni.icon = oneObject["icon"].toString()
                                }
                                if (oneObject.has("url")) {
                                    ni.url = oneObject["url"].toString()
                                }
                                if (oneObject.has("action")) {
                                    ni.action = oneObject["action"].toString()
                                }
                                if (oneObject.has("schema")) {
                                    ni.schema = oneObject["schema"].toString()
                                }
                                Log.e("TAG", "item..." + ni.name.toString())
                                listData.add(ni)
                                if (i == (jsonArr.length() - 1)) {
                                    break
                                }
                                i++
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                Log.e("TAG",(position+1).toString())
                // Same as position < size: with 3 stored items, a tap at position 2 passes (3 >=
                // 3). A position beyond the stored list does nothing.
                if (listData.size >= (position+1)) {
                    Log.e("TAG", String.format("Click %s", listData[position].name))
                    // The dialog text puts the shown code into the first placeholder of
                    // R.string.CopyLinkFormat and the item's name into the second.
                    var msg =
                        String.format(getString(R.string.CopyLinkFormat), myCode.text, listData[position].name)
                    // Two handlers follow. The first, marked as cancel, is empty; the second holds
                    // the OK action.
                    CommUrlApi.build_alert2(activity!!,
                    getString(R.string.Tips),
                    msg, "Cancel", "OK", {
                            //取消
                        }, {
                            //YES
                            if ((listData[position].schema!="")) {
                                // A non-empty schema is tried first and opened if
                                // CommUrlApi.canOpenUrl accepts it. return@build_alert2 then
                                // leaves the handler, so the action is not opened as well.
                                // Otherwise a non-empty action is opened. Example: an empty schema
                                // with a set action opens the action; both empty opens nothing.
                                if (CommUrlApi.canOpenUrl(activity!!, listData[position].schema)) {
                                    CommUrlApi.openUrl(activity!!, listData[position].schema)
                                    return@build_alert2
                                }
                            }
                            if ((listData[position].action!="")) {
                                CommUrlApi.openUrl(activity!!, listData[position].action)
                            }
                        }
                    )

                }
            }

        //复制邀请链接
        val copy = TextView(activity!!)
        // The copy button has no text of its own. The copy_ label and the copy_2 icon give it its
        // caption and image.
        copy.setSingleLine()
        copy.ellipsize = TextUtils.TruncateAt.MIDDLE
        copy.setTextColor(Color.parseColor("#FFFFFF"))
        copy.textSize = (screenWidth * 0.05).toFloat()
        copy.gravity = Gravity.CENTER
        val copy_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Every bottom button and label shares a bottom margin of 5% of the screen height (40 dp
        // on an 800 dp screen) and a height of 0.12 × screenWidth × r.
        copy_lp.bottomMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        // The copy button spans 10% to 50% of the width, and the system share button spans 60% to
        // 90%.
        copy_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.1).toFloat(), resources.displayMetrics
        ).toInt()
        copy_lp.gravity = Gravity.BOTTOM
        copy_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.4).toFloat(),
            resources.displayMetrics
        ).toInt()
        copy_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.12 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        val gd2 = GradientDrawable()
        gd2.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.02 * r).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat()
        gd2.setColor(Color.parseColor("#FCE24C"))
        copy.background = gd2
        copy.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // link holds api_share, not the invite code shown in myCode. The dialog message
                // below uses myCode instead.
                var link = CommUrlApi.getLocalKV(activity!!, "api_share")
                var sharetext = CommUrlApi.getLocalKV(activity!!, "api_share_text")
                // The clipboard text is the share text, one space, then the link. It is the same
                // string that the system share button sends.
                val cm = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val mClipData = ClipData.newPlainText("Label", sharetext+" "+link)

                cm.setPrimaryClip(mClipData)

                // The confirmation formats R.string.CopyLinkTips with the code shown in myCode,
                // and its handler does nothing.
                var msg = String.format(getString(R.string.CopyLinkTips), myCode.text)
                CommUrlApi.build_alert(activity!!, getString(R.string.Tips),
                    msg, getString(R.string.Confirm)
                ) { }
            }
        })
        main_layout.addView(copy, copy_lp)

        val copy_ = TextView(activity!!)
        copy_.text = getString(R.string.CopyShare)
        copy_.setSingleLine()
        copy_.ellipsize = TextUtils.TruncateAt.MIDDLE
        copy_.setTextColor(Color.parseColor("#020048"))
        copy_.textSize = (screenWidth * 0.04).toFloat()
        copy_.gravity = Gravity.CENTER_VERTICAL
        val copy__lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        copy__lp.bottomMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        copy__lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.2).toFloat(), resources.displayMetrics
        ).toInt()
        copy__lp.gravity = Gravity.BOTTOM
        copy__lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.3).toFloat(), resources
                .displayMetrics
        ).toInt()
        copy__lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.12 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(copy_, copy__lp)

        val copy_2 = TextView(activity!!)
        copy_2.setBackgroundResource(R.drawable.share_copy)
        val copy_2_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The icon's bottom sits 0.03 × screenWidth × r above the button's bottom. With an icon
        // side of 0.06 and a button height of 0.12, the icon's center at 0.03 + 0.03 = 0.06
        // matches the button's center.
        copy_2_lp.bottomMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.05 + screenWidth * 0.03 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        // At a 13% left margin, the icon sits inside the copy button, left of the label that
        // starts at 20%.
        copy_2_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.13).toFloat(), resources.displayMetrics
        ).toInt()
        copy_2_lp.gravity = Gravity.BOTTOM
        copy_2_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.06 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        copy_2_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.06 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(copy_2, copy_2_lp)

        //系统分享
        val share = TextView(activity!!)
        share.setSingleLine()
        share.ellipsize = TextUtils.TruncateAt.MIDDLE
        share.setTextColor(Color.parseColor("#FFFFFF"))
        share.textSize = (screenWidth * 0.05).toFloat()
        share.gravity = Gravity.CENTER
        val share_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        share_lp.bottomMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        share_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.6).toFloat(), resources
                .displayMetrics
        ).toInt()
        share_lp.gravity = Gravity.BOTTOM
        share_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.3).toFloat(), resources
                .displayMetrics
        ).toInt()
        share_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.12 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        val gd3 = GradientDrawable()
        gd3.cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.02 * r).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat()
        gd3.setColor(Color.parseColor("#FCE24C"))
        share.background = gd3
        // Sends the same text as the copy button through ACTION_SEND as text/plain. createChooser
        // shows the app picker on every tap instead of reusing a default app.
        share.setOnClickListener {
            var link = CommUrlApi.getLocalKV(activity!!, "api_share")
            var sharetext = CommUrlApi.getLocalKV(activity!!, "api_share_text")
        val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, sharetext+" "+link);
           startActivity( Intent.createChooser(shareIntent,getString(R.string.share_to)));
        }
        main_layout.addView(share, share_lp)

        val share_ = TextView(activity!!)
        share_.text = getString(R.string.SystemShare)
        share_.setSingleLine()
        share_.ellipsize = TextUtils.TruncateAt.MIDDLE
        share_.setTextColor(Color.parseColor("#020048"))
        share_.textSize = (screenWidth * 0.04).toFloat()
        share_.gravity = Gravity.CENTER_VERTICAL
        val share__lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        share__lp.bottomMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt()
        share__lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.7).toFloat(), resources.displayMetrics
        ).toInt()
        share__lp.gravity = Gravity.BOTTOM
        share__lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.22).toFloat(), resources
                .displayMetrics
        ).toInt()
        share__lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.12 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(share_, share__lp)

        val share_2 = TextView(activity!!)
        share_2.setBackgroundResource(R.drawable.share_system)
        val share_2_lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        share_2_lp.bottomMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenHeight * 0.05 + screenWidth * 0.03 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        // At 63%, the icon sits inside the share button (60% to 90%), left of the label at 70%.
        share_2_lp.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (screenWidth * 0.63).toFloat(), resources.displayMetrics
        ).toInt()
        share_2_lp.gravity = Gravity.BOTTOM
        share_2_lp.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.06 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        share_2_lp.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screenWidth * 0.06 * r).toFloat(),
            resources.displayMetrics
        ).toInt()
        main_layout.addView(share_2, share_2_lp)
    }


    /**
     * Refreshes every data-driven view from stored values: the code, share_info as HTML, and the
     * grid's items from share_items. It then adjusts the grid's height. It returns at once when
     * the fragment has no activity, for example when InfoTask finishes after the fragment was
     * detached.
     */
    fun updateUI() {
        if(activity == null) return
        myCode.text =  CommUrlApi.getLocalKV(activity!!, "code")
        var nshare_url =  CommUrlApi.getLocalKV(activity!!, "api_share")
        // Only a changed value is written. The field ends up equal to the stored api_share either
        // way.
        if(nshare_url!=share_url){
            share_url = nshare_url
        }
        var share_my = CommUrlApi.getLocalKV(activity!!, "share_info")
        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists from API 24 (N). Older
        // versions use the one-argument form.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            myShare.text = Html.fromHtml(share_my,Html.FROM_HTML_MODE_COMPACT)
        }else{
            myShare.text = Html.fromHtml(share_my)
        }
        // the grid shows share_items as stored now, the list that a tap reads
        try {
            // An empty stored string becomes "[]", giving an empty grid instead of a
            // JSONException.
            val items = JSONArray(CommUrlApi.getLocalKV(activity!!, "share_items").ifEmpty { "[]" })
            // Clearing first stops items from piling up across calls, since both onCreateView and
            // InfoTask call updateUI.
            shareAdapter.clear()
            for (i in 0 until items.length()) {
                val o = items.getJSONObject(i)
                shareAdapter.add(ShareItem().apply {
                    // optInt gives 0 and optString gives an empty string for a missing key, so
                    // every field is overwritten here. list_layout's parsing differs: it skips
                    // missing keys.
                    inapp = o.optInt("inapp"); name = o.optString("name"); text = o.optString("text"); icon = o.optString("icon")
                    url = o.optString("url"); action = o.optString("action"); schema = o.optString("schema")
                })
            }
        } catch (e: JSONException) {
            // getJSONObject throws JSONException for a non-object element. The items added before
            // it stay in the adapter, and the grid shows them.
            e.printStackTrace()
        }
        // Setting the adapter again and notifying it makes the grid redraw with the rebuilt items.
        shareGrid.adapter=shareAdapter
        Log.e("TAG","setAdapter..."+(shareGrid.adapter as GridAdapter).count.toString())
        shareAdapter.notifyDataSetChanged()


        // updateList runs after the items are set. It changes only the grid's height, not its
        // contents.
        updateList()
    }

    /**
     * Stretches the grid so that its bottom meets bottom_line's bottom, which is main_layout's
     * bottom edge, when a gap remains below the grid. The on-screen positions read here are only
     * logged.
     */
    fun updateList(){

        //底部
        val density = resources.displayMetrics.density
        val screenWidth = resources.displayMetrics.widthPixels / density
        val screenHeight = resources.displayMetrics.heightPixels / density
        val r = screenHeight / screenWidth / 1.8

        var location_bottom = intArrayOf(0,0)
        bottom_line.getLocationOnScreen(location_bottom);
        var location_list = intArrayOf(0,0)
        shareGrid.getLocationOnScreen(location_list);
        Log.e("TAG","list_layout: "+  location_bottom[1].toString()+" , "+ location_list[1].toString())
        Log.e("TAG","list_layout: "+  bottom_line.bottom.toString()+" , "+ shareGrid.bottom.toString())

        //获取底部导航栏高度
        val navid = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val status_bar_id = resources.getIdentifier("status_bar_height", "dimen", "android")
        resources.getDimensionPixelSize(navid)
        val status_bar_height = resources.getDimensionPixelSize(status_bar_id) / density
        // Both bottoms are relative to main_layout, their shared parent, and the pixel gap is
        // turned into dp. Before the first layout pass both read 0, so del_h is 0 and nothing
        // changes. Example: a marker bottom of 2352 px, a grid bottom of 2280 px and density 3
        // give 24 dp.
        val del_h = (bottom_line.bottom-shareGrid.bottom)/density
        // Only a positive gap grows the grid. If the grid already reaches or passes the marker,
        // its height is left alone.
        if(del_h>0){
            val shareGrid_lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            shareGrid_lp.topMargin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenHeight * 0.17 + screenWidth * 0.6 * r).toFloat(),
                resources.displayMetrics
            ).toInt()
            shareGrid_lp.gravity = Gravity.TOP
            shareGrid_lp.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                screenWidth,
                resources.displayMetrics
            ).toInt()
            // This is list_layout's height plus del_h. Since the top margin is the same, the new
            // bottom lands on the marker's bottom; in the example, 373.3 dp becomes 397.3 dp.
            shareGrid_lp.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (screenHeight * 0.83 - screenWidth * 0.6 * r - status_bar_height + del_h).toFloat(),
                resources.displayMetrics
            ).toInt()
            // Assigning layoutParams requests a new layout pass with the new size.
            shareGrid .layoutParams = shareGrid_lp
        }

    }

    /**
     * Inflates the container layout, builds every view into its kiki_fragment_main FrameLayout,
     * fills the views and starts the background fetch. attachToRoot is false, so the view is
     * returned and left for the fragment framework to add to container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootview = inflater.inflate(R.layout.layout_fragment, container, false)!!
        main_layout = rootview.findViewById<View>(R.id.kiki_fragment_main) as FrameLayout
        // The order matters. head_layout adds the touch-absorbing backdrop first, so it is lowest
        // in z-order. loading_layout adds the dim overlay last, so it covers everything. updateUI
        // runs only after myCode, myShare, shareGrid and bottom_line are assigned, because reading
        // an unset lateinit field throws.
        head_layout()
        layout_init()
        list_layout()
        loading_layout()
        updateUI()

        // Fetches info in the background behind the loading overlay. Its onPostExecute hides the
        // overlay and refreshes the views a second time.
        loading_node_bg.visibility = View.VISIBLE
        // The fragment itself is the task's parameter. The task keeps it to call hideLoading and
        // updateUI when the fetch ends.
        InfoTask().execute(this)

        CommUrlApi.getUpdateInterval(activity!!)

        return rootview
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Fetches info on a background thread, using the logged-in request or the anonymous one, then
     * updates the fragment on the main thread. The annotation silences lint's warning about an
     * AsyncTask keeping a Context in a field.
     */
    @SuppressLint("StaticFieldLeak")
    class InfoTask : AsyncTask<Fragment, Void, String>() {
        /**
         * _this and context are set in doInBackground only when the fragment still had an
         * activity. onPostExecute checks _this before using it.
         */
        lateinit var _this: ShareActivity
        lateinit var context: Context


        override fun doInBackground(vararg params: Fragment): String {
            // Returning here leaves both lateinit fields unset, so onPostExecute does nothing.
            if(params[0].activity ==null) return ""
            context = params[0].activity!!
            _this = params[0] as ShareActivity

            // A non-empty stored user_token selects the user info request; otherwise the general
            // info request runs. In either branch, a non-empty response goes to the matching
            // update call, and init_info is set to "2".
            var token = CommUrlApi.getLocalKV(context,"user_token")
            var res = ""
            if(token is String && token!=""){
                res = CommUrlApi.getUserInfo(context)
                if(res!="")
                {
                     CommUrlApi.updateUserInfo(context,res)
                     CommUrlApi.setLocalKV(context, "init_info", "2")

                }
            }else{
                res = CommUrlApi.getInfo(context)

                if(res!="")
                {
                     CommUrlApi.updateInfo(context,res)
                     CommUrlApi.setLocalKV(context, "init_info", "2")
                }
            } //未登录
            // The response text, or an empty string, becomes onPostExecute's result.
            return  res
        }

        /**
         * Runs on the main thread after doInBackground returns, so it may touch views.
         */
        override fun onPostExecute(result: String) {
            // the fragment is not set when the task ran without an activity
            if (!::_this.isInitialized) return
            _this.hideLoading()  // UI操作
            //刷新UI
            if(result!="") {
                // A non-empty result marks init_info as "2" from the main thread.
                CommUrlApi.setLocalKV(context, "init_info", "2")
            }

             // updateUI re-reads code, api_share, share_info and share_items, so values written
             // during the fetch reach the views. It returns early if the fragment has lost its
             // activity.
             _this.updateUI()
       }

        override fun onPreExecute() {

        }
    }
}
