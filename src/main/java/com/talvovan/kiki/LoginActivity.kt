/*
 * Builds a login screen in code inside a fragment. onCreateView inflates a container and then
 * calls head_layout, account_layout and loading_layout in that order, each adding views to
 * main_layout, so the loading overlay added last sits above everything else. Every size is a
 * fraction of the screen's width or height in dp, turned back into pixels. The login button
 * validates both fields, stores the account, shows the overlay and starts LoginTask, which reports
 * the reply back on the main thread. Register and reset stack other fragments into
 * fragment_content with a slide-up, and finish slides the page down before popping the back stack.
 */
package com.talvovan.kiki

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
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state beyond the view references below. The lateinit fields are filled by the layout
 * builders called from onCreateView, so each method that touches them only works after that call.
 */
class LoginActivity : Fragment() {
    private var _this: LoginActivity = this
    /**
     * Root container found in the inflated layout; every builder adds its views here, directly or
     * through account_bg.
     */
    private lateinit var main_layout: FrameLayout

    /**
     * accountEdit and passwdEdit are created in account_layout and read by the validators and by
     * LoginTask.doRequest.
     */
    private lateinit var accountEdit: EditText
    private lateinit var passwdEdit: EditText
    /**
     * Belongs to the host activity, not to this fragment's view; it receives the register and
     * reset fragments.
     */
    private lateinit var fragment_content: FrameLayout

    /**
     * The overlay and its tip text are created in loading_layout; showLoading and hideLoading only
     * toggle or relabel them.
     */
    private lateinit var loading_node_bg: FrameLayout
    private lateinit var _progress_tip_text: TextView

    private lateinit var account_bg: FrameLayout
    /**
     * segWidth and segHeight are set in head_layout from the dp screen size.
     */
    private var segWidth: Float = 0f
    private var segHeight: Float = 0f

    fun head_layout() {
        // Screen size in dp is pixels divided by density; e.g. 1080x1920 px at density 3 gives
        // wwid 360 and whgt 640. The applyDimension calls below multiply a dp value by density
        // again to get pixels.
        var wwid = resources.displayMetrics.widthPixels.toFloat() / resources.displayMetrics.density
        var whgt = resources.displayMetrics.heightPixels.toFloat() / resources.displayMetrics.density

        // Compares the screen's height-to-width ratio with 1.8; 640/360/1.8 ≈ 0.988, and a taller
        // screen pushes it above 1. It scales only the close icon and the login title height.
        var ratio = whgt / wwid / 1.8
        // On a 360x640 dp screen segWidth is 108 dp and segHeight is 38.4 dp.
        segWidth = (0.3 * wwid).toFloat()
        segHeight = (0.06 * whgt).toFloat()

        // back
        var back_bg = TextView(activity)
        // Alpha 0, so this full-screen layer is invisible.
        back_bg.setBackgroundColor(Color.argb(0, 0, 0, 0))

        var params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()


        params.gravity = Gravity.LEFT
        // The layer covers the whole screen in both directions, under the views added after it.
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wwid, resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, whgt, resources.displayMetrics).toInt()

        // Setting a listener, even an empty one, makes the view clickable, so taps that land on
        // this layer are consumed instead of reaching what lies beneath.
        back_bg.setOnClickListener(View.OnClickListener {
        })
        main_layout.addView(back_bg, params)

        // title
        var title_text = TextView(activity)
        // No text is set, so this view serves as a strip drawn by its shadow_border background,
        // starting 15% down the screen (96 dp on a 640 dp screen).
        title_text.setText("")
        title_text.setSingleLine()
        title_text.setEllipsize(TextUtils.TruncateAt.MIDDLE)

        title_text.setTextColor(Color.rgb(255, 255, 255))
        // setTextSize without a unit uses sp; 0.035 × 360 gives 12.6 sp.
        title_text.setTextSize((0.035 * wwid).toFloat())

