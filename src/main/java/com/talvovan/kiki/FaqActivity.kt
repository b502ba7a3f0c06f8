/*
 * Builds an FAQ screen entirely in code inside a fragment: a header with a back arrow and title, a
 * list of questions and a dimmed loading overlay, all added to the inflated main_layout in
 * onCreateView. FaqListTask fetches a JSON list off the main thread. On the main thread it refills
 * the shared listAdapter with one collapsed row per question, then updateUI attaches the adapter,
 * hides the overlay and stretches the list down to a bottom marker. Tapping a collapsed row
 * inserts an answer row after it, and tapping it again removes that row. Sizes are fractions of
 * the screen in dp, converted back to pixels.
 */
package com.talvovan.kiki

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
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
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The builders must run in the order onCreateView uses. main_layout is set first, then head_layout
 * (which also creates listAdapter), list_layout and loading_layout; the lateinit fields below
 * throw if read before their builder has run.
 */
class FaqActivity : Fragment() {
    private lateinit var main_layout: FrameLayout
    private lateinit var head_bg: FrameLayout
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var faqList: ListView
    private lateinit var bottom_line: TextView
    private lateinit var fragment_content: FrameLayout

    /**
     * Created empty in head_layout and filled by FaqListTask. It is attached to faqList only in
     * updateUI, so the list shows nothing until the first fetch finishes.
     */
    lateinit var listAdapter: FaqAdapter

