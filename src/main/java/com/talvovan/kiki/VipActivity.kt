/*
 * Builds a VIP-package purchase screen as a Fragment whose whole UI is created in code inside
 * main_layout: a header with title, close button and description, a one-column list of packages,
 * and a loading overlay on top. onCreateView builds the views, shows the overlay and starts
 * ListTask. ListTask reads an endpoint from local storage, fetches and parses its JSON into
 * itemList off the main thread, then binds vipAdapter and hides the overlay. Tapping a package
 * runs doPay, which either asks the user to log in or opens a payment URL through CommUrlApi with
 * request code 10086. onActivityResult reacts to that code and to 10087, and the class also
 * receives Play Billing callbacks, storing purchases and logging SKU responses.
 */
package com.talvovan.kiki

import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class VipActivity() : Fragment(), PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {

    private var self:VipActivity = this

    private lateinit var main_layout :FrameLayout
    private lateinit var loading_node_bg : FrameLayout
    private lateinit var fragment_content : FrameLayout
    private lateinit var vipGridView : GridView
    /**
     * Set to 1 by showLoading and to 0 by hideLoading, so it follows whether loading_node_bg is
     * visible.
     */
    private var loading:Int = 0

    /**
     * The same list instance is handed to VipAdapter in getVipList, so items added or cleared
     * there show in the grid once notifyDataSetChanged runs; it is created in onCreateView before
     * ListTask starts.
     */
    private lateinit var itemList : ArrayList<VipItem>
    /**
     * Holds every Purchase delivered with an OK result to onPurchasesUpdated; it is created in
     * onCreateView.
     */
    private lateinit var _purchases : ArrayList<Purchase>

    /**
     * Index into itemList of the package to buy; getVipList sets it to the default item and
     * selectItem sets it to the tapped row.
     */
    private var selectIndex:Int = 0
    private var  orderno:String=""

    /**
     * Created inside getVipList on the background thread, so it is uninitialized until the first
     * ListTask has run doInBackground.
     */
    lateinit var vipAdapter: VipAdapter

    /**
     * Closes the screen by sliding main_layout down by its own height over 400 ms; the back stack
     * is popped only from onAnimationEnd, so removal waits on this animation finishing.
     */
    fun finish(){

        // The only animated value is Y, which goes from 0 to 1 times the view's own height, so the
        // layout moves straight down and off its position.
        val slideOut = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF, 1f
        )
        slideOut.duration = 400
        slideOut.setAnimationListener(object :Animation.AnimationListener{
            override fun onAnimationRepeat(ani: Animation) {

            }

            override fun onAnimationEnd(ani: Animation) {
                fragmentManager!!.popBackStack()
            }

            override fun onAnimationStart(ani: Animation) {
            }

        })
        // The animation is attached before the view is set to GONE, so the hide carries the slide
        // with it.
        main_layout.animation =slideOut
        main_layout.visibility = View.GONE

    }
    /**
     * Builds the header views on main_layout and caches fragment_content, so it must run after
     * main_layout is assigned and before doPay needs fragment_content. Each view is placed with
     * LEFT gravity plus dp margins that are fractions of the screen size.
     */
    fun head_layout(){

        // Screen size in dp is pixels divided by density, e.g. 1080 px at density 3.0 gives 360
        // dp. Every applyDimension call below multiplies a dp value by density again, so 360 dp
        // becomes 1080 px.
        val screnn_width = resources.displayMetrics.widthPixels/ resources.displayMetrics.density
        val screnn_height = resources.displayMetrics.heightPixels/ resources.displayMetrics.density
        var p_ratio = (screnn_height/screnn_width)
        // p_ratio2 scales the header heights with the aspect ratio. On a 360x720 dp screen,
        // p_ratio is 2.0 and p_ratio2 is about 1.11. At an aspect of 1.8 it is 1.0, and taller
        // screens make these elements taller.
        var p_ratio2 = p_ratio/1.8

        val backdrop = TextView(activity)
        backdrop.setBackgroundColor(Color.argb(0, 0, 0, 0))

        var bglist_layout  = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // _m and _m2 are reused as scratch dp values; the zero margins pin the backdrop to the
        // top-left corner.
        var _m = 0.0F
        var _m2 = 0.0F
        bglist_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _m , resources.displayMetrics
        ).toInt()
        bglist_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _m2 , resources.displayMetrics
        ).toInt()
        bglist_layout.gravity= Gravity.LEFT

        // The backdrop is given the full screen size in dp, which covers all of main_layout.
        _m = screnn_width
        _m2 =  screnn_height
        bglist_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _m , resources.displayMetrics
        ).toInt()
        bglist_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _m2 , resources.displayMetrics
        ).toInt()
        // full-screen backdrop that swallows taps
        backdrop.setOnClickListener { }
        // The backdrop is added first, so every later child of the FrameLayout is drawn above it.
        main_layout.addView(backdrop, bglist_layout)

        var bglist_layout2  = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        val panel = TextView(activity)
        panel.text = ""
        panel.setSingleLine()
        panel.ellipsize= TextUtils.TruncateAt.MIDDLE
        panel.setTextColor(Color.rgb(255, 255, 255))
        // Text size is in sp but derived from the dp width, e.g. 360 * 0.035 = 12.6 sp.
        panel.textSize = (screnn_width*0.035).toFloat()
        panel.gravity = Gravity.CENTER

        // The panel starts 15% of the screen height down, e.g. 108 dp on a 720 dp screen, and
        // every later header position is measured from that offset.
        _m2 = (screnn_height*0.15).toFloat()
        bglist_layout2.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _m2 , resources.displayMetrics
        ).toInt()
        bglist_layout2.gravity= Gravity.LEFT

        _m = screnn_width
        _m2 =  screnn_height
        bglist_layout2.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _m , resources.displayMetrics
        ).toInt()
        bglist_layout2.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _m2 , resources.displayMetrics
        ).toInt()


        val shape = GradientDrawable()
        var _radius_size =  (screnn_width*0.03).toFloat()

        var _radius_size2 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _radius_size , resources.displayMetrics
        ).toInt()+2
        var _radius_size3 = _radius_size2.toFloat()
        shape.cornerRadii =  floatArrayOf(0F, 0F, 0F,0F,_radius_size3,_radius_size3,_radius_size3,_radius_size3)

        shape.setColor(Color.parseColor("#FEFEFE"))
        // The panel's visible frame comes from the shadow_border drawable.
        panel.setBackgroundResource(R.drawable.shadow_border)

        main_layout.addView(panel, bglist_layout2)


        var close_button = ImageView(activity)

        close_button.setImageResource(R.drawable.close)
        // The close button runs finish, which slides the screen out and then pops the back stack.
        close_button.setOnClickListener {
            finish()
        }

        var close_layout  = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // On a 360x720 dp screen the close button sits 108 + 18 = 126 dp down and 306 dp from the
        // left. Its side of 1.11 * 36 = 40 dp ends it at 346 dp.
        close_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_height*0.15+screnn_width*0.05).toFloat() , resources.displayMetrics
        ).toInt()
        close_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.85).toFloat() , resources.displayMetrics
        ).toInt()
        close_layout.gravity= Gravity.LEFT

        val _close_size = (p_ratio2*(screnn_width*0.1)).toFloat()
        close_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _close_size , resources.displayMetrics
        ).toInt()
        close_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _close_size , resources.displayMetrics
        ).toInt()

        main_layout.addView(close_button,close_layout)

        var title_text = TextView(activity)
        title_text.text =getString(R.string.VipPackage)
        title_text.gravity = Gravity.CENTER
        title_text.textSize = (screnn_width*0.05).toFloat()
        title_text.setTextColor(Color.parseColor("#000444"))

        var title_layout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // The title gets the same height as the close button and a top margin close to the close
        // button's, so both share one row. On 360x720 dp it starts 108 + 18 * 1.11 = 128 dp down
        // and spans the full width.
        title_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_height*0.15+(screnn_width*0.05)*p_ratio2).toFloat() , resources.displayMetrics
        ).toInt()
        title_layout.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0.0F , resources.displayMetrics
        ).toInt()
        title_layout.gravity= Gravity.LEFT

        title_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screnn_width , resources.displayMetrics
        ).toInt()
        title_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _close_size , resources.displayMetrics
        ).toInt()
        main_layout.addView(title_text,title_layout)


        // The container lives in the host activity, not in this fragment's view. The !! throws if
        // the fragment is not attached when head_layout runs.
        fragment_content = activity!!.findViewById(R.id.fragment_content)

        var pay_desc = TextView(activity)
        pay_desc.setBackgroundResource(R.drawable.pay_head)

        var pay_desc_l = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The pay_head image starts below the title, e.g. 108 + 1.11 * 72 = 188 dp on 360x720. It
        // is inset 18 dp and is 324 dp wide and about 164 dp tall.
        pay_desc_l.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_height*0.15 + p_ratio2*(screnn_width*0.2)).toFloat(), resources.displayMetrics
        ).toInt()
        pay_desc_l.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.05).toFloat(), resources.displayMetrics
        ).toInt()
        pay_desc_l.gravity= Gravity.LEFT

        pay_desc_l.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.9).toFloat() , resources.displayMetrics
        ).toInt()
        pay_desc_l.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.41*p_ratio2).toFloat() , resources.displayMetrics
        ).toInt()
        main_layout.addView(pay_desc,pay_desc_l)

        var pay_logo = ImageView(activity)
        pay_logo.setBackgroundResource(R.drawable.vip_logo)

        var pay_logo_l = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        pay_logo_l.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.26*p_ratio2+screnn_height*0.15).toFloat(), resources.displayMetrics
        ).toInt()
        pay_logo_l.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.5 - (screnn_width*0.2*p_ratio2)).toFloat(), resources.displayMetrics
        ).toInt()
        pay_logo_l.gravity= Gravity.LEFT

        pay_logo_l.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.4*p_ratio2).toFloat() , resources.displayMetrics
        ).toInt()
        pay_logo_l.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.16*p_ratio2).toFloat() , resources.displayMetrics
        ).toInt()

        var pay_text1 = TextView(activity!!)
        pay_text1.text = getString(R.string.VipTip1)

        pay_text1.setTextColor(Color.parseColor("#020048"))
        pay_text1.gravity = Gravity.CENTER

        pay_text1.textSize = (screnn_width*0.04*p_ratio2).toFloat()

        var pay_text1_l = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        pay_text1_l.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.45*p_ratio2+screnn_height*0.15).toFloat(), resources.displayMetrics
        ).toInt()
        pay_text1_l.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.1).toFloat(), resources.displayMetrics
        ).toInt()
        pay_text1_l.gravity= Gravity.LEFT

        pay_text1_l.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.8).toFloat() , resources.displayMetrics
        ).toInt()
        pay_text1_l.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.05*p_ratio2).toFloat() , resources.displayMetrics
        ).toInt()


        var pay_text2 = TextView(activity)
        pay_text2.text = getString(R.string.VipTip2)
        pay_text2.setTextColor(Color.parseColor("#020048"))
        pay_text2.gravity = Gravity.CENTER

        pay_text2.textSize = (screnn_width*0.04*p_ratio2).toFloat()

        var pay_text2_l = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        pay_text2_l.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_height*0.15+screnn_width*0.52*p_ratio2).toFloat(), resources.displayMetrics
        ).toInt()
        pay_text2_l.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.1).toFloat(), resources.displayMetrics
        ).toInt()
        pay_text2_l.gravity= Gravity.LEFT

        pay_text2_l.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.8).toFloat() , resources.displayMetrics
        ).toInt()
        pay_text2_l.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.05*p_ratio2).toFloat() , resources.displayMetrics
        ).toInt()


        // get desc text
        val _desc_text = CommUrlApi.getLocalKV(activity!!,"api_vips_text")

        // The description comes from the locally stored "api_vips_text" value and is set as plain
        // text first; the HTML branch below replaces it.
        var pay_text3 = TextView(activity)
        pay_text3.text = _desc_text
        pay_text3.setTextColor(Color.parseColor("#020048"))

        // Sizes here follow screen height. On 720 dp the text is 12.96 sp and the extra line
        // spacing is 7.2, which setLineSpacing takes in pixels, not dp.
        pay_text3.textSize = (screnn_height*0.018).toFloat()
        pay_text3.setSingleLine(false)
        pay_text3.gravity = Gravity.LEFT
        pay_text3.setLineSpacing((screnn_height*0.01).toFloat(),1.0F)

        var pay_text3_l = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // On 360x720 dp the description starts 252 + 309.6 = 561.6 dp down, is 324 dp wide and is
        // 86.4 dp tall.
        pay_text3_l.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_height*0.35 +screnn_width*0.86).toFloat(), resources.displayMetrics
        ).toInt()
        pay_text3_l.leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.05).toFloat(), resources.displayMetrics
        ).toInt()
        pay_text3_l.gravity= Gravity.LEFT

        pay_text3_l.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width*0.9).toFloat() , resources.displayMetrics
        ).toInt()
        pay_text3_l.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_height*0.12).toFloat(), resources.displayMetrics
        ).toInt()

        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24, so older
        // devices use the single-argument form. Either way the HTML is parsed into styled text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pay_text3.setText(Html.fromHtml(_desc_text, Html.FROM_HTML_MODE_COMPACT ));
        } else {
            pay_text3.setText( Html.fromHtml(_desc_text));
        }
        main_layout.addView(pay_text3,pay_text3_l)


    }

    /**
     * Adds the one-column package grid below the header; the grid gets its adapter only later, in
     * ListTask.onPostExecute.
     */
    fun list_layout(){

        val screnn_width = resources.displayMetrics.widthPixels/ resources.displayMetrics.density
        val screnn_height = resources.displayMetrics.heightPixels/ resources.displayMetrics.density
        var p_ratio = (screnn_height/screnn_width)
        var p_ratio2 = p_ratio/1.8

        vipGridView =  GridView(activity)

        vipGridView.setBackgroundColor(Color.parseColor("#00000000"))

        vipGridView.numColumns = 1
        // With one column stretched to the full width, each row spans the screen.
        vipGridView.setColumnWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, screnn_width,resources.displayMetrics).toInt())
        vipGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH)
        // These spacings are raw pixels, not dp, so they look smaller on denser screens.
        vipGridView.setHorizontalSpacing(5)
        vipGridView.setVerticalSpacing(5)
        var p_layout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Top plus height always equals the screen height, so the grid reaches the bottom edge. On
        // 360x720 dp, top = 108 + 260 = 368 and height = 612 - 260 = 352, which sum to 720.
        var _grid_top = (screnn_height*0.15 + screnn_width*0.65*p_ratio2).toFloat()
        var _grid_height = (screnn_height*0.85 - screnn_width*0.65*p_ratio2).toFloat()

        p_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _grid_top , resources.displayMetrics
        ).toInt()

        p_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            screnn_width , resources.displayMetrics
        ).toInt()
        p_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _grid_height , resources.displayMetrics
        ).toInt()
        main_layout.addView( vipGridView,p_layout)

        // The row position is used directly as an index into itemList, which relies on the adapter
        // showing itemList in order.
        vipGridView.setOnItemClickListener { _, _, position, _ ->
            selectItem(position)
        }

    }

    /**
     * Builds the busy overlay: a hidden, translucent full-screen layer that holds a centered
     * rounded box with a spinning image. showLoading and hideLoading toggle it. It is built last
     * in onCreateView, so it is drawn above the header and the grid.
     */
    fun loading_layout() {

        val screnn_width =
            resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val screnn_height =
            resources.displayMetrics.heightPixels / resources.displayMetrics.density
        loading_node_bg = FrameLayout(activity)
        // An alpha of 160 out of 255 dims the screen behind the overlay without hiding it.
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg.visibility = View.GONE
        // Being clickable lets the overlay consume taps, so grid rows cannot be pressed while it
        // is shown.
        loading_node_bg.isClickable = true

        var p_layout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        p_layout.gravity = Gravity.CENTER
        main_layout.addView(loading_node_bg, p_layout)

        var lay = FrameLayout(activity)
        lay.setBackgroundColor(Color.argb(160, 0, 0, 0))
        lay.isClickable = true
        lay.visibility =View.VISIBLE

        var p_layout2 = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        p_layout2.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0.0F, resources.displayMetrics
        ).toInt()

        // The box is a square 24% of the screen width, e.g. 86.4 dp on a 360 dp screen.
        var _size = screnn_width * 0.24
        p_layout2.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _size.toFloat(), resources.displayMetrics
        ).toInt()
        p_layout2.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _size.toFloat(), resources.displayMetrics
        ).toInt()
        p_layout2.gravity = Gravity.CENTER


        var shape = GradientDrawable()
        var _radius_size = screnn_width * 0.02
        var _radius_size2 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _radius_size.toFloat(), resources.displayMetrics
        ).toInt()
        // The corner radius is 2% of the width, e.g. 7.2 dp, which is 21.6 px at density 3.0 and
        // truncates to 21 px.
        shape.cornerRadius = _radius_size2.toFloat()

        shape.setColor(Color.parseColor("#000000"))
        // The rounded shape replaces the plain color set on lay above.
        lay.setBackground(shape)

        var _loading_bgimage = ImageView(activity)
        _loading_bgimage.setBackgroundResource(R.drawable.loading)


        var img_layout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        img_layout.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0.0F, resources.displayMetrics
        ).toInt()

        img_layout.gravity = Gravity.CENTER

        var _img_size = (screnn_width * 0.1).toFloat()
        img_layout.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _img_size, resources.displayMetrics
        ).toInt()
        img_layout.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _img_size, resources.displayMetrics
        ).toInt()


        // The linear interpolator keeps the rotation speed constant. The animation starts here,
        // while the overlay is still hidden, so it is already spinning whenever the overlay
        // appears.
        var  anim4 = AnimationUtils.loadAnimation(getActivity(), R.drawable.rotate_ani_slow)
        anim4.setInterpolator(LinearInterpolator())
        _loading_bgimage.startAnimation(anim4)
        lay.addView(_loading_bgimage, img_layout)

        var text_view = TextView(activity!!)
        text_view.text = ""
        text_view.setTextColor(Color.rgb(255, 255, 255))
        text_view.textSize = (screnn_height * 0.015).toFloat()
        text_view.gravity = Gravity.CENTER

        var layout_p = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layout_p.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width * 0.095).toFloat(), resources.displayMetrics
        ).toInt()
        layout_p.gravity = Gravity.CENTER

        layout_p.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (screnn_width * 0.25).toFloat(), resources.displayMetrics
        ).toInt()
        layout_p.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            _img_size, resources.displayMetrics
        ).toInt()

        // The box is added to the overlay with centered gravity, so it sits in the middle of the
        // screen.
        loading_node_bg!!.addView(lay, p_layout2)
    }


    /**
     * Loads the package list. doInBackground runs getVipList off the main thread, and
     * onPostExecute binds the adapter and hides the overlay on the main thread. It is executed
     * with the VipActivity itself as its single parameter.
     */
    class ListTask : AsyncTask<Fragment, Void, String>() {
        lateinit var _this: VipActivity
        lateinit var context: FragmentActivity

        /**
         * Holds the most recently parsed response so the fields below can be read from it.
         */
        lateinit var jsonObj: JSONObject

        protected override fun onPreExecute() {
        }

       /**
        * Builds vipAdapter over itemList before any check, so even an early return leaves an
        * adapter for onPostExecute to bind. It reads the endpoint stored under "api_vips" and
        * returns an empty string when none is stored. Otherwise it returns the raw response and
        * fills itemList from its "result" array.
        */
       fun getVipList(context: Context):String{
           _this.vipAdapter = VipAdapter(_this.activity!!,R.layout.grid_item,_this.itemList)
           var _api = CommUrlApi.getLocalKV(
               context,
               "api_vips"
           )
           Log.e("TAG","_api:"+_api)
           if (_api == "") {
               return ""
           } else {
               // The list is cleared before fetching, so a reload through request code 10087
               // replaces the items instead of appending duplicates.
               _this.itemList.clear()
               var action =
                   CommUrlApi.getAction(context, _api)
               // An empty response skips parsing and is returned as is, leaving the list empty.
               if (action.length > 0) {
                   try {
                       jsonObj = JSONObject(action)
                   } catch (e1: JSONException) {
                       e1.printStackTrace()
                       return ""
                   }
                   if (jsonObj.has("result")) {
                       // A "result" that prints as empty returns early, so setDefaultIndex is not
                       // called.
                       if (jsonObj.get("result").toString() == "")
                           return action
                       // "result" must be a JSON array; any other type makes this cast throw.
                       val _vips = (jsonObj.get("result") as JSONArray)

                       // The do/while visits indices 0 to index_max and breaks after the last one.
                       // With 3 entries, index_max is 2 and the body runs for 0, 1 and 2. An empty
                       // array has index_max -1 and skips the loop.
                       var index_max = _vips.length() - 1
                       var i = 0
                       if (index_max >= 0) {
                           do {
                               var one_item = VipItem()
                               var _vipItem =
                                   _vips[i] as JSONObject
                               one_item.typeindex = 0
                               // Top-level keys are optional. Numeric ones go through
                               // toString().toInt(), so 5 and "5" parse but 5.5 throws
                               // NumberFormatException.
                               if (_vipItem.has("id"))
                                   one_item.id = _vipItem.get("id").toString().toInt()
                               if (_vipItem.has("apiurl"))
                                   one_item.apiurl = _vipItem.get("apiurl").toString()
                               if (_vipItem.has("enable"))
                                   one_item.enable = _vipItem.get("enable").toString().toInt()
                               if (_vipItem.has("enable_desc"))
                                   one_item.enable_desc = _vipItem.get("enable_desc").toString()
                               if (_vipItem.has("level"))
                                   one_item.level = _vipItem.get("level").toString().toInt()

                               // Unlike the other keys, "ps" is read without a has check.
                               // JSONObject.get throws JSONException when it is missing, and the
                               // cast needs a JSON object.
                               var _vip_ps = (_vipItem.get("ps") as JSONObject)
                               if (_vip_ps.has("title")) {
                                   one_item.name = _vip_ps.get("title").toString()
                               }
                               if (_vip_ps.has("isprom")) {
                                   one_item.isprom = _vip_ps.get("isprom").toString().toInt()
                               }
                               if (_vip_ps.has("issale")) {
                                   one_item.insale = _vip_ps.get("issale").toString().toInt()
                               }
                               if (_vip_ps.has("sale_left")) {
                                   // sale_left and sale_time are stored times 100, e.g. 3 becomes
                                   // 300.
                                   one_item.insale_left =
                                       _vip_ps.get("sale_left").toString().toInt() * 100
                               }
                               if (_vip_ps.has("sale_time")) {
                                   one_item.sale_time =
                                       _vip_ps.get("sale_time").toString().toInt() * 100
                               }
                               if (_vip_ps.has("price")) {
                                   one_item.sale_price = _vip_ps.get("price").toString().toInt()
                               }
                               if (_vip_ps.has("product")) {
                                   one_item.sku = _vip_ps.get("product").toString()
                               }
                               if (_vip_ps.has("symbol")) {
                                   one_item.symbol = _vip_ps.get("symbol").toString()
                               }
                               if (_vip_ps.has("o_price")) {
                                   one_item.old_price =
                                       _vip_ps.get("o_price").toString().toInt()
                               }
                               if (_vip_ps.has("mid_desc")) {
                                   one_item.mid_desc = _vip_ps.get("mid_desc").toString()
                               }
                               if (_vip_ps.has("right_desc")) {
                                   one_item.right_desc = _vip_ps.get("right_desc").toString()
                               }

                               // If several items have issale 1, the last one wins. If none has
                               // it, selectIndex keeps its earlier value, which is 0 on the first
                               // load.
                               if (one_item.insale == 1) {
                                   _this.selectIndex = i
                               }
                               _this.itemList.add(one_item)

                               if (i == index_max)
                                   break
                               i++
                           } while (true)
                       }
                       // The chosen default is passed to the adapter only after every item has
                       // been added.
                       _this.vipAdapter.setDefaultIndex(_this.selectIndex)
                   }
               }
               return action
           }
       }

        /**
         * Returns an empty string without loading when the fragment has no activity; otherwise it
         * stores the host and the fragment for getVipList and onPostExecute.
         */
        override fun doInBackground(vararg params: Fragment): String {
            if (params[0].activity === null) return ""
            context = params[0].activity!!
            _this = params[0] as VipActivity

            return getVipList(context)
        }

        /**
         * The activity check skips binding when the fragment has been detached by the time the
         * load finishes.
         */
        override fun onPostExecute(result: String) {
            if (_this.activity === null) return
            Log.e("TAG","VipTask onPostExecute "+_this.selectIndex)
            _this.vipGridView.adapter = _this.vipAdapter
            _this.vipAdapter.notifyDataSetChanged()
            _this.hideLoading()
        }
    }

    /**
     * resultCode is not examined. Only requestCode picks the branch: 10086 is the code doPay
     * passes when opening a payment URL, and 10087 reloads the list.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        Log.e("TAG", "onActivityResult...." + resultCode)
        if (requestCode === 10086) {
            // After returning from the payment page, a two-button prompt is shown; the first
            // button does nothing.
            CommUrlApi.build_alert2(activity!!, getString(R.string.Tips),
                getString(R.string.PayBackTips),
                getString(R.string.PayCancel),
                getString(R.string.PayDone),
                {
                },
                {
                    // The second button starts CommUrlApi.InfoTask with the activity and then
                    // slides this screen out.
                    CommUrlApi.InfoTask().execute(activity!!)
                    finish()
                }
            )

        }else if (requestCode === 10087) {
            // The overlay is shown before the reload and hidden in ListTask.onPostExecute.
            showLoading()
            val listTask:ListTask = (ListTask())
            listTask.execute(this)
        }
    }




    /**
     * Requires loading_layout to have run, since loading_node_bg is lateinit.
     */
    fun showLoading() {
        loading = 1
        loading_node_bg.visibility = View.VISIBLE
        Log.e("TAG", "VipTask showLoading")
    }

    fun hideLoading() {
        loading = 0
        loading_node_bg.visibility = View.GONE
        Log.e("TAG", "VipTask hideLoading")
    }

    /**
     * Storing the tapped index and calling doPay right away means one tap starts the payment flow.
     */
    fun selectItem(index:Int){
        selectIndex = index
        doPay()
    }

    fun doPay(){
       Log.e("TAG","doPay1....")
        // get throws IndexOutOfBoundsException if selectIndex is outside itemList.
        var selectvip = itemList!!.get(selectIndex)
        // sku is never reassigned, so every build_url call below receives an empty string for it.
        var sku = ""
        // The login check comes first, so a logged-out user never reaches the package's URL.
        if (CommUrlApi.isLogin(activity!!) == false) {
            CommUrlApi.build_alert2(activity!!, getString(R.string.Tips),getString(R.string.NeedLogin),
                getString(R.string.Cancel),
                getString(R.string.Login),
                {

                },
                {
                    // This is the reverse of finish's slide: it moves from one own-height below up
                    // to its place over 400 ms.
                    val slideIn = TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF,  0f,
                        Animation.RELATIVE_TO_SELF, 1f,Animation.RELATIVE_TO_SELF, 0f
                    )
                    slideIn.duration = 400

                    val fm: FragmentManager? = activity!!.getSupportFragmentManager()
                    val ft = fm!!.beginTransaction()


                    // LoginActivity is added into the host's fragment_content under the tag
                    // "Login" and put on the back stack, so Back removes it.
                    ft.add(
                        R.id.fragment_content,
                        LoginActivity(),
                        "Login"
                    )
                    ft.addToBackStack(null)
                    ft.commit()

                    // fragment_content was cached by head_layout; it is made visible and given the
                    // slide-in.
                    fragment_content!!.setVisibility(View.VISIBLE)
                    fragment_content!!.animation =slideIn

                }
            )
        } else {
            // A non-empty enable_desc is shown as a notice first. Confirming it opens the URL only
            // when enable is 1, and any other value just closes the notice.
            if (selectvip.enable_desc != "") {
                CommUrlApi.build_alert(activity!!, getString(R.string.Tips),
                    selectvip.enable_desc,
                    getString(R.string.Confirm))
                {
                    if (selectvip.enable == 1) {
                        var url = selectvip.apiurl
                        url = CommUrlApi.build_url(activity!!, url, sku!!)

                        CommUrlApi.openCustomUrlnew(

                            this@VipActivity,
                            url,
                            10086
                        )
                    }

                }
            } else {
                // Without a notice, the URL is opened directly whatever enable holds, using
                // request code 10086 so onActivityResult shows the follow-up prompt.
                Log.e("TAG", CommUrlApi.build_url(activity!!, selectvip.apiurl, sku!!))

                CommUrlApi.openCustomUrlnew(
                    this@VipActivity,
                    CommUrlApi.build_url(activity!!, selectvip.apiurl, sku!!),
                    10086
                )
            }
        }


    }

    /**
     * The order of these steps matters. main_layout must be set before the builders run.
     * loading_layout runs last so its overlay is the topmost child. itemList must exist before
     * ListTask starts, because getVipList clears and fills it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        var view = inflater.inflate(R.layout.layout_fragment, container, false)
        main_layout = view.findViewById(R.id.kiki_fragment_main)

        head_layout()
        list_layout()
        loading_layout()
        itemList = ArrayList(0)

        _purchases = ArrayList()


        try {


            // Only exceptions from starting the task reach this catch; errors inside
            // doInBackground happen on another thread.
            showLoading()
            ListTask().execute(this)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return view
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }



    /**
     * Only an OK result with a non-null list adds purchases, and they are appended to _purchases
     * in the order received. Every other response code or a null list is ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode

        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase: Purchase in purchases){
                _purchases!!.add(purchase)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
    }


    override fun onBillingSetupFinished(billingResult: BillingResult) {
    }

    /**
     * Each listed response code logs its code and debug message, and ITEM_UNAVAILABLE also logs
     * the returned list. Codes not listed here, such as USER_CANCELED, match no branch and log
     * nothing.
     */
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage

        when (responseCode) {
            BillingClient.BillingResponseCode.OK
                ->  Log.i("Billing", "onSkuDetailsResponse: $responseCode $debugMessage")
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                ->  Log.i("Billing", "onSkuDetailsResponse: $responseCode $debugMessage")
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                ->  Log.i("Billing", "onSkuDetailsResponse: $responseCode $debugMessage")
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                ->  Log.i("Billing", "onSkuDetailsResponse: $responseCode $debugMessage")
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
                -> {
                Log.i("Billing", "onSkuDetailsResponse: $responseCode $debugMessage")
                Log.i("Billing", "list:$skuDetailsList")
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR
                ->  Log.i("Billing", "onSkuDetailsResponse: $responseCode $debugMessage")
            BillingClient.BillingResponseCode.ERROR
                ->  Log.i("Billing", "onSkuDetailsResponse: $responseCode $debugMessage")

        }
    }
}
