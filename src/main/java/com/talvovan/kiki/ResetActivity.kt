/*
 * Builds a password-reset screen as a Fragment whose views, apart from the inflated root
 * FrameLayout, are all created in code. Every position and size is a fraction of the screen's
 * width or height in dp, converted back to pixels. onCreateView fills main_layout in a fixed
 * order: the header with the close button, the email form, then a hidden loading overlay, so later
 * children draw above earlier ones. Tapping the send button validates the address, shows the
 * overlay and starts ResetTask. That task sends the address off the main thread and, back on it,
 * hides the overlay and shows the server's message or a generic busy alert.
 */
package com.talvovan.kiki

import android.content.Context
import android.graphics.Color
import android.graphics.Color.parseColor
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
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.json.JSONException
import org.json.JSONObject

/**
 * Every method here except onCreateView assumes onCreateView has already run: the lateinit view
 * fields are assigned only by the three layout builders, and doReset, showLoading and hideLoading
 * use them without checks.
 */
class ResetActivity:Fragment() {
    private var _this = this
    /**
     * Root FrameLayout from the inflated layout. Children are placed only by gravity and margins,
     * so the order in which they are added sets the drawing order.
     */
    private lateinit var main_layout:FrameLayout
    /**
     * Email input built in account_layout. isValidAccount checks its text, and ResetTask reads
     * that text on the background thread.
     */
    private lateinit var accountEdit: EditText
    private lateinit var fragment_content: FrameLayout
    private lateinit var account_bg: FrameLayout
    /**
     * Full-screen overlay built by loading_layout; showLoading and hideLoading toggle its
     * visibility.
     */
    private lateinit var loading_node_bg: FrameLayout
    /**
     * Tip line inside the overlay's square; showLoading writes its text.
     */
    private lateinit var _progress_tip_text: TextView
    /**
     * Set by head_layout to 30% of the screen width and 6% of its height, in dp rather than
     * pixels, e.g. 108 and 43.2 on a 360x720 dp screen.
     */
    private var segWidth: Float = 0f
    private var segHeight:Float = 0f

