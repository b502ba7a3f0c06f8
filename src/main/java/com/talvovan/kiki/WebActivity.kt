/*
 * Shows the page named by the launching intent's "url" extra below a coloured header bar built in
 * code. onCreate sets a base layout, then head_layout lays a bar over it that spans the screen
 * width and 7% of its height. The bar holds a back image that finishes the activity and, when the
 * "title" extra is not "", a centred title. The WebView goes below the bar with JavaScript on, and
 * its client uses mIsPageLoading, raised on page start and cleared on finish, to choose how a link
 * is loaded.
 */
package com.talvovan.kiki

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class WebActivity : AppCompatActivity() {
    private lateinit var head_bg: FrameLayout
    /**
     * True from onPageStarted, or from shouldOverrideUrlLoading's own reload, until
     * onPageFinished.
     */
    private var mIsPageLoading = false
    fun head_layout() {
        val title: String? = intent.getStringExtra("title")
        val widthPixels: Int = getResources().getDisplayMetrics().widthPixels
        val density: Float = getResources().getDisplayMetrics().density
        // Pixels are turned into dp here and back into pixels by applyDimension, so sizes come out
        // as screen fractions: 1080 px at density 3 gives 360 dp, then 1080 px.
        val widthDp = (widthPixels / density)
        val heightPixels: Int = getResources().getDisplayMetrics().heightPixels
        val heightDp = (heightPixels / density)

        getWindow().getDecorView()
            .setBackgroundColor(Color.parseColor("#FFFFFF"))
        head_bg = FrameLayout(this)
        head_bg.setBackgroundColor(Color.parseColor("#19B2E1"))
        var params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.LEFT
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp * 1, resources.displayMetrics
        ).toInt()
        // The bar is 7% of the screen height: 2400 px at density 3 is 800 dp, giving 56 dp, or 168
        // px.
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (heightDp * 0.07).toFloat(), resources.displayMetrics
        ).toInt()
        // addContentView adds the bar on top of the content from layout_line rather than replacing
        // it.
        addContentView(head_bg, params)

        val imageView = ImageView(this)
        imageView.setImageResource(R.drawable.back)
        imageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.LEFT
        // The back image is a square whose side equals the bar height.
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (heightDp * 0.07).toFloat(), resources.displayMetrics
        ).toInt()
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (heightDp * 0.07).toFloat(), resources.displayMetrics
        ).toInt()
        head_bg.addView(imageView, params)
        // A missing extra gives null, which is not equal to "", so the TextView is still added in
        // that case.
        if (title != "") {
            val textView = TextView(this)
            textView.text = title
            textView.setTextColor(Color.parseColor("#FFFFFF"))
            // textSize is in sp, so on an 800 dp tall screen the title is 20 sp.
            textView.textSize = (heightDp * 0.025).toFloat()
            textView.gravity = Gravity.CENTER
            params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.LEFT
            // The title spans the full bar so that Gravity.CENTER centres it across the whole
            // header, not beside the back image.
            params.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, widthDp * 1, resources.displayMetrics
            ).toInt()
            params.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (heightDp * 0.07).toFloat(), resources.displayMetrics
            ).toInt()
            head_bg.addView(textView, params)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_line)
        head_layout()

        var myWebView = WebView(this)

        val widthPixels: Int = getResources().getDisplayMetrics().widthPixels
        val density: Float = getResources().getDisplayMetrics().density
        val widthDp = (widthPixels / density)
        val heightPixels: Int = getResources().getDisplayMetrics().heightPixels
        val heightDp = (heightPixels / density)

        var params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.LEFT
        // The top margin matches the header height, so the page starts just below the bar and
        // fills the rest of the screen.
        params.topMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (heightDp * 0.07).toFloat(), resources.displayMetrics
        ).toInt()
        params.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, widthDp * 1, resources.displayMetrics
        ).toInt()
        // The height is the remaining 93%, so the bar and the page together take the full display
        // height.
        params.height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, (heightDp * 0.93).toFloat(), resources.displayMetrics
        ).toInt()
        addContentView(myWebView, params)

        // This is set before the first loadUrl at the end of onCreate, so the first page already
        // runs scripts.
        myWebView.settings.javaScriptEnabled = true

        myWebView.webViewClient = object : WebViewClient() {
            // When no page is loading, the link is reloaded in this view and true is returned.
            // During a load, false lets the WebView follow the link itself, so either way
            // navigation stays in this view.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e("TAG", "shouldOverrideUrlLoading:$url")
                if (!mIsPageLoading) {
                    Log.e("TAG", "shouldOverrideUrlLoading loadUrl:$url")
                    myWebView.loadUrl(url) //该方法也会执行onPageStarted 所以mIsPageLoading=true
                    mIsPageLoading = true
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                mIsPageLoading = true //开始加载
                Log.e("TAG", "onPageStarted:$url")
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Clearing the flag here sends the next link through the loadUrl branch above.
                super.onPageFinished(view, url)
                mIsPageLoading = false //加载完成
                Log.e("TAG", "onPageFinished:$url")
            }
        }
        //WebView加载web资源
        myWebView.loadUrl(intent.getStringExtra("url"))
    }
}
