/*
 * Builds a full-screen fragment, entirely in code, that lists server lines grouped by region, lets
 * the user expand a region and pick a line, and then switches to that line. onCreateView inflates
 * a frame and calls head_layout, list_layout and loading_layout in that order. Each later step
 * relies on fields the earlier ones set, and the click handler uses fragment_content from
 * head_layout. NodeListTask then reads a stored value, fetches and parses JSON off the main thread
 * into flat LineItem rows, and on the main thread refills lineAdapter and calls updateUI to attach
 * it and stretch the list. Choosing an enabled line stores its ids and runs SwitchNodeTask, whose
 * non-empty result closes the fragment through finish; a disabled line offers the VIP page
 * instead. All sizes are worked out in dp from the screen's width and height, scaled by a factor
 * k.
 */
package com.talvovan.kiki

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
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
 * Fragment whose views are all created in code inside main_layout. The lateinit fields are
 * assigned by the layout methods and must be set before any click, task callback or updateList
 * reads them.
 */
class LineActivity : Fragment() {
    /**
     * Root frame taken from layout_fragment; every view built below is added to it, and finish
     * hides it.
     */
    private lateinit var main_layout: FrameLayout
    /**
     * Container in the host activity, not in this fragment's view; the VIP page is added into it.
     */
    private lateinit var fragment_content: FrameLayout
    private lateinit var nodeList: ListView
    /**
     * Translucent overlay shown while a task runs; it is clickable, so taps on the list beneath it
     * are swallowed.
     */
    private lateinit var loading_node_bg: FrameLayout
    /**
     * Zero-height view pinned to the bottom of main_layout; updateList reads its bottom edge to
     * learn where the frame ends.
     */
    private lateinit var bottom_line: TextView
    /**
     * Created with an empty list in head_layout, filled by NodeListTask, and attached to nodeList
     * only in updateUI.
     */
    lateinit var lineAdapter: LineAdapter