    // 标题栏布局
    fun head_layout() {
        // Screen size in dp, found as pixels divided by density, e.g. 1080x2160 px at density 3
        // gives 360x720. Each fraction below is taken of these dp values and turned back into
        // pixels by applyDimension with COMPLEX_UNIT_DIP.
        val _screen_width =  resources.displayMetrics.widthPixels/resources.displayMetrics.density
        val _screen_height =  resources.displayMetrics.heightPixels/resources.displayMetrics.density
        // Screen aspect divided by 1.8: it is 1 for a 1:1.8 screen and grows on taller ones, e.g.
        // 720/360/1.8 ≈ 1.11. It scales the close button and the heading row height.
        val scale = _screen_height/_screen_width/1.8
        segWidth = (0.3*_screen_width).toFloat()
        segHeight = (0.06*_screen_height).toFloat()
        val _place_block = TextView(activity)
        _place_block.setBackgroundColor(Color.argb(0,0,0,0))
        val place_block_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        place_block_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0.toFloat(),this.getResources().getDisplayMetrics()).toInt()
        place_block_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0.toFloat(),this.getResources().getDisplayMetrics()).toInt()
        place_block_params.gravity = Gravity.LEFT
        place_block_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,_screen_width.toFloat(),this.getResources().getDisplayMetrics()).toInt()
        place_block_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,_screen_height.toFloat(),this.getResources().getDisplayMetrics()).toInt()
        //拦截点击，不向下层传递
        _place_block.setOnClickListener(){
            //根布局点击事件 不要写代码啦
        }
        // Added as the first child, so every later view draws over this catcher and gets its own
        // taps first.
        main_layout.addView(_place_block,place_block_params)


        // Its text stays empty. Its shadow_border background starts at 15% of the screen height
        // and is a full screen tall, so it runs past the bottom edge behind the heading and form.
        val _top_title = TextView(activity)
        _top_title.setText("")
        _top_title.setSingleLine()
        //设置省略的方式
        _top_title.setEllipsize(TextUtils.TruncateAt.MIDDLE)
        _top_title.setTextColor(Color.rgb(255,255,255))
        // setTextSize with a bare float is in sp, so the size follows the dp width: 0.035*360 =
        // 12.6 sp.
        _top_title.setTextSize((0.035*_screen_width).toFloat())
        _top_title.setGravity(Gravity.CENTER)
        val _top_title_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        _top_title_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.15*_screen_height).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        _top_title_params.gravity = Gravity.LEFT
        _top_title_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,_screen_width.toFloat(),this.getResources().getDisplayMetrics()).toInt()
        _top_title_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,_screen_height.toFloat(),this.getResources().getDisplayMetrics()).toInt()
        val _shape = GradientDrawable()

        //设置边框圆角，四个角的顺序是左上，右上，右下，左下
        //设置四个角的半径
        val radius:Int= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.03*_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()+2
        val left_top=radius.toFloat()
        val right_top=radius.toFloat()
        val right_bottom=radius.toFloat()
        val left_bottom=radius.toFloat()
        // setCornerRadii takes eight values, an x/y pair per corner from top-left clockwise. With
        // these values the top-left and top-right corners stay square, and the bottom-right and
        // bottom-left corners are rounded.
        _shape.setCornerRadii(floatArrayOf(0.toFloat(),0.toFloat(),0.toFloat(),0.toFloat(),left_top,right_top,right_bottom,left_bottom))
        _shape.setColor(Color.parseColor("#FEFEFE"))
        _top_title.setBackgroundResource(R.drawable.shadow_border)
        main_layout.addView(_top_title,_top_title_params)
        val close_btn = ImageView(activity)
        close_btn.setImageResource(R.drawable.close)
        close_btn.setOnClickListener {
            // Starts the slide-out; the fragment leaves the back stack only when that animation
            // ends.
            finish()
        }
        val close_btn_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // Same top as reset_title, 0.05 of the width below the title bar's top, e.g. 108+18 = 126
        // dp on 360x720. The button and the heading share one row, with the button at 0.85 of the
        // width from the left.
        close_btn_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.15*_screen_height+0.05*_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        close_btn_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.85*_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        close_btn_params.gravity = Gravity.LEFT
        // A square side of 10% of the width times scale, e.g. 36*1.11 = 40 dp on 360x720. This
        // matches the height of reset_title's row.
        close_btn_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.1*scale).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        close_btn_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.1*scale).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        main_layout.addView(close_btn,close_btn_params)

        // Spans the full width with centred text, so the heading is centred on screen while the
        // close button overlaps its right end.
        val reset_title = TextView(activity)
        reset_title.setText(getString(R.string.ResetPassword))
        reset_title.setGravity(Gravity.CENTER)
        reset_title.setTextSize((0.05*_screen_width).toFloat())
        reset_title.setTextColor(parseColor("#000444"))
        val reset_title_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        reset_title_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.15*_screen_height+0.05*_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        reset_title_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0.toFloat(),this.getResources().getDisplayMetrics()).toInt()
        reset_title_params.gravity = Gravity.LEFT
        reset_title_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        reset_title_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.1*scale).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        main_layout.addView(reset_title,reset_title_params)
        // Looked up in the host activity's view tree, not in this fragment's inflated view.
        // activity!! throws if the fragment is not attached.
        fragment_content = activity!!.findViewById(R.id.fragment_content)
    }

    // 检查账户合法性
    fun isValidAccount():Boolean {
        if(accountEdit.text.length == 0) {
            CommUrlApi.build_alert(activity!!, getString(R.string.Tips), getString(R.string.EmptyEmail), getString(R.string.Confirm)){
            }
            return false
        } else if(accountEdit.text.length > 30){
        } else if(accountEdit.text.length < 6){
        } else if(CommUrlApi.isEmail(accountEdit.text.toString())){
            return true
        }
        // Shared end for the too-long, too-short and badly formed cases; each shows the same
        // ErrorEmail alert and returns false.
        CommUrlApi.build_alert(activity!!, getString(R.string.Tips), String.format(getString(R.string.ErrorEmail)), getString(R.string.Confirm)){
        }

        return false
    }
    /**
     * Validation shows its own alert on failure, so returning quietly is enough. On success the
     * overlay goes up with an empty tip and stays until ResetTask's onPostExecute hides it. While
     * it shows, its clickable full-screen layer covers the send button, so further taps cannot
     * start a second task.
     */
    fun doReset() {
        if (!isValidAccount()){
            return
        }

        this.showLoading("")
        ResetTask().execute(this)
    }

    // 重置密码请求
    class ResetTask: AsyncTask<Fragment, Void, String>() {

        /**
         * Holds the parsed reply. context and _this are set in doInBackground and read again in
         * onPostExecute.
         */
        lateinit var jsonObj:JSONObject
        lateinit var context:Context
        /**
         * The class is nested, not inner, so it reaches the fragment only through this field and
         * holds no implicit outer reference.
         */
        lateinit var _this:ResetActivity

        override fun onPreExecute() {

        }

        /**
         * Runs on the background thread. The endpoint comes from the local key-value store under
         * "api_reset", and the address comes straight from the fragment's EditText. Whatever
         * string CommUrlApi.doReset returns is handed on to onPostExecute.
         */
        fun doRequest(context: Context):String {

            var api_reset = CommUrlApi.getLocalKV(context, "api_reset")

            val content = CommUrlApi.doReset(context, api_reset, _this.accountEdit.text.toString())
            return content
        }
        /**
         * A fragment already detached gets no request and _this stays unset. The cast requires a
         * ResetActivity to be passed, as doReset does.
         */
        override fun doInBackground(vararg params: Fragment): String {
            context = params[0].activity ?: return ""
            _this = params[0] as ResetActivity
            return doRequest(context)
        }

        override fun onPostExecute(result: String) {

            // The overlay is hidden before any branch, so every reply path, including the
            // ServerBusy fallback, clears it.
            // a page already closed gets nothing
            if (!::_this.isInitialized || _this.activity == null) return
            _this.hideLoading()
            // An empty reply skips parsing and goes straight to the ServerBusy alert.
            if (result.length>0)
            {
                try {

                    jsonObj = JSONObject(result)

                    if ( jsonObj.has("code"))
                    {
                        jsonObj["code"].toString().toIntOrNull()
                        // The code's value does not choose a branch: whenever msg is present, it
                        // is shown as-is in the alert, whatever the code.
                        if(jsonObj.has("msg")){
                            CommUrlApi.build_alert(_this.activity!!, _this.activity!!.getString(R.string.Tips), jsonObj["msg"].toString(), _this.activity!!.getString(R.string.Confirm)){
                            }
                            // Returns so the ServerBusy fallback below is not shown as well.
                            return
                        }else{
                            Log.e("TAG",jsonObj["msg"].toString())
                        }
                    }

                } catch (e: JSONException) {
                    // A reply that fails to parse is only logged; control then falls through to
                    // the ServerBusy alert.
                    e.printStackTrace()
                }
            }
            // Reached for an empty reply, invalid JSON, or JSON that lacks code or msg. Each of
            // these shows the same localized ServerBusy alert.
            CommUrlApi.build_alert(_this.activity!!, _this.activity!!.getString(R.string.Tips), _this.activity!!.getString(R.string.ServerBusy), _this.activity!!.getString(R.string.Confirm)){
            }
            return

        }
    }

    /**
     * Builds the form inside account_bg, which starts at 27% of the screen height, so the inner
     * top margins are measured from there: tip at 5%, input at 12%, button at 24% and forgot link
     * at 33% of the height. It must run before isValidAccount or doReset, which read accountEdit.
     */
    fun account_layout() {
        val _screen_width =  resources.displayMetrics.widthPixels/resources.displayMetrics.density
        val _screen_height =  resources.displayMetrics.heightPixels/resources.displayMetrics.density
        account_bg = FrameLayout(activity!!)
        val account_bg_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        account_bg_params.gravity = Gravity.LEFT
        account_bg_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.27*_screen_height).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_bg_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,_screen_width.toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_bg_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_height*0.80).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        main_layout.addView(account_bg,account_bg_params)

        val tip_title = TextView(activity)
        tip_title.setText(getString(R.string.ResetTip))
        tip_title.setTextColor(parseColor("#000444"))
        tip_title.setTextSize((0.045*_screen_width).toFloat())
        val tip_title_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        tip_title_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.05*_screen_height).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        tip_title_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.1*_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        tip_title_params.gravity = Gravity.LEFT
        tip_title_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.8*_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        tip_title_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.08*_screen_height).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_bg.addView(tip_title,tip_title_params)

        // Holds three layers in add order: the rounded grey fill, the email icon, then the
        // transparent EditText, so typed text draws over the fill. On 360x720 it sits 0.12*720 =
        // 86.4 dp into account_bg, 280.8 dp from the top of the screen.
        val account_edit_bg = FrameLayout(activity)
        val account_edit_bg_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        account_edit_bg_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.12*_screen_height).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_edit_bg_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.1*_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_edit_bg_params.gravity = Gravity.LEFT
        account_edit_bg_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.8*_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_edit_bg_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.08*_screen_height).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_bg.addView(account_edit_bg,account_edit_bg_params)

        val account_edit_bg_2 = TextView(activity)
        account_edit_bg_2.setBackgroundColor(parseColor("#F3F2F6"))
        val account_edit_bg_2_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        account_edit_bg_2_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0.toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_edit_bg_2_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0.toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_edit_bg_2_params.gravity = Gravity.LEFT
        account_edit_bg_2_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.8*_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_edit_bg_2_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.08*_screen_height).toFloat(),this.getResources().getDisplayMetrics()).toInt()

        // Rounded fill for the field. Its radius is 2% of the width, converted to pixels and cut
        // to a whole number, e.g. 7.2 dp gives 21 px at density 3.
        val account_edit_bg_2_shape = GradientDrawable()

        //设置四个角的半径
        account_edit_bg_2_shape.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.02).toFloat(),this.getResources().getDisplayMetrics()).toInt().toFloat()
        account_edit_bg_2_shape.setColor(parseColor("#F3F2F6"))
        account_edit_bg_2.setBackground(account_edit_bg_2_shape)
        account_edit_bg.addView(account_edit_bg_2,account_edit_bg_2_params)

        val account_edit_icon = ImageView(activity)
        account_edit_icon.setImageResource(R.drawable.sign_email)
        val account_edit_icon_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // The icon is a square 4% of the height, with a 2% top margin, which centres it in the
        // 8%-tall field: 28.8 dp inside 57.6 dp on a 720 dp screen, 14.4 dp from each edge.
        account_edit_icon_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_height*0.02).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_edit_icon_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.05*_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_edit_icon_params.gravity = Gravity.LEFT
        account_edit_icon_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_height*0.04).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_edit_icon_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_height*0.04).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_edit_bg.addView(account_edit_icon,account_edit_icon_params)

        accountEdit = EditText(activity)
        accountEdit.hint = getString(R.string.PlaceHolderEmail)
        accountEdit.setHintTextColor(parseColor("#626875"))
        accountEdit.setTextColor(parseColor("#020048"))
        accountEdit.setBackgroundColor(parseColor("#00000000"))
        accountEdit.setTextSize((_screen_height*0.027).toFloat())
        accountEdit.setGravity(Gravity.CENTER_VERTICAL)
        accountEdit.setSingleLine()
        accountEdit.setPadding(0, 0, 0, 0)
        // Prefills the input with the stored "account_default" value; an empty stored value leaves
        // the hint showing.
        var account = CommUrlApi.getLocalKV(activity!!, "account_default")
        Log.e("TAG", account)
        if(account != "") {
            accountEdit.setText(account)
        }
        val account_input_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // The input starts at 15% of the width, past the icon's right edge at 0.05w + 0.04h (46.8
        // dp against 54 dp on 360x720). With no top margin and a vertically centred single line,
        // its text lines up with the icon.
        account_input_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.15).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_input_params.gravity = Gravity.LEFT
        account_input_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.50).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_input_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.08*_screen_height).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        account_edit_bg.addView(accountEdit,account_input_params)

        val send_mail_btn = TextView(activity)
        send_mail_btn.setText(getString(R.string.SendMail))
        send_mail_btn.setGravity(Gravity.CENTER)
        send_mail_btn.setTextSize((_screen_width*0.05).toFloat())
        send_mail_btn.setTextColor(parseColor("#000444"))
        val send_mail_btn_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        send_mail_btn_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.24*_screen_height).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        send_mail_btn_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.1*_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        send_mail_btn_params.gravity = Gravity.LEFT
        send_mail_btn_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.8*_screen_width).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        send_mail_btn_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.08*_screen_height).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        val _shape = GradientDrawable()

        //设置四个角的半径
        _shape.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.02).toFloat(),this.getResources().getDisplayMetrics()).toInt().toFloat()
        _shape.setColor(parseColor("#FCE24C"))
        send_mail_btn.setBackground(_shape)
        // In this class, the only caller of doReset, so validation and the request both start from
        // this tap.
        send_mail_btn.setOnClickListener {
            this.doReset()
        }
        account_bg.addView(send_mail_btn,send_mail_btn_params)

        val forgot_account_link = TextView(activity)
        forgot_account_link.setText(getString(R.string.ForgotAccount))
        forgot_account_link.setTextSize((_screen_height*0.025).toFloat())
        forgot_account_link.setGravity(Gravity.CENTER)
        forgot_account_link.setTextColor(parseColor("#020048"))
        val forgot_account_link_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        forgot_account_link_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.33*_screen_height).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        forgot_account_link_params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,0.toFloat(),this.getResources().getDisplayMetrics()).toInt()
        forgot_account_link_params.gravity = Gravity.LEFT
        forgot_account_link_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,_screen_width.toFloat(),this.getResources().getDisplayMetrics()).toInt()
        forgot_account_link_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_height*0.07).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        // Opens the URL stored under "api_forgot"; when nothing is stored, the tap does nothing.
        forgot_account_link.setOnClickListener {
            var api_forgot = CommUrlApi.getLocalKV(activity!!, "api_forgot")
            if(api_forgot != "") {
                CommUrlApi.openCustomUrl(activity!!, api_forgot)
            }
        }
        account_bg.addView(forgot_account_link,forgot_account_link_params)
    }

    /**
     * Builds the overlay shown during the request: a dimmed full-screen layer, hidden at first,
     * holding a centred square with a spinning icon and a tip line. It is added last in
     * onCreateView, so when visible it covers the header and form. Being clickable, it takes the
     * taps meant for them.
     */
    fun loading_layout() {
        val _screen_width =  resources.displayMetrics.widthPixels/resources.displayMetrics.density
        val _screen_height =  resources.displayMetrics.heightPixels/resources.displayMetrics.density
        loading_node_bg = FrameLayout(activity)
        loading_node_bg.setBackgroundColor(Color.argb(160,0,0,0))
        loading_node_bg.setVisibility(View.GONE)
        //拦截点击，不向下层传递
        loading_node_bg.setClickable(true)
        val loading_node_bg_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)
        loading_node_bg_params.gravity = Gravity.CENTER
        main_layout.addView(loading_node_bg,loading_node_bg_params)

        val inner_loading_node_bg = FrameLayout(activity)
        inner_loading_node_bg.setBackgroundColor(Color.argb(160,0,0,0))
        //拦截点击，不向下层传递
        inner_loading_node_bg.setClickable(true)
        inner_loading_node_bg.setVisibility(View.VISIBLE)
        val inner_loading_node_bg_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)
        inner_loading_node_bg_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.toFloat()),this.getResources().getDisplayMetrics()).toInt()
        // A square of 24% of the width, e.g. 86.4 dp on a 360 dp screen, centred by gravity. These
        // values override the MATCH_PARENT passed to the constructor.
        inner_loading_node_bg_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.24).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        inner_loading_node_bg_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.24).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        inner_loading_node_bg_params.gravity = Gravity.CENTER
        // This rounded black shape replaces the translucent colour set above, so the square is
        // opaque black over the dimmed screen.
        val _shape = GradientDrawable()

        //设置四个角的半径
        _shape.cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.02).toFloat(),this.getResources().getDisplayMetrics()).toInt().toFloat()
        _shape.setColor(parseColor("#000000"))
        inner_loading_node_bg.setBackground(_shape)

        val loading_icon = ImageView(activity)
        loading_icon.setBackgroundResource(R.drawable.loading)
        val loading_icon_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        loading_icon_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(0.toFloat()),this.getResources().getDisplayMetrics()).toInt()
        loading_icon_params.gravity = Gravity.CENTER
        loading_icon_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.1).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        loading_icon_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.1).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        // The rotation is started once here, while the overlay is still GONE, so showLoading only
        // has to change visibility. The linear interpolator keeps the spin at a constant speed.
        val animation = AnimationUtils.loadAnimation(activity,R.drawable.rotate_ani_slow)
        animation.setInterpolator(LinearInterpolator())
        loading_icon.startAnimation(animation)
        inner_loading_node_bg.addView(loading_icon,loading_icon_params)

        _progress_tip_text = TextView(activity)
        _progress_tip_text.setText("")
        _progress_tip_text.setTextColor(Color.rgb(255,255,255))
        _progress_tip_text.setTextSize((_screen_height*0.015).toFloat())
        _progress_tip_text.setGravity(Gravity.CENTER)
        val _progress_tip_text_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT)
        // With centre gravity, the top margin shifts the line down from the centre by its full
        // amount. On a 360 dp screen that is 0.095*360 = 34.2 dp, so the line's centre sits below
        // the 36 dp icon, whose lower edge is 18 dp below the centre.
        _progress_tip_text_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.095).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        _progress_tip_text_params.gravity = Gravity.CENTER
        _progress_tip_text_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.25).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        _progress_tip_text_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(_screen_width*0.1).toFloat(),this.getResources().getDisplayMetrics()).toInt()
        inner_loading_node_bg.addView(_progress_tip_text,_progress_tip_text_params)

        loading_node_bg.addView(inner_loading_node_bg,inner_loading_node_bg_params)
    }

    /**
     * Slides main_layout down by its own height over 400 ms and pops the back stack only when the
     * slide ends, so the fragment stays in place during the animation.
     */
    fun finish() {

        val anim: Animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f
        )
        anim.duration = 400
        anim.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation)
            {
                // fragmentManager!! throws if the fragment has been detached by the time the 400
                // ms slide ends.
                fragmentManager!!.popBackStack()

            }
        })
        // The animation is attached before visibility turns GONE, so the change to GONE is what
        // plays it and later fires onAnimationEnd.
        main_layout.setAnimation(anim)
        main_layout.setVisibility(View.GONE)
    }
    /**
     * doReset passes an empty string, so only the spinner shows. Requires loading_layout to have
     * run.
     */
    fun showLoading(str:String) {
        _progress_tip_text.setText(str)
        loading_node_bg.setVisibility(View.VISIBLE)
    }

    /**
     * Called from ResetTask.onPostExecute once a reply arrives and the fragment still has an
     * activity.
     */
    fun hideLoading() {
        loading_node_bg.setVisibility(View.GONE)
    }

    /**
     * main_layout is assigned before the builders run, because each builder adds views to it. The
     * builder order is the drawing order: the header with its full-screen tap catcher at the
     * bottom, then the form, then the overlay on top.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.layout_fragment, container, false)
        main_layout = view.findViewById<FrameLayout>(R.id.kiki_fragment_main)
        head_layout()
        account_layout()
        loading_layout()

        return view
    }

    /**
     * Adds nothing to the base class; the lateinit view fields are reassigned when onCreateView
     * builds a new view tree.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