    fun finish() {
        // Slides the layout from its own position down by its full height.
        val hideAction: Animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f
        )
        hideAction.duration = 400
        hideAction.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // The back stack is popped only after the 400 ms slide ends, so the fragment stays
                // on screen while it plays.
                fragmentManager!!.popBackStack()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        // The animation is attached before the view is hidden so that the disappearing layout
        // still plays it.
        main_layout.animation = hideAction
        main_layout.visibility = View.GONE
    }

    fun head_layout() {
        // Screen size in dp. A 1080 × 1920 px screen at density 3 gives 360 × 640, and each
        // applyDimension below turns a fraction back into pixels; for example, 10% of the height
        // is 64 dp, or 192 px.
        val viewWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val viewHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density

        //
        // ++ H E A D ++
        //
        head_bg = FrameLayout(activity)
        head_bg.setBackgroundColor(Color.parseColor("#FFFFFF"))
        val head_layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        head_layoutParams.gravity = Gravity.LEFT
        head_layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, viewWidth, resources.displayMetrics).toInt()
        // The header spans the full width and 10% of the screen height, which is the same 10% the
        // list uses as its top margin.
        head_layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewHeight * 0.1).toFloat(), resources.displayMetrics).toInt()
        main_layout.addView(head_bg, head_layoutParams)

        //
        // ++ HEAD BACK ++
        //
        val back_view = ImageView(activity)
        back_view.setImageResource(R.drawable.back)
        back_view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        val headback_layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        headback_layoutParams.gravity = Gravity.LEFT
        headback_layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewHeight * 0.03).toFloat(), resources.displayMetrics).toInt()
        headback_layoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewWidth * 0.05).toFloat(), resources.displayMetrics).toInt()
        // The back icon is a square whose sides are 4% of the screen height, e.g. 25.6 dp on a 640
        // dp screen.
        headback_layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewHeight * 0.04).toFloat(), resources.displayMetrics).toInt()
        headback_layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewHeight * 0.04).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(back_view, headback_layoutParams)

        //
        // ++ HEAD Title ++
        //
        val title_view = TextView(activity)
        title_view.text = getString(R.string.faq)
        title_view.setTextColor(Color.parseColor("#000444"))
        title_view.gravity = Gravity.CENTER
        // Text size in sp scales with width: 18 sp on a 360 dp wide screen.
        title_view.setTextSize((viewWidth * 0.05).toFloat())
        title_view.typeface = Typeface.defaultFromStyle(Typeface.BOLD)

        val title_layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        title_layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewHeight * 0.01).toFloat(), resources.displayMetrics).toInt()
        // A 35% left margin plus a 30% width leaves 35% on the right, so the title box sits
        // centred horizontally.
        title_layoutParams.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewWidth * 0.35).toFloat(), resources.displayMetrics).toInt()
        title_layoutParams.gravity = Gravity.LEFT
        title_layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewWidth * 0.3).toFloat(), resources.displayMetrics).toInt()
        title_layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewHeight * 0.08).toFloat(), resources.displayMetrics).toInt()
        head_bg.addView(title_view, title_layoutParams)


        // 初始化列表，默认空
        listAdapter = FaqAdapter(activity!!)
        // The adapter starts with an empty list so that onPostExecute can always clear and refill
        // it. It must exist before any FaqListTask finishes.
        val dataList = ArrayList<FaqItem>(0)
        listAdapter.setList(dataList)

        // 标签内容容器，没用到
        fragment_content = activity!!.findViewById(R.id.fragment_content)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only this request code triggers a reload, and resultCode and data are ignored. The
        // overlay is shown first and is hidden by updateUI when the new task finishes.
        if (requestCode == 10087) {

            // update faq list
            showLoading()
            FaqListTask().execute(this)
        }
    }

    fun list_layout() {
        val viewWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val viewHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        //
        // ++ Bottom Line ++
        bottom_line = TextView(activity)
        // bottom_line is a zero-height marker pinned to the bottom of main_layout. updateList
        // compares its bottom edge with the list's to find unused space.
        val bottom_line_layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        bottom_line_layoutParams.gravity = Gravity.BOTTOM
        bottom_line_layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, viewWidth, resources.displayMetrics).toInt()
        bottom_line_layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        main_layout.addView(bottom_line, bottom_line_layoutParams)

        //
        // ++ FAQ List ++
        //
        faqList = ListView(activity)
        faqList.setFooterDividersEnabled(false)
        faqList.selector = activity!!.getDrawable(R.drawable.transparent)
        faqList.dividerHeight = 0
        faqList.setBackgroundColor(Color.parseColor("#FFFFFF"))
        faqList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                //判断是哪个ITEM点击
                val nitem = faqList.getItemAtPosition(position) as FaqItem
                // Only rows with region 1 respond to taps. State 0 means collapsed; state 1 means
                // the row's answer row sits directly after it at position + 1.
                if (nitem.region == 1) {   //VALUE
                    if (nitem.state == 0) { //SHRINK->EXPAND
                        val adapter = faqList.adapter as FaqAdapter
                        nitem.state = 1 // set it as expand

                        // 创建展开条目并插入adapter
                        val ntitem = FaqItem()
                        // The answer row copies the question's q and a; its region and state keep
                        // FaqItem's defaults.
                        ntitem.q = nitem.q
                        ntitem.a = nitem.a
                        adapter.addData(position + 1, ntitem)
                        adapter.notifyDataSetChanged()
                    } else {   //EXPAND->SHRINK
                        val adapter = faqList.adapter as FaqAdapter
                        nitem.state = 0 // set it as shrink
                        // Collapsing removes the row at position + 1, which relies on the expanded
                        // row's answer row still directly following it.
                        adapter.delData(position + 1)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }


        // FAQLIST LAYOUT
        val height_navbar_res_id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val height_statusbar_res_id = resources.getIdentifier("status_bar_height", "dimen", "android")
        val height_navbar = resources.getDimensionPixelSize(height_navbar_res_id)
        val navbar_density = resources.displayMetrics.density
        // Status bar height converted to dp, e.g. 72 px at density 3 gives 24 dp.
        val height_statusbar: Float = resources.getDimensionPixelSize(height_statusbar_res_id) / resources.displayMetrics.density
        val list_layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        list_layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewHeight * 0.1).toFloat(), resources.displayMetrics).toInt()
        list_layoutParams.gravity = Gravity.TOP
        list_layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, viewWidth, resources.displayMetrics).toInt()
        // The list starts below the header and fills the remaining 90% of the height minus the
        // status bar: 640 × 0.9 − 24 = 552 dp on the example screen.
        list_layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewHeight * 0.9 - height_statusbar).toFloat(), resources.displayMetrics).toInt()
        main_layout.addView(faqList, list_layoutParams)
    }

    fun loading_layout() {
        val viewWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val viewHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        //＋＋ 全局
        loading_node_bg = FrameLayout(activity!!)
        // Alpha 0xa0 is 160 of 255, a black dim of about 63%. The overlay stays GONE until
        // showLoading, and being clickable it keeps taps from reaching the list underneath.
        loading_node_bg.setBackgroundColor(Color.argb(0xa0, 0, 0, 0))
        loading_node_bg.visibility = View.GONE
        loading_node_bg.isClickable = true
        val rel_layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        rel_layoutParams.gravity = Gravity.CENTER
        main_layout.addView(loading_node_bg, rel_layoutParams)

        //＋＋ 窗口透明
        val loading_box = FrameLayout(activity)
        loading_box.setBackgroundColor(Color.argb(0xa0, 0, 0, 0))
        loading_box.isClickable = true
        loading_box.visibility = View.VISIBLE

        val loading_box_layoutparams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        loading_box_layoutparams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        // The centred box is a square 24% of the screen width on each side, 86.4 dp on a 360 dp
        // screen.
        loading_box_layoutparams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewWidth * 0.24).toFloat(), resources.displayMetrics).toInt()
        loading_box_layoutparams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewWidth * 0.24).toFloat(), resources.displayMetrics).toInt()
        loading_box_layoutparams.gravity = Gravity.CENTER
        val gd = GradientDrawable()
        gd.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewWidth * 0.02).toFloat(), resources.displayMetrics).toInt().toFloat()
        gd.setColor(Color.parseColor("#000000"))
        // The drawable replaces the colour background set above, giving a solid black box with
        // corners of 2% of the width (7.2 dp at 360 dp).
        loading_box.background = gd
        loading_node_bg.addView(loading_box, loading_box_layoutparams)

        //
        // ++ Loading ++
        //
        val loading_img = ImageView(activity)
        loading_img.setBackgroundResource(R.drawable.loading)
        val loading_imgParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        loading_imgParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        loading_imgParams.gravity = Gravity.CENTER
        loading_imgParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewWidth * 0.1).toFloat(), resources.displayMetrics).toInt()
        loading_imgParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewWidth * 0.1).toFloat(), resources.displayMetrics).toInt()
        val animation = AnimationUtils.loadAnimation(activity, R.drawable.rotate_ani_slow)
        // The linear interpolator keeps the spin at a steady speed. The animation starts now, but
        // it can only be seen once the overlay is made visible.
        animation.interpolator = LinearInterpolator()
        loading_img.startAnimation(animation)
        loading_box.addView(loading_img, loading_imgParams)

        //
        // ++ Loading Text ++
        //
        val gotext_view = TextView(activity)
        gotext_view.text = ""
        gotext_view.setTextColor(Color.rgb(0xff, 0xff, 0xff))
        gotext_view.setTextSize((viewHeight * 0.015).toFloat())
        gotext_view.gravity = Gravity.CENTER
        val gotext_layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        gotext_layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewWidth * 0.095).toFloat(), resources.displayMetrics).toInt()
        gotext_layoutParams.gravity = Gravity.CENTER
        gotext_layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewWidth * 0.25).toFloat(), resources.displayMetrics).toInt()
        gotext_layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewWidth * 0.1).toFloat(), resources.displayMetrics).toInt()
    }

    fun showLoading() {
        // Requires loading_layout to have run. showLoading and hideLoading only toggle the overlay
        // and do not cancel or start any task.
        loading_node_bg.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loading_node_bg.visibility = View.GONE
    }

    /**
     * 更新列表视图
     */
    fun updateUI() {
        // This is where the adapter is first attached to the list; later calls re-attach the same
        // adapter, which now holds the refreshed rows.
        faqList.setAdapter(listAdapter)
        var localListAdapter = faqList.adapter as FaqAdapter
        Log.e("TAG", "setAdapter..." + faqList.adapter.count)
        listAdapter.notifyDataSetChanged()
        // The overlay is hidden even when the fetch produced no items, because onPostExecute calls
        // updateUI whenever the fragment still has an activity.
        hideLoading()
        updateList()
    }


    /**
     * 更新列表（高度跟随内容）
     */
    fun updateList() {
        val viewWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val viewHeight = resources.displayMetrics.heightPixels / resources.displayMetrics.density
        val bottomLocation = IntArray(2)
        bottom_line.getLocationOnScreen(bottomLocation)
        val listLocation = IntArray(2)
        faqList.getLocationOnScreen(listLocation)
        val TAG = "TAG"
        Log.e(TAG, "list_layout: " + bottomLocation[1] + " , " + listLocation[1])
        Log.e(TAG, "list_layout: " + bottom_line.bottom + " , " + faqList.bottom)
        val height_navbar_res_id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val height_statusbar_res_id = resources.getIdentifier("status_bar_height", "dimen", "android")
        val height_navbar = resources.getDimensionPixelSize(height_navbar_res_id)
        val navbar_density = resources.displayMetrics.density
        val height_statusbar: Float = resources.getDimensionPixelSize(height_statusbar_res_id) / resources.displayMetrics.density
        // Both views are children of main_layout, so their bottom values share one coordinate
        // space. For example, bottoms of 1800 px and 1728 px at density 3 give a gap of 24 dp.
        val heightGap = (bottom_line.bottom - faqList.bottom) / resources.displayMetrics.density
        // A gap of zero or less leaves the list as it is. Before the first layout pass both
        // bottoms are 0, so nothing changes.
        if (heightGap > 0) {
            val list_layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            list_layoutParams.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewHeight * 0.1).toFloat(), resources.displayMetrics).toInt()
            list_layoutParams.gravity = Gravity.TOP
            list_layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, viewWidth, resources.displayMetrics).toInt()
            // The new height is the base height from list_layout plus the gap: 552 + 24 = 576 dp
            // in the example above.
            list_layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (viewHeight * 0.9 - height_statusbar + heightGap).toFloat(), resources.displayMetrics).toInt()
            faqList.setLayoutParams(list_layoutParams)
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated without attaching it to container, and main_layout must be found
        // before any of the builders below run.
        val layoutView = inflater.inflate(R.layout.layout_fragment, container, false)
        main_layout = layoutView.findViewById<View>(R.id.kiki_fragment_main) as FrameLayout

        // head layout
        head_layout()

        // list layout
        list_layout()

        // loading layout
        loading_layout()

        //加载知识点列表数据
        try {
            // The overlay is shown before the task starts and stays until updateUI hides it. An
            // exception while starting the task is only printed, and the view is still returned.
            showLoading()
            FaqListTask().execute(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //返回view
        return layoutView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * ＊＊＊＊＊＊＊＊＊＊＊*
     * ＊＊ 请求知识点列表 ＊＊＊＊
     * ＊＊＊＊＊＊＊＊＊＊＊＊
     */
    class FaqListTask : AsyncTask<Fragment, Void, String>() {
        /**
         * _this and context are set only when the fragment had an activity at the start of
         * doInBackground. onPostExecute checks isInitialized before it uses them.
         */
        lateinit var _this: FaqActivity
        lateinit var context: Context
        lateinit var jsonObj: JSONObject
        // read on the worker thread, handed to the adapter on the main thread
        var items: ArrayList<FaqItem>? = null
        protected override fun doInBackground(vararg fragments: Fragment): String {
            Log.e("TAG", "doInBackground")
            // Without an activity there is no context for the lookup or the request, so the task
            // ends with an empty result and leaves items null.
            if (fragments[0].activity == null) return ""
            context = fragments[0].activity!!
            _this = fragments[0] as FaqActivity
            return getFaqList(context)
        }

        override fun onPreExecute() {}
        /**
         * The returned string is not used here; items alone decides what the list shows. When
         * items is null (no URL, an empty response or invalid JSON), the adapter keeps its old
         * rows.
         */
        override fun onPostExecute(res: String) {
            // the fragment is not set when the task ran without an activity
            if (!::_this.isInitialized || _this.activity == null) return
            // The whole list is replaced rather than merged, so an empty items list clears every
            // row, including any expanded answer rows.
            items?.let { _this.listAdapter.deleteAll(); it.forEach { item -> _this.listAdapter.addData(item) } }
            _this.updateUI()
        }


        fun getFaqList(context: Context): String {
            // The URL is looked up under the key "api_faq". An empty value means no request is
            // made and items stays null.
            var list_url = CommUrlApi.getLocalKV(context, "api_faq")
            if (list_url == "") return ""

            //
            // Http Response
            //
            var res = CommUrlApi.getAction(context, list_url)
            // An empty response skips parsing entirely, leaving items null and returning the empty
            // string.
            if (res.length > 0) {
                // Json
                try {
                    jsonObj = JSONObject(res)
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                    // On a parse error the method returns before items is created, so
                    // onPostExecute leaves the adapter unchanged.
                    return ""
                }

                // Node List Init
                items = ArrayList()


                //
                // Intepret: Json
                //
                val tag = "TAG"
                Log.e(tag, "getNodeList...")
                // items is created before "data" is checked. A response that parses but lacks a
                // usable "data" therefore yields an empty list, and onPostExecute clears the
                // adapter.
                if (jsonObj.has("data")) {
                    if (jsonObj["data"].toString() != "") {
                        // "data" must be a JSON array of objects; null or any other type gives
                        // an empty list.
                        val faq_array = jsonObj.optJSONArray("data") ?: JSONArray()
                        Log.e(tag, "getNodeList...res" + faq_array.length())
                        // For an empty array the range 0..-1 is empty, so no rows are added.
                        for (j in 0..faq_array.length() - 1) {
                            val faq_obj = faq_array[j] as JSONObject
                            val nitem = FaqItem()
                            // Every parsed row starts as region 1, so each one responds to taps in
                            // the list's click listener.
                            nitem.region = 1 //1:VALUE;2:ENTRY
                            // A missing key keeps FaqItem's default text. A JSON null value
                            // becomes the text "null" through toString.
                            if (faq_obj.has("q")) nitem.q = faq_obj["q"].toString()
                            if (faq_obj.has("a")) nitem.a = faq_obj["a"].toString()
                            items!!.add(nitem)
                        }
                    }
                }
            }
            // The raw response text is returned whether or not "data" held any items.
            return res
        }
    }
}
