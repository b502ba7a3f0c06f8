/*
 * Full-screen ad splash that picks a cached ad image, shows it under a countdown label and then
 * closes itself. onCreate reads ad settings from the app's private SharedPreferences through
 * getLocalKV. It rotates through the ads_loops list to find an image already saved under the cache
 * sub directory, and stores the next rotation index with setLocalKV. A Timer posts a tick to
 * mHandler once a second, and the handler, on the main thread, counts minRemain and remain down
 * while updating the label. When the count ends it either finishes or offers a close label. The
 * back key is swallowed throughout, so the label or the end of the count is the way out.
 */
package com.talvovan.kiki

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout.LayoutParams
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.File
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONObject

class LoadingActivity : AppCompatActivity() {
    /**
     * Total ticks before the ad ends; it is replaced from preferences when an ad is found. With
     * remain 8 and minRemain 4, the label counts 4 down to 1 on ticks one to four and shows the
     * skip text on ticks five to eight. Tick nine sees 0 and ends the count.
     */
    private var remain = 8

    /**
     * Ticks before the label becomes clickable; its click listener finishes only once this reaches
     * 0.
     */
    private var minRemain = 4

    private lateinit var loadingImg: ImageView

    private lateinit var loadingClose: TextView

    /**
     * 1 means finish automatically when remain reaches 0; any other value leaves the screen open
     * with a close label.
     */
    private var autoClose = 1

    /**
     * URI string of the chosen ad, opened with ACTION_VIEW when the image is tapped.
     */
    private var action = ""

    /**
     * Fires on its own background thread, so ticks go through mHandler before touching views; it
     * is cancelled when the count ends and in onDestroy.
     */
    private var timer: Timer = Timer()

    /**
     * Created during construction on the main thread, so it binds to the main looper and
     * handleMessage may update views.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // 1003 is the only message this handler acts on, and it is the one the timer posts
            // each second.
            if (msg.what == 1003) {
                if (remain == 0) {
                    if (autoClose == 1) {
                        finish()
                    } else {
                        loadingClose.text = "关闭广告"
                    }

                    // Stops further ticks, so remain never goes below 0 and this branch runs once.
                    timer.cancel()
                } else if (remain > 0) {
                    if (minRemain > 0) {
                        loadingClose.text =
                            "倒计时" + minRemain.toString() + "秒"

                        minRemain--
                    } else {
                        loadingClose.text = "跳过广告"
                    }

                    // Made visible on every counting tick, not only the first.
                    loadingClose.visibility = View.VISIBLE

                    remain--
                }
            }
        }
    }

    /**
     * Reads the same private preferences file that setLocalKV writes. A missing key yields an
     * empty string, which the toInt() calls in onCreate reject with NumberFormatException.
     */
    fun getLocalKV(context: Context, key: String): String {
        val sp = context.getSharedPreferences(
            "com.talvovan.kiki",
            Context.MODE_PRIVATE
        )
        return sp.getString(key, "")!!
    }

    fun setLocalKV(
        context: Context,
        key: String,
        value: String,
    ) {
        val sp = context.getSharedPreferences(
            "com.talvovan.kiki",
            Context.MODE_PRIVATE
        )
        val editor = sp.edit()
        editor.putString(key, value)
        // commit方法直接在主线程进行数据写入，可以拿到写入结果。异步提交的话拿不到结果。
        editor.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_loading)
        // Records the current time in whole seconds since the epoch into lastReloadAd.
        lastReloadAd = (System.currentTimeMillis() / 1000).toInt()

        // Screen width in dp; every size below is a fraction of it converted back to pixels. For
        // example, on a 360 dp screen the label sits 270 dp from the left, is 61.2 dp wide and
        // uses 10.8 sp text.
        val width = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val heightPixels = resources.displayMetrics.heightPixels
        val density = resources.displayMetrics.density


        loadingImg = findViewById(R.id.loadingImg)

        loadingClose = TextView(this)
        loadingClose.setSingleLine()
        loadingClose.setTextColor(Color.rgb(255, 255, 255))
        loadingClose.textSize = (width * 0.03).toFloat()
        loadingClose.gravity = Gravity.CENTER

