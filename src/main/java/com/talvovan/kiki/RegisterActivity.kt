/*
 * Builds a registration screen as a Fragment entirely in code, sizing every view as a fraction of
 * the screen's width and height in dp. onCreateView inflates a root layout and then calls
 * head_layout, account_layout and loading_layout in that order, each adding views to main_layout,
 * so later layers draw above earlier ones and the loading overlay ends up on top. The register
 * button runs doRegister, which validates the three fields, shows the overlay and starts
 * RegisterTask on a worker thread. The task's onPostExecute hides the overlay, stores returned
 * user fields locally on success and shows an alert, and finish() slides the page down before
 * popping the fragment back stack.
 */
package com.talvovan.kiki

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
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
 * Every view is created in code, and the lateinit fields below are assigned by the builder
 * methods. Those methods must therefore run (from onCreateView) before doRegister, showLoading,
 * hideLoading or finish touch the fields, or the access throws
 * UninitializedPropertyAccessException.
 */
class RegisterActivity : Fragment() {

    private var _this: RegisterActivity = this;

    /**
     * Root container found in the inflated layout. Each builder method adds its views here, so it
     * must be assigned before head_layout, account_layout or loading_layout runs, and finish()
     * animates and hides this whole layout.
     */
    private lateinit var main_layout: FrameLayout;
    /**
     * Set by head_layout to 30% of the screen width in dp, which is 108 for a 360 dp wide screen.
     */
    private var segWidth: Float = 0f
    /**
     * Set by head_layout to 6% of the screen height in dp, which is 43.2 for a 720 dp tall screen.
     */
    private var segHeight: Float = 0f;
    /**
     * Looked up at the end of head_layout through the hosting activity's view tree, not through
     * this fragment's inflated layout.
     */
    private lateinit var fragment_content: FrameLayout;
    /**
     * Full-screen overlay built by loading_layout. showLoading and hideLoading only switch its
     * visibility between VISIBLE and GONE.
     */
    private lateinit var loading_node_bg: FrameLayout;
    /**
     * Label inside the loading box whose text showLoading replaces each time the overlay is shown.
     */
    private lateinit var _progress_tip_text: TextView;

    /**
     * Container for the three input rows and the two buttons. Its children are placed by top
     * margins measured from its own top, which sits 27% down the screen.
     */
    private lateinit var account_bg: FrameLayout;

    /**
     * The three edit fields are created in account_layout. isValidAccount, isValidPasswd and
     * doRegister read their current text, and so does RegisterTask.doRequest.
     */
    private lateinit var accountEdit: EditText;
    private lateinit var passwdEdit: EditText;
    private lateinit var passwdRepeatEdit: EditText;