    /**
     * Slides main_layout down by its own height over 400 ms and removes this fragment once the
     * animation ends.
     */
    fun finish() {
        // Y goes from 0 to 1.0 relative to the view itself, so the panel moves down by one full
        // height while X stays unchanged.
        val anim = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f
        )
        anim.setDuration(400)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }
            override fun onAnimationEnd(animation: Animation) {
                // Pops the top back stack entry, which removes this fragment when it was added
                // with addToBackStack.
                getFragmentManager()!!.popBackStack()
            }
            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        // The slide is attached and the view hidden in the same step; the back stack is popped
        // only from onAnimationEnd, not here.
        main_layout.setAnimation(anim)
        main_layout.setVisibility(View.GONE)

    }

    /**
     * Builds the header: a transparent full-screen layer, a sheet starting 15% down the screen, a
     * close button, a title, a drag bar and a tip line. Each is placed with absolute margins in
     * the FrameLayout, and the method ends by creating lineAdapter.
     */
    fun head_layout() {
        val m = getResources().getDisplayMetrics()
        // Screen size in dp, so the fractions below scale with the screen; 1080 px at density 3
        // gives a width of 360.
        var width = m.widthPixels / m.density
        var height = m.heightPixels / m.density
        var k = (height / width).toDouble()
        // k grows with the aspect ratio and is 1 at height/width 1.8. A 780 by 360 dp screen gives
        // 2.17 / 1.8, about 1.2, which enlarges the header items on tall screens.
        k = k / 1.8
        //back
        var back_bg = TextView(getActivity())
        // Fully transparent view added first, so it lies under every other view in main_layout.
        back_bg.setBackgroundColor(Color.argb(0, 0, 0, 0))
        var params_back_bg = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params_back_bg.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, m).toInt()
        params_back_bg.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, m).toInt()
        params_back_bg.gravity = Gravity.LEFT
        params_back_bg.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, m).toInt()
        params_back_bg.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, m).toInt()
        // The empty listener makes the view clickable, so taps outside the sheet are consumed here
        // instead of passing to whatever lies under main_layout.
        back_bg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        })
        main_layout.addView(back_bg, params_back_bg)

        // content
        var content_bg = TextView(getActivity())
        // Empty text: the view acts only as the sheet's background, covering the screen from 15%
        // of its height down.
        content_bg.setText("")
        content_bg.setSingleLine()
        content_bg.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        content_bg.setTextColor(Color.rgb(255, 255, 255))
        // setTextSize takes sp, so width * 0.035 gives about 12.6 sp on a 360 dp wide screen.
        content_bg.setTextSize((width * 0.035).toFloat())
        content_bg.setGravity(Gravity.CENTER)
        val params_content_bg = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        params_content_bg.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.15).toFloat(), m).toInt()
        params_content_bg.gravity = Gravity.LEFT
        params_content_bg.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, m).toInt()
        params_content_bg.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, m).toInt()

        val bg = GradientDrawable()
        // The radius scales with width: 3% of 360 dp is 10.8 dp, which is 32 px at density 3 after
        // truncation, plus 2 gives 34 px.
        var radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.03).toFloat(), m).toInt() + 2
        // Corner radii, clockwise from the top-left corner: only the bottom corners are rounded
        bg.cornerRadii = floatArrayOf(
            0f, 0f,
            0f, 0f,
            radius.toFloat(), radius.toFloat(),
            radius.toFloat(), radius.toFloat()
        )
        bg.setColor(Color.parseColor("#FEFEFE"))
        // The sheet's look comes from the shadow_border drawable resource.
        content_bg.setBackgroundResource(R.drawable.shadow_border)
        main_layout.addView(content_bg, params_content_bg)
        //close
        var bg_close = ImageView(getActivity())
        bg_close.setImageResource(R.drawable.close)
        bg_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        var params_bg_close = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The close button sits just inside the sheet's top edge, 85% across. Its top is 117 + 18
        // = 135 dp on a 780 by 360 dp screen, and it is a square of width * 0.1 * k, about 43 dp.
        params_bg_close.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.15 + width * 0.05).toFloat(), m).toInt()
        params_bg_close.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.85).toFloat(), m).toInt()
        params_bg_close.gravity = Gravity.LEFT
        params_bg_close.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.1 * k).toFloat(), m).toInt()
        params_bg_close.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.1 * k).toFloat(), m).toInt()
        main_layout.addView(bg_close, params_bg_close)

        //title
        var title_bg = TextView(getActivity())
        // The title row starts at height * 0.15 + width * 0.05 * k and spans the full width, with
        // the text centred in it.
        title_bg.setText(getString(R.string.SmartLine))
        title_bg.setGravity(Gravity.CENTER)
        title_bg.setTextSize((width * 0.05).toFloat())
        title_bg.setTextColor(Color.parseColor("#000444"))
        title_bg.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        var params_title_bg = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params_title_bg.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.15 + width * 0.05 * k).toFloat(), m).toInt()
        params_title_bg.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, m).toInt()
        params_title_bg.gravity = Gravity.LEFT
        params_title_bg.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, m).toInt()
        params_title_bg.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.1 * k).toFloat(), m).toInt()
        main_layout.addView(title_bg, params_title_bg)

        // Looked up in the host activity rather than in this fragment's view; only the VIP branch
        // of the list click handler uses it.
        fragment_content = getActivity()!!.findViewById(R.id.fragment_content)
        // drag handle
        var line_drag = ImageView(getActivity())
        line_drag.setImageResource(R.drawable.line_drag);
        var params_line_drag = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // The bar is centred horizontally: the left margin is half the width minus half the bar's
        // own width, 0.08 * k / 2 = 0.04 * k.
        params_line_drag.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.15 + width * 0.03 * k).toFloat(), m).toInt()
        params_line_drag.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.5 - width * 0.04 * k).toFloat(), m).toInt()
        params_line_drag.gravity = Gravity.LEFT
        params_line_drag.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.08 * k).toFloat(), m).toInt()
        params_line_drag.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.014 * k).toFloat(), m).toInt()
        main_layout.addView(line_drag, params_line_drag)

        // tips
        var tv_tips = TextView(getActivity())
        tv_tips.setText(getString(R.string.LineTip))
        tv_tips.setSingleLine()
        tv_tips.setEllipsize(TextUtils.TruncateAt.END)
        tv_tips.setTextColor(Color.parseColor("#020048"))
        tv_tips.setTextSize((width * 0.035).toFloat())
        tv_tips.setGravity(Gravity.CENTER)
        val params_tips = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The tip line lies below the title and starts at 16% with a width of 68%, leaving 16% on
        // each side, so it is centred.
        params_tips.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.15 + width * 0.15 * k).toFloat(), m).toInt()
        params_tips.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.16).toFloat(), m).toInt()
        params_tips.gravity = Gravity.LEFT
        params_tips.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.68).toFloat(), m).toInt()
        params_tips.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.05 * k).toFloat(), m).toInt()
        main_layout.addView(tv_tips, params_tips)
        // The adapter starts empty here; NodeListTask fills it later.
        lineAdapter = LineAdapter(getActivity()!!)
        lineAdapter.setList(ArrayList())
    }


    /**
     * Builds the bottom marker and the node list, and wires the row click handler that expands
     * regions, selects lines or offers the VIP page.
     */
    fun list_layout() {
        val m = getResources().getDisplayMetrics()
        var width = m.widthPixels / m.density
        var height = m.heightPixels / m.density
        var k = (height / width).toDouble()
        k = k / 1.8
        bottom_line = TextView(getActivity())
        val params_bottom_line = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Zero-height marker at bottom gravity; its bottom matches the frame's bottom, which
        // updateList compares with the list's bottom.
        params_bottom_line.gravity = Gravity.BOTTOM
        params_bottom_line.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, m).toInt()
        params_bottom_line.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, m).toInt()
        main_layout.addView(bottom_line, params_bottom_line)


        nodeList = ListView(getActivity())
        // Rows are drawn with no divider lines between them.
        nodeList.setFooterDividersEnabled(false)
        nodeList.setDividerHeight(0)
        nodeList.setBackgroundColor(Color.parseColor("#FFFFFF"))

        // Resource ids of the system's bar height dimensions, looked up by name in the "android"
        // package.
        val navigationBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android")
        val statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android")


        // Converted to dp so they can be subtracted from the dp sizes used below.
        val navigationBarHeight = getResources().getDimensionPixelSize(navigationBarId) / getResources().getDisplayMetrics().density
        val statusBarHeight = getResources().getDimensionPixelSize(statusBarId) / getResources().getDisplayMetrics().density

        val params_list = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The list starts just below the tip line: the tips begin at width * 0.15 * k past the
        // sheet top and the list at width * 0.2 * k.
        params_list.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.15 + width * 0.2 * k).toFloat(), m).toInt()
        params_list.gravity = Gravity.TOP
        params_list.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, m).toInt()
        // Height fills the rest of the screen below the header, less the status bar. Example:
        // 1080x2340 px at density 3 gives width 360 dp, height 780 dp and k about 1.2, so the top
        // margin is about 117 + 87 = 204 dp and the height about 663 - 87 - 24 = 552 dp with a 24
        // dp status bar.
        params_list.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.85 - width * 0.2 * k - statusBarHeight).toFloat(), m).toInt()
        main_layout.addView(nodeList, params_list)
        nodeList.onItemClickListener = (object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A row with children is a region header; a row without children is a selectable
                // line.
                var item = nodeList.getItemAtPosition(position) as LineItem
                if (item.childs.isEmpty()) {
                    // enable 0 blocks the line: an alert shows its enable_desc, Cancel does
                    // nothing, and the second button opens VipActivity. Nothing is stored, and no
                    // task starts.
                    if (item.enable == 0) {
                        CommUrlApi.build_alert2(
                            getActivity()!!,
                            getString(R.string.Tips),
                            item.enable_desc,
                            getString(R.string.Cancel),
                            getString(R.string.VipPackage),
                            {},
                            {
                                // Slide the VIP page in over the fragment container
                                val anim = TranslateAnimation(
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f,
                                    Animation.RELATIVE_TO_SELF, 1.0f,
                                    Animation.RELATIVE_TO_SELF, 0.0f
                                )
                                anim.setDuration(400)
                                // VipActivity is added to fragment_content with tag "Login" and
                                // put on the back stack so Back removes it; the container is then
                                // shown and given the slide-up animation.
                                val fragmentManager = getActivity()!!.supportFragmentManager
                                val transaction = fragmentManager.beginTransaction()
                                transaction.add(R.id.fragment_content, VipActivity(), "Login")
                                transaction.addToBackStack(null)
                                transaction.commit()
                                fragment_content.setVisibility(View.VISIBLE)
                                fragment_content.setAnimation(anim)
                            }

                        )
                        return
                    }

                    // Stores the chosen line's id, its region name and its country id as strings,
                    // and sets "is_switch_node" to "1", before the switch task runs.
                    CommUrlApi.setLocalKV(getActivity()!!, "area_id", item.id.toString())
                    CommUrlApi.setLocalKV(getActivity()!!, "area_name", item.cname)
                    CommUrlApi.setLocalKV(getActivity()!!, "country_id", item.cid.toString())
                    CommUrlApi.setLocalKV(getActivity()!!, "is_switch_node", "1")

                    showLoading()
                    // Runs SwitchNodeTask with this fragment as its only parameter; the overlay
                    // stays up until the task's onPostExecute.
                    SwitchNodeTask().execute(this@LineActivity)

                    return

                } else {

                    // expand or collapse the nodes of a region
                    if (item.state == 0) {
                        val adapter = nodeList.adapter as LineAdapter
                        item.state = 1

                        for (i in 0..item.childs.size - 1) {
                            adapter.addData(position + i + 1, item.childs[i])
                        }

                        adapter.notifyDataSetChanged()
                    } else {
                        val adapter = nodeList.adapter as LineAdapter
                        item.state = 0

                        // Collapses by passing the region's cid to delData; each child carries the
                        // same cid as its region, copied in NodeListTask.
                        adapter.delData(item.cid)

                        adapter.notifyDataSetChanged()
                    }
                }
            }

        })

    }

    /**
     * Background task that fetches the chosen node and, when the result is non-empty, switches to
     * it and closes the fragment.
     */
    class SwitchNodeTask : AsyncTask<Fragment, Void, String>() {
        /**
         * Both fields are set in doInBackground from the single fragment parameter and read later
         * in onPostExecute.
         */
        lateinit var context: Context
        lateinit var _this: LineActivity


        override fun onPreExecute() {
        }

        /**
         * Returns CommUrlApi.getNode's string unchanged.
         */
        fun getNodeList(context: Context): String {
            var str_json: String = CommUrlApi.getNode(context)

            if (str_json.length > 0) {
            }

            return str_json
        }

        override fun doInBackground(vararg params: Fragment?): String {
            // The parameter must be an attached LineActivity; the !! operators and the cast throw
            // otherwise.
            context = params[0]!!.activity!!
            _this = params[0] as LineActivity
            return getNodeList(context)
        }

        /**
         * Runs on the main thread. The overlay is hidden in every case, but only a non-empty
         * result switches the node, sets "init_node" to "2" and closes the fragment; an empty
         * result leaves it open.
         */
        override fun onPostExecute(result: String) {
            _this.hideLoading()
            if (result.length > 0) {
                CommUrlApi.switchNode(context, result)
                CommUrlApi.setLocalKV(context, "init_node", "2")
                _this.finish()
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 10087 reloads the list; resultCode and data are not checked.
        if (requestCode == 10087) {
            showLoading()
            NodeListTask().execute(this)
        }
    }

    /**
     * Loads the line list: reads the stored "api_lines" value, passes it to CommUrlApi.getAction,
     * and parses the JSON reply into flat rows in the background. The rows go to the adapter on
     * the main thread.
     */
    class NodeListTask : AsyncTask<Fragment, Void, String>() {
        lateinit var context: Context
        lateinit var _this: LineActivity
        lateinit var jsonObj: JSONObject
        // read on the worker thread, handed to the adapter on the main thread
        var items: ArrayList<LineItem>? = null

        override fun onPreExecute() {}

        fun getNodeList(context: Context): String {
            var str_json: String = CommUrlApi.getLocalKV(_this.getActivity()!!,"api_lines")

            // An empty stored value ends the load with "", leaving items null.
            if(str_json == ""){
                return ""
            }

            // The stored value is replaced by getAction's response, which is what gets parsed.
            str_json = CommUrlApi.getAction(context, str_json)


            if (str_json.length > 0) {
                try {
                    jsonObj = JSONObject(str_json)

                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Invalid JSON returns "" and leaves items null, so the existing rows stay.
                    return ""
                }
                // The list is replaced only once the response parses as JSON. A response without
                // "res", or with an empty "res", leaves the list empty.
                items = ArrayList()
                Log.e("TAG", "getNodeList...")
                if (jsonObj.has("res")) {
                    if (jsonObj.get("res").toString() == "") {
                        return str_json
                    }
                    // Each element is a region object with cid, cname, open and a data array of
                    // its lines.
                    val array: JSONArray = jsonObj.get("res") as JSONArray
                    Log.e("TAG", "getNodeList...res" + array.length())
                    for (i in 0..array.length() - 1) {
                        var obj: JSONObject = array.get(i) as JSONObject
                        var cn = LineItem()
                        if (obj.has("cid")) {
                            cn.cid = Integer.parseInt(obj.get("cid").toString())
                        }
                        if (obj.has("cname")) {
                            cn.cname = obj.get("cname").toString()
                            cn.name = cn.cname
                        }
                        if (obj.has("open")) {
                            cn.open = Integer.parseInt(obj.get("open").toString())
                        }
                        // Region headers always start collapsed with enable 0, whatever the JSON
                        // holds.
                        cn.state = 0
                        cn.enable = 0
                        cn.childs =  ArrayList()


                        // Unlike the other keys, data is read without a has check, so every region
                        // must carry it.
                        val obj_data: JSONArray = obj.get("data") as JSONArray
                        for (j in 0..obj_data.length() - 1) {
                            var obj_item: JSONObject = obj_data[j] as JSONObject
                            var lineItem = LineItem()

                            if (obj_item.has("id")) {
                                lineItem.id = Integer.parseInt(obj_item.get("id").toString())
                            }

                            // Each line copies its region's cid, open and cname; the shared cid is
                            // what delData receives when the region collapses.
                            lineItem.cid = cn.cid
                            lineItem.region = cn.cid
                            lineItem.open = cn.open
                            lineItem.cname = cn.cname

                            if (obj_item.has("name")) {
                                lineItem.name = obj_item.get("name").toString()
                            }
                            if (obj_item.has("isvip")) {
                                lineItem.isVip = Integer.parseInt(obj_item.get("isvip").toString())
                            }
                            if (obj_item.has("enable")) {
                                lineItem.enable = Integer.parseInt(obj_item.get("enable").toString())
                            }
                            if (obj_item.has("enable_desc")) {
                                lineItem.enable_desc = obj_item.get("enable_desc").toString()
                            }

                            lineItem.state = 0
                            lineItem.childs = ArrayList()
                            cn.childs.add(lineItem)

                        }

                        // A header's id is its cid.
                        cn.id = Integer.parseInt(obj.get("cid").toString())

                        Log.e("TAG", "node..." + i.toString())
                        // open picks the rows. 1 adds the header expanded (state 1) followed by
                        // its lines, 2 adds only the lines with no header, and any other value
                        // adds only the collapsed header; a region with open 0 and three lines
                        // gives one row.
                        if (cn.open == 1) {
                            cn.open = 1
                            cn.state = 1
                            items!!.add(cn)
                            for(j in 0..cn.childs.size - 1){
                                var childCn = cn.childs.get(j)
                                items!!.add(childCn)
                            }

                        }else if (cn.open == 2) {

                            for(j in 0..cn.childs.size - 1){
                                var childCn = cn.childs.get(j)
                                items!!.add(childCn)
                            }

                        }else{
                            items!!.add(cn)
                        }

                    }

                }
            }


            return str_json
        }

        override fun doInBackground(vararg params: Fragment?): String {
            context = params[0]!!.activity!!
            _this = params[0] as LineActivity
            return getNodeList(context)
        }

        /**
         * On the main thread: does nothing when detached; otherwise replaces the adapter's
         * contents only if items was built, then always calls updateUI, which hides the overlay.
         */
        override fun onPostExecute(result: String) {


            if(_this.activity == null ){
                return;
            }
            // deleteAll runs first, so a reload from onActivityResult replaces the rows instead of
            // duplicating them.
            items?.let { _this.lineAdapter.deleteAll(); it.forEach { item -> _this.lineAdapter.addData(item) } }
            _this.updateUI()
        }

    }

    /**
     * Attaches the adapter, refreshes it, hides the overlay and then stretches the list to the
     * bottom marker.
     */
    fun updateUI(){
        nodeList.setAdapter(lineAdapter)
        val mAdapter: LineAdapter = nodeList.getAdapter() as LineAdapter
        Log.e("TAG", "setAdapter..."+nodeList.getAdapter().count )
        lineAdapter.notifyDataSetChanged()
        hideLoading()
        updateList()


    }


    //---------------------bottom--------------------

    // Stretches the list down to the bottom marker when a gap is left below it
    fun updateList(){
        var m = getResources().getDisplayMetrics()
        var width = m.widthPixels / m.density
        var height = m.heightPixels / m.density
        var k = (height / width).toDouble()

        k = k / 1.8
        val location = IntArray(2)
        // These on-screen positions are only logged; the resize below uses the views' bottom
        // values.
        bottom_line.getLocationOnScreen(location)
        val locationList = IntArray(2)
        nodeList.getLocationOnScreen(locationList)
        Log.e("TAG", "list_layout: "+location[1]+" , "+locationList[1])
        Log.e("TAG", "list_layout: "+bottom_line.bottom+" , "+nodeList.bottom)

        val navigationBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android")
        val statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android")


        val navigationBarHeight = getResources().getDimensionPixelSize(navigationBarId) / getResources().getDisplayMetrics().density
        val statusBarHeight = getResources().getDimensionPixelSize(statusBarId) / getResources().getDisplayMetrics().density


        // Gap in dp between the marker's bottom and the list's bottom; 90 px at density 3 gives 30
        // dp, which is added to the height list_layout used.
        val diff =  (bottom_line.bottom - nodeList.bottom)/ getResources().getDisplayMetrics().density

        // Only a positive gap changes the layout, so the list grows but never shrinks here.
        if(diff > 0) {

            // The new params repeat list_layout's top margin and width so that only the height
            // changes.
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.15 + width * 0.2 * k).toFloat(), m).toInt()
            params.gravity = Gravity.TOP
            params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, m).toInt()
            params.height =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (height * 0.85 - width * 0.2 * k - statusBarHeight + diff).toFloat(), m)
                    .toInt()
            nodeList.setLayoutParams(params)
        }

    }

    //---------------------loading--------------------
    fun loading_layout() {
        // Builds the overlay: a hidden, full-screen translucent black layer holding a centred
        // square box with a spinning image.
        val m = getResources().getDisplayMetrics()
        var width = m.widthPixels / m.density
        var height = m.heightPixels / m.density
        loading_node_bg = FrameLayout(getActivity()!!)
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0))
        // Starts hidden; showLoading and hideLoading only toggle this visibility.
        loading_node_bg.setVisibility(View.GONE)
        // Clickable, so taps while loading are swallowed instead of reaching the list.
        loading_node_bg.setClickable(true)
        var params_nb = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        params_nb.gravity = Gravity.CENTER
        main_layout.addView(loading_node_bg, params_nb)

        //2Level container
        var nb_container = FrameLayout(getActivity())
        nb_container.setBackgroundColor(Color.argb(160, 0, 0, 0))
        nb_container.setClickable(true)
        nb_container.setVisibility(View.VISIBLE)

        var c_params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        c_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, m).toInt()
        // The explicit sizes replace MATCH_PARENT, giving a square of 0.24 of the screen width,
        // about 86 dp at 360 dp.
        c_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.24).toFloat(), m).toInt()
        c_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.24).toFloat(), m).toInt()
        c_params.gravity = Gravity.CENTER

        var bgdrawable = GradientDrawable()
        // The radius is truncated to whole pixels and then turned back into a float.
        bgdrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.02).toFloat(), m).toInt().toFloat()) // Corner radius
        bgdrawable.setColor(Color.parseColor("#000000"))
        nb_container.setBackground(bgdrawable)

        val iv = ImageView(getActivity())
        iv.setBackgroundResource(R.drawable.loading)

        var ivParam = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        ivParam.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, m).toInt()
        ivParam.gravity = Gravity.CENTER
        ivParam.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(), m).toInt()
        ivParam.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(), m).toInt()
        // The rotation is loaded from rotate_ani_slow and given a linear interpolator for steady
        // speed. It starts at build time, so it is already turning whenever the overlay appears.
        val anim = AnimationUtils.loadAnimation(getActivity(), R.drawable.rotate_ani_slow)

        anim.setInterpolator(LinearInterpolator())
        iv.startAnimation(anim)
        nb_container.addView(iv, ivParam)

        // tips
        var tv_tips = TextView(getActivity())
        tv_tips.setText("")
        tv_tips.setTextColor(Color.rgb(255, 255, 255))
        tv_tips.setTextSize((height * 0.015).toFloat())
        tv_tips.setGravity(Gravity.CENTER)

        var params_tips = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params_tips.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.095).toFloat(), m).toInt()
        params_tips.gravity = Gravity.CENTER
        params_tips.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.25).toFloat(), m).toInt()
        params_tips.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (width * 0.1).toFloat(), m).toInt()

        // The box is the overlay's only child, centred by c_params.
        loading_node_bg.addView(nb_container, c_params)
    }

    fun showLoading(){
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    fun hideLoading(){
        loading_node_bg.setVisibility(View.GONE)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching; the container supplies only layout params.
        val view: View = inflater.inflate(R.layout.layout_fragment, container, false)
        main_layout = view.findViewById(R.id.kiki_fragment_main)

        // The order matters: head_layout sets lineAdapter and fragment_content, list_layout
        // creates nodeList and bottom_line, and loading_layout creates the overlay that
        // showLoading needs.
        head_layout()
        list_layout()
        loading_layout()

        try {
            // The overlay is shown before the task starts, so it covers the list until updateUI
            // hides it.
            showLoading()
            NodeListTask().execute(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        CommUrlApi.getMyInfoInterval(getActivity()!!)
        CommUrlApi.getUpdateInterval(getActivity()!!)

        return view
    }

    override fun onDestroyView() {
        // Running tasks are not cancelled here; NodeListTask's onPostExecute returns early once
        // the fragment has no activity.
        super.onDestroyView()
    }

}