        val params1 = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params1.topMargin =
            (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (width * 0.05).toFloat(),
                resources.displayMetrics
            )).toInt()
        params1.leftMargin =
            (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (width * 0.75).toFloat(),
                resources.displayMetrics
            )).toInt()
        params1.gravity = Gravity.LEFT
        params1.width =
            (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (width * 0.17).toFloat(),
                resources.displayMetrics
            )).toInt()
        params1.height =
            (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (width * 0.065).toFloat(),
                resources.displayMetrics
            )).toInt()

        // Half-transparent black rounded background: alpha 128 of 255, with a corner radius of 3%
        // of the dp width.
        val gd2 = GradientDrawable()

        val r = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (width * 0.03).toFloat(),
            resources.displayMetrics
        ).toInt()

        gd2.setColor(Color.parseColor("#000000"))
        gd2.cornerRadius = r.toFloat()
        gd2.alpha = 128

        loadingClose.setBackground(gd2)

        // Added on top of the layout's content, so the FrameLayout margins place it over the ad
        // image.
        addContentView(loadingClose, params1)


        // Second label placed just under the countdown label. Its top margin of 11.5% of the width
        // equals the 5% margin plus the 6.5% height of the label above.
        val vipNote = TextView(this)
        vipNote.setSingleLine()
        vipNote.text = "VIP会员无广告"
        vipNote.setTextColor(Color.rgb(255, 255, 255))
        vipNote.textSize = (width * 0.027).toFloat()
        vipNote.gravity = Gravity.CENTER
        val params2 = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params2.topMargin =
            (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (width * 0.115).toFloat(),
                resources.displayMetrics
            )).toInt()
        params2.leftMargin =
            (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (width * 0.74).toFloat(),
                resources.displayMetrics
            )).toInt()
        params2.gravity = Gravity.LEFT
        params2.width =
            (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (width * 0.19).toFloat(),
                resources.displayMetrics
            )).toInt()
        params2.height =
            (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (width * 0.04).toFloat(),
                resources.displayMetrics
            )).toInt()


        addContentView(vipNote, params2)


        // Clicks before minRemain reaches 0 are ignored.
        loadingClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (minRemain == 0) {
                    finish()
                }

            }
        })

        // ads_index, ads_loops and ads_auto_close must hold an integer, a JSON array and an
        // integer respectively, or these parses throw.
        val adsIndex = getLocalKV(this, "ads_index").toInt()

        var adId: String = ""

        val adsLoops = getLocalKV(this, "ads_loops")

        val loopsArray = JSONArray(adsLoops)
        if (loopsArray.length() > 0) {

            // walk the ads once, starting at the stored index, and pick the first cached one
            val startLoop = adsIndex % loopsArray.length()
            val endLoop = startLoop + loopsArray.length() - 1
            // Indices wrap modulo the length, so with ads_index 5 and three ads the order checked
            // is 2, 0, 1.
            for (i in startLoop..endLoop) {
                val tempItem = JSONObject(loopsArray.get(i % (loopsArray.length())).toString())
                // Each ad's image is expected at cacheDir/sub/ads_<id>.
                val localPath =
                    cacheDir.toString() + File.separator + "sub" + File.separator + "ads_" + tempItem.get(
                        "id"
                    )
                val file = File(localPath)
                if (file.exists()) {
                    adId = tempItem.get("id").toString()
                    action = tempItem.get("action").toString()

                    // Advances the stored index by one, whichever position matched. With index 5
                    // and the ad found at position 1, the next start is position 0.
                    setLocalKV(this, "ads_index", (adsIndex + 1).toString())

                    break
                }
            }
        }

        autoClose = getLocalKV(this, "ads_auto_close").toInt()

        val adsMode = getLocalKV(this, "ads_mode")

        Log.e("TAG", "ads_mode : " + adsMode)

        // ads_mode "1" switches the close behaviour and both counts to the reload_ keys.
        if (adsMode == "1") {
            autoClose = getLocalKV(this, "reload_auto_close").toInt()

        }

        // An empty id means no ad file exists, so no timer, image or click action is set and the
        // screen closes at once.
        if (adId != "") {
            // The countdown lengths come from preferences and must be integer strings.
            remain = getLocalKV(this, "ads_remain").toInt()

            minRemain = getLocalKV(this, "min_remain").toInt()

            if (adsMode == "1") {
                remain = getLocalKV(this, "reload_remain").toInt()

                minRemain = getLocalKV(this, "reload_min_remain").toInt()
            }

            loadingClose.setText("倒计时" + minRemain + "秒")

            // The first tick is posted immediately, then one every 1000 ms.
            timer.schedule(object : TimerTask() {
                override fun run() {

                    mHandler.sendEmptyMessage(1003)
                }
            }, 0, 1000)

            val localPath =
                cacheDir.toString() + File.separator + "sub" + File.separator + "ads_" + adId

            val file = File(localPath)
            if (file.exists()) {
                val imageURI = Uri.fromFile(file)

                loadingImg.setImageURI(imageURI)


                loadingImg.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        var uriIntent: Intent = Intent()
                        uriIntent.setAction(Intent.ACTION_VIEW)
                        val uriData: Uri = Uri.parse(action)
                        Log.e("TAG", action)
                        uriIntent.setData(uriData)

                        // ActivityNotFoundException is caught, so a URI that no installed app can
                        // open leaves the screen as it is.
                        try {
                            startActivity(uriIntent)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }

                    }
                })
            }
        } else {
            // no cached ad to show
            finish()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops ticks so the handler is not fed after the activity is gone.
        timer.cancel()
    }

    /**
     * Without the super call, back presses do nothing.
     */
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        //do not super
    }

    /**
     * Consumes the back key; every other key returns false without calling super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }

        return false
    }
}