        title_text.setGravity(android.view.Gravity.CENTER)

        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.15).toFloat(), resources.displayMetrics).toInt()

        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wwid, resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, whgt, resources.displayMetrics).toInt()

        var title_text_bg: GradientDrawable = GradientDrawable()
        var radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.03).toFloat(), resources.displayMetrics).toInt()
        title_text_bg.setCornerRadii(floatArrayOf(0f, 0f, 0f, 0f, (radius + 2).toFloat(), (radius + 2).toFloat(), (radius + 2).toFloat(), (radius + 2).toFloat()))
        title_text_bg.setColor(Color.parseColor("#FEFEFE"))

        // The background comes from the shadow_border resource.
        title_text.setBackgroundResource(R.drawable.shadow_border)
        main_layout.addView(title_text, params)
        // close
        var close_btn = ImageView(activity)
        close_btn.setImageResource(R.drawable.close)

        // finish plays the slide-down first and pops the back stack only when the animation ends.
        close_btn.setOnClickListener {
            finish()
        }

        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        // Top is 0.15 × 640 + 0.05 × 360 = 114 dp, and left is 0.85 × 360 = 306 dp, near the right
        // edge.
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.15 + wwid * 0.05).toFloat(), resources.displayMetrics).toInt()
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.85).toFloat(), resources.displayMetrics).toInt()

        params.gravity = Gravity.LEFT
        // Square icon: 0.10 × 360 × 0.988 ≈ 35.6 dp on each side.
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.10 * ratio).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.10 * ratio).toFloat(), resources.displayMetrics).toInt()

        main_layout.addView(close_btn, params)

        // title
        title_text = TextView(activity)
        // Spans the full width with centered text and uses the same top margin as the close icon,
        // so both share one row.
        title_text.setText(getString(R.string.Login))
        title_text.setGravity(android.view.Gravity.CENTER)

        title_text.setTextSize((wwid * 0.05).toFloat())
        title_text.setTextColor(Color.parseColor("#000444"))

        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)

        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.15 + wwid * 0.05).toFloat(), resources.displayMetrics).toInt()
        params.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()

        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wwid, resources.displayMetrics).toInt()
        // The height matches the close icon, so the text is centered on that row.
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.10 * ratio).toFloat(), resources.displayMetrics).toInt()

        main_layout.addView(title_text, params)


        // activity!! throws if the fragment is not attached. head_layout runs from onCreateView,
        // where the host activity is available.
        fragment_content = activity!!.findViewById(R.id.fragment_content)
    }

    /**
     * Checks length only. Empty text gets the EmptyPasswd alert, and fewer than 6 or more than 30
     * characters get ErrorPasswd. For example, "abc" (3) fails, a 30-character password passes and
     * 31 characters fail. Each failure requests one alert, with an empty callback, before
     * returning false.
     */
    fun isValidPasswd(): Boolean {
        if (passwdEdit.getText().length == 0) {
            CommUrlApi.build_alert(activity!!, getString(R.string.Tips), getString(R.string.EmptyPasswd), getString(R.string.Confirm)) {

            }
            return false
        } else {
            // A length above 30 falls to the else branch. Within 30, only a length under 6 is
            // rejected, so 6 to 30 reaches return true.
            if ((passwdEdit.text.length <= 30)) {
                if ((passwdEdit.text.length < 6)) {
                    CommUrlApi.build_alert(activity!!, getString(R.string.Tips), String.format(getString(R.string.ErrorPasswd)), getString(R.string.Confirm)) {

                    }
                    return false
                }

            } else {
                CommUrlApi.build_alert(activity!!, getString(R.string.Tips), String.format(getString(R.string.ErrorPasswd)), getString(R.string.Confirm)) {

                }
                return false
            }
        }

        return true
    }

    /**
     * Empty text gets EmptyEmail. Otherwise the text passes only if it has 6 to 30 characters and
     * CommUrlApi.isEmail accepts it. Every other case falls through to the single ErrorEmail alert
     * below.
     */
    fun isValidAccount(): Boolean {
        if (accountEdit.getText().length == 0) {
            CommUrlApi.build_alert(activity!!, getString(R.string.Tips), getString(R.string.EmptyEmail), getString(R.string.Confirm)) {

            }
            return false
        } else {
            if ((accountEdit.text.length <= 30) && (accountEdit.text.length >= 6)) {
                if (CommUrlApi.isEmail(accountEdit.text.toString())) {
                    return true
                }

            }
        }

        CommUrlApi.build_alert(activity!!, getString(R.string.Tips), String.format(getString(R.string.ErrorEmail)), getString(R.string.Confirm)) {

        }
        return false
    }

    fun doRegister() {
        // The Y offset runs from 1 (one own height below) to 0, so the content slides up into
        // place over 400 ms.
        var t_anim = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            1f,
            Animation.RELATIVE_TO_SELF,
            0f
        )
        t_anim.setDuration(400)


        var fragmentManager: FragmentManager = activity!!.getSupportFragmentManager()
        var fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()

        // add keeps this fragment underneath instead of replacing it. The unnamed back-stack entry
        // lets a later popBackStack remove the register fragment.
        fragmentTransaction.add(R.id.fragment_content, RegisterActivity(), "Register")
        fragmentTransaction.addToBackStack(null)

        fragmentTransaction.commit()
        // The container is made visible and given the slide-up. The same sequence is repeated in
        // the forgot-password listener.
        fragment_content.setVisibility(View.VISIBLE)
        fragment_content.setAnimation(t_anim)

    }

    fun doLogin() {
        // The account is checked before the password, so one tap produces at most one alert.
        if (!isValidAccount()) {
            return
        }
        if (!isValidPasswd()) {
            return
        }

        // The account is stored before the request, so account_layout prefills it next time even
        // if this login fails.
        CommUrlApi.setLocalKV(activity!!, "account_default", accountEdit.text.toString())

        // The overlay blocks taps until LoginTask.onPostExecute hides it.
        showLoading("")
        // Passes this fragment; LoginTask casts it back and reads the two fields from it.
        LoginTask().execute(this)
    }

    /**
     * Builds everything under account_bg, placed 27% down the screen (172.8 dp on 640). Its
     * children are positioned from account_bg's top: email row at 0, password row at 12%, login at
     * 24%, register at 36% and forgot at 45% of the screen height. The rows and buttons are 8% of
     * the height tall (51.2 dp).
     */
    fun account_layout() {
        var wwid = resources.displayMetrics.widthPixels.toFloat() / resources.displayMetrics.density
        var whgt = resources.displayMetrics.heightPixels.toFloat() / resources.displayMetrics.density

        account_bg = FrameLayout(activity!!)
        var account_bg_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        account_bg_params.gravity = Gravity.LEFT
        account_bg_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.27).toFloat(), resources.displayMetrics).toInt()
        account_bg_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wwid, resources.displayMetrics).toInt()
        account_bg_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.80).toFloat(), resources.displayMetrics).toInt()
        main_layout.addView(account_bg, account_bg_params)


        // Email row: 10% of the width in from the left and 80% wide, which is 36 dp and 288 dp on
        // a 360 dp screen, so it is centered horizontally.
        var email_layout = FrameLayout(activity)
        var email_layout_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        email_layout_params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        email_layout_params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.10).toFloat(), resources.displayMetrics).toInt()
        email_layout_params!!.gravity = Gravity.LEFT
        email_layout_params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.80).toFloat(), resources.displayMetrics).toInt()
        email_layout_params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.08).toFloat(), resources.displayMetrics).toInt()
        account_bg.addView(email_layout, email_layout_params)
        var logo = ImageView(activity)
        logo.setBackgroundResource(R.drawable.logo)

        email_layout_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        email_layout_params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.05).toFloat(), resources.displayMetrics).toInt()
        email_layout_params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.50 - whgt * 0.09).toFloat(), resources.displayMetrics).toInt()

        email_layout_params!!.gravity = Gravity.LEFT
        email_layout_params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.18).toFloat(), resources.displayMetrics).toInt()
        email_layout_params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.18).toFloat(), resources.displayMetrics).toInt()

        // The rounded drawable set below replaces this plain background color.
        var email_layout_bg = TextView(activity)
        email_layout_bg.setBackgroundColor(Color.parseColor("#F3F2F6"))

        var email_layout_bg_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        email_layout_bg_params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        email_layout_bg_params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        email_layout_bg_params!!.gravity = Gravity.LEFT
        email_layout_bg_params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.80).toFloat(), resources.displayMetrics).toInt()
        email_layout_bg_params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.08).toFloat(), resources.displayMetrics).toInt()

        var email_layout_bg_gd: GradientDrawable = GradientDrawable()
        // Corner radius is 0.02 × 360 = 7.2 dp.
        email_layout_bg_gd!!.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.02).toFloat(), resources.displayMetrics).toInt().toFloat())
        email_layout_bg_gd!!.setColor(Color.parseColor("#F3F2F6"))
        email_layout_bg!!.setBackground(email_layout_bg_gd)
        email_layout.addView(email_layout_bg, email_layout_bg_params)


        var email_img = ImageView(activity)
        email_img.setImageResource(R.drawable.sign_email)

        email_layout_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The icon is 0.04 × 640 = 25.6 dp square with a 12.8 dp top margin. Inside the 51.2 dp
        // row that leaves 12.8 dp above and below, so it sits vertically centered, 18 dp from the
        // row's left edge.
        email_layout_params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.02).toFloat(), resources.displayMetrics).toInt()
        email_layout_params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.05).toFloat(), resources.displayMetrics).toInt()

        email_layout_params!!.gravity = Gravity.LEFT
        email_layout_params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.04).toFloat(), resources.displayMetrics).toInt()
        email_layout_params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.04).toFloat(), resources.displayMetrics).toInt()

        email_layout.addView(email_img, email_layout_params)

        accountEdit = EditText(activity)
        accountEdit.setHint(getString(R.string.PlaceHolderEmail))
        accountEdit.setHintTextColor(Color.parseColor("#626875"))
        accountEdit.setTextColor(Color.parseColor("#020048"))
        // The background is cleared so the rounded row behind shows through. Padding is zeroed
        // below so the text lines up with the row.
        accountEdit!!.setBackgroundColor(Color.parseColor("#00000000"))

        // 0.027 × 640 ≈ 17.3 sp.
        accountEdit.setTextSize((whgt * 0.027).toFloat())

        accountEdit.setGravity(android.view.Gravity.CENTER_VERTICAL)
        accountEdit.setSingleLine()
        accountEdit.setPadding(0, 0, 0, 0)

        // Reads back the account that doLogin stored. Only a non-empty stored value replaces the
        // field; otherwise the hint stays visible.
        var localKV: String = CommUrlApi.getLocalKV(activity!!, "account_default")
        Log.e("TAG", localKV)
        if (localKV != "") {
            accountEdit.setText(localKV)
        }

        email_layout_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The field starts at 54 dp (15% of 360), just past the icon, which ends at 18 + 25.6 =
        // 43.6 dp.
        email_layout_params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.15).toFloat(), resources.displayMetrics).toInt()

        email_layout_params!!.gravity = Gravity.LEFT
        email_layout_params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.50).toFloat(), resources.displayMetrics).toInt()
        email_layout_params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.08).toFloat(), resources.displayMetrics).toInt()

        email_layout.addView(accountEdit, email_layout_params)
        var passwd_layout = FrameLayout(activity)
        var passwd_layout_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // The row starts at 0.12 × 640 = 76.8 dp, leaving 25.6 dp between it and the 51.2 dp email
        // row.
        passwd_layout_params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.12).toFloat(), resources.displayMetrics).toInt()
        passwd_layout_params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.10).toFloat(), resources.displayMetrics).toInt()
        passwd_layout_params!!.gravity = Gravity.LEFT
        passwd_layout_params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.80).toFloat(), resources.displayMetrics).toInt()
        passwd_layout_params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.08).toFloat(), resources.displayMetrics).toInt()
        account_bg.addView(passwd_layout, passwd_layout_params)
        // The email_layout_bg variable is reused for a new view, the password row's background; as
        // above, the rounded drawable replaces the plain color.
        email_layout_bg = TextView(activity)
        email_layout_bg.setBackgroundColor(Color.parseColor("#2D3344"))

        email_layout_bg_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        email_layout_bg_params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        email_layout_bg_params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (0).toFloat(), resources.displayMetrics).toInt()
        email_layout_bg_params!!.gravity = Gravity.LEFT
        email_layout_bg_params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.80).toFloat(), resources.displayMetrics).toInt()
        email_layout_bg_params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.08).toFloat(), resources.displayMetrics).toInt()

        var passwd_layout_bg_gd: GradientDrawable = GradientDrawable()
        passwd_layout_bg_gd!!.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.02).toFloat(), resources.displayMetrics).toInt().toFloat())
        passwd_layout_bg_gd!!.setColor(Color.parseColor("#F3F2F6"))
        email_layout_bg!!.setBackground(passwd_layout_bg_gd)
        passwd_layout.addView(email_layout_bg, email_layout_bg_params)


        email_img = ImageView(activity)
        email_img.setImageResource(R.drawable.sign_password)

        email_layout_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        email_layout_params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.02).toFloat(), resources.displayMetrics).toInt()
        email_layout_params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.05).toFloat(), resources.displayMetrics).toInt()

        email_layout_params!!.gravity = Gravity.LEFT
        email_layout_params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.04).toFloat(), resources.displayMetrics).toInt()
        email_layout_params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.04).toFloat(), resources.displayMetrics).toInt()

        passwd_layout.addView(email_img, email_layout_params)

        passwdEdit = EditText(activity)
        passwdEdit.setHint(getString(R.string.PlaceHolderPasswd))
        passwdEdit.setHintTextColor(Color.parseColor("#626875"))
        passwdEdit.setTextColor(Color.parseColor("#020048"))
        passwdEdit!!.setBackgroundColor(Color.parseColor("#00000000"))

        passwdEdit.setTextSize((whgt * 0.027).toFloat())

        passwdEdit.setGravity(android.view.Gravity.CENTER_VERTICAL)
        passwdEdit.setSingleLine()
        // The password variation masks the typed characters.
        passwdEdit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwdEdit.setPadding(0, 0, 0, 0)

        email_layout_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        email_layout_params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.15).toFloat(), resources.displayMetrics).toInt()

        email_layout_params!!.gravity = Gravity.LEFT
        email_layout_params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.50).toFloat(), resources.displayMetrics).toInt()
        email_layout_params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.08).toFloat(), resources.displayMetrics).toInt()

        passwd_layout.addView(passwdEdit, email_layout_params)
        // btn register
        var register_btn = TextView(activity)
        register_btn.setText(getString(R.string.RegisterBtn))
        register_btn.setGravity(android.view.Gravity.CENTER)

        register_btn.setTextSize((wwid * 0.05).toFloat())

        register_btn.setTextColor(Color.parseColor("#000444"))

        var register_btn_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // At 36% the register button sits below the login button (24%), even though it is added
        // first; in a FrameLayout only the margins decide position.
        register_btn_params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.36).toFloat(), resources.displayMetrics).toInt()
        register_btn_params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.10).toFloat(), resources.displayMetrics).toInt()
        register_btn_params!!.gravity = Gravity.LEFT
        register_btn_params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.80).toFloat(), resources.displayMetrics).toInt()
        register_btn_params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.08).toFloat(), resources.displayMetrics).toInt()

        var register_btn_bg: GradientDrawable = GradientDrawable()
        register_btn_bg!!.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.02).toFloat(), resources.displayMetrics).toInt().toFloat())
        register_btn_bg!!.setColor(Color.parseColor("#FBF7DB"))
        register_btn.setBackground(register_btn_bg)

        register_btn.setOnClickListener(View.OnClickListener {
            doRegister()
        })

        account_bg.addView(register_btn, register_btn_params)
        var login_btn = TextView(activity)
        login_btn.setText(getString(R.string.LoginBtn))
        login_btn.setGravity(android.view.Gravity.CENTER)

        login_btn.setTextSize((wwid * 0.05).toFloat())

        login_btn.setTextColor(Color.parseColor("#000444"))

        var login_btn_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        login_btn_params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.24).toFloat(), resources.displayMetrics).toInt()
        login_btn_params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.10).toFloat(), resources.displayMetrics).toInt()
        login_btn_params!!.gravity = Gravity.LEFT
        login_btn_params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.80).toFloat(), resources.displayMetrics).toInt()
        login_btn_params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.08).toFloat(), resources.displayMetrics).toInt()

        var login_btn_bg: GradientDrawable = GradientDrawable()
        login_btn_bg!!.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.02).toFloat(), resources.displayMetrics).toInt().toFloat())
        login_btn_bg!!.setColor(Color.parseColor("#FCE24C"))
        login_btn.setBackground(login_btn_bg)

        login_btn.setOnClickListener(View.OnClickListener {
            doLogin()
        })

        account_bg.addView(login_btn, login_btn_params)
        var forget_btn = TextView(activity)
        forget_btn.setText(getString(R.string.ForgotPasswd))
        // Unlike the other labels, this size follows the screen height: 0.025 × 640 = 16 sp.
        forget_btn.setTextSize((whgt * 0.025).toFloat())
        forget_btn.setGravity(android.view.Gravity.CENTER)

        forget_btn.setTextColor(Color.parseColor("#020048"))


        var forget_btn_params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        forget_btn_params!!.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.45).toFloat(), resources.displayMetrics).toInt()
        // Full width with no background, so only the centered text is visible.
        forget_btn_params!!.leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.00).toFloat(), resources.displayMetrics).toInt()
        forget_btn_params!!.gravity = Gravity.LEFT
        forget_btn_params!!.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 1.00).toFloat(), resources.displayMetrics).toInt()
        forget_btn_params!!.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (whgt * 0.07).toFloat(), resources.displayMetrics).toInt()

        // Same slide-up and add-to-back-stack sequence as doRegister, but with ResetActivity under
        // the tag "Reset".
        forget_btn.setOnClickListener(View.OnClickListener {
            var t_anim = TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0f,
                Animation.RELATIVE_TO_SELF,
                0f,
                Animation.RELATIVE_TO_SELF,
                1f,
                Animation.RELATIVE_TO_SELF,
                0f
            )
            t_anim.setDuration(400)



            var fragmentManager: FragmentManager = activity!!.supportFragmentManager
            var fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()

            fragmentTransaction.add(R.id.fragment_content, ResetActivity(), "Reset")
            fragmentTransaction.addToBackStack(null)

            fragmentTransaction.commit()
            fragment_content.setVisibility(View.VISIBLE)
            fragment_content.setAnimation(t_anim)

        })
        account_bg.addView(forget_btn, forget_btn_params)
    }

    fun finish() {
        // The Y offset goes from 0 to one own height, so the page slides down and out over 400 ms.
        var t_anim = TranslateAnimation(
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            0f,
            Animation.RELATIVE_TO_SELF,
            1f
        )
        t_anim.setDuration(400)
        t_anim.setAnimationListener(object: Animation.AnimationListener{
            override fun onAnimationEnd(Ani: Animation) {
                // Runs only after the slide finishes and pops the top back-stack entry of the
                // manager holding this fragment.
                fragmentManager!!.popBackStack()
            }

            override fun onAnimationRepeat(Ani: Animation) {

            }

            override fun onAnimationStart(Ani: Animation) {
            }

        })


        // The animation is attached before the view turns GONE. A parent ViewGroup keeps drawing a
        // child that has an animation while it is hidden, so the slide stays visible until it
        // ends.
        main_layout.setAnimation(t_anim)
        main_layout.setVisibility(View.GONE)
    }

    fun loading_layout() {
        var wwid = resources.displayMetrics.widthPixels.toFloat() / resources.displayMetrics.density
        var whgt = resources.displayMetrics.heightPixels.toFloat() / resources.displayMetrics.density

        var params: FrameLayout.LayoutParams? = null

        // Full-screen overlay dimmed with alpha 160 of 255. It starts GONE and only showLoading
        // reveals it.
        loading_node_bg = FrameLayout(activity)
        loading_node_bg!!.setBackgroundColor(Color.argb(160, 0, 0, 0))
        loading_node_bg!!.setVisibility(View.GONE)
        // Clickable so taps on the dim area are consumed and do not reach the fields and buttons
        // beneath during a request.
        loading_node_bg!!.setClickable(true)

        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER
        main_layout.addView(loading_node_bg, params)
        var color_ring_bg = FrameLayout(activity)
        color_ring_bg!!.setBackgroundColor(Color.argb(160, 0, 0, 0))
        color_ring_bg!!.setClickable(true)
        color_ring_bg!!.setVisibility(View.VISIBLE)

        params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        // A square box centered on the screen, 0.24 × 360 = 86.4 dp on each side.
        params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.24).toFloat(), resources.displayMetrics).toInt()
        params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.24).toFloat(), resources.displayMetrics).toInt()
        params.gravity = Gravity.CENTER

        var color_ring_bg_gd = GradientDrawable()
        color_ring_bg_gd!!.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.02).toFloat(), resources.displayMetrics).toInt().toFloat())
        color_ring_bg_gd!!.setColor(Color.parseColor("#000000"))


        // The rounded drawable (7.2 dp corners) replaces the semi-transparent color set on this
        // box above.
        color_ring_bg!!.setBackground(color_ring_bg_gd)

        var image_bg = ImageView(activity)
        image_bg!!.setBackgroundResource(R.drawable.loading)

        var sub_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        sub_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, resources.displayMetrics).toInt()
        sub_params.gravity = Gravity.CENTER
        // The spinner is 36 dp square and centered in the box.
        sub_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.10).toFloat(), resources.displayMetrics).toInt()
        sub_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.10).toFloat(), resources.displayMetrics).toInt()

        var loadAnimation = AnimationUtils.loadAnimation(activity, R.drawable.rotate_ani_slow)
        // A linear interpolator keeps the rotation at constant speed, with no easing at the ends.
        loadAnimation!!.setInterpolator(LinearInterpolator())
        image_bg!!.startAnimation(loadAnimation)

        color_ring_bg!!.addView(image_bg, sub_params)
        _progress_tip_text = TextView(activity)
        _progress_tip_text!!.setText("")
        _progress_tip_text!!.setTextColor(Color.rgb(255, 255, 255))
        _progress_tip_text!!.setTextSize((whgt * 0.015).toFloat())

        _progress_tip_text!!.setGravity(android.view.Gravity.CENTER)

        sub_params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // Centered and then shifted down by 0.095 × 360 = 34.2 dp, so the text sits below the
        // spinner.
        sub_params.topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.095).toFloat(), resources.displayMetrics).toInt()

        sub_params.gravity = Gravity.CENTER
        sub_params.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.25).toFloat(), resources.displayMetrics).toInt()
        sub_params.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (wwid * 0.10).toFloat(), resources.displayMetrics).toInt()
        color_ring_bg!!.addView(_progress_tip_text, sub_params)

        // The box uses the centered 86.4 dp params built above.
        loading_node_bg!!.addView(color_ring_bg, params)
    }

    fun showLoading(str: String) {
        // Needs loading_layout to have run first; both fields are lateinit.
        _progress_tip_text!!.setText(str)
        loading_node_bg!!.setVisibility(View.VISIBLE)
    }

    fun hideLoading() {
        loading_node_bg!!.setVisibility(View.GONE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated without attaching it; the fragment manager attaches the returned
        // view.
        var v = inflater.inflate(R.layout.layout_fragment, container, false)
        main_layout = v.findViewById(R.id.kiki_fragment_main)

        // main_layout must be set before these calls. loading_layout comes last so its overlay is
        // the topmost child and covers the other two.
        head_layout()
        account_layout()
        loading_layout()

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs the login off the main thread. Its three fields are set in doInBackground and read in
     * onPostExecute.
     */
    class LoginTask : AsyncTask<Fragment, Void, String>() {
        lateinit var jsonObj: JSONObject
        lateinit var context: Context
        lateinit var _this: LoginActivity

        override fun onPreExecute() {
        }

        /**
         * Runs on a background thread. If the fragment has no activity it returns "" before _this
         * is assigned, and the isInitialized check in onPostExecute then stops at once.
         */
        override fun doInBackground(vararg params: Fragment?): String {
            context = params[0]!!.activity ?: return ""
            _this = params[0]!! as LoginActivity

            return doRequest(context!!)
        }

        /**
         * Runs on the main thread. Code 0 stores the returned fields, shows msg, closes the page
         * and resumes the "User" fragment. A non-zero code with msg shows that msg. An empty
         * reply, bad JSON, a missing code, or a non-zero code without msg all end in the
         * ServerBusy alert.
         */
        override fun onPostExecute(result: String) {
            // a page already closed gets nothing
            if (!::_this.isInitialized || _this.activity == null) return
            _this.hideLoading()

            if (result.length > 0) {
                try {
                    jsonObj = JSONObject(result)
                    if (jsonObj.has("code")) {
                        // The value goes through toString before toIntOrNull, so both a JSON number 0
                        // and the string "0" count as success; a code that is no integer does not.
                        var code = jsonObj.get("code").toString().toIntOrNull()
                        // A code that is not an integer becomes null and fails this test; for
                        // example "1" with msg "x" goes on to show "x".
                        if (code == 0) {
                            if (jsonObj.has("token")) {
                                // Each value is stored only when its key is present; keys missing
                                // from the reply leave earlier stored values as they are.
                                CommUrlApi.setLocalKV(_this.activity!!, "user_token", jsonObj.get("token").toString())
                            }
                            if (jsonObj.has("level")) {
                                CommUrlApi.setLocalKV(_this.activity!!, "user_level", jsonObj.get("level").toString())
                            }
                            if (jsonObj.has("username")) {
                                CommUrlApi.setLocalKV(_this.activity!!, "user_nick", jsonObj.get("username").toString())
                            }
                            if (jsonObj.has("level_name")) {
                                CommUrlApi.setLocalKV(_this.activity!!, "level_name", jsonObj.get("level_name").toString())
                            }
                            if (jsonObj.has("endtime")) {
                                CommUrlApi.setLocalKV(_this.activity!!, "user_endtime", jsonObj.get("endtime").toString())
                            }
                            if (jsonObj.has("code_info")) {
                                CommUrlApi.updateInfo(_this.activity!!, jsonObj.get("code_info").toString())
                            }

                            // optString gives an empty message when msg is missing.
                            CommUrlApi.build_alert(_this.activity!!, _this.activity!!.getString(R.string.Tips), jsonObj.optString("msg"), _this.activity!!.getString(R.string.Confirm)) {

                            }

                            // The pop happens only after the 400 ms slide; the "User" lookup below
                            // runs right away.
                            _this.finish()

                            // Calls onResume directly on the fragment tagged "User" in the same
                            // manager; if there is none, the safe call does nothing.
                            _this.fragmentManager!!.findFragmentByTag("User")?.onResume()

                            return
                        }
                        if (jsonObj.has("msg") == true) {
                            CommUrlApi.build_alert(_this.activity!!, _this.activity!!.getString(R.string.Tips), jsonObj.get("msg").toString(), _this.activity!!.getString(R.string.Confirm)) {

                            }

                            return
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

            CommUrlApi.build_alert(_this.activity!!, _this.activity!!.getString(R.string.Tips), _this.activity!!.getString(R.string.ServerBusy), _this.activity!!.getString(R.string.Confirm)) {

            }
        }

        /**
         * Reads both fields from the fragment and passes the account, an empty third argument and
         * the password to CommUrlApi.doLogin. Its returned text is what onPostExecute parses.
         */
        fun doRequest(context: Context): String {
            var account = _this.accountEdit.text.toString()
            var ret = CommUrlApi.doLogin(context, account, "", _this.passwdEdit.text.toString())
            return ret
        }
    }
}