    @SuppressLint("ClickableViewAccessibility")
    fun head_layout() {
        // Pixel sizes are turned into dp by dividing by density. For example, 1080x2160 px at
        // density 3 gives 360x720 dp, the figures used in the worked examples throughout this
        // class.
        val widthPixels = resources.displayMetrics.widthPixels;
        val heightPixels = resources.displayMetrics.heightPixels;

        val widthDp = widthPixels / resources.displayMetrics.density; //当前手机屏幕宽度dp
        val heightDp = heightPixels / resources.displayMetrics.density; // 当前手机屏幕高度dp
        // Scales square controls with the screen's aspect ratio. At 360x720 dp it is 720/360/1.8 ≈
        // 1.11, so the close button side widthDp*0.1*btnRate is about 40 dp; at 360x640 dp it is
        // about 0.99, giving about 35.6 dp.
        val btnRate = heightDp / widthDp / 1.8;

        // At 360x720 dp this gives segWidth 108 and segHeight 43.2.
        segWidth = (widthDp * 0.3).toFloat();
        segHeight = (heightDp * 0.06).toFloat();

        // transparent full-screen layer; its click listener keeps taps from reaching views below
        val back_bg = TextView(activity);
        back_bg.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // layout_params is a reused var, but each view gets a fresh LayoutParams object before it
        // is configured, so changing one view's params never changes a view added earlier. The
        // WRAP_CONTENT sizes passed here are overwritten by the explicit width and height set
        // below.
        var layout_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Every view here uses Gravity.LEFT with top and left margins, so the margins act as
        // absolute offsets from the parent's top-left corner. applyDimension with COMPLEX_UNIT_DIP
        // multiplies dp by density, and toInt truncates: 108 dp at density 3 is 324 px.
        layout_params!!.setMargins(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                0f,
                resources.displayMetrics
            ).toInt(),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                0f,
                resources.displayMetrics
            ).toInt(), 0, 0
        );
        layout_params!!.gravity = Gravity.LEFT;
        // Width and height are the full screen size in dp converted back to px, so this layer
        // covers the whole screen whatever the constructor's WRAP_CONTENT said.
        layout_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthDp.toFloat(),
            resources.displayMetrics
        ).toInt();
        layout_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            heightDp.toFloat(),
            resources.displayMetrics
        ).toInt();
        back_bg.setOnClickListener { };
        // Added first, so every later view in main_layout draws above this layer and receives taps
        // before it does.
        main_layout.addView(back_bg, layout_params);


        // With empty text and the shadow_border background, this view acts as a panel. Its top
        // edge sits 15% down the screen (108 dp on a 720 dp screen), and its width and height are
        // both set to the full screen size.
        val title_text = TextView(activity);
        title_text.setText("");

        title_text.setSingleLine();
        title_text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        title_text.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        title_text.setTextSize((widthDp * 0.035).toFloat());
        title_text.gravity = Gravity.CENTER;
        layout_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Only the top margin is non-zero: 0.15*heightDp, which is converted from dp to px the
        // same way as the other margins.
        layout_params!!.setMargins(
            0, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (heightDp * 0.15).toFloat(),
                resources.displayMetrics
            ).toInt(), 0, 0
        );
        layout_params!!.gravity = Gravity.LEFT;
        layout_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthDp.toFloat(),
            resources.displayMetrics
        ).toInt();
        layout_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            heightDp.toFloat(),
            resources.displayMetrics
        ).toInt();

        val title_bg = GradientDrawable();

        val title_text_corner_radius: Int = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt() + 2;
        title_bg.setCornerRadii(
            floatArrayOf(
                0f,
                0f,
                0f,
                0f,
                title_text_corner_radius.toFloat(),
                title_text_corner_radius.toFloat(),
                title_text_corner_radius.toFloat(),
                title_text_corner_radius.toFloat()
            )
        );
        title_bg.setColor(Color.parseColor("#FEFEFE"));
        title_text.setBackgroundResource(R.drawable.shadow_border);
        main_layout.addView(title_text, layout_params);


        // Close control placed 85% of the width from the left (306 dp at 360 dp), in the same row
        // as register_title. A tap calls finish(), which animates the page out before popping the
        // back stack.
        val close_btn = ImageView(activity);
        close_btn.setImageResource(R.drawable.close);
        close_btn.setOnClickListener(
            object : View.OnClickListener {

                override fun onClick(v: View?) {
                    finish();
                }
            }
        )
        var close_btn_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The top offset is 0.15*heightDp + 0.05*widthDp, which is 108 + 18 = 126 dp at 360x720.
        // register_title uses the same value, so the button and the title line up in one row.
        close_btn_params!!.setMargins(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (widthDp * 0.85).toFloat(),
                resources.displayMetrics
            ).toInt(), TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (heightDp * 0.15 + widthDp * 0.05).toFloat(),
                resources.displayMetrics
            ).toInt(), 0, 0
        );
        close_btn_params!!.gravity = Gravity.LEFT;
        // Square side of widthDp*0.1*btnRate, about 40 dp in the running example. register_title's
        // height uses the same expression, so its centred text lines up with the button's middle.
        close_btn_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.1 * btnRate).toFloat(),
            resources.displayMetrics
        ).toInt();
        close_btn_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.1 * btnRate).toFloat(),
            resources.displayMetrics
        ).toInt();
        main_layout.addView(close_btn, close_btn_params);


        // Full-width title with centred text. It is added after the close button, so it draws
        // above it in the same row.
        val register_title = TextView(activity);
        register_title.setText(getString(R.string.Regsiter));
        register_title.gravity = Gravity.CENTER;
        // setTextSize(float) takes scaled pixels (sp), so widthDp*0.05, which is 18 at 360 dp,
        // still grows with the user's font scale setting.
        register_title.setTextSize((widthDp * 0.05).toFloat());
        register_title.setTextColor(Color.parseColor("#000444"));
        layout_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The right margin goes through applyDimension with 0 dp, which stays 0 px. Only the top
        // offset of 126 dp (at 360x720) positions the title.
        layout_params!!.setMargins(
            0, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (heightDp * 0.15 + widthDp * 0.05).toFloat(),
                resources.displayMetrics
            ).toInt(), TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                0f,
                resources.displayMetrics
            ).toInt(), 0
        );
        layout_params!!.gravity = Gravity.LEFT;
        layout_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthDp.toFloat(),
            resources.displayMetrics
        ).toInt();
        // The height matches the close button's side, so the two share one row of about 40 dp in
        // the running example.
        layout_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.1 * btnRate).toFloat(),
            resources.displayMetrics
        ).toInt();
        main_layout.addView(register_title, layout_params);

        // The result is kept in fragment_content. The lookup runs against the activity's view tree
        // at the time head_layout runs, from onCreateView.
        fragment_content = activity!!.findViewById(R.id.fragment_content);

    }

    /**
     * Checks passwdEdit in two steps so an empty field gets its own message. Length 0 shows the
     * EmptyPasswd alert; otherwise any length outside 6..30 inclusive shows ErrorPasswd. Each
     * failure shows exactly one alert and returns false; success returns true silently.
     */
    fun isValidPasswd() : Boolean{
        if(passwdEdit.text.length == 0) {
            CommUrlApi.build_alert(activity!!, getString(R.string.Tips), getString(R.string.EmptyPasswd), getString(R.string.Confirm), {});
            return false;
        }
        // Length counts chars of the Editable. Five characters fail, six and thirty pass, and
        // thirty-one fails.
        if(passwdEdit.text.length > 30 || passwdEdit.text.length < 6) {
            CommUrlApi.build_alert(activity!!, getString(R.string.Tips), String.format(getString(R.string.ErrorPasswd)), getString(R.string.Confirm), {});
            return false;
        }
        return true;
    }

    /**
     * Same two-step structure as isValidPasswd, applied to accountEdit. An empty field gets
     * EmptyEmail; any other failure gets the same ErrorEmail alert, whether the cause is length or
     * the format check.
     */
    fun isValidAccount() : Boolean{
        if(accountEdit.text.length == 0) {
            CommUrlApi.build_alert(activity!!, getString(R.string.Tips), getString(R.string.EmptyEmail), getString(R.string.Confirm), {});
            return false;
        }
        // Kotlin's || stops at the first true term, so CommUrlApi.isEmail is only called for
        // lengths in 6..30. For example, a five-character address fails on length before the
        // format is checked.
        if(accountEdit.text.length > 30 || accountEdit.text.length < 6 || !CommUrlApi.isEmail(accountEdit.text.toString())) {
            CommUrlApi.build_alert(activity!!, getString(R.string.Tips), String.format(getString(R.string.ErrorEmail)), getString(R.string.Confirm), {});
            return false;
        }
        return true;
    }

    /**
     * Runs the checks in a fixed order: account, then password, then confirmation. The first
     * failure shows its alert and stops, so one tap yields at most one message. Only when all pass
     * does it show the overlay and start the request. The overlay is clickable and covers
     * main_layout, so it absorbs taps on the form until onPostExecute hides it.
     */
    fun doRegister() {
        if(!isValidAccount()) {
            return;
        }
        if(!isValidPasswd()) {
            return;
        }
        val password_confirm = passwdRepeatEdit.text.toString();
        // The confirmation is compared as an exact string only after the password has passed its
        // own checks, so a mismatch is reported only for an otherwise valid password.
        if(password_confirm != passwdEdit.text.toString()) {
            CommUrlApi.build_alert(activity!!, getString(R.string.Tips), getString(R.string.PasswordConfirmFail), getString(R.string.Confirm), {});
            return;
        }
        // The overlay shows with an empty tip text, so only the spinning image is visible.
        showLoading("");
        // The fragment itself is passed as the task parameter because RegisterTask is a nested
        // class, not an inner one, and holds no reference to the enclosing instance. An AsyncTask
        // instance runs once, so each tap creates a new one.
        RegisterTask().execute(this);
    }

    /**
     * AsyncTask that does the network request on a worker thread. doInBackground fills context and
     * _this, and onPostExecute reads _this on the main thread to update the UI. onPreExecute does
     * nothing.
     */
    class RegisterTask : AsyncTask<Fragment, Void, String>() {
        lateinit var context: Context;
        lateinit var _this: RegisterActivity;
        lateinit var jsonObj: JSONObject;
        override fun onPreExecute() {}

        @SuppressLint("WrongThread")
        override fun doInBackground(vararg params: Fragment): String {
            // If the fragment is no longer attached, its activity is null and the task returns an
            // empty string before _this is assigned. onPostExecute detects that case through the
            // isInitialized check.
            context = params[0].activity ?: return "";
            // The cast expects a RegisterActivity, and doRegister passes this.
            _this = params[0] as RegisterActivity;
            return doRequest(context);
        }

        /**
         * Reads the account and password text from the fragment's fields and hands them, with the
         * local code value, to CommUrlApi.doRegister. The response string is returned unchanged
         * for onPostExecute to parse.
         */
        fun doRequest(context: Context) : String {
            val account = _this.accountEdit.text.toString();
            val code = "";
            val passwd = _this.passwdEdit.text.toString();
            val s = CommUrlApi.doRegister(context, account, code, passwd);
            return s;
        }

        /**
         * Decides what to show from the response. For example, {"code":0,"token":"t","msg":"done"}
         * stores user_token, shows "done" and closes the page. {"code":3,"msg":"taken"} shows
         * "taken" and keeps the form. {"code":3} with no msg, unparseable text or an empty result
         * all end in the ServerBusy alert.
         */
        override fun onPostExecute(result: String) {
            // a page already closed gets nothing
            if (!::_this.isInitialized || _this.activity == null) return;
            // The overlay is hidden before any branch runs, so the form is usable again whether
            // the request succeeded or failed.
            _this.hideLoading();
            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result);
                    // toString().toIntOrNull() treats a numeric 0 and the string "0" alike as
                    // success. Text such as "0.0" or a word gives null and takes the failure
                    // paths.
                    if(jsonObj.has("code") && jsonObj.get("code").toString().toIntOrNull() == 0) {
                        if(jsonObj.has("token")) {
                            // Each optional field is written to local storage under its own key
                            // only when the response contains it. Fields the response lacks are
                            // not written here, so their earlier stored values stay as they were.
                            CommUrlApi.setLocalKV(_this.activity!!, "user_token", jsonObj.get("token").toString());
                        }
                        if(jsonObj.has("level")) {
                            CommUrlApi.setLocalKV(_this.activity!!, "user_level", jsonObj.get("level").toString());
                        }
                        if(jsonObj.has("level_name")) {
                            CommUrlApi.setLocalKV(_this.activity!!, "level_name", jsonObj.get("level_name").toString());
                        }
                        if(jsonObj.has("endtime")) {
                            CommUrlApi.setLocalKV(_this.activity!!, "user_endtime", jsonObj.get("endtime").toString());
                        }
                        if(jsonObj.has("username")) {
                            // The server's "username" is stored under the key user_nick. Other
                            // code reading the nickname must use that key.
                            CommUrlApi.setLocalKV(_this.activity!!, "user_nick", jsonObj.get("username").toString());
                        }
                        if(jsonObj.has("code_info")) {
                            // code_info is passed as its string form to CommUrlApi.updateInfo.
                            CommUrlApi.updateInfo(_this.activity!!, jsonObj.get("code_info").toString());
                        }
                        // A missing "msg" shows an empty message; the page still closes.
                        CommUrlApi.build_alert(_this.activity!!, _this.activity!!.getString(R.string.Tips), jsonObj.optString("msg"), _this.activity!!.getString(R.string.Confirm), {});
                        // The alert is attached to the activity, not to this page, so it can stay
                        // up while finish() slides the page away and pops the back stack.
                        _this.finish();
                        return;
                    }else if(jsonObj.has("code") && jsonObj.has("msg")) {
                        CommUrlApi.build_alert(_this.activity!!, _this.activity!!.getString(R.string.Tips), jsonObj.get("msg").toString(), _this.activity!!.getString(R.string.Confirm), {});
                        return;
                    }
                } catch (e: JSONException) {
                    // Malformed JSON is only printed. Control then leaves the if block and reaches
                    // the ServerBusy alert below.
                    e.printStackTrace();
                }
            }
            // Reached for an empty result, for text that is not valid JSON, and for a non-success
            // code without "msg".
            CommUrlApi.build_alert(_this.activity!!, _this.activity!!.getString(R.string.Tips), _this.activity!!.getString(R.string.ServerBusy), _this.activity!!.getString(R.string.Confirm), {});
        }
    }


    /**
     * Builds account_bg and, inside it, three input rows (email, password, repeat) followed by the
     * register and back buttons. They sit at top offsets of 0, 11%, 22%, 33% and 44% of the screen
     * height, each 8% tall, leaving 3% gaps. At 720 dp that is 0, 79.2, 158.4, 237.6 and 316.8 dp,
     * each 57.6 dp high, inside a container starting 194.4 dp down.
     */
    fun account_layout(){
        val widthPixels = resources.displayMetrics.widthPixels;
        val heightPixels = resources.displayMetrics.heightPixels;

        val widthDp = widthPixels / resources.displayMetrics.density; //当前手机屏幕宽度dp
        val heightDp = heightPixels / resources.displayMetrics.density; // 当前手机屏幕高度dp

        // Assigned here so the later row views can be added to it. The rows are positioned
        // relative to this container, not to main_layout.
        account_bg = FrameLayout(activity!!);
        var account_bg_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        account_bg_params.gravity = Gravity.LEFT;
        // The top margin is 27% of the screen height, 194.4 dp at 720 dp. It places the form below
        // the title row that head_layout put at 126 dp.
        account_bg_params.setMargins(0, TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.27).toFloat(),
            resources.displayMetrics
        ).toInt(), 0,0);
        account_bg_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthDp.toFloat(),
            resources.displayMetrics
        ).toInt();
        account_bg_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.8).toFloat(),
            resources.displayMetrics
        ).toInt();
        main_layout.addView(account_bg, account_bg_params);


        // Each input row is a FrameLayout that holds a rounded background TextView, an icon and an
        // EditText, added in that order. The EditText therefore draws last and gets touches in its
        // area first.
        val account_input_bg = FrameLayout(activity);
        var account_input_bg_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The row is inset 10% of the width from the left and is 80% wide, so it spans 36..324 dp
        // on a 360 dp screen.
        account_input_bg_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0f).toFloat(),
            resources.displayMetrics
        ).toInt(), 0, 0);
        account_input_bg_params!!.gravity = Gravity.LEFT;
        account_input_bg_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.8).toFloat(),
            resources.displayMetrics
        ).toInt();
        account_input_bg_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt();

        account_bg.addView(account_input_bg, account_input_bg_params);

        val account_logo = ImageView(activity);
        account_logo.setBackgroundResource(R.drawable.logo);
        var account_logo_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        account_logo_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.5 - heightDp * 0.09).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt(), 0, 0);
        account_logo_params!!.gravity = Gravity.LEFT;
        account_logo_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.18).toFloat(),
            resources.displayMetrics
        ).toInt();
        account_logo_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.18).toFloat(),
            resources.displayMetrics
        ).toInt();


        val account_input_text = TextView(activity);
        account_input_text.setBackgroundColor(Color.parseColor("#F3F2F6"));
        var account_input_text_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        account_input_text_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt(), 0);
        account_input_text_params!!.gravity = Gravity.LEFT;
        account_input_text_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.8).toFloat(),
            resources.displayMetrics
        ).toInt();
        account_input_text_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt();
        // The corner radius is 2% of the screen width, 7.2 dp at 360 dp. It is converted to px and
        // truncated to a whole number before use.
        val account_input_text_bg = GradientDrawable();
        account_input_text_bg.setCornerRadius(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat());
        account_input_text_bg.setColor(Color.parseColor("#F3F2F6"));
        account_input_text.setBackground(account_input_text_bg);
        // The background fills the whole row (80% width by 8% height), giving the rounded field
        // shape behind the icon and text.
        account_input_bg.addView(account_input_text, account_input_text_params);


        val email_icon = ImageView(activity);
        email_icon.setImageResource(R.drawable.sign_email);
        var email_icon_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The icon starts 5% of the width from the row's left and 2% of the height from its top,
        // with a side of 4% of the height. Since 2% + 4% + 2% equals the 8% row height, the icon
        // is vertically centred: 28.8 dp square on a 720 dp screen.
        email_icon_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt(), 0, 0);
        email_icon_params!!.gravity = Gravity.LEFT;
        email_icon_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.04).toFloat(),
            resources.displayMetrics
        ).toInt();
        email_icon_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.04).toFloat(),
            resources.displayMetrics
        ).toInt();
        account_input_bg.addView(email_icon, email_icon_params);


        // The EditText gets a transparent background so the rounded row background shows through.
        // Zero padding makes its text start exactly at its left margin.
        accountEdit = EditText(activity);
        accountEdit.setHint(getString(R.string.PlaceHolderEmail));
        accountEdit.setHintTextColor(Color.parseColor("#626875"));
        accountEdit.setTextColor(Color.parseColor("#020048"));
        accountEdit.setBackgroundColor(Color.parseColor("#00000000"));
        // Text size is 2.7% of the screen height in sp, 19.44 at 720 dp, so it follows the row
        // height rather than the width.
        accountEdit.setTextSize((heightDp * 0.027).toFloat());
        accountEdit.gravity = Gravity.CENTER_VERTICAL;
        accountEdit.setSingleLine();
        accountEdit.setPadding(0, 0, 0, 0);
        // The field is prefilled with the stored account_default value only when getLocalKV
        // returns non-empty text.
        var account_default = CommUrlApi.getLocalKV(activity!!, "account_default");
        Log.e("TAG", account_default)
        if(account_default != "") {
            accountEdit.setText(account_default);
        }

        var account_edit_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // The 15% left margin clears the icon. At 360x720 the icon ends at 18 + 28.8 = 46.8 dp
        // inside the row, and the text starts at 54 dp.
        account_edit_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * widthDp).toFloat(),
            resources.displayMetrics
        ).toInt(), 0, 0, 0);
        account_edit_params!!.gravity = Gravity.LEFT;
        // The field is 50% of the screen wide. Added to the row's 10% inset, its text area spans
        // 25%..75% of the screen, which is 90..270 dp at 360 dp.
        account_edit_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.5 * widthDp).toFloat(),
            resources.displayMetrics
        ).toInt();
        account_edit_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt();
        account_input_bg.addView(accountEdit, account_edit_params);


        val password_input_bg = FrameLayout(activity);
        var password_input_bg_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Second row, 11% of the height below the top of account_bg (79.2 dp at 720 dp). Otherwise
        // it has the same size and structure as the account row.
        password_input_bg_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.11).toFloat(),
            resources.displayMetrics
        ).toInt(), 0, 0);
        password_input_bg_params!!.gravity = Gravity.LEFT;
        password_input_bg_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.8).toFloat(),
            resources.displayMetrics
        ).toInt();
        password_input_bg_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt();

        account_bg.addView(password_input_bg, password_input_bg_params);


        val password_input_text = TextView(activity);
        password_input_text.setBackgroundColor(Color.parseColor("#2D3344"));
        var password_input_text_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        password_input_text_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt(), 0);
        password_input_text_params!!.gravity = Gravity.LEFT;
        password_input_text_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.8).toFloat(),
            resources.displayMetrics
        ).toInt();
        password_input_text_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt();
        val password_input_text_bg = GradientDrawable();
        password_input_text_bg.setCornerRadius(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat());
        password_input_text_bg.setColor(Color.parseColor("#F3F2F6"));
        password_input_text.setBackground(password_input_text_bg);
        password_input_bg.addView(password_input_text, password_input_text_params);

        val password_icon = ImageView(activity);
        password_icon.setImageResource(R.drawable.sign_password);
        var password_icon_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        password_icon_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt(), 0, 0);
        password_icon_params!!.gravity = Gravity.LEFT;
        password_icon_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.04).toFloat(),
            resources.displayMetrics
        ).toInt();
        password_icon_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.04).toFloat(),
            resources.displayMetrics
        ).toInt();
        password_input_bg.addView(password_icon, password_icon_params);

        // Built like accountEdit, but the input type combines TYPE_CLASS_TEXT with
        // TYPE_TEXT_VARIATION_PASSWORD so typed characters are masked. The variation flag only
        // takes effect together with a class.
        passwdEdit = EditText(activity);
        passwdEdit.setHint(getString(R.string.PlaceHolderPasswd));
        passwdEdit.setHintTextColor(Color.parseColor("#626875"));
        passwdEdit.setTextColor(Color.parseColor("#020048"));
        passwdEdit.setBackgroundColor(Color.parseColor("#00000000"));
        passwdEdit.setTextSize((heightDp * 0.027).toFloat());
        passwdEdit.gravity = Gravity.CENTER_VERTICAL;
        passwdEdit.setSingleLine();
        passwdEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD;
        passwdEdit.setPadding(0, 0, 0, 0);

        var passwd_edit_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        passwd_edit_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * widthDp).toFloat(),
            resources.displayMetrics
        ).toInt(), 0, 0, 0);
        passwd_edit_params!!.gravity = Gravity.LEFT;
        passwd_edit_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.5 * widthDp).toFloat(),
            resources.displayMetrics
        ).toInt();
        passwd_edit_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt();
        // The password field is added last in its row, above the background and icon, as in the
        // account row.
        password_input_bg.addView(passwdEdit, passwd_edit_params);

        val repeat_pass_input_bg = FrameLayout(activity);
        var repeat_pass_input_bg_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // Third row, 22% of the height below the top of account_bg (158.4 dp at 720 dp).
        repeat_pass_input_bg_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.1).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.22).toFloat(),
            resources.displayMetrics
        ).toInt(), 0, 0);
        repeat_pass_input_bg_params!!.gravity = Gravity.LEFT;
        repeat_pass_input_bg_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.8).toFloat(),
            resources.displayMetrics
        ).toInt();
        repeat_pass_input_bg_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt();

        account_bg.addView(repeat_pass_input_bg, repeat_pass_input_bg_params);


        val repeat_pass_input_text = TextView(activity);
        repeat_pass_input_text.setBackgroundColor(Color.parseColor("#2D3344"));
        var repeat_pass_input_text_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        repeat_pass_input_text_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0).toFloat(),
            resources.displayMetrics
        ).toInt(), 0);
        repeat_pass_input_text_params!!.gravity = Gravity.LEFT;
        repeat_pass_input_text_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.8).toFloat(),
            resources.displayMetrics
        ).toInt();
        repeat_pass_input_text_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt();
        val repeat_pass_input_text_bg = GradientDrawable();
        repeat_pass_input_text_bg.setCornerRadius(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat());
        repeat_pass_input_text_bg.setColor(Color.parseColor("#F3F2F6"));
        repeat_pass_input_text.setBackground(repeat_pass_input_text_bg);

        repeat_pass_input_bg.addView(repeat_pass_input_text, repeat_pass_input_text_params);

        val password_repeat_icon = ImageView(activity);
        password_repeat_icon.setImageResource(R.drawable.sign_password_repeat);
        var password_repeat_icon_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        password_repeat_icon_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.05).toFloat(),
            resources.displayMetrics
        ).toInt(), TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt(), 0, 0);
        password_repeat_icon_params!!.gravity = Gravity.LEFT;
        password_repeat_icon_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.04).toFloat(),
            resources.displayMetrics
        ).toInt();
        password_repeat_icon_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.04).toFloat(),
            resources.displayMetrics
        ).toInt();

        repeat_pass_input_bg.addView(
            password_repeat_icon,
            password_repeat_icon_params
        );

        // The confirmation field is masked the same way. doRegister compares its text with
        // passwdEdit only after both other checks pass.
        passwdRepeatEdit = EditText(activity);
        passwdRepeatEdit.setHint(getString(R.string.PlaceHolderConfirm));
        passwdRepeatEdit.setHintTextColor(Color.parseColor("#626875"));
        passwdRepeatEdit.setTextColor(Color.parseColor("#020048"));
        passwdRepeatEdit.setBackgroundColor(Color.parseColor("#00000000"));
        passwdRepeatEdit.setTextSize((heightDp * 0.027).toFloat());
        passwdRepeatEdit.gravity = Gravity.CENTER_VERTICAL;
        passwdRepeatEdit.setSingleLine();
        passwdRepeatEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD;
        passwdRepeatEdit.setPadding(0, 0, 0, 0);

        var repeat_pass_edit_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        repeat_pass_edit_params!!.setMargins(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.15 * widthDp).toFloat(),
            resources.displayMetrics
        ).toInt(), 0, 0, 0);
        repeat_pass_edit_params!!.gravity = Gravity.LEFT;
        repeat_pass_edit_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (0.5 * widthDp).toFloat(),
            resources.displayMetrics
        ).toInt();
        repeat_pass_edit_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt();
        repeat_pass_input_bg.addView(
            passwdRepeatEdit,
            repeat_pass_edit_params
        );

        // A TextView with a click listener serves as the register button. It is 80% wide and
        // placed at 33% of the height within account_bg, in line with the input rows.
        val register_btn = TextView(activity);
        register_btn.setText(getString(R.string.RegisterBtn));
        register_btn.gravity = Gravity.CENTER;
        register_btn.setTextSize((widthDp * 0.05).toFloat());
        register_btn.setTextColor(Color.parseColor("#000444"));
        var register_btn_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        register_btn_params.setMargins(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (widthDp * 0.1).toFloat(),
                resources.displayMetrics
            ).toInt(), TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (heightDp * 0.33).toFloat(),
                resources.displayMetrics
            ).toInt(), 0, 0
        );
        register_btn_params.gravity = Gravity.LEFT;
        register_btn_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.8).toFloat(),
            resources.displayMetrics
        ).toInt();
        register_btn_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt();
        val register_btn_bg = GradientDrawable();
        register_btn_bg.setCornerRadius(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat());
        register_btn_bg.setColor(Color.parseColor("#FBF7DB"));
        register_btn.setBackground(register_btn_bg);
        // A tap runs doRegister, which validates the fields and may start a request.
        register_btn.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                doRegister();
            }
        })
        account_bg.addView(register_btn, register_btn_params);

        // Second button, at 44% of the height within account_bg. It calls finish(), just like the
        // close control in the head row.
        val back_to_login_btn = TextView(activity);
        back_to_login_btn.setText(getString(R.string.BackToLogin));
        back_to_login_btn.gravity = Gravity.CENTER;
        back_to_login_btn.setTextSize((widthDp * 0.05).toFloat());
        back_to_login_btn.setTextColor(Color.parseColor("#000444"));
        var back_to_login_btn_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        back_to_login_btn_params.setMargins(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (widthDp * 0.1).toFloat(),
                resources.displayMetrics
            ).toInt(), TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (heightDp * 0.44).toFloat(),
                resources.displayMetrics
            ).toInt(), 0, 0
        );
        back_to_login_btn_params.gravity = Gravity.LEFT;
        back_to_login_btn_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.8).toFloat(),
            resources.displayMetrics
        ).toInt();
        back_to_login_btn_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.08).toFloat(),
            resources.displayMetrics
        ).toInt();
        val back_to_login_btn_bg = GradientDrawable();
        back_to_login_btn_bg.setCornerRadius(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat());
        back_to_login_btn_bg.setColor(Color.parseColor("#FCE24C"));
        back_to_login_btn.setBackground(back_to_login_btn_bg);
        back_to_login_btn.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                finish();
            }
        })
        account_bg.addView(back_to_login_btn, back_to_login_btn_params);

        val button_forgot_title = TextView(activity);
        button_forgot_title.setText(getString(R.string.ForgotPasswd));
        button_forgot_title.setTextSize((widthDp * 0.05).toFloat());
        button_forgot_title.gravity = Gravity.CENTER;
        button_forgot_title.setTextColor(Color.parseColor("#020048"));
        var button_forgot_title_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        button_forgot_title_params!!.setMargins(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                0f,
                resources.displayMetrics
            ).toInt(), TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (heightDp * 0.44).toFloat(),
                resources.displayMetrics
            ).toInt(), 0, 0
        );
        button_forgot_title_params!!.gravity = Gravity.LEFT;
        button_forgot_title_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            widthDp.toFloat(),
            resources.displayMetrics
        ).toInt();
        button_forgot_title_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (heightDp * 0.07).toFloat(),
            resources.displayMetrics
        ).toInt();
        button_forgot_title.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                val api = CommUrlApi.getLocalKV(activity!!, "api_forgot");
                if(api != "") {
                    CommUrlApi.openCustomUrl(activity!!, api);
                }
            }
        })
    }

    /**
     * Builds the loading overlay, hidden at first and clickable, that fills main_layout. It must
     * be the last builder called in onCreateView so it draws above the form. Inside it, a centred
     * rounded box holds a spinning image and a tip label.
     */
    fun loading_layout(){
        val widthPixels = resources.displayMetrics.widthPixels;
        val heightPixels = resources.displayMetrics.heightPixels;

        val widthDp = widthPixels / resources.displayMetrics.density; //当前手机屏幕宽度dp
        val heightDp = heightPixels / resources.displayMetrics.density; // 当前手机屏幕高度dp

        loading_node_bg = FrameLayout(activity);
        // The alpha of 160 out of 255 gives a partly see-through dark tint over the form while a
        // request runs.
        loading_node_bg.setBackgroundColor(Color.argb(160, 0, 0, 0));
        loading_node_bg.setVisibility(View.GONE);
        // Clickable so taps on the overlay are consumed instead of reaching the form underneath.
        loading_node_bg.setClickable(true);
        var loading_node_bg_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        loading_node_bg_params.gravity = Gravity.CENTER;
        main_layout.addView(loading_node_bg, loading_node_bg_params);


        val loading_content_box = FrameLayout(activity);
        loading_content_box.setBackgroundColor(Color.argb(160, 0, 0, 0));
        loading_content_box.setClickable(true);
        loading_content_box.setVisibility(View.VISIBLE);
        var loading_content_box_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        loading_content_box_params.setMargins(
            0, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                0f,
                resources.displayMetrics
            ).toInt(), 0, 0
        );
        // The width and height override the MATCH_PARENT given to the constructor. The box becomes
        // a square 24% of the screen width, 86.4 dp at 360 dp, centred by Gravity.CENTER.
        loading_content_box_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.24).toFloat(),
            resources.displayMetrics
        ).toInt();
        loading_content_box_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.24).toFloat(),
            resources.displayMetrics
        ).toInt();
        loading_content_box_params.gravity = Gravity.CENTER;
        val _bg = GradientDrawable();
        _bg.setCornerRadius(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.02).toFloat(),
            resources.displayMetrics
        ).toInt().toFloat());
        _bg.setColor(Color.parseColor("#000000"));
        loading_content_box.setBackground(_bg);
        val _loading_img_content = ImageView(activity);
        _loading_img_content.setBackgroundResource(R.drawable.loading);
        var _loading_img_content_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        _loading_img_content_params!!.setMargins(
            0, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                0f,
                resources.displayMetrics
            ).toInt(), 0, 0
        );
        _loading_img_content_params!!.gravity = Gravity.CENTER;
        // The spinner image is a square 10% of the screen width, 36 dp at 360 dp, centred in the
        // box.
        _loading_img_content_params!!.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.10).toFloat(),
            resources.displayMetrics
        ).toInt();
        _loading_img_content_params!!.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.10).toFloat(),
            resources.displayMetrics
        ).toInt();
        // The rotation is loaded from a resource, and the linear interpolator keeps its speed
        // constant. It is started once here, so showLoading only has to change visibility.
        val loadingAnim: Animation = AnimationUtils.loadAnimation(activity, R.drawable.rotate_ani_slow);
        loadingAnim.setInterpolator(LinearInterpolator());
        _loading_img_content.startAnimation(loadingAnim);

        loading_content_box.addView(_loading_img_content, _loading_img_content_params);

        _progress_tip_text = TextView(activity);
        _progress_tip_text.setText("");
        _progress_tip_text.setTextColor(Color.rgb(0xff, 0xff, 0xff));
        _progress_tip_text.setTextSize((heightDp * 0.015).toFloat());
        _progress_tip_text.gravity = Gravity.CENTER;
        var _progress_tip_text_params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        // With Gravity.CENTER, FrameLayout adds the top margin to the centred position. The label
        // therefore shifts down by 9.5% of the width, 34.2 dp at 360 dp, below the spinner.
        _progress_tip_text_params.setMargins(
            0, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (widthDp * 0.095).toFloat(),
                resources.displayMetrics
            ).toInt(), 0, 0
        );
        _progress_tip_text_params.gravity = Gravity.CENTER;
        _progress_tip_text_params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.25).toFloat(),
            resources.displayMetrics
        ).toInt();
        _progress_tip_text_params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp * 0.10).toFloat(),
            resources.displayMetrics
        ).toInt();
        loading_content_box.addView(_progress_tip_text, _progress_tip_text_params);

        // The box is attached to the overlay after both of its children, so the overlay holds the
        // whole loading group.
        loading_node_bg.addView(loading_content_box, loading_content_box_params);

    }


    /**
     * Slides main_layout down by its own height (the Y target of 1.0 is relative to the view
     * itself) over 400 ms. The back stack is popped in onAnimationEnd, so the fragment is removed
     * only after the slide ends. fragmentManager!! needs the fragment to still be attached at that
     * moment. The close control, the back button and a successful registration all call this.
     */
    fun finish() {
        val mHiddenAction = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            0.0f,
            Animation.RELATIVE_TO_SELF,
            1.0f
        )
        mHiddenAction.setDuration(400);
        mHiddenAction.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }
            override fun onAnimationEnd(animation: Animation) {
                fragmentManager!!.popBackStack();
            }
            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        // The animation is attached before the layout is set to GONE, so the hide is drawn as the
        // slide rather than as an instant disappearance.
        main_layout.setAnimation(mHiddenAction);
        main_layout.setVisibility(View.GONE);
    }

    /**
     * Sets the tip text first and then shows the overlay, so the label never appears with stale
     * text. It requires loading_layout to have run.
     */
    fun showLoading(str: String) {
        _progress_tip_text.setText(str);
        loading_node_bg.setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the overlay. The spinner animation and the tip text are left in place for the
     * next showLoading.
     */
    fun hideLoading() {
        loading_node_bg.setVisibility(View.GONE);
    }

    /**
     * Inflates layout_fragment with attachToRoot false, because the fragment manager attaches the
     * returned view itself. main_layout is found before the builders run. The builder order sets
     * the drawing order: the head row sits at the bottom, the form in the middle and the loading
     * overlay on top.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fragment_layout = inflater.inflate(
            R.layout.layout_fragment,
            container, false
        )
        // The cast fails at runtime if kiki_fragment_main is not a FrameLayout. Every builder
        // depends on this assignment.
        main_layout = (fragment_layout.findViewById(R.id.kiki_fragment_main) as FrameLayout);
        head_layout();
        account_layout();
        loading_layout();
        return fragment_layout;
    }

    override fun onDestroyView() {
        super.onDestroyView();
    }
}
